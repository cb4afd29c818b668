package com.melritia.remoteextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.actions.GetCurrentTrackPosSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.state.StateMgr;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.ItemQueuedEvent;
import com.melritia.remotecore.events.PlayerStateReceivedEvent;
import com.melritia.remotecore.events.TrackPosChangedEvent;
import com.melritia.remotecore.events.UserDetailsReceivedEvent;
import com.melritia.remotecore.events.UsersDontMatchEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.UserItem;
import com.melritia.remoteextension.proto.Remote;
import com.melritia.remoteui.ComputersActivity;
import com.melritia.remoteui.QueueActivity;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Computer;
import standin.Host;

/** A paired, connected computer's player, driven from the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Computer m_computer;

    @Before
    public void pairComputer() throws Exception {
        Rig.start();
        m_computer = new Computer("alice");
        Rig.pair(m_computer, "Desk");
    }

    private static <T extends PlayerItem> T item(T item, String id) {
        item.m_id = id;
        return item;
    }

    @After
    public void stop() {
        // the activities of a test are not destroyed: their croutons would wait in the queue
        Crouton.cancelAllCroutons();
        // the app's process ends with the test
        Host.kill();
    }

    /** Every control reaches the computer, which acts and answers; with no answer in 10 s, disconnected; a late answer to a connect connects. */
    @Test
    public void controlsReachTheComputerAndSilenceDisconnects() throws Exception {
        List<PlayerActionType> controls = Arrays.asList(PlayerActionType.PlayerActionTypeClose, PlayerActionType.PlayerActionTypeLaunch,
                PlayerActionType.PlayerActionTypePlay, PlayerActionType.PlayerActionTypeNext, PlayerActionType.PlayerActionTypePrev,
                PlayerActionType.PlayerActionTypeShuffle, PlayerActionType.PlayerActionTypeRepeat, PlayerActionType.PlayerActionTypeLike,
                PlayerActionType.PlayerActionTypeDislike, PlayerActionType.PlayerActionTypeLyrics, PlayerActionType.PlayerActionTypeVolumeUp,
                PlayerActionType.PlayerActionTypePause, PlayerActionType.PlayerActionTypeFlow);
        for (PlayerActionType control : controls) {
            ConnectionHelper.sendAction(control);
            Rig.await(() -> m_computer.m_actions.size() == controls.indexOf(control) + 1);
        }
        Rig.await(() -> Rig.playerState().m_playerType == com.melritia.remotecore.types.PlayerType.PlayerTypeSmartRadio);
        assertEquals(Arrays.asList(10, 7, 1, 3, 4, 5, 6, 12, 11, 14, 8, 2, 13), m_computer.m_actions);
        Remote.RGetStateReply state = m_computer.state();
        assertEquals(Remote.RPlayerStatus.RPlayerPlaying.getNumber(), state.getStatus());
        assertTrue(state.getShuffle());
        assertEquals(1, state.getRepeat());
        assertEquals(60, state.getVolume());
        assertTrue(m_computer.lyricsShown());

        // the computer's browser closed: the player, closed from the mini player's long press (which
        // neither plays nor pauses), can't be launched, and the screen says so
        ComputersActivity screen = Robolectric.buildActivity(ComputersActivity.class).setup().get();
        m_computer.m_browserOpen = false;
        Rig.longPress(screen.findViewById(com.melritia.remoteui.R.id.actionPlayPause));
        assertFalse(Host.runUntil(() -> m_computer.m_actions.size() > controls.size(), 2000));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
        Rig.await(() -> Rig.shows(screen, screen.getString(com.melritia.remoteui.R.string.cant_launch_player)));
        assertEquals(Remote.RPlayerStatus.RPlayerNotLaunched.getNumber(), m_computer.state().getStatus());
        Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStateNotLaunched);

        Rig.Recorder recorder = new Rig.Recorder();
        m_computer.m_answering = false;
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
        Thread.sleep(9000);
        Rig.await(() -> true);
        assertTrue(ConnectionHelper.isConnected());
        Rig.await(() -> !recorder.of(ClientDisconnectedEvent.class).isEmpty());
        assertFalse(ConnectionHelper.isConnected());

        // a connect that the computer answers only after the 10 s (it hangs meanwhile): connected all the same
        m_computer.m_answering = true;
        synchronized (m_computer) {
            ConnectionHelper.connect(m_computer.getClientId());
            Thread.sleep(11000);
        }
        Rig.await(() -> !recorder.of(ClientConnectedEvent.class).isEmpty());
        assertTrue(ConnectionHelper.isConnected());
    }

    /** Volume, the volume key (which the screen confirms) and seek change the computer's volume and position. */
    @Test
    public void volumeAndSeek() throws Exception {
        ConnectionHelper.setVolume(35);
        Rig.await(() -> m_computer.state().getVolume() == 35 && Rig.playerState().m_volumeLevel == 35);
        ComputersActivity screen = Robolectric.buildActivity(ComputersActivity.class).setup().get();
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Rig.await(() -> m_computer.state().getVolume() == 45 && Rig.shows(screen, screen.getString(com.melritia.remoteui.R.string.volume_up)));
        ConnectionHelper.setTrackPos(120);
        GetCurrentTrackPosSyncAction position = new GetCurrentTrackPosSyncAction();
        Rig.await(() -> {
            SyncActionBus.getDefault().call(position);
            return m_computer.state().getPosition() == 120 && position.m_trackPos == 120;
        });
    }

    /** The phone follows the computer's pushes: track, ticking position, enabled buttons. */
    @Test
    public void nowPlayingFollowsPushes() throws Exception {
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
        Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStatePlaying);
        GetCurrentTrackSyncAction track = new GetCurrentTrackSyncAction();
        SyncActionBus.getDefault().call(track);
        assertEquals("Sea Glass", track.m_trackItem.m_name);
        // the player's length, though the music service (no one signed in) has no details of the track
        assertEquals(214, track.m_trackItem.m_duration);
        assertTrue(Rig.playerState().m_nextEnabled);
        assertFalse(Rig.playerState().m_prevEnabled);
        Rig.await(() -> {
            GetCurrentTrackPosSyncAction position = new GetCurrentTrackPosSyncAction();
            SyncActionBus.getDefault().call(position);
            return position.m_trackPos >= 2;
        });

        // the computer's own change: the last track of its queue
        ConnectionHelper.playItem(0, item(new TrackItem(), "1006"), null);
        Rig.await(() -> {
            SyncActionBus.getDefault().call(track);
            return "Tidewater".equals(track.m_trackItem.m_name);
        });
        assertFalse(Rig.playerState().m_nextEnabled);
        assertFalse(Rig.playerState().m_prevEnabled);

        // the app's process ends while playing: its position timer ends with it, also where the
        // delivery of a pause and then a play push was under way when the core was destroyed
        StateMgr state = RemoteCoreService.getInstance().getStateMgr();
        Host.kill();
        for (PlayerState status : new PlayerState[] {PlayerState.PlayerStatePaused, PlayerState.PlayerStatePlaying}) {
            PlayerStateReceivedEvent push = new PlayerStateReceivedEvent();
            push.m_status.m_status = status;
            state.onPlayerStateReceivedEvent(push);
        }
        Ticks ticks = new Ticks();
        EventBus.getDefault().register(ticks);
        Thread.sleep(2500);
        assertEquals(0, ticks.m_count.get());
    }

    public static class Ticks {
        final AtomicInteger m_count = new AtomicInteger();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onTrackPosChangedEvent(TrackPosChangedEvent event) {
            m_count.incrementAndGet();
        }
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((ItemsArrayAdapter.Item) list.getAdapter().getItem(i)).m_playerItem.m_id);
        }
        return ids;
    }

    private List<String> computerQueue() {
        List<String> ids = new ArrayList<String>();
        for (Integer id : m_computer.queue()) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    /** A gesture on the list: down at the first point, moves through the others 10 ms apart, up at the last. */
    private static void gesture(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 5, action, xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The queue screen pages the computer's queue; a drag by the icon reorders it, a fling removes, Clear empties it. */
    @Test
    public void queuePagesReordersRemovesClears() throws Exception {
        List<String> queue = computerQueue();
        Intent intent = new Intent().putExtra(Rig.app().getString(com.melritia.remoteui.R.string.intent_item_class_name), QueueItem.class.getSimpleName());
        QueueActivity screen = Robolectric.buildActivity(QueueActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(com.melritia.remoteui.R.id.itemsListView);
        Rig.await(() -> ids(list).equals(queue.subList(0, 10)));
        // the next page once the list's end shows
        list.setSelection(9);
        Rig.await(() -> ids(list).equals(queue));
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.getChildAt(0);
        View icon = first.findViewById(com.melritia.remoteui.R.id.ItemIconImageView);
        float x = icon.getLeft() + icon.getWidth() / 2f;
        float y0 = first.getTop() + first.getHeight() / 2f;
        float y2 = list.getChildAt(2).getTop() + first.getHeight() / 2f;
        gesture(list, x, y0, x, y0 + 20, x, y2, x, y2);
        Rig.await(() -> computerQueue().subList(0, 3).equals(Arrays.asList(queue.get(1), queue.get(2), queue.get(0))));
        // the screen shows the computer's new order (the list is empty while it reloads)
        Rig.await(() -> ids(list).size() > 3 && ids(list).subList(0, 3).equals(computerQueue().subList(0, 3)));

        float y1 = list.getChildAt(1).getTop() + first.getHeight() / 2f;
        gesture(list, 100, y1, 140, y1, 200, y1, 260, y1, 300, y1);
        Rig.await(() -> computerQueue().subList(0, 3).equals(Arrays.asList(queue.get(1), queue.get(0), queue.get(3))) && computerQueue().size() == 13);

        shadowOf(screen).clickMenuItem(screen.getResources().getInteger(com.melritia.remoteui.R.integer.action_clear));
        Rig.await(() -> m_computer.queue().size() == 1);
    }

    /** Play an item in its list, queue it at the end or next, start its radio. */
    @Test
    public void playQueueAndRadio() throws Exception {
        Rig.Recorder recorder = new Rig.Recorder();
        ConnectionHelper.playItem(2, item(new TrackItem(), "1007"), item(new AlbumItem(), "102"));
        Rig.await(() -> m_computer.state().getCurrentTrack().getId().equals("1007"));
        assertEquals(Arrays.asList(1005, 1006, 1007, 1008), m_computer.queue());

        ConnectionHelper.queueItem(item(new TrackItem(), "1030"), 0, null, true);
        Rig.await(() -> recorder.of(ItemQueuedEvent.class).size() == 1);
        ConnectionHelper.queueItem(item(new AlbumItem(), "107"), 0, null, false);
        Rig.await(() -> recorder.of(ItemQueuedEvent.class).size() == 2);
        assertEquals(Arrays.asList(1005, 1006, 1007, 1024, 1025, 1026, 1008, 1030), m_computer.queue());

        ConnectionHelper.playItemRadio(item(new ArtistItem(), "3"));
        Rig.await(() -> m_computer.state().getPlayerType() == Remote.RPlayerType.RPlayerTypeRadio.getNumber());
        assertEquals(Arrays.asList(1016, 1017, 1018, 1019, 1027, 1028, 1029, 1030), m_computer.queue());
        Rig.await(() -> Rig.playerState().m_playerType == com.melritia.remotecore.types.PlayerType.PlayerTypeRadio);
    }

    /** A track picked in the loved tracks plays them all: the list goes as the account's loved tracks, not as a playlist. */
    @Test
    public void lovedTracksGoAsSuch() throws Exception {
        ConnectionHelper.playItem(1, item(new TrackItem(), "1009"), item(new LovedTracksItem(), "remote:lovedTracks"));
        Rig.await(() -> m_computer.state().getCurrentTrack().getId().equals("1009"));
        assertEquals(Arrays.asList(1001, 1009, 1016, 1024), m_computer.queue());
    }

    /** The computer's account is checked against the phone's; a mismatch shows. */
    @Test
    public void accountMismatchShows() throws Exception {
        Rig.Recorder recorder = new Rig.Recorder();
        UserItem phoneUser = item(new UserItem(), "5001");
        phoneUser.m_firstName = "Alice";
        phoneUser.m_lastName = "Martin";
        RemoteCoreService.getInstance().getEventBus().post(new UserDetailsReceivedEvent(phoneUser));
        // the same account on both sides: the phone takes the picture that it lacks from the player's
        Rig.await(() -> phoneUser.m_pictureUrl != null);
        // another account on the computer's player, closed and launched again
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeClose);
        Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStateNotLaunched);
        m_computer.signIn("bruno");
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
        Rig.await(() -> !recorder.of(UsersDontMatchEvent.class).isEmpty());
        UsersDontMatchEvent mismatch = recorder.of(UsersDontMatchEvent.class).get(0);
        assertEquals("Alice Martin", mismatch.m_localUserName);
        assertEquals("Bruno Costa", mismatch.m_playerUserName);
    }

    private static String texts(ListView rows) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.append(((TextView) row.findViewById(com.melritia.remoteui.R.id.DiagnosticItemStatusTextView)).getText()).append(", ");
        }
        return texts.toString();
    }

    /**
     * The drawer's diagnostics run the tests and show their results as they come, also after
     * the app's process was ended; offline, the failing rows say so, and the first offers its fix.
     */
    @Test
    public void diagnostics() throws Exception {
        Host.kill();
        Rig.start();
        Rig.await(() -> ConnectionHelper.isConnected());
        ComputersActivity computers = Robolectric.buildActivity(ComputersActivity.class).setup().get();
        computers.handleMenuItemClick(computers.getResources().getInteger(com.melritia.remoteui.R.integer.action_diagnostics));
        ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        Rig.await(() -> texts(rows).equals("Available, Operational, Online, Authenticated, Online, "));

        ConnectivityManager connectivity = (ConnectivityManager) computers.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        computers.handleMenuItemClick(computers.getResources().getInteger(com.melritia.remoteui.R.integer.action_diagnostics));
        ListView offline = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        Rig.await(() -> texts(offline).startsWith(computers.getString(R.string.unavailable) + ", ")
                && texts(offline).split(", ")[2].equals(computers.getString(R.string.no_connection)));
        offline.performItemClick(offline.getAdapter().getView(0, null, offline), 0, 0);
        assertEquals(computers.getString(R.string.internet_required), String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
    }
}
