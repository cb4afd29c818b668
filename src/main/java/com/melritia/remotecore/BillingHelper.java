/*
 * Answers two billing questions by building a query action, running it on the default
 * SyncActionBus and returning the field read back from it after the call. Both return false while
 * no RemoteCoreService instance exists, the same value as a real "no".
 */
package com.melritia.remotecore;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.IsFullVersionSyncAction;
import com.melritia.remotecore.events.HasRetrievedStoreItemsSyncAction;

public class BillingHelper {
	
	public static boolean isFullVersion() {
		if (RemoteCoreService.getInstance() == null) return false;
		IsFullVersionSyncAction syncAction = new IsFullVersionSyncAction();
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_isFullVersion;
	}

	public static boolean hasRetrievedStoreItems() {
		if (RemoteCoreService.getInstance() == null) return false;
		HasRetrievedStoreItemsSyncAction action = new HasRetrievedStoreItemsSyncAction();
		SyncActionBus.getDefault().call(action);
		return action.m_retrievedStoreItems;
	}
}
