/*
 * Drives the lock-screen remote control on API levels from Ice Cream Sandwich up to, but not
 * including, Lollipop. The constructor registers a media-button receiver and a
 * RemoteControlClientCompat, then subscribes to the service's event bus. Player-state and resume
 * events query state and the current track through SyncActionBus, take or release audio focus, and
 * write playback state and text metadata. Picture events then add artwork only for the track
 * stored by the last update. The handlers run asynchronously and share the last-track snapshot,
 * which m_lastTrackLock guards, together with the stop flag and focus state.
 */
package com.melritia.remotecore.RemoteControl;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.GetCurrentTrackSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.ResumeAppAction;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;
import com.melritia.remotecore.types.TrackItem;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteControlMgr implements MusicFocusable {
    /**
     * The focus helpers read this so they do not repeat a request or an abandon, and the focus
     * callbacks overwrite it.
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    private RemoteCoreService m_service;
    private RemoteControlClientCompat m_remoteControlClientCompat;
    private ComponentName m_mediaButtonReceiverComponent;
    private AudioFocus m_audioFocus;
    private AudioFocusHelper m_audioFocusHelper;
    /**
     * Set by the exit action and cleared by resume; while it is set, updates and picture events
     * only release focus.
     */
    private boolean m_stopRemoteControl;
    /**
     * Outside the constructor, this and m_lastSetPictureUrl are read and written only while
     * m_lastTrackLock is held.
     */
    private TrackItem m_lastTrack;
    private String m_lastSetPictureUrl;
    private Lock m_lastTrackLock;

    public RemoteControlMgr(RemoteCoreService service) {
        m_service = service;
        // From Lollipop up, or below Ice Cream Sandwich, returns at once: fields stay null,
        // nothing is registered and no event reaches this object. onStop applies the same gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        m_lastTrack = null;
        m_lastSetPictureUrl = null;
        m_lastTrackLock = new ReentrantLock();
        m_stopRemoteControl = false;
        m_audioFocus = AudioFocus.NoFocusNoDuck;
        // One component is both the media-button receiver and the target of the client's pending
        // intent, so lock-screen buttons arrive at MusicIntentReceiver as ACTION_MEDIA_BUTTON
        // broadcasts.
        m_mediaButtonReceiverComponent = new ComponentName(m_service, MusicIntentReceiver.class);
        AudioManager audioManager = (AudioManager) m_service.getSystemService(Context.AUDIO_SERVICE);
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, m_mediaButtonReceiverComponent);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(m_mediaButtonReceiverComponent);

        m_remoteControlClientCompat = new RemoteControlClientCompat(
                PendingIntent.getBroadcast(m_service, 0, mediaButtonIntent, 0));
        m_remoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        RemoteControlHelper.registerRemoteControlClient(audioManager, m_remoteControlClientCompat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            m_audioFocusHelper = new AudioFocusHelper(m_service.getApplicationContext(), this);
        } else {
            m_audioFocus = AudioFocus.Focused;
        }

        // Registering last ensures handlers never run before the lock, client and focus helper
        // exist.
        m_service.getEventBus().register(this);
    }

    /**
     * Clears the snapshot under the lock, so a picture arriving later matches no track. The stop
     * flag then makes later updates release focus and return before storing a track.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onExitAppSyncAction(ExitAppSyncAction event) {
        m_lastTrackLock.lock();
        m_lastTrack = null;
        m_lastSetPictureUrl = null;
        m_lastTrackLock.unlock();
        m_stopRemoteControl = true;
        giveUpAudioFocus();
        if (m_remoteControlClientCompat != null) {
            m_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onResumeAppAction(ResumeAppAction event) {
        m_stopRemoteControl = false;
        updateLockScreenControls();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
        updateLockScreenControls();
    }

    /**
     * Works in a fixed order: gate checks, player state, focus, playback state, then metadata.
     * Each query is a synchronous SyncActionBus call whose result is read from the action's fields
     * afterwards.
     */
    private void updateLockScreenControls() {
        if (m_remoteControlClientCompat == null) {
            return;
        }

        // When stopped, or when showLockScreenControlsInFreeVersion returns false, focus is
        // released and the earlier playback state and metadata stay as they were.
        if (m_stopRemoteControl || !m_service.getTagMgr().showLockScreenControlsInFreeVersion()) {
            giveUpAudioFocus();
            return;
        }

        GetPlayerStateSyncAction getPlayerStateSyncAction = new GetPlayerStateSyncAction();
        SyncActionBus.getDefault().call(getPlayerStateSyncAction);

        // A player that is not launched or not connected stops here. Any other state shows the
        // controls, and only PlayerStatePlaying is reported as playing; the rest show as paused.
        if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotLaunched ||
                getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotConnected) {
            giveUpAudioFocus();
            return;
        }

        tryToGetAudioFocus();

        if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStatePlaying) {
            m_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        else {
            m_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        String author = "";
        String album = "";
        String title = "";
        long trackLength = 0;

        GetCurrentTrackSyncAction getCurrentTrackSyncAction = new GetCurrentTrackSyncAction();
        SyncActionBus.getDefault().call(getCurrentTrackSyncAction);

        // Stored even when null, in which case picture events match nothing until a later update
        // stores a track.
        m_lastTrackLock.lock();
        m_lastTrack = getCurrentTrackSyncAction.m_trackItem;
        m_lastTrackLock.unlock();

        // An ads player shows the ads string in all three text fields and a duration of 0,
        // whatever the current track is.
        if (getPlayerStateSyncAction.m_playerType == PlayerType.PlayerTypeAds) {
            author = m_service.getString(R.string.ads);
            album = m_service.getString(R.string.ads);
            title = m_service.getString(R.string.ads);
        }
        else if (getCurrentTrackSyncAction.m_trackItem != null) {
            trackLength = getCurrentTrackSyncAction.m_trackItem.m_duration;

            if (getCurrentTrackSyncAction.m_trackItem.m_name != null) {
                title = getCurrentTrackSyncAction.m_trackItem.m_name;
            }

            if (getCurrentTrackSyncAction.m_trackItem.m_album != null) {
                if (getCurrentTrackSyncAction.m_trackItem.m_album.m_name != null) {
                    album = getCurrentTrackSyncAction.m_trackItem.m_album.m_name;
                }

                // Joins album artist names with commas and skips null names: artists A, null and B
                // give "A, B".
                if (getCurrentTrackSyncAction.m_trackItem.m_album.m_artist != null && getCurrentTrackSyncAction.m_trackItem.m_album.m_artist.size() != 0) {
                    for (int i = 0; i < getCurrentTrackSyncAction.m_trackItem.m_album.m_artist.size(); i++) {
                        if (getCurrentTrackSyncAction.m_trackItem.m_album.m_artist.get(i).m_name != null) {
                            if (author.length() > 0) {
                                author += ", ";
                            }
                            author += getCurrentTrackSyncAction.m_trackItem.m_album.m_artist.get(i).m_name;
                        }
                    }
                }
            }
        }

        // Outside the full version, the real title moves to the album line and the title shows the
        // full-version notice: title X and album Y display as album X with the notice as title.
        if (!BillingHelper.isFullVersion()) {
            album = title;
            title = m_service.getString(R.string.controls_only_available_full_version);
        }

        // Passing true follows RemoteControlClient's start-empty editor, so all four text keys are
        // rewritten each time; an exception is only printed.
        try {
            m_remoteControlClientCompat
                    .editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, author)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, trackLength)
                    .apply();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds artwork only when the event URL matches the stored track's picture URL, ignoring case,
     * and differs from the URL last applied. The lock is held for the whole method, including the
     * client edit, and each early return unlocks it first.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPictureRetrievedEvent(PictureRetrievedEvent event) {
        m_lastTrackLock.lock();
        if (m_lastTrack != null && m_lastTrack.m_pictureUrl != null && event.m_pictureUrl.equalsIgnoreCase(m_lastTrack.m_pictureUrl)) {
            if (m_lastSetPictureUrl != null && event.m_pictureUrl.equalsIgnoreCase(m_lastSetPictureUrl)) {
                m_lastTrackLock.unlock();
                return;
            }


            if (!m_stopRemoteControl && m_service.getTagMgr().showLockScreenControlsInFreeVersion()) {
                if (m_remoteControlClientCompat == null) {
                    m_lastTrackLock.unlock();
                    return;
                }

                RecyclingBitmapDrawable recyclingBitmapDrawable = event.m_recyclingBitmapDrawable;
                if (recyclingBitmapDrawable == null) {
                    m_lastTrackLock.unlock();
                    return;
                }

                // The client gets a mutable copy of the bitmap with the same config. On
                // OutOfMemoryError, another exception or a recycled copy, the method returns
                // without recording the URL, so a later event with that URL tries again.
                Bitmap copiedBitmap = null;
                try {
                    copiedBitmap = recyclingBitmapDrawable.getBitmap().copy(recyclingBitmapDrawable.getBitmap().getConfig(), true);
                    if (copiedBitmap.isRecycled()) {
                        m_lastTrackLock.unlock();
                        return;
                    }
                }
                catch (OutOfMemoryError e) {
                    m_lastTrackLock.unlock();
                    return;
                }
                catch (Exception ex) {
                    m_lastTrackLock.unlock();
                    ex.printStackTrace();
                    return;
                }


                // Recorded before apply, so a failed edit still marks this URL as set and it is
                // not retried.
                m_lastSetPictureUrl = event.m_pictureUrl;
                try {
                    // Passing false keeps the text fields already written and adds only the
                    // artwork.
                    m_remoteControlClientCompat
                            .editMetadata(false)
                            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, copiedBitmap)
                            .apply();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                m_lastTrackLock.unlock();
                giveUpAudioFocus();
                return;
            }
        }
        m_lastTrackLock.unlock();
    }

    /**
     * Uses the constructor's API-level gate; past it, releases focus, reports stopped, then
     * unregisters the receiver and the client.
     */
    public void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        giveUpAudioFocus();
        if (m_remoteControlClientCompat != null) {
            m_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        AudioManager audioManager = (AudioManager) m_service.getSystemService(Context.AUDIO_SERVICE);
        MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, m_mediaButtonReceiverComponent);
        if (m_remoteControlClientCompat != null) {
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, m_remoteControlClientCompat);
        }
    }

    /**
     * Requests audio focus if it is not already held.
     */
    void tryToGetAudioFocus() {
        // The state changes only when the request is granted, so a refused request is tried again
        // on the next update.
        if (m_audioFocus != AudioFocus.Focused && m_audioFocusHelper != null
                && m_audioFocusHelper.requestFocus()) {
            m_audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Abandons audio focus if it is currently held.
     */
    void giveUpAudioFocus() {
        if (m_audioFocus == AudioFocus.Focused && m_audioFocusHelper != null
                && m_audioFocusHelper.abandonFocus()) {
            m_audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        m_audioFocus = AudioFocus.Focused;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Ducking and non-ducking losses both reset to NoFocusNoDuck, so the next update requests
        // focus again.
        m_audioFocus = AudioFocus.NoFocusNoDuck;
    }
}
