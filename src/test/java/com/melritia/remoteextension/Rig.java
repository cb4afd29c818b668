/*
 * Drives the app end to end under Robolectric for the tests. start and pair launch services and
 * pair computers, then block in await, which lets Host run the app's threads until a condition
 * holds or 60 s pass. scan and longPress stand in for the camera and a finger, and shows, text and
 * playerState read the screen and the player. Recorder collects core bus events from whatever
 * thread posts them, and its of lets tests filter them. Create a Recorder only after start,
 * because its constructor needs the running core service.
 */
package com.melritia.remoteextension;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteextension.tools.ClientScanHandler;

import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.ItemQueuedEvent;
import com.melritia.remotecore.events.QueueReceivedEvent;
import com.melritia.remotecore.events.UsersDontMatchEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Computer;
import standin.Host;
import standin.RelayServer;

/**
 * Starts the app's service chain with the stand-ins, pairs computers as the scan screens do, and
 * waits on the app while its threads run.
 */
public class Rig {
    /**
     * The Robolectric application that every service start in this rig goes through.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // The assertion fails with "timed out" when Host.runUntil returns false, that is, when the
        // condition does not hold within 60000 ms.
        assertTrue("timed out", Host.runUntil(condition, 60000));
    }

    /**
     * Starts RemoteCoreService as an activity does; its core_started broadcast starts Hermes, whose
     * hermes_started starts the extension. Waits until the device is authenticated by the relay.
     */
    public static void start() throws Exception {
        // The relay comes up first, because the wait below can only end once the relay has
        // authenticated the device.
        RelayServer.start();
        app().startService(new Intent(app(), RemoteCoreService.class));
        // Both singletons are checked for null before getAuthentication is called, so polling
        // while the chain is still starting cannot throw.
        await(() -> RemoteExtensionService.getInstance() != null && HermesService.getInstance() != null
                && !HermesService.getInstance().getAuthentication().shouldResetDeviceAuth());
    }

    /** Pairs the computer from its QR code, names it and connects to it. */
    public static void pair(Computer computer, String name) throws Exception {
        final String id = computer.getClientId();
        // The callback ignores the handled id; the test instead polls Hermes below to learn when
        // the scan has taken effect.
        ClientScanHandler.handleClientScan(computer.qrCode(), new ClientScanHandler.ClientScanCallback() {
            @Override
            public void onClientScanHandled(String clientId) {
            }
        });
        // A known client whose last auth time is not zero has been authenticated at least once, so
        // naming and connecting it can go ahead.
        await(() -> Hermes.getClient(id) != null && Hermes.getClient(id).getLastAuthTime() != 0);
        Hermes.setClientName(id, name);
        ConnectionHelper.connect(id);
        // The pairing counts as done only when this client is the connected one and the player
        // state has arrived, so tests start with a known player.
        await(() -> ConnectionHelper.isConnected() && id.equals(ConnectionHelper.getLastClientId())
                && playerState().m_stateReceived);
    }

    /** The camera: scans the computer's screen for the activity that asked, and hands it the result. */
    static void scan(Activity activity) {
        // The request the activity started for a result must target the scanner, or the assertion
        // fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ZBarScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        // create runs the scanner's onCreate, which sets its result and finishes; receiveResult
        // then hands that code and intent to the asking activity's onActivityResult.
        ZBarScannerActivity camera = Robolectric.buildActivity(ZBarScannerActivity.class, request.intent).create().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Whether the activity's window shows the text (a crouton's too) */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given text; a
     * view counts whether it is visible or not.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger held on the view until its long press, then lifted. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // A single pointer goes down at (1, 1) with no meta state, and its down time is reused for
        // the release.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper's clock past the tap timeout plus the long-press timeout, with
        // 100 ms to spare, so the long-press callback the view posted runs before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the release posted, such as a click or menu handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView in the activity; a missing view or another type throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Records events of the core bus */
    public static class Recorder {
        /**
         * Synchronized, because POSTING delivery adds events on the posting thread, which can be a
         * service thread, while the test thread reads.
         */
        final List<Object> m_events = Collections.synchronizedList(new ArrayList<Object>());

        Recorder() {
            RemoteCoreService.getInstance().getEventBus().register(this);
        }

        /**
         * POSTING runs the handler synchronously on the thread that posted the event.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onQueueReceivedEvent(QueueReceivedEvent event) {
            m_events.add(event);
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onItemQueuedEvent(ItemQueuedEvent event) {
            m_events.add(event);
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onUsersDontMatchEvent(UsersDontMatchEvent event) {
            m_events.add(event);
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onClientDisconnectedEvent(ClientDisconnectedEvent event) {
            m_events.add(event);
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onClientConnectedEvent(ClientConnectedEvent event) {
            m_events.add(event);
        }

        @SuppressWarnings("unchecked")
        <T> List<T> of(Class<T> type) {
            ArrayList<T> events = new ArrayList<T>();
            // Iterating a synchronized list needs its lock; without it, an add from another thread
            // during the loop can throw ConcurrentModificationException.
            synchronized (m_events) {
                for (Object event : m_events) {
                    if (type.isInstance(event)) {
                        events.add((T) event);
                    }
                }
            }
            // Returns a new list, in arrival order, so later events do not change what the caller
            // holds.
            return events;
        }
    }

    /** The player as the phone knows it */
    public static GetPlayerStateSyncAction playerState() {
        GetPlayerStateSyncAction state = new GetPlayerStateSyncAction();
        // The call fills the action's fields; callers read them from the returned object, as pair
        // does with m_stateReceived.
        SyncActionBus.getDefault().call(state);
        return state;
    }
}
