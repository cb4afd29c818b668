package com.melritia.remotecore.events;

/**
 * Result of a player state change
 * 
 */
public class PlayerStateChangedEvent {
}
