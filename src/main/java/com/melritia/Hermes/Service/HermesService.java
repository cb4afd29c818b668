/*
 * Runs an Android service that builds, holds and hands out the app's components (HTTP link,
 * authentication, client manager, publishing, push messages, connection tester, OAuth) and a
 * private EventBus that the service itself subscribes to. Components get the service through the
 * static instance or the binder and post events on the bus. The subscriber methods turn each
 * failure event into a list of status codes and pass it, or an incoming message, to the registered
 * client callbacks. The registration id is kept in memory under a lock, while configuration and
 * online status are persisted to files. Storing either the id or the configuration can start
 * device authentication.
 */
package com.melritia.Hermes.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melritia.Hermes.Clients.ClientsMgr;
import com.melritia.Hermes.ConnectionTester;
import com.melritia.Hermes.Events.ClientMessageEvent;
import com.melritia.Hermes.Events.ConfigurationNotSetEvent;
import com.melritia.Hermes.Events.GetClientsLocationFailedEvent;
import com.melritia.Hermes.Events.MsgPublishFailedEvent;
import com.melritia.Hermes.Events.MsgPublishSuccessEvent;
import com.melritia.Hermes.Events.SubscriptionFailedEvent;
import com.melritia.Hermes.Events.UnableToAddClientEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateClientEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateToServerEvent;
import com.melritia.Hermes.Events.UnableToGetAwaitingMsgsEvent;
import com.melritia.Hermes.Events.UnableToGetClientsLocationEvent;
import com.melritia.Hermes.Events.UnableToGetTokenEvent;
import com.melritia.Hermes.Events.UnknownClientLocation;
import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.OAuth.OAuthMgr;
import com.melritia.Hermes.R;
import com.melritia.Hermes.Server.Authentication;
import com.melritia.Hermes.Server.FayePublishThroughServer;
import com.melritia.Hermes.Server.HttpServerCom;
import com.melritia.Hermes.Server.PushMsgs;
import com.melritia.Hermes.Types.OnlineStatus;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.ObjectFile;
import com.melritia.Hermes.tools.ProtoFile;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HermesService extends Service {
    /**
     * Binder handed to components bound in the same process, so they can reach this service object
     * directly instead of going through an IPC interface.
     */
    public class LocalBinder extends Binder
    {
        public HermesService getService() {
            return HermesService.this;
        }
    }

    /**
     * One binder is created per service object and returned for every bind.
     */
    private final IBinder m_binder = new LocalBinder();

    private EventBus m_eventBus;
    /**
     * Guards m_registrationId against concurrent reads and writes. It stays null until bootService
     * runs, and setRegistrationId uses that null to tell that the service has not booted yet.
     */
    private Lock m_registrationIdLock;
    private String m_registrationId;
    private HttpServerCom m_httpServerCom;
    private Authentication m_authentication;
    private ClientsMgr m_clientsMgr;
    private FayePublishThroughServer m_fayePublishThroughServer;
    private ConnectionTester m_connectionTester;
    private OAuthMgr m_oauthMgr;
    private PushMsgs m_pushMsgs;

    /**
     * Loaded from file in bootService and written back on every change, so the ignore flag
     * survives restarts. It is null before boot, so the online-status accessors must not be called
     * earlier.
     */
    private OnlineStatus m_onlineStatus;

    /**
     * Set by create just before bootService, so it points at the object that built the current
     * components.
     */
    private static HermesService instance;

    private Hermes.ClientCallbacks m_clientCallbacks;

    protected static void create(HermesService instance) {
        HermesService.instance = instance;
    }

    public static HermesService getInstance() {
        if (instance == null) {
            return null;
        }

        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Components are built once per service object: later start commands find this object as
        // the static instance, and a new object (after a stop) boots its own. The instance is set
        // before booting, so getInstance() is non-null while components are constructed.
        if (getInstance() != this) {
            create(this);
            bootService();
        }

        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase("com.melritia.RemoteExtension.CORE_STARTED")) {
                Intent i = new Intent();
                i.setAction(getString(R.string.hermes_started));
                sendBroadcast(i);
            }
        }

        return START_STICKY;
    }

    /**
     * Order matters here. The lock is created first, because setRegistrationId returns early while
     * it is null. Components are constructed before the bus registration so events are only
     * delivered once they exist. The token is stored last, because setRegistrationId may call
     * m_authentication.authenticateDevice.
     */
    private void bootService() {
        m_registrationIdLock = new ReentrantLock();
        m_registrationId = null;
        m_eventBus = new EventBus();
        m_httpServerCom = new HttpServerCom(this);
        m_authentication = new Authentication(this);
        m_clientsMgr = new ClientsMgr(this);
        m_fayePublishThroughServer = new FayePublishThroughServer(this);
        m_pushMsgs = new PushMsgs(this);
        m_connectionTester = new ConnectionTester(this);
        m_oauthMgr = new OAuthMgr(this);
        m_eventBus.register(this);

        // Test if online state is stored
        m_onlineStatus = (OnlineStatus) ObjectFile.loadObject(this, OnlineStatus.class);
        if (m_onlineStatus == null) {
            // Create it to default state
            m_onlineStatus = new OnlineStatus();
        }

        // If Firebase has no token yet this stores null, and the authentication condition in
        // setRegistrationId then fails, so no authentication starts here.
        setRegistrationId(FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    public EventBus getEventBus() {
        return m_eventBus;
    }

    public HttpServerCom getHttpServerCom() {
        return m_httpServerCom;
    }

    public Authentication getAuthentication() {
        return m_authentication;
    }

    public ClientsMgr getClientsMgr() {
        return m_clientsMgr;
    }

    public ConnectionTester getConnectionTester() { return m_connectionTester; }

    public OAuthMgr getOAuthMgr() {
        return m_oauthMgr;
    }

    public boolean ignoreOnlineStatus() {
        return m_onlineStatus.m_ignore;
    }

    /**
     * The status is saved immediately, so every change is persisted one at a time.
     */
    public void setIgnoreOnlineStatus(boolean ignore) {
        m_onlineStatus.m_ignore = ignore;
        ObjectFile.saveObject(this, m_onlineStatus);
    }

    public FayePublishThroughServer getFayePublishThroughServer() {
        return m_fayePublishThroughServer;
    }

    /**
     * Calls made before bootService are dropped silently, because the lock does not exist yet.
     */
    public void setRegistrationId(String registrationId) {
        if (m_registrationIdLock == null) {
            return;
        }

        m_registrationIdLock.lock();
        this.m_registrationId = registrationId;
        m_registrationIdLock.unlock();


        // The same three-part check appears in setConfiguration, so whichever of id and
        // configuration arrives second starts authentication. For example: the configuration is
        // saved while the id is null, so nothing happens; later a token arrives here and
        // authentication runs.
        if ( (getConfiguration() != null) && (getRegistrationId() != null) && m_authentication.shouldResetDeviceAuth()) {
            m_authentication.authenticateDevice();
        }
    }

    /**
     * Must only be called after bootService, because the lock is created there.
     */
    public String getRegistrationId() {
        m_registrationIdLock.lock();
        String ret = m_registrationId;
        m_registrationIdLock.unlock();
        return ret;
    }

    /**
     * The configuration is saved first and then read back by getConfiguration, so the
     * authentication check sees what was stored on file.
     */
    public void setConfiguration(HermesAndroid.Configuration config) {
        ProtoFile.saveProto(this, config);

        if ( (getConfiguration() != null) && (getRegistrationId() != null) && m_authentication.shouldResetDeviceAuth()) {
            m_authentication.authenticateDevice();
        }
    }

    /**
     * Reads the stored file on every call rather than caching it; the null checks elsewhere treat
     * null as "not configured".
     */
    public HermesAndroid.Configuration getConfiguration() {
        return (HermesAndroid.Configuration) ProtoFile.loadProto(this, HermesAndroid.Configuration.class);
    }

    /**
     * May stay null; every event handler checks for that before calling it.
     */
    public void setClientCallbacks(Hermes.ClientCallbacks clientCallbacks) {
        m_clientCallbacks = clientCallbacks;
    }

    public Hermes.ClientCallbacks getClientCallbacks() { return m_clientCallbacks; }

    /**
     * With ASYNC mode each handler runs on an EventBus background thread, not the main thread, so
     * the callbacks are invoked off the UI thread. Each handler sends a list whose first entry is
     * the failure category, followed by the event's own status when it carries one.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSubscriptionFailedEvent(SubscriptionFailedEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusSubscriptionFailed);

        if (m_clientCallbacks != null) {
            // The event's error value goes in the third argument and no client id is given.
            m_clientCallbacks.hermesErrorCallback(null, status, event.m_error);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetClientsLocationFailedEvent(GetClientsLocationFailedEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusClientsLocationFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAuthenticateClientEvent(UnableToAuthenticateClientEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusAuthenticateClientFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAuthenticateToServerEvent(UnableToAuthenticateToServerEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusAuthenticateClientFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetAwaitingMsgsEvent(UnableToGetAwaitingMsgsEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusAwaitingMsgFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetClientsLocationEvent(UnableToGetClientsLocationEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusClientsLocationFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToGetTokenEvent(UnableToGetTokenEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusTokenFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnknownClientLocation(UnknownClientLocation event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusUnknownClientLocation);

        if (m_clientCallbacks != null) {
            // The unknown client's id is passed in the third argument rather than as the first
            // argument.
            m_clientCallbacks.hermesErrorCallback(null, status, event.m_clientId);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAddClientEvent(UnableToAddClientEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusAddClientFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigurationNotSetEvent(ConfigurationNotSetEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusConfigurationNotSet);

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesErrorCallback(null, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMsgPublishFailedEvent(MsgPublishFailedEvent event) {
        ArrayList<HermesProtocol.HGenericStatus> status = new ArrayList<HermesProtocol.HGenericStatus>();
        status.add(HermesProtocol.HGenericStatus.StatusMsgPublishFailed);
        status.add(event.m_status);

        if (m_clientCallbacks != null) {
            // This handler is the only one that passes a client id as the first argument.
            m_clientCallbacks.hermesErrorCallback(event.m_clientId, status, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMsgPublishSuccessEvent(MsgPublishSuccessEvent event) {
        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesMessagePublishedCallback();
        }
    }

    /**
     * Keyword defaults to 0 and data to null. A message without data gives the real keyword with
     * null data. If reading fails, the keyword is forced back to 0 and data stays null. The id is
     * read outside the try block.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientMessageEvent(ClientMessageEvent event) {
        int keyword = 0;
        byte[] data = null;

        try {
            keyword = event.m_genericMsgBuilder.getKeyword();

            if (event.m_genericMsgBuilder.hasData()) {
                data = event.m_genericMsgBuilder.getData().toByteArray();
            }
        }
        catch (Exception e) {
            keyword = 0;
        }

        if (m_clientCallbacks != null) {
            m_clientCallbacks.hermesMessageCallback(event.m_genericMsgBuilder.getId(), keyword, data);
        }
    }
}
