package com.melritia.remotecore.events;

/**
 * Sends when the purchase of an item from store fails.
 * 
 */
public class StoreItemPurchaseFailedEvent {
}
