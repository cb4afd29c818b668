package com.melritia.remotecore.events;

/**
 * The user authentication object has been reseted
 * 
 */
public class UserAuthenticationResetEvent {
}
