/*
 * Every request to the server goes through post, which resolves the address, wraps the payload
 * with GenericMsgHelper and sends it with open. It then reports through a MessageCallback a status
 * plus, on success only, the reply data. sendMessageAsync queues post on a PoolMgr task, while
 * sendMessageSync runs it on the calling thread and returns the reply its callback captured.
 * sendPushMsg builds a JSON body instead, whose data carries the ClientMsg keyword and a NO_WRAP
 * base64 message, the same keyword and encoding PushMsgs checks when decoding.
 */
package com.melritia.Hermes.Server;

import android.util.Base64;

import com.google.gson.Gson;
import com.melritia.Hermes.Events.ConfigurationNotSetEvent;
import com.melritia.Hermes.R;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests to the Hermes server over HTTP: the body is the HGenericMsg envelope, the answer
 * an HGenericReply whose data, decrypted, is handed to the callback. Push messages to a computer
 * go to the push service at R.string.msg_url.
 */
public class HttpServerCom
{
    public interface MessageCallback
    {
        /**
         * replyBytes is null on every path except StatusSuccess.
         */
        void onMessageSent(HermesProtocol.HGenericStatus status, byte[] replyBytes);
    }

    private HermesService m_service;

    public HttpServerCom( HermesService service )
    {
        m_service = service;
    }

    /**
     * Returns at once; the callback runs later on a pool thread.
     */
    public void sendMessageAsync( int keyword, byte[] data, boolean encrypted, MessageCallback cb )
    {
        sendMessage( null, keyword, data, encrypted, cb, false );
    }

    public void sendMessageAsync( String url, int keyword, byte[] data, boolean encrypted, MessageCallback cb )
    {
        sendMessage( url, keyword, data, encrypted, cb, false );
    }

    /**
     * Returns the plain reply, or null on any failure.
     */
    public byte[] sendMessageSync( int keyword, byte[] data, boolean encrypted )
    {
        // A one-element array because the anonymous callback can only capture final locals; the
        // callback writes the slot, and since the send is synchronous the slot is filled before
        // the return below.
        final byte[][] reply = new byte[1][];
        sendMessage( null, keyword, data, encrypted, new MessageCallback()
        {
            @Override
            public void onMessageSent( HermesProtocol.HGenericStatus status, byte[] replyBytes )
            {
                reply[0] = replyBytes;
            }
        }, true );
        // Null on any failure; the status itself is dropped, so callers cannot tell an HTTP error
        // from a missing configuration.
        return reply[0];
    }

    /**
     * A null url means the configured server. Synchronous sends run the callback before returning.
     */
    public void sendMessage( final String url, final int keyword, final byte[] data, final boolean encrypted,
                             final MessageCallback cb, boolean synchronous )
    {
        // Runs on the calling thread, blocking for the whole exchange, up to the 10 s connect and
        // read timeouts set in open.
        if( synchronous )
        {
            post( url, keyword, data, encrypted, cb );
            return;
        }
        PoolMgr.addTask( new IAsynchronousCallback()
        {
            @Override
            public void callback()
            {
                post( url, keyword, data, encrypted, cb );
            }
        }, "HttpServerCom" );
    }

    public void sendMessagePush( final String pushId, final byte[] genericMsgBytes )
    {
        PoolMgr.addTask( new IAsynchronousCallback()
        {
            @Override
            public void callback()
            {
                // NO_WRAP keeps the base64 on one line so it sits in a single JSON string; the
                // status sendPushMsg returns is discarded.
                sendPushMsg( pushId, Base64.encodeToString( genericMsgBytes, Base64.NO_WRAP ) );
            }
        }, "HttpServerCom" );
    }

