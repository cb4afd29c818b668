package com.melritia.remotecore.events;

/**
 * Failed to fetch user details
 * 
 */
public class UserDetailsErrorEvent {
}
