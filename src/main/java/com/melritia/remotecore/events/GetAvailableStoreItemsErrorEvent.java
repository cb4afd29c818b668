/*
 * Empty event type with no fields of its own.
 */
package com.melritia.remotecore.events;

public class GetAvailableStoreItemsErrorEvent
{
}
