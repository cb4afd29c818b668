/*
 * Registers with the service's event bus and with the shared sync action bus. It answers sync
 * actions by filling in the action object, and answers async requests with events on the service
 * bus. A store listing request gets one item built from string resources, and a purchase request
 * gets a failure event.
 */
package com.melritia.remotecore.billing;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.BuyStoreItemAction;
import com.melritia.remotecore.actions.GetAvailableStoreItemsAction;
import com.melritia.remotecore.actions.IsFullVersionSyncAction;
import com.melritia.remotecore.events.GotAvailableStoreItemsEvent;
import com.melritia.remotecore.events.HasRetrievedStoreItemsSyncAction;
import com.melritia.remotecore.events.StoreItemPurchaseFailedEvent;
import com.melritia.remotecore.types.StoreItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Answers the full-version questions. No store library is present, so the store offers its one
 * item, the full version, and answers every purchase unpaid: the version is never full.
 */
public class BillingMgr {
	private RemoteCoreService m_service;

	public BillingMgr(RemoteCoreService service) {
		m_service = service;
		// It is registered with both buses in the constructor, so it answers as soon as it is
		// built.
		m_service.getEventBus().register(this);
		SyncActionBus.getDefault().register(this);
	}

	@Action
	public void onIsFullVersionSyncAction(IsFullVersionSyncAction action) {
		// The caller reads this field after the sync call returns, so the answer is fixed here:
		// false on every call.
		action.m_isFullVersion = false;
	}

	@Action
	public void onHasRetrievedStoreItemsSyncAction(HasRetrievedStoreItemsSyncAction action) {
		// This is always true, because the listing is built on request with nothing to fetch
		// first.
		action.m_retrievedStoreItems = true;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGetAvailableStoreItemsAction(GetAvailableStoreItemsAction action) {
		GotAvailableStoreItemsEvent event = new GotAvailableStoreItemsEvent();
		StoreItem fullVersion = new StoreItem();
		// This id and the two resource strings are all the listing holds, so the UI's store dialog
		// shows this single row.
		fullVersion.m_itemId = "full_version";
		fullVersion.m_title = m_service.getString(R.string.full_version);
		fullVersion.m_price = m_service.getString(R.string.full_version_price);
		event.m_items.add(fullVersion);
		// ASYNC mode runs the handler off the posting thread, so this event reaches subscribers
		// after the request's post has returned.
		m_service.getEventBus().post(event);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onBuyStoreItemAction(BuyStoreItemAction action) {
		// Every purchase request ends in this failure event, whatever its item.
		m_service.getEventBus().post(new StoreItemPurchaseFailedEvent());
	}
}