    /**
     * Blocking: hands the message to the push service for the given push id.
     */
    public HermesProtocol.HGenericStatus sendPushMsg( String pushId, String base64GenericMsg )
    {
        // The body becomes {"to": pushId, "data": {"keyword": "<ClientMsg number>", "msg":
        // <base64>}}; the keyword is a decimal string because the data map holds only strings.
        Map<String, String> data = new HashMap<String, String>();
        data.put( "keyword", Integer.toString( HermesProtocol.HPushKeywords.ClientMsg.getNumber() ) );
        data.put( "msg", base64GenericMsg );
        Map<String, Object> message = new HashMap<String, Object>();
        message.put( "to", pushId );
        message.put( "data", data );

        try
        {
            HttpURLConnection connection = open( m_service.getString( R.string.msg_url ), new Gson().toJson( message ).getBytes( "UTF-8" ) );
            int code = connection.getResponseCode();
            connection.disconnect();
            // Only 200 and 404 have their own status; any other code or any exception falls
            // through to StatusHttpError.
            if( code == HttpURLConnection.HTTP_OK )
                return HermesProtocol.HGenericStatus.StatusSuccess;
            if( code == HttpURLConnection.HTTP_NOT_FOUND )
                return HermesProtocol.HGenericStatus.StatusNotFound;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return HermesProtocol.HGenericStatus.StatusHttpError;
    }

    private void post( String url, int keyword, byte[] data, boolean encrypted, MessageCallback cb )
    {
        // A null url means the configured server; without a configuration nothing is sent, a
        // ConfigurationNotSetEvent is posted and StatusConfigurationNotSet is reported.
        if( url == null )
        {
            HermesAndroid.Configuration configuration = m_service.getConfiguration();
            if( configuration == null )
            {
                m_service.getEventBus().post( new ConfigurationNotSetEvent() );
                cb.onMessageSent( HermesProtocol.HGenericStatus.StatusConfigurationNotSet, null );
                return;
            }
            // No path is appended here, so the request goes to the server URL exactly as
            // configured.
            url = "http://" + configuration.getServerUrl();
        }

        HermesProtocol.HGenericMsg.Builder builder = HermesProtocol.HGenericMsg.newBuilder();
        // The builder is filled with the envelope around data, encrypted when asked; any status
        // other than success is passed on and nothing is sent.
        HermesProtocol.HGenericStatus status = GenericMsgHelper.generateGenericMsg( m_service, null, keyword, data, encrypted, builder );
        if( status != HermesProtocol.HGenericStatus.StatusSuccess )
        {
            cb.onMessageSent( status, null );
            return;
        }

        HermesProtocol.HGenericReply.Builder replyBuilder = HermesProtocol.HGenericReply.newBuilder();
        try
        {
            HttpURLConnection connection = open( url, builder.build().toByteArray() );
            // A non-200 answer is reported as StatusHttpError without reading its body.
            if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                connection.disconnect();
                cb.onMessageSent( HermesProtocol.HGenericStatus.StatusHttpError, null );
                return;
            }
            InputStream input = connection.getInputStream();
            // The reply is parsed into replyBuilder, and the status returned here decides below
            // whether any data is handed over.
            status = GenericMsgHelper.readGenericReply( m_service, input, replyBuilder );
            input.close();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            cb.onMessageSent( HermesProtocol.HGenericStatus.StatusHttpError, null );
            return;
        }

        if( status != HermesProtocol.HGenericStatus.StatusSuccess )
        {
            cb.onMessageSent( status, null );
            return;
        }
        cb.onMessageSent( status, replyBuilder.getData().toByteArray() );
    }

    /**
     * Prepares a POST and writes the whole body; getOutputStream opens the connection, and the
     * response is only fetched when the caller asks for the code. The caller disconnects.
     */
    private static HttpURLConnection open( String url, byte[] body ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        connection.setConnectTimeout( 10000 );
        connection.setReadTimeout( 10000 );
        connection.setDoOutput( true );
        connection.setRequestMethod( "POST" );
        OutputStream output = connection.getOutputStream();
        output.write( body );
        output.close();
        return connection;
    }
}
