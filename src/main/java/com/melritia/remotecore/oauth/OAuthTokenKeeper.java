package com.melritia.remotecore.oauth;

import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.PerformOAuthTokenAction;
import com.melritia.remotecore.events.OAuthTokenActionPerformedEvent;
import com.melritia.remotecore.events.OAuthTokenNeedsRefreshEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeper of the OAuth tokens of remote services. It keeps each service's refresh token, asks for a
 * refresh when the token expires, and on OAuthTokenNeedsRefreshEvent refreshes every kept token.
 * The token actions go through the extension's OAuthMgr and the relay server.
 */
public class OAuthTokenKeeper {
	private RemoteCoreService m_service;
	private Map<String, String> m_refreshTokens = new HashMap<String, String>();

	public OAuthTokenKeeper(RemoteCoreService service) {
		m_service = service;
		m_service.getEventBus().register(this);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onOAuthTokenActionPerformedEvent(OAuthTokenActionPerformedEvent event) {
		synchronized (m_refreshTokens) {
			m_refreshTokens.put(event.m_serviceName, event.m_refreshToken);
		}
		PoolMgr.addTaskDelayed(new IAsynchronousCallback() {
			@Override
			public void callback() {
				m_service.getEventBus().post(new OAuthTokenNeedsRefreshEvent());
			}
		}, event.m_expiresInSeconds * 1000, "OAuthTokenKeeper");
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onOAuthTokenNeedsRefreshEvent(OAuthTokenNeedsRefreshEvent event) {
		synchronized (m_refreshTokens) {
			for (Map.Entry<String, String> token : m_refreshTokens.entrySet()) {
				m_service.getEventBus().post(new PerformOAuthTokenAction(token.getKey(), "refresh", token.getValue()));
			}
		}
	}
}
