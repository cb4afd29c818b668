/*
 * Static entry point that forwards calls to the HermesService singleton, so apps never hold the
 * service themselves. Most methods first check that the service instance exists and, if it does
 * not, return quietly with false, null or nothing; isReady reports the same check. Push tokens and
 * incoming push messages become events posted on the service's EventBus. Client records go through
 * its clients manager, and diagnostics go through its connection tester. Each accepted publish
 * attempt stamps a shared last-message time, guarded by a lock, which getLastMessageTime reads.
 */
package com.melritia.Hermes;

import android.content.Context;

import com.melritia.Hermes.Events.PushMessageEvent;
import com.melritia.Hermes.Events.TestConnectionEvent;
import com.melritia.Hermes.Server.HttpProtocol;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.Types.DeviceAuthStatus;
import com.melritia.Hermes.Types.GcmStatus;
import com.melritia.Hermes.Types.HermesDiagnosticItem;
import com.melritia.Hermes.Types.ServerStatus;
import com.melritia.Hermes.proto.HermesAndroid;
import com.melritia.Hermes.proto.HermesProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

public class Hermes {
    /**
     * Wall-clock milliseconds of the latest publish call that passed the argument and service
     * checks; it stays 0 until then. It is read and written only under m_lastMessageTimeLock,
     * because a plain long field is not guaranteed to be atomic or visible across threads.
     */
    private static long m_lastMessageTime;
    private static Lock m_lastMessageTimeLock = new ReentrantLock();

    // Callbacks interface
    public interface ClientCallbacks {
        void hermesMessageCallback(String channel, int keyword, byte[] data);
        void hermesMessagePublishedCallback();
        void hermesErrorCallback(String channel, List<HermesProtocol.HGenericStatus> result, String msg);
        void hermesConnectionTestStatusUpdate();
    }

    public static boolean isReady() {
        return HermesService.getInstance() != null;
    }

    /**
     * Stores the token on the service before posting GcmRegisteredEvent, so subscribers handling
     * the event can already read the new id. A token that arrives before the service exists is
     * dropped, not queued.
     */
    public static void onRegistered(Context context, String registrationId) {
        if (HermesService.getInstance() == null) return;
        HermesService.getInstance().setRegistrationId(registrationId);
        HermesService.getInstance().getEventBus().post(new GcmRegisteredEvent());
    }

    /**
     * Hands the push payload to subscribers as a PushMessageEvent. The event is posted only when
     * both the service and its event bus exist; otherwise the message is lost.
     */
    public static void onMessage(int keyword, String msg) {
        if (HermesService.getInstance() == null) return;

        if (HermesService.getInstance() != null &&
                HermesService.getInstance().getEventBus() != null) {
            HermesService.getInstance().getEventBus().post(new PushMessageEvent(keyword, msg));
        }
    }

    public static void setConfiguration(HermesAndroid.Configuration config) {
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().setConfiguration(config);
    }

    /**
     * Returns null, not an empty collection, when the service is not running, so callers must
     * null-check the result.
     */
    public static HermesAndroid.Clients getClients() {
        if (HermesService.getInstance() == null) return null;

        return HermesService.getInstance().getClientsMgr().getClients();
    }

    public static HermesAndroid.Client getClient(String id) {
        if (HermesService.getInstance() == null) return null;

        return HermesService.getInstance().getClientsMgr().getClient(id);
    }

    /**
     * Null clients, and calls made before the service starts, are ignored silently with no error
     * reported.
     */
    public static void setClient(HermesAndroid.Client client) {
        if (client == null) return;
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().getClientsMgr().setClient(client);
    }

    /**
     * Only the id is checked; name is passed through as given, including null.
     */
    public static void setClientName(String id, String name) {
        if (id == null) return;
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().getClientsMgr().setClientName(id, name);
    }

    public static void newClient(HermesAndroid.Client client) {
        if (client == null) return;
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().getClientsMgr().newClient(client);
    }

    public static void removeClient(HermesAndroid.Client client) {
        if (client == null) return;
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().getClientsMgr().removeClient(client);
    }

    public static void removeAllClients() {
        if (HermesService.getInstance() == null) return;
        HermesService.getInstance().getClientsMgr().removeAllClients();
    }

