package com.melritia.remotecore.events;

/**
 * User details changed
 * 
 */
public class UserDetailsChangedEvent {
}
