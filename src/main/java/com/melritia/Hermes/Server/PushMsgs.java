/*
 * Listens on the service bus, registered from the constructor, and handles two push keywords.
 * AwaitingMsgs makes the service fetch pending messages from the server. ClientMsg carries a whole
 * message that is base64-decoded, parsed by GenericMsgHelper and, if encrypted, reposted as a
 * ClientMessageEvent; any other keyword is ignored.
 */
package com.melritia.Hermes.Server;

import android.util.Base64;

import com.melritia.Hermes.Events.ClientMessageEvent;
import com.melritia.Hermes.Events.PushMessageEvent;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesProtocol;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns the pushes other than device authentication into client messages: a pushed message is
 * decoded at once, a notice of awaiting messages fetches them from the server.
 */
public class PushMsgs
{
    private HermesService m_service;

    public PushMsgs( HermesService service )
    {
        m_service = service;
        m_service.getEventBus().register(this);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPushMessageEvent( PushMessageEvent event )
    {
        if( event.m_keyword == HermesProtocol.HPushKeywords.AwaitingMsgs.getNumber() )
        {
            m_service.getFayePublishThroughServer().getAwaitingMsgs( null, null );
            return;
        }
        if( event.m_keyword != HermesProtocol.HPushKeywords.ClientMsg.getNumber() || event.m_message == null )
            return;

        byte[] msgBytes;
        try
        {
            // Malformed base64 throws IllegalArgumentException, and such a push is dropped.
            msgBytes = Base64.decode( event.m_message, Base64.NO_WRAP );
        }
        catch( IllegalArgumentException e )
        {
            e.printStackTrace();
            return;
        }
        HermesProtocol.HGenericMsg.Builder msgBuilder = HermesProtocol.HGenericMsg.newBuilder();
        HermesProtocol.HGenericStatus status = GenericMsgHelper.readGenericMsg( m_service, null, msgBytes, msgBuilder );
        // Messages that fail to parse or are not encrypted are dropped here.
        if( status != HermesProtocol.HGenericStatus.StatusSuccess || !msgBuilder.getEncrypted() )
            return;
        m_service.getEventBus().post( new ClientMessageEvent( msgBuilder ) );
    }
}
