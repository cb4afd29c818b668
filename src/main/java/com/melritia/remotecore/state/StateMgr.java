/*
 * Tracks the remote player's state: status reports arrive as events, are stored under one lock and
 * turned into a current TrackItem, and readers take consistent copies through synchronous actions
 * on SyncActionBus. While the player is playing, a one-second Timer advances a local track
 * position between reports, and every report or reset overwrites it. When the reported track
 * changes, the cover and track details are requested, and a cover requested while the screen was
 * off is requested again by a screen-on broadcast receiver. Connection and authentication events
 * reset the state and request it again, and connection events are passed on as UI events.
 * onDestroy must be called to stop the timer and unregister from both buses and the receiver.
 */
package com.melritia.remotecore.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.RequestsHelper;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackPosSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.RefreshCurrentCoverAction;
import com.melritia.remotecore.actions.ResumeAppAction;
import com.melritia.remotecore.actions.SetTrackPosAction;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientConnectionFailedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.PlayerLaunchedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.events.PlayerStateReceivedEvent;
import com.melritia.remotecore.events.TrackPosChangedEvent;
import com.melritia.remotecore.events.UiClientConnectedEvent;
import com.melritia.remotecore.events.UiClientConnectionFailedEvent;
import com.melritia.remotecore.events.UiClientDisconnectedEvent;
import com.melritia.remotecore.events.UserAuthenticatedEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerStatus;
import com.melritia.remotecore.types.TrackItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateMgr
{
    private RemoteCoreService m_service;
    /**
     * Guards the status, position, timer, flags and current item, which the timer thread, the
     * broadcast receiver and the bus handlers all touch.
     */
    private Lock m_stateLock;
    /**
     * Starts as not connected, is replaced by the event's own object on each report, and by a
     * fresh object on reset.
     */
    private PlayerStatus m_playerStatus;

    /**
     * Non-null only while ticks should run, so the null check in the status handler keeps a second
     * timer from starting.
     */
    private Timer m_trackPositionTimer;
    private TrackPosTimerTask m_trackPosTimerTask;
    /**
     * Advanced by one per timer tick and capped at the status duration; overwritten by each
     * report, each reset and by seeks made while playing.
     */
    private int m_trackPosition;
    /**
     * Cleared by the exit action and set by the resume action; it gates only the cover and details
     * requests, while statuses are still stored.
     */
    private boolean m_retrieveData;
    /**
     * Set when a cover was requested while the screen was off, so the receiver repeats the request
     * once the screen turns on.
     */
    private boolean m_retrievePictureOnScreenStateChange;
    /**
     * False after a reset until the first report, so readers can tell a real status from the
     * default one.
     */
    private boolean m_stateReceived;
    /**
     * Set in onDestroy so that a report arriving later cannot start a new timer.
     */
    private boolean m_destroyed;

    /**
     * Rebuilt from each report with entities in names decoded; null after a reset.
     */
    private TrackItem m_currentPlayerItem;

    /**
     * Starts not connected with data retrieval on; the object stays registered on the service bus,
     * SyncActionBus and the screen-on broadcast until onDestroy.
     */
    public StateMgr(RemoteCoreService service)
    {
        m_service = service;
        m_stateLock = new ReentrantLock();
        m_playerStatus = new PlayerStatus();
        m_playerStatus.m_status = PlayerState.PlayerStateNotConnected;
        m_retrieveData = true;
        m_retrievePictureOnScreenStateChange = false;

        m_service.getEventBus().register(this);
        SyncActionBus.getDefault().register(this);

        mScreenOnBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                {
                    // Taken because the status handler sets the flag and the current item together
                    // under the same lock.
                    m_stateLock.lock();

                    if (m_retrievePictureOnScreenStateChange)
                    {
                        if ((m_currentPlayerItem != null) && (m_currentPlayerItem.m_pictureUrl != null))
                        {
                            RequestsHelper.getPicture(m_currentPlayerItem.m_pictureUrl, false, PictureSize.Big, true);
                            // Cleared only once a request is sent; with no item or no picture URL
                            // the flag stays set for the next screen-on.
                            m_retrievePictureOnScreenStateChange = false;
                        }
                    }

                    m_stateLock.unlock();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        m_service.registerReceiver(mScreenOnBroadcastReceiver, filter);
    }

    public void onDestroy()
    {
        // Unregistered first so no new synchronous query reaches the object during teardown.
        SyncActionBus.getDefault().unregister(this);
        // Under the lock, so a state delivery already under way starts no timer after this.
        m_stateLock.lock();
        m_destroyed = true;
        if (m_trackPositionTimer != null)
            m_trackPositionTimer.cancel();
        m_stateLock.unlock();
        // Any exception from unregistering is ignored, so teardown finishes even if one step
        // fails.
        try
        {
            m_service.getEventBus().unregister(this);
            m_service.unregisterReceiver(mScreenOnBroadcastReceiver);
        }
        catch (Exception e) {}
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onExitAppSyncAction(ExitAppSyncAction syncAction)
    {
        m_retrieveData = false;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onResumeAppAction(ResumeAppAction syncAction)
    {
        m_retrieveData = true;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientConnectedEvent(ClientConnectedEvent event)
    {
        // The reset comes before the state request so the reply is stored over a clean status; the
        // UI event carries the client's id.
        resetState();
        ConnectionHelper.getPlayerState();

        RemoteCoreService.getInstance().getEventBus().post(new UiClientConnectedEvent(event.m_uniqueId));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientConnectionFailedEvent(ClientConnectionFailedEvent event)
    {
        RemoteCoreService.getInstance().getEventBus().post(new UiClientConnectionFailedEvent(event.m_uniqueId));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientDisconnectedEvent(ClientDisconnectedEvent event)
    {
        resetState();

        RemoteCoreService.getInstance().getEventBus().post(new UiClientDisconnectedEvent());
    }

    /**
     * Entry point on SyncActionBus; it calls the async handler directly, so the reset and state
     * request run on the caller's thread.
     */
    @Action
    public void onUserAuthenticatedEvent(UserAuthenticatedEvent event)
    {
        onUserAuthenticatedEventAsync(event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserAuthenticatedEventAsync(UserAuthenticatedEvent userAuthEvent)
    {
        resetState();
        ConnectionHelper.getPlayerState();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlayerStateReceivedEvent(PlayerStateReceivedEvent event)
    {
        // Held for the whole update, so ticks and readers see status, position, timer and item
        // change together. The test below compares ids with equalsIgnoreCase, so "ab12" followed
        // by "AB12" counts as the same track; a null new id never triggers requests, and the first
        // id after a reset always does.
        m_stateLock.lock();

        //Retrieve the cover and the track details when the current track has changed
        if(m_retrieveData && (event.m_status.m_trackId != null) &&
                ((m_playerStatus.m_trackId != null && !event.m_status.m_trackId.equalsIgnoreCase(m_playerStatus.m_trackId)) ||
                 m_playerStatus.m_trackId == null))
        {
            // Without a cover id, only the track details are requested.
            if(event.m_status.m_coverId != null)
            {
                PowerManager powman = (PowerManager) m_service.getSystemService(m_service.POWER_SERVICE);
                // If the power service is unavailable, the screen is treated as on.
                if(powman != null && !powman.isScreenOn())
                {
                    RequestsHelper.getPicture(event.m_status.m_coverId, true, PictureSize.Big, true);
                    m_retrievePictureOnScreenStateChange = true;
                }
                else
                {
                    RequestsHelper.getPicture(event.m_status.m_coverId, false, PictureSize.Big, true);
                    m_retrievePictureOnScreenStateChange = false;
                }
            }

            RequestsHelper.getTrackDetails(event.m_status.m_trackId);
        }

        // Fires only on a move from not connected, not launched or no status to paused or playing,
        // so repeated playing reports do not fire it again.
        if((event.m_status.m_status == PlayerState.PlayerStatePaused || event.m_status.m_status == PlayerState.PlayerStatePlaying) &&
            (m_playerStatus == null || m_playerStatus.m_status ==  PlayerState.PlayerStateNotConnected || m_playerStatus.m_status ==  PlayerState.PlayerStateNotLaunched))
        {
            m_service.getEventBus().post(new PlayerLaunchedEvent());
        }

        // The position restarts from the reported value on every report, which replaces whatever
        // the local timer counted since the last one.
        m_playerStatus = event.m_status;
        m_trackPosition = m_playerStatus.m_position;

        // A timer already running is left going with the new position; the zero delay runs the
        // first tick at once, so a reported 30 soon reads 31.
        if (m_playerStatus.m_status == PlayerState.PlayerStatePlaying && m_trackPositionTimer == null && !m_destroyed)
        {
            m_trackPosTimerTask = new TrackPosTimerTask();
            m_trackPositionTimer = new Timer();
            m_trackPositionTimer.schedule(m_trackPosTimerTask, 0, 1000);
        }
        else if (m_playerStatus.m_status != PlayerState.PlayerStatePlaying)
        {
            if (m_trackPosTimerTask != null)
                m_trackPosTimerTask.cancel();
            if (m_trackPositionTimer != null)
                m_trackPositionTimer.cancel();
            m_trackPosTimerTask = null;
            m_trackPositionTimer = null;
        }

        // A new item per report, so an item handed to a reader earlier is not changed by later
        // reports.
        m_currentPlayerItem = new TrackItem();
        m_currentPlayerItem.m_id = m_playerStatus.m_trackId;
        m_currentPlayerItem.m_name = m_playerStatus.m_trackName;
        m_currentPlayerItem.m_duration = m_playerStatus.m_duration;
        m_currentPlayerItem.m_pictureUrl = m_playerStatus.m_coverId;

        // "&amp;" is replaced before "&quot;", so "&amp;quot;" becomes "&quot;" and then a double
        // quote.
        if(m_currentPlayerItem.m_name != null)
            m_currentPlayerItem.m_name = m_currentPlayerItem.m_name.replace("&amp;", "&").replace("&quot;", "\"");

        // Artist data is kept only inside an album, so a report with an artist but no album name
        // yields no artist.
        if(m_playerStatus.m_albumName != null)
        {
            m_currentPlayerItem.m_album = new AlbumItem();
            m_currentPlayerItem.m_album.m_id = m_playerStatus.m_albumId;
            m_currentPlayerItem.m_album.m_name = m_playerStatus.m_albumName;

            if(m_currentPlayerItem.m_album.m_name != null)
                m_currentPlayerItem.m_album.m_name = m_currentPlayerItem.m_album.m_name.replace("&amp;", "&").replace("&quot;", "\"");

            if(m_playerStatus.m_artistName != null)
            {
                m_currentPlayerItem.m_album.m_artist = new ArrayList<>();
                ArtistItem artist = new ArtistItem();
                artist.m_id = m_playerStatus.m_artistId;
                artist.m_name = m_playerStatus.m_artistName;

                if(artist.m_name != null)
                    artist.m_name = artist.m_name.replace("&amp;", "&").replace("&quot;", "\"");

                m_currentPlayerItem.m_album.m_artist.add(artist);
            }
        }

        m_stateReceived = true;
        m_stateLock.unlock();

        // Posted after the lock is released, so subscribers on other threads that read the state
        // are not held waiting on it.
        m_service.getEventBus().post(new PlayerStateChangedEvent());
    }

    /**
     * Runs on the posting thread; a seek is kept only while playing and is otherwise ignored,
     * leaving the position to the next report.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onSetTrackPosAction(SetTrackPosAction syncAction)
    {
        m_stateLock.lock();

        if (m_playerStatus.m_status == PlayerState.PlayerStatePlaying)
            m_trackPosition = syncAction.m_trackPos;

        m_stateLock.unlock();
    }

    public void resetState()
    {
        // Built before the lock is taken, so the connection check runs outside it; connected with
        // no report yet gives not launched.
        PlayerStatus playerStatus = new PlayerStatus();
        if(ConnectionHelper.isConnected())
            playerStatus.m_status = PlayerState.PlayerStateNotLaunched;
        else
            playerStatus.m_status = PlayerState.PlayerStateNotConnected;

        m_stateLock.lock();

        m_playerStatus = playerStatus;
        m_trackPosition = 0;
        if(m_trackPosTimerTask != null)
            m_trackPosTimerTask.cancel();
        if(m_trackPositionTimer != null)
            m_trackPositionTimer.cancel();
        m_trackPosTimerTask = null;
        m_trackPositionTimer = null;
        m_currentPlayerItem = null;
        m_stateReceived = false;

        m_stateLock.unlock();

        // Listeners are told even though no report arrived, so they can show the empty state.
        m_service.getEventBus().post(new PlayerStateChangedEvent());
    }

    /**
     * The reference is copied under the lock and merged outside it. The picture URL always comes
     * from the player item, while name, album and length are filled only where the looked-up item
     * lacks them. The fields are written into the object returned by ItemsHelper.getItem.
     */
    @Action
    public void onGetCurrentTrackSyncAction(GetCurrentTrackSyncAction syncAction)
    {
        m_stateLock.lock();
        TrackItem currentPlayerItem = m_currentPlayerItem;
        syncAction.m_trackItem = currentPlayerItem;
        m_stateLock.unlock();

        TrackItem albumTrackItem = (TrackItem) ItemsHelper.getItem(syncAction.m_trackItem);
        // If the lookup finds nothing, the item built from the last report is the answer, or null
        // after a reset.
        if(albumTrackItem != null)
        {
            syncAction.m_trackItem = albumTrackItem;

            if(currentPlayerItem != null)
            {
                syncAction.m_trackItem.m_pictureUrl = currentPlayerItem.m_pictureUrl;

                if(syncAction.m_trackItem.m_name == null && currentPlayerItem.m_name != null)
                    syncAction.m_trackItem.m_name = currentPlayerItem.m_name;

                if(syncAction.m_trackItem.m_album == null && currentPlayerItem.m_album != null)
                    syncAction.m_trackItem.m_album = currentPlayerItem.m_album;

                // A length of 0 counts as unknown and is taken from the report.
                if(syncAction.m_trackItem.m_duration == 0)
                    syncAction.m_trackItem.m_duration = currentPlayerItem.m_duration;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshCurrentCoverAction(RefreshCurrentCoverAction syncAction)
    {
        m_stateLock.lock();

        // Requests the cover of the stored status again whatever the screen state, and leaves the
        // deferred flag alone.
        if (m_playerStatus.m_coverId != null)
            RequestsHelper.getPicture(m_playerStatus.m_coverId, true, PictureSize.Big, true);

        m_stateLock.unlock();
    }

    @Action
    public void onGetPlayerStateSyncAction(GetPlayerStateSyncAction syncAction)
    {
        // Every field comes from the same status object read under the lock, so one answer never
        // mixes two reports.
        m_stateLock.lock();

        syncAction.m_stateReceived = m_stateReceived;
        syncAction.m_playerState = m_playerStatus.m_status;
        syncAction.m_shuffle = m_playerStatus.m_shuffle;
        syncAction.m_repeatType = m_playerStatus.m_repeat;
        syncAction.m_volumeLevel= m_playerStatus.m_volume;
        syncAction.m_playerType = m_playerStatus.m_playerType;
        syncAction.m_nextEnabled = m_playerStatus.m_nextEnabled;
        syncAction.m_prevEnabled = m_playerStatus.m_prevEnabled;
        syncAction.m_likeEnabled = m_playerStatus.m_likeEnabled;
        syncAction.m_dislikeEnabled = m_playerStatus.m_dislikeEnabled;
        syncAction.m_lyricsEnabled = m_playerStatus.m_lyricsEnabled;
        syncAction.m_shuffleEnabled = m_playerStatus.m_shuffleEnabled;
        syncAction.m_repeatEnabled = m_playerStatus.m_repeatEnabled;

        m_stateLock.unlock();
    }

    @Action
    public void onGetCurrentTrackPosSyncAction(GetCurrentTrackPosSyncAction syncAction)
    {
        m_stateLock.lock();
        // Includes the timer ticks counted since the last report.
        syncAction.m_trackPos = m_trackPosition;
        m_stateLock.unlock();
    }

    /**
     * Scheduled at a one-second period and run on the Timer's own thread, so it must take the lock
     * like the bus handlers.
     */
    private class TrackPosTimerTask extends TimerTask
    {
        public void run()
        {
            m_stateLock.lock();

            // With duration 200, position 199 becomes 200 and stays 200 on later ticks, and a
            // reported 250 is pulled down to 200; a duration of 0 keeps the position at 0.
            if(m_trackPosition < m_playerStatus.m_duration)
                m_trackPosition++;
            else
                m_trackPosition = m_playerStatus.m_duration;

            m_stateLock.unlock();

            // Posted after unlocking on every tick, even when the position is already at the cap.
            m_service.getEventBus().post(new TrackPosChangedEvent());
        }
    }

    /**
     * Assigned in the constructor and registered for ACTION_SCREEN_ON only; onDestroy unregisters
     * it.
     */
    private BroadcastReceiver mScreenOnBroadcastReceiver;
}
