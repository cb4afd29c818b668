package com.melritia.remotecore.billing;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetAvailableStoreItemsAction;
import com.melritia.remotecore.actions.IsFullVersionSyncAction;
import com.melritia.remotecore.events.GetAvailableStoreItemsErrorEvent;
import com.melritia.remotecore.events.HasRetrievedStoreItemsSyncAction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Answers the full-version questions. No store library is present, so the store has answered with
 * nothing bought: the version is not full, and no item can be offered.
 */
public class BillingMgr {
	private RemoteCoreService m_service;

	public BillingMgr(RemoteCoreService service) {
		m_service = service;
		m_service.getEventBus().register(this);
		SyncActionBus.getDefault().register(this);
	}

	@Action
	public void onIsFullVersionSyncAction(IsFullVersionSyncAction action) {
		action.m_isFullVersion = false;
	}

	@Action
	public void onHasRetrievedStoreItemsSyncAction(HasRetrievedStoreItemsSyncAction action) {
		action.m_retrievedStoreItems = true;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGetAvailableStoreItemsAction(GetAvailableStoreItemsAction action) {
		m_service.getEventBus().post(new GetAvailableStoreItemsErrorEvent());
	}
}
