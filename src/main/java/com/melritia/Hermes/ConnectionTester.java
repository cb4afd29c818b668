/*
 * Diagnoses push registration, server reachability, device authentication and the link to one
 * computer, each on a PoolMgr task or an async bus handler. Every result goes into a volatile
 * field that getTestResults and the getters read from any thread. A test can finish in two steps:
 * launchGcmTest and launchDeviceAuthTest may hand work to Hermes or to the authentication, and the
 * outcome comes back later as a bus event whose handler overwrites the status. Every status change
 * ends in testFinished, so listeners can refresh, and the constructor must register with the bus
 * before those events can reach this object.
 */
package com.melritia.Hermes;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melritia.Hermes.Events.DeviceAuthUpdateEvent;
import com.melritia.Hermes.Events.DeviceAuthenticatedToServerEvent;
import com.melritia.Hermes.Events.GCMStatusUpdateEvent;
import com.melritia.Hermes.Events.TestConnectionEvent;
import com.melritia.Hermes.Events.UnableToAuthenticateToServerEvent;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.HermesDiagnosticItem;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.Online;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs the push, server/authentication and computer tests in the background and keeps their
 * last results for the diagnostic items. Each finished test is announced on the bus and to the
 * client callbacks.
 */
public class ConnectionTester {
    private HermesService m_service;
    /**
     * Each status starts at Unknown and is written from pool threads and async bus threads;
     * volatile makes a finished test's value visible to whichever thread builds the diagnostics.
     */
    private volatile GcmStatus m_gcmStatus = GcmStatus.Unknown;
    private volatile ServerStatus m_serverStatus = ServerStatus.Unknown;
    private volatile DeviceAuthStatus m_deviceAuthStatus = DeviceAuthStatus.Unknown;
    private volatile HermesProtocol.HGenericStatus m_clientStatus = HermesProtocol.HGenericStatus.StatusUnknown;

    public ConnectionTester(HermesService service) {
        m_service = service;
        // Without this registration none of the @Subscribe handlers below would run, so push and
        // authentication results arriving as events would never update the statuses.
        m_service.getEventBus().register(this);
    }

