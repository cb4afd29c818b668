/*
 * Sends messages to other clients by posting them through the server via HttpProtocol, and
 * remembers per client which server URL to use. Each publish uses the configured server URL unless
 * a location for the target is cached in m_clientsLocation. Publish replies arriving on the event
 * bus add or remove those cached locations and are reposted as success or failure events. The map
 * is shared between caller threads and ASYNC event handlers, so every access goes through
 * m_publishLock.
 */
package com.melritia.Hermes.Server;

import com.melritia.Hermes.Events.MsgPublishFailedEvent;
import com.melritia.Hermes.Events.MsgPublishSuccessEvent;
import com.melritia.Hermes.Events.MsgPublishedEvent;
import com.melritia.Hermes.Events.UnablePublishMsgEvent;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesProtocol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FayePublishThroughServer
{
    private HermesService m_service = null;
    private Lock m_publishLock = null;
    /**
     * Keyed by client id; an entry overrides the configured server URL for publishes and message
     * fetches for that client.
     */
    private Map<String,HermesProtocol.HClientLocation> m_clientsLocation = new HashMap<String, HermesProtocol.HClientLocation>();

    public FayePublishThroughServer( HermesService service )
    {
        m_service = service;
        m_publishLock = new ReentrantLock();
        m_service.getEventBus().register(this);
    }

    //============================================================
    // message sending section
    //============================================================
    public boolean  publishMessage(String targetId, int keyword, byte []data)
    {
        return publishMessage( targetId, keyword, data, false );
    }

    public boolean  publishMessageSync( String targetId, int keyword, byte[] data )
    {
        return publishMessage(targetId, keyword, data, true);
    }

    private boolean publishMessage( String targetId, int keyword, byte[] data , boolean sync)
    {
        String serverUrl = m_service.getConfiguration().getServerUrl();
        // Synchronous publishes send a null push id; only the asynchronous path looks it up from
        // the clients manager.
        String pushId = null;

        if( !sync )
            pushId = m_service.getClientsMgr().getClientPushId(targetId);

        m_publishLock.lock();
        if( m_clientsLocation.containsKey(targetId))
            serverUrl = m_clientsLocation.get(targetId).getServerUrl();
        m_publishLock.unlock();

        // Only messages with a payload need the target's current encryption data; a null or empty
        // payload is sent even when the client is flagged for update.
        if( data != null && data.length > 0 )
        {
            if( m_service.getClientsMgr().clientNeedUpdate(targetId) )
            {
                // client encryption data is outdated : don't publish
                return false;
            }
        }

        // The result comes straight from HttpProtocol; false is also returned above when the
        // target client needs an update.
        return HttpProtocol.publishThroughServer(m_service, serverUrl, targetId, keyword, data, sync, pushId);
    }

    public void getAwaitingMsgs( String clientId, String serverUrl )
    {
        // A caller-supplied URL is used as given; only a null one falls back to the cached
        // location or the configured server.
        if( serverUrl == null )
        {
            serverUrl = m_service.getConfiguration().getServerUrl();
            m_publishLock.lock();
            if( m_clientsLocation.containsKey(clientId))
                serverUrl = m_clientsLocation.get(clientId).getServerUrl();
            m_publishLock.unlock();
        }
        HttpProtocol.getAwaitingMsgs(m_service, serverUrl);
    }

    public HermesProtocol.HGenericStatus publishTestMessage(String targetId)
    {
        String serverUrl = m_service.getConfiguration().getServerUrl();

        String pushId = m_service.getClientsMgr().getClientPushId(targetId);

        m_publishLock.lock();
        if( m_clientsLocation.containsKey(targetId))
            serverUrl = m_clientsLocation.get(targetId).getServerUrl();
        m_publishLock.unlock();

        return HttpProtocol.publishTestMsg(m_service, serverUrl, targetId, pushId);
    }

    // ============================================
    // publish through server reply handling
    // ============================================
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnablePublishMsgEvent( UnablePublishMsgEvent event )
    {
        if( event.m_publishMsgReply == null )
            return;

        m_publishLock.lock();
        // A disconnected status with a known location caches where the target now is; any other
        // failure drops the cached entry so the next publish uses the configured server again.
        if( event.m_publishMsgReply.getStatus().getStatus() == HermesProtocol.HGenericStatus.StatusDisconnected && event.m_publishMsgReply.hasClientLocation() )
        {
            m_clientsLocation.put( event.m_publishMsgReply.getClientLocation().getId(), event.m_publishMsgReply.getClientLocation());
        }
        else
        {
            m_clientsLocation.remove( event.m_publishMsgReply.getClientLocation().getId() );
        }
        m_publishLock.unlock();

        m_service.getEventBus().post( new MsgPublishFailedEvent(event.m_publishMsgReply.getClientLocation().getId(), event.m_status));
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMsgPublishedEvent(MsgPublishedEvent event )
    {
        m_publishLock.lock();
        // A successful reply refreshes the cached location for that client.
        m_clientsLocation.put( event.m_publishMsgReply.getClientLocation().getId(), event.m_publishMsgReply.getClientLocation() );
        m_publishLock.unlock();

        m_service.getEventBus().post( new MsgPublishSuccessEvent());
    }

}
