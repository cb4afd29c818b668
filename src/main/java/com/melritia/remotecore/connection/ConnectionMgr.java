/*
 * Stores the id of each connecting client in the service preferences and resets the state manager
 * on every connect or disconnect. Connection events come through the service EventBus on
 * background threads. GetLastClientSyncAction comes through SyncActionBus, and its handler writes
 * the stored id into the action object.
 */
package com.melritia.remotecore.connection;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.GetLastClientSyncAction;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Created to handle connection information.
 *
 * GetLastClientSyncAction --> from settings it will notify the last clientId
 * onClientConnectedEvent --> it will update the last clientId in the settings
 */
public class ConnectionMgr
{
	private RemoteCoreService m_service;

	public ConnectionMgr(RemoteCoreService service)
	{
		m_service = service;
		m_service.getEventBus().register(this);
		// This registration is what routes SyncActionBus calls to the @Action handler below.
		SyncActionBus.getDefault().register(this);
	}

	@Action
	public void onGetLastClientSyncAction(GetLastClientSyncAction event)
	{
		// Answers by mutating the passed action; the caller reads m_clientId after
		// SyncActionBus.call returns.
		event.m_clientId = m_service.getPreferences().getLastClientId();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onClientConnectedEvent(ClientConnectedEvent event)
	{
		// The id is stored first, then the state reset runs.
		m_service.getPreferences().setLastClientId(m_service, event.m_uniqueId);
		m_service.getStateMgr().resetState();

	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onClientDisconnectedEvent(ClientDisconnectedEvent event)
	{
		m_service.getStateMgr().resetState();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onExitAppSyncAction(ExitAppSyncAction event)
	{
	}
}
