package com.melritia.remotecore.events;

/**
 * Sent when we can't launch Player
 * 
 */
public class UiCantLaunchPlayerEvent {
}
