/*
 * Tracks the device's authentication to the server and keeps the resulting server key, IV and
 * magic, persisted through ProtoFile and guarded by one lock. authenticateDevice throttles
 * attempts and sends the request, and a push with the AuthDevice keyword triggers the proof step.
 * A DeviceAuthenticatedToServerEvent then stores the new data and clears the in-progress flag.
 * Failure events wipe the stored key data, which makes shouldResetDeviceAuth report true, and
 * GenericMsgHelper reads key, IV and magic through the locked getters.
 */
package com.melritia.Hermes.Server;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.melritia.Hermes.Events.DeviceAuthenticatedToServerEvent;
import com.melritia.Hermes.Events.DeviceLastAuthTimeChangedEvent;
import com.melritia.Hermes.Events.PushMessageEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateToServerEvent;
import com.melritia.Hermes.Events.UnableToGetClientsLocationEvent;
import com.melritia.Hermes.Events.UnableToGetTokenEvent;
import com.melritia.Hermes.HermesGlobals;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.ProtoFile;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Authentication
{
    private HermesService                           m_service = null;
    private HermesAndroid.ServerInformation         m_serverInformation = null;
    private Lock                                    m_serverLock = new ReentrantLock();
    /**
     * Set when a device authentication request is sent and cleared by resetAuthInProgressFlag,
     * which the success handler calls; with m_lastAuthTime it blocks overlapping attempts.
     */
    private boolean                                 m_authInProgress = false;
    private long                                    m_lastAuthTime = 0;
    /**
     * Number of attempts actually sent; it drives the growing wait between attempts.
     */
    private long                                    m_authCount = 0;

    public Authentication( HermesService service )
    {
        m_service = service;
        m_serverInformation = (HermesAndroid.ServerInformation) ProtoFile.loadProto(m_service, HermesAndroid.ServerInformation.class);
        m_service.getEventBus().register(this);
    }

    public void authenticateDevice()
    {
        m_serverLock.lock();
        if( m_authInProgress &&  ( System.currentTimeMillis() - m_lastAuthTime) < 10000)
        {
            //no auth device if there's an in progress auth (if auth in progress not successful after 10 seconds => error)
            m_serverLock.unlock();
            return;
        }

        // Example: once six attempts have been sent m_authCount is 6, so a seventh call is dropped
        // until 6000 ms have passed since the sixth; each further attempt adds one second.
        if( m_authCount > 5 && (System.currentTimeMillis() - m_lastAuthTime) < (m_authCount * 1000) )
        {
            // protection : after 5 authentications, wait m_authCount seconds between attempts
            m_serverLock.unlock();
            return;
        }

        ++m_authCount;
        m_authInProgress = true;
        m_lastAuthTime = System.currentTimeMillis();

        // The counters are updated under the lock, but the lock is released before the HTTP
        // request so it is not held during the network call.
        m_serverLock.unlock();

        HttpProtocol.authDevice( m_service);
    }

    public void resetAuthInProgressFlag()
    {
        m_serverLock.lock();
        m_authInProgress = false;
        m_serverLock.unlock();
    }

    public void authenticateClient( String clientId, byte  encryptionKey[], byte encryptionIv[], int magic )
    {
        HttpProtocol.authClient( m_service, clientId, magic, encryptionKey, encryptionIv);
    }

    // server encryption data methods
    private void            setServerEncryptionKey( byte[] encryptionKey, byte[] encryptionIv, int magic )
    {
        // Starts from an empty builder rather than the current data, so null key and IV leave
        // those fields unset and drop any earlier key; the last auth time is still stamped with
        // now.
        HermesAndroid.ServerInformation.Builder builder = HermesAndroid.ServerInformation.newBuilder();
        if( encryptionKey != null )
            builder.setEncryptionKey( ByteString.copyFrom( encryptionKey ) );
        if( encryptionIv != null  )
            builder.setEncryptionIv( ByteString.copyFrom( encryptionIv ) );
        builder.setMagic( magic );
        builder.setLastAuthTime(System.currentTimeMillis());

        m_serverLock.lock();
        m_serverInformation = builder.build();
        // Saving and posting happen under the lock, so the persisted copy, the in-memory copy and
        // the posted time belong to the same update.
        ProtoFile.saveProto( m_service, m_serverInformation);
        m_service.getEventBus().post( new DeviceLastAuthTimeChangedEvent(builder.getLastAuthTime()));
        m_serverLock.unlock();
    }

    public void             resetLastAuthTime()
    {
        m_serverLock.lock();
        // Keeps the stored key, IV and magic and only restamps the last auth time.
        HermesAndroid.ServerInformation.Builder builder = m_serverInformation.toBuilder();
        builder.setLastAuthTime( System.currentTimeMillis() );

        m_serverInformation = builder.build();
        ProtoFile.saveProto( m_service, m_serverInformation);
        m_service.getEventBus().post( new DeviceLastAuthTimeChangedEvent(builder.getLastAuthTime()));
        m_serverLock.unlock();
    }

    public void             resetAuthentication()
    {
        // Clearing first makes shouldResetDeviceAuth return true until a new authentication
        // succeeds.
        setServerEncryptionKey(null, null, 0);
        authenticateDevice();
    }

    public byte[]           getServerEncryptionKey()
    {
        byte data[] = null;
        m_serverLock.lock();
        if( m_serverInformation != null )
            data = m_serverInformation.getEncryptionKey().toByteArray();
        m_serverLock.unlock();
        return data;
    }
    public byte[]           getServerEncryptionIv()
    {
        byte data[] = null;
        m_serverLock.lock();
        if( m_serverInformation != null )
            data = m_serverInformation.getEncryptionIv().toByteArray();
        m_serverLock.unlock();
        return data;
    }

    public int            getMagic()
    {
        int magic = 0;
        m_serverLock.lock();
        if( m_serverInformation != null )
            magic = m_serverInformation.getMagic();
        m_serverLock.unlock();
        return magic;
    }

    public boolean shouldResetDeviceAuth()
    {
        m_serverLock.lock();
        // Keeps the current authentication only when a non-empty key is stored and was set or
        // restamped at most 30 days ago; 30 days is 2,592,000,000 ms, beyond the int range, hence
        // the long literal.
        if( m_serverInformation != null && m_serverInformation.hasEncryptionKey() && m_serverInformation.getLastAuthTime() != 0 && m_serverInformation.getEncryptionKey() != null && m_serverInformation.getEncryptionKey().size() != 0  && ( System.currentTimeMillis() - m_serverInformation.getLastAuthTime()) <= (30L*24*60*60*1000))
        {
            m_serverLock.unlock();
            return false;
        }
        m_serverLock.unlock();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPushMessageEvent( PushMessageEvent event )
    {
        // Only pushes with the AuthDevice keyword belong to this exchange; all others are ignored
        // here.
        if( event.m_keyword != HermesProtocol.HPushKeywords.AuthDevice.getNumber())
            return;

        //http protocol does the rest
        HttpProtocol.authDeviceProof(m_service, event.m_message);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDeviceAuthenticatedToServerEvent(DeviceAuthenticatedToServerEvent event )
    {
        setServerEncryptionKey(event.m_serverEncryptionKey, event.m_serverEncryptionIv, event.m_magic);
        // Cleared only after the key is stored; the failure handler below leaves it set, so after
        // a failure a new attempt waits out the 10-second window.
        resetAuthInProgressFlag();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAuthenticateToServerEvent( UnableToAuthenticateToServerEvent event )
    {
        Log.d(HermesGlobals.TAG, "unable to authenticate to server : " + event.m_status);
        setServerEncryptionKey(null, null, 0);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetClientsLocationEvent( UnableToGetClientsLocationEvent event )
    {
        // These statuses wipe the stored key data, after which shouldResetDeviceAuth returns true.
        if( event.m_status == HermesProtocol.HGenericStatus.StatusMissingEncryptionData)
        {
            setServerEncryptionKey(null, null, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetTokenEvent( UnableToGetTokenEvent event)
    {
        if( event.m_status == HermesProtocol.HGenericStatus.StatusMissingEncryptionData)
        {
            setServerEncryptionKey(null, null, 0);
        }
    }

}
