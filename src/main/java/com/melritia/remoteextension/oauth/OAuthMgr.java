package com.melritia.remoteextension.oauth;

import com.melritia.Hermes.Events.OAuthTokenActionFailedEvent;
import com.melritia.Hermes.Events.OAuthTokenActionSucceedEvent;
import com.melritia.Hermes.Hermes;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.PerformOAuthTokenAction;
import com.melritia.remotecore.events.OAuthTokenActionErrorEvent;
import com.melritia.remotecore.events.OAuthTokenActionPerformedEvent;
import com.melritia.remoteextension.services.RemoteExtensionService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manages OAuth requests / responses
 */
public class OAuthMgr
{
	/**
	 * RemoteExtensionService service
	 */
    private RemoteExtensionService m_service;

    /**
     * Creates OAuthMgr
     */
    public OAuthMgr( RemoteExtensionService service )
    {
    	m_service = service;
    }

    /**
     * Registers to events from core and
     * Hermes events bus
     */
    public void registerToCore()
    {
    	// Without a running core, neither bus is registered. Hermes events are then never handled
    	// here either.
    	if(RemoteCoreService.getInstance() == null)
    		return;
        RemoteCoreService.getInstance().getEventBus().register(this);

        // Core registration stays in place even if the Hermes bus is absent.
        if(Hermes.getEventBus() == null) return;

        Hermes.getEventBus().register(this);
    }

    /**
     * Event called by core 
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPerformOAuthTokenAction(PerformOAuthTokenAction action)
    {
        Hermes.performOAuthAction(action.m_serviceName, action.m_action, action.m_code );
    }

    /**
     * Event called by Hermes. Notifies
     * core of successful OAuth token action 
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onOAuthTokenActionSucceedEvent(OAuthTokenActionSucceedEvent event)
    {
        // Translates the Hermes result into the core's own event type. Token, expiry and refresh
        // token are passed on unchanged.
        RemoteCoreService.getInstance().getEventBus().post(new OAuthTokenActionPerformedEvent(event.m_serviceName, 
            event.m_action, event.m_code, event.m_oauthToken, event.m_expiresInSeconds, event.m_refreshToken));
    }

    /**
     * Event called by Hermes. Notifies
     * core of failed OAuth token action
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onOAuthTokenActionFailedEvent(OAuthTokenActionFailedEvent event)
    {
        // Only service name and action reach the core on failure.
        RemoteCoreService.getInstance().getEventBus().post(new OAuthTokenActionErrorEvent(event.m_serviceName, event.m_action));
    }
}
