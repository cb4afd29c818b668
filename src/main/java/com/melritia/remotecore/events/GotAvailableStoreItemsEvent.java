/*
 * Holds a StoreItem list that is empty, never null, right after construction.
 */
package com.melritia.remotecore.events;

import com.melritia.remotecore.types.StoreItem;

import java.util.ArrayList;

public class GotAvailableStoreItemsEvent
{
	public ArrayList<StoreItem> m_items;

	public GotAvailableStoreItemsEvent()
	{
		m_items = new ArrayList<StoreItem>();
	}
}