    public static void setCallbacks(ClientCallbacks callbackClass) {
        if (HermesService.getInstance() == null) return;

        HermesService.getInstance().setClientCallbacks(callbackClass);
    }

    /**
     * Rejects keyword 0 and a null channel with false; a null message is passed through. The
     * last-message time is stamped before sending, so it advances even if the publish itself then
     * fails.
     */
    public static boolean publishMessage(String channel, int keyword, byte[] message) {
        if (keyword == 0 || channel == null) return false;

        if (HermesService.getInstance() == null) return false;

        updateLastMessageTime();

        return HermesService.getInstance().getFayePublishThroughServer().publishMessage(
                channel, keyword, message);
    }
    
    public static boolean publishMessageSync(String channel, int keyword, byte[] message) {
        if (keyword == 0 || channel == null) return false;

        if (HermesService.getInstance() == null) return false;

        updateLastMessageTime();

        return false;
    }

    /**
     * Forwards to HttpProtocol with the service as context. Key and iv are passed unchanged, and
     * null comes back when the service is not running.
     */
    public static byte[] getClientAdditionalData(String id, byte[] key,
                                          byte[] iv) {
        if (HermesService.getInstance() == null) return null;

        return HttpProtocol.getClientAdditionalData(HermesService.getInstance(), id, key, iv);
    }

    /**
     * Returns true as soon as the action is handed to the OAuth manager, not when the action
     * succeeds.
     */
    public static boolean performOAuthAction(String providerName, String action, String code) {
        if (HermesService.getInstance() == null) return false;

        HermesService.getInstance().getOAuthMgr().sendOAuthAction(providerName, action, code);
        return true;
    }

    /**
     * The lock guards a single assignment, so getLastMessageTime never sees a torn 64-bit value.
     */
    private static void updateLastMessageTime() {
        m_lastMessageTimeLock.lock();
        m_lastMessageTime = System.currentTimeMillis();
        m_lastMessageTimeLock.unlock();
    }

    /**
     * Returns 0 if nothing has been published since the class was loaded.
     */
    public static long getLastMessageTime() {
        long ret = 0;
        m_lastMessageTimeLock.lock();
        ret = m_lastMessageTime;
        m_lastMessageTimeLock.unlock();
        return ret;
    }

    /**
     * May return null before the service starts; postEvent makes the same check and drops the
     * event instead.
     */
    public static EventBus getEventBus() {
        if (HermesService.getInstance() == null) return null;
        return HermesService.getInstance().getEventBus();
    }

    public static void postEvent(Object event) {
        if (HermesService.getInstance() == null) return;
        HermesService.getInstance().getEventBus().post(event);
    }

    /**
     * From here on, the methods use the service instance without a null check. isReady() must be
     * true before any of them is called, or a NullPointerException is thrown.
     */
    public static void testConnection(String url) {
        HermesService.getInstance().getEventBus().post(new TestConnectionEvent(url));
    }

    /**
     * gcmUnregister is passed straight to the tester's GCM test.
     */
    public static void testGcm(boolean gcmUnregister) {
        HermesService.getInstance().getConnectionTester().launchGcmTest(gcmUnregister);
    }

    public static void testDeviceAuth() {
        HermesService.getInstance().getConnectionTester().launchDeviceAuthTest();
    }

    public static ArrayList<HermesDiagnosticItem> getConnectionTestStatus() {
        return HermesService.getInstance().getConnectionTester().getTestResults();
    }

    public static GcmStatus getGcmStatus() {
        return HermesService.getInstance().getConnectionTester().getGcmStatus();
    }

    public static DeviceAuthStatus getDeviceAuthStatus() {
        return HermesService.getInstance().getConnectionTester().getDeviceAuthStatus();
    }

    public static ServerStatus getServerStatus() {
        return HermesService.getInstance().getConnectionTester().getServerStatus();
    }

    public static HermesProtocol.HGenericStatus getClientStatus() {
        return HermesService.getInstance().getConnectionTester().getClientStatus();
    }

    /**
     * Pairs with ignoreOnlineStatus, which reads the same flag back from the service.
     */
    public static void setIgnoreOnlineStatus(boolean val) {
        HermesService.getInstance().setIgnoreOnlineStatus(val);
    }

    public static boolean ignoreOnlineStatus() {
        return HermesService.getInstance().ignoreOnlineStatus();
    }
}
