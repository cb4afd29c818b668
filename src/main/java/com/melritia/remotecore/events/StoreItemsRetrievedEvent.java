package com.melritia.remotecore.events;

/**
 * Sends when store items list was retrieved successfully.
 * 
 */
public class StoreItemsRetrievedEvent {
}