    /**
     * With gcmUnregister the registration id is dropped and asked for again.
     */
    public void launchGcmTest(final boolean gcmUnregister) {
        PoolMgr.addTask(new IAsynchronousCallback() {
            @Override
            public void callback() {
                // Clearing the stored id first means onGcmRegisteredEvent reports Ok only if an id
                // is stored again before that event is handled.
                if (gcmUnregister)
                    m_service.setRegistrationId(null);
                // getToken gives null while no token is available, and in that case the status is
                // settled and announced right here.
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token == null) {
                    // With no token, being online is reported as NotRegistered and being offline
                    // as NoConnection.
                    m_gcmStatus = Online.isOnline(m_service) ? GcmStatus.NotRegistered : GcmStatus.NoConnection;
                    testFinished(new GCMStatusUpdateEvent());
                    return;
                }
                // With a token no status is set here; m_gcmStatus changes only when
                // onGcmRegisteredEvent later runs.
                Hermes.onRegistered(m_service, token);
            }
        }, "ConnectionTester");
    }

    /**
     * Checks that the server answers, then whether the device is authenticated; an expired or
     * missing authentication is started again.
     */
    public void launchDeviceAuthTest() {
        PoolMgr.addTask(new IAsynchronousCallback() {
            @Override
            public void callback() {
                // The server is probed first because a new authentication is only attempted when
                // it answered Online.
                m_serverStatus = testServer();
                if (m_service.getAuthentication().shouldResetDeviceAuth()) {
                    m_deviceAuthStatus = DeviceAuthStatus.NotAuthenticated;
                    // Authentication restarts only with the server Online and a registration id
                    // present; its result comes back through onDeviceAuthenticatedToServerEvent or
                    // onUnableToAuthenticateToServerEvent, which overwrite the NotAuthenticated
                    // set above.
                    if (m_serverStatus == ServerStatus.Online && m_service.getRegistrationId() != null)
                        m_service.getAuthentication().authenticateDevice();
                } else {
                    m_deviceAuthStatus = DeviceAuthStatus.Authenticated;
                }
                // Announces the interim state at once; a restarted authentication announces again
                // when its event arrives.
                testFinished(new DeviceAuthUpdateEvent());
            }
        }, "ConnectionTester");
    }

    /**
     * Issues a GET on the server root with 10 s connect and read timeouts and maps the outcome:
     * 200 gives Online, 500 or above gives ServerError (503 for instance), any other code gives
     * HttpError (404 for instance). No network and a missing configuration are reported without
     * any request.
     */
    private ServerStatus testServer() {
        if (!Online.isOnline(m_service))
            return ServerStatus.NoConnection;
        HermesAndroid.Configuration configuration = m_service.getConfiguration();
        if (configuration == null)
            return ServerStatus.Unknown;
        // The specific catches below must stay before IOException, their supertype, or the
        // compiler rejects them as unreachable.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + configuration.getServerUrl() + "/").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == HttpURLConnection.HTTP_OK)
                return ServerStatus.Online;
            if (code >= HttpURLConnection.HTTP_INTERNAL_ERROR)
                return ServerStatus.ServerError;
            return ServerStatus.HttpError;
        } catch (UnknownHostException e) {
            return ServerStatus.UnknownHostError;
        } catch (SocketTimeoutException e) {
            return ServerStatus.TimeoutError;
        } catch (SSLException e) {
            return ServerStatus.NoSSL;
        } catch (IOException e) {
            return ServerStatus.UnknownError;
        }
    }

    /**
     * A null event skips the bus post but still notifies the client callbacks;
     * onTestConnectionEvent relies on this, since its result has no event of its own.
     */
    private void testFinished(Object event) {
        if (event != null)
            m_service.getEventBus().post(event);
        Hermes.ClientCallbacks callbacks = m_service.getClientCallbacks();
        if (callbacks != null)
            callbacks.hermesConnectionTestStatusUpdate();
    }

    /**
     * ASYNC mode runs each of these handlers on an EventBus background thread rather than on the
     * posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGcmRegisteredEvent(GcmRegisteredEvent event) {
        // Ok only when a registration id is stored at the moment the event is handled.
        m_gcmStatus = m_service.getRegistrationId() != null ? GcmStatus.Ok : GcmStatus.NotRegistered;
        testFinished(new GCMStatusUpdateEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDeviceAuthenticatedToServerEvent(DeviceAuthenticatedToServerEvent event) {
        // A successful authentication implies the server answered, so the server status is raised
        // to Online as well.
        m_serverStatus = ServerStatus.Online;
        m_deviceAuthStatus = DeviceAuthStatus.Authenticated;
        testFinished(new DeviceAuthUpdateEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUnableToAuthenticateToServerEvent(UnableToAuthenticateToServerEvent event) {
        m_deviceAuthStatus = DeviceAuthStatus.NotAuthenticated;
        testFinished(new DeviceAuthUpdateEvent());
    }

    /**
     * Sends a test message to the computer; an unknown computer is NotFound.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTestConnectionEvent(TestConnectionEvent event) {
        // A null id or one the clients manager does not know gives NotFound without sending
        // anything; otherwise the status is whatever publishTestMessage returns.
        if (event.m_clientId == null || m_service.getClientsMgr().getClient(event.m_clientId) == null)
            m_clientStatus = HermesProtocol.HGenericStatus.StatusNotFound;
        else
            m_clientStatus = m_service.getFayePublishThroughServer().publishTestMessage(event.m_clientId);
        testFinished(null);
    }

    public ArrayList<HermesDiagnosticItem> getTestResults() {
        // Connectivity is checked live at each call rather than taken from a stored test.
        boolean online = Online.isOnline(m_service);
        // Read once into a local so the null check and the name below see the same value even if a
        // handler writes the field meanwhile.
        HermesProtocol.HGenericStatus clientStatus = m_clientStatus;
        ArrayList<HermesDiagnosticItem> items = new ArrayList<HermesDiagnosticItem>();
        // With ignoreOnlineStatus set, the Internet item's flag is true even offline, while its
        // last argument still carries the real state.
        items.add(new HermesDiagnosticItem("Internet", online ? "Available" : "Unavailable", "internet",
                online || m_service.ignoreOnlineStatus(), online));
        items.add(new HermesDiagnosticItem("Push messages", m_gcmStatus.name(), "gcm", m_gcmStatus == GcmStatus.Ok, m_gcmStatus));
        items.add(new HermesDiagnosticItem("Server", m_serverStatus.name(), "server", m_serverStatus == ServerStatus.Online, m_serverStatus));
        items.add(new HermesDiagnosticItem("Authentication", m_deviceAuthStatus.name(), "authentication",
                m_deviceAuthStatus == DeviceAuthStatus.Authenticated, m_deviceAuthStatus));
        // substring(6) strips the leading six letters "Status", so StatusSuccess shows as Success
        // and StatusNotFound as NotFound; a null status shows as empty text.
        items.add(new HermesDiagnosticItem("Computer", clientStatus == null ? "" : clientStatus.name().substring(6), "computer",
                clientStatus == HermesProtocol.HGenericStatus.StatusSuccess, clientStatus));
        return items;
    }

    public GcmStatus getGcmStatus() {
        return m_gcmStatus;
    }

    public DeviceAuthStatus getDeviceAuthStatus() {
        return m_deviceAuthStatus;
    }

    public ServerStatus getServerStatus() {
        return m_serverStatus;
    }

    public HermesProtocol.HGenericStatus getClientStatus() {
        return m_clientStatus;
    }
}
