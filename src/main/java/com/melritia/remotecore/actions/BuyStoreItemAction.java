/*
 * Bundles a StoreItem with an Activity; the Activity stays referenced for as long as this object
 * lives.
 */
package com.melritia.remotecore.actions;

import android.app.Activity;

import com.melritia.remotecore.types.StoreItem;

public class BuyStoreItemAction {
	public StoreItem m_storeItem;
	public Activity m_activity;
	public BuyStoreItemAction(StoreItem storeItem, Activity activity) {
		m_storeItem = storeItem;
		m_activity = activity;
	}
}
