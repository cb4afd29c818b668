/*
 * Relays OAuth token requests to the server through HttpProtocol and turns the replies into
 * outcome events on the service's event bus. sendOAuthAction starts a request, and the resulting
 * reply or failure event comes back through the bus. It is reposted as a succeed event carrying
 * the token data, or as a failed event carrying the service name, action and status.
 */
package com.melritia.Hermes.OAuth;

import com.melritia.Hermes.Events.OAuthTokenActionEvent;
import com.melritia.Hermes.Events.OAuthTokenActionFailedEvent;
import com.melritia.Hermes.Events.OAuthTokenActionSucceedEvent;
import com.melritia.Hermes.Events.UnableToPerformOAuthTokenActionEvent;
import com.melritia.Hermes.Server.HttpProtocol;
import com.melritia.Hermes.Service.HermesService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OAuthMgr {

    private HermesService m_service;

    public OAuthMgr(HermesService service)
    {
        m_service = service;
        // Registering here is what lets the two handlers below receive reply events, so the
        // manager must exist before a request is sent.
        m_service.getEventBus().register(this);
    }

    public void sendOAuthAction(String serviceName, String action, String code)
    {
        HttpProtocol.performOAuthTokenAction(m_service, serviceName, action, code);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onOAuthTokenActionEvent(OAuthTokenActionEvent e)
    {
        m_service.getEventBus().post(new OAuthTokenActionSucceedEvent(e.m_oauthTokenReply.getServiceName(), e.m_oauthTokenReply.getAction(), e.m_oauthTokenReply.getCode(), e.m_oauthTokenReply.getOauthToken(), e.m_oauthTokenReply.getRefreshToken(), e.m_oauthTokenReply.getExpiresInSeconds()));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToPerformOAuthTokenActionEvent(UnableToPerformOAuthTokenActionEvent e)
    {
        m_service.getEventBus().post(new OAuthTokenActionFailedEvent(e.m_serviceName, e.m_action, e.m_status));
    }
}
