package com.melritia.remotecore.events;

/**
 * The user has been authenticated
 * 
 */
public class UserAuthenticatedEvent {
}
