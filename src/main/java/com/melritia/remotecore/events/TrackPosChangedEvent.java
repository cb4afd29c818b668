package com.melritia.remotecore.events;

/**
 * Result of a player track position change slide bar
 * 
 */
public class TrackPosChangedEvent {
}
