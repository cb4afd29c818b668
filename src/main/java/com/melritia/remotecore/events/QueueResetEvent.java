package com.melritia.remotecore.events;

/**
 * The queue was reset, so the elements need to be received again
 * 
 */
public class QueueResetEvent {
}
