/*
 * Field-less event type; its class alone signals the update.
 */
package com.melritia.remotecore.events;

public class ClientListUpdatedEvent
{
}
