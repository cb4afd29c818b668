/*
 * Field-less event type; only its class carries meaning.
 */
package com.melritia.remotecore.events;

public class ItemNotQueuedEvent
{

}
