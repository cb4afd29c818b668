package com.melritia.remotecore.events;

/**
 * Sends when an item in store is purchased successfully.
 * 
 */
public class StoreItemPurchasedEvent {
	public String m_purchasedItemId;

	/**
	 * Only the purchased item's id is carried, stored without checks.
	 */
	public StoreItemPurchasedEvent(String purchasedItemId) {
		m_purchasedItemId = purchasedItemId;
	}
}
