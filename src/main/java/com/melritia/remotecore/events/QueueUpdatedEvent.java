package com.melritia.remotecore.events;

/**
 * The queue size was updated
 * 
 */
public class QueueUpdatedEvent {
}
