/*
 * Caches the latest state reply from the connected remote client and turns it into core-side
 * player events. After registerToCore subscribes this object to the core event bus, a
 * GetPlayerStateAction sends a get-state message to the current client. The client's reply comes
 * back as a ClientMessageReceivedEvent, is stored in m_getStateReply and is posted again as a
 * PlayerStateReceivedEvent. The handlers run on different threads (asynchronous and posting), so
 * m_getStateReply is read or written only while m_stateLock is held. A disconnect that leaves no
 * client connected clears the cache, and getPlayerStatus then reports not connected.
 */
package com.melritia.remoteextension.state;

import com.melritia.Hermes.Hermes;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetPlayerStateAction;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.PlayerStateReceivedEvent;
import com.melritia.remotecore.events.QueueUpdatedEvent;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlayerType;
import com.melritia.remotecore.types.RepeatType;
import com.melritia.remoteextension.events.ClientMessageReceivedEvent;
import com.melritia.remoteextension.proto.Remote;
import com.melritia.remoteextension.services.RemoteExtensionService;

import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StateMgr {
    private RemoteExtensionService m_service;
    /**
     * Last reply that parsed successfully from the current client. It is null before the first
     * reply and after a disconnect, and is guarded by m_stateLock.
     */
    private Remote.RGetStateReply m_getStateReply;
    /**
     * Serializes access to m_getStateReply between the event-bus threads and callers of the
     * getters below.
     */
    private ReentrantLock m_stateLock;

    public StateMgr(RemoteExtensionService service) {
        m_service = service;
        m_stateLock = new ReentrantLock();
    }

    /**
     * Does nothing when the core service has no instance yet, so none of the handlers in this
     * class receive events until this is called again once the core exists.
     */
    public void registerToCore() {
        if ( RemoteCoreService.getInstance() == null) {
            return;
        }
        RemoteCoreService.getInstance().getEventBus().register(this);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientDisconnectedEvent(ClientDisconnectedEvent event) {
        // The disconnect event may arrive while a client is still connected. In that case the
        // cached state is kept; it is cleared only once no client is connected.
        if ( m_service.getConnectionMgr().isConnected() ) {
            return;
        }
        m_stateLock.lock();
        m_getStateReply = null;
        m_stateLock.unlock();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPlayerStateAction(GetPlayerStateAction action) {
        // Requests made with no connected client are dropped, so no reply and no
        // PlayerStateReceivedEvent follow.
        if ( m_service.getConnectionMgr().isConnected() == false ) {
            return;
        }
        // Sends the get-state keyword with no payload to the current client. The answer arrives
        // later through onClientMessageReceivedEvent.
        Hermes.publishMessage(m_service.getConnectionMgr().getCurrentClientId(),
                              Remote.RKeywords.RemoteGetStateMsg.getNumber(),
                              null);
    }

    /**
     * POSTING mode runs this on the thread that posted the event. EventBus only allows
     * cancelEventDelivery from a handler in that mode, and this handler uses it below.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onClientMessageReceivedEvent(ClientMessageReceivedEvent event) {
        // A queue-updated message is forwarded as a QueueUpdatedEvent without being cancelled, so
        // other subscribers still receive it. It then fails the keyword check below and returns.
        if ( event.m_keyword == Remote.RKeywords.RemoteQueueUpdatedMsg.getNumber() ) {
            RemoteCoreService.getInstance().getEventBus().post(new QueueUpdatedEvent());
        }
        if (event.m_keyword != Remote.RKeywords.RemoteGetStateReply.getNumber()) {
            return;
        }
        // Get-state replies are consumed here, and the remaining subscribers do not receive them.
        // This also happens when the reply is ignored just below because it came from another
        // client.
        RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);
        String currentClientId = m_service.getConnectionMgr().getCurrentClientId();
        // Only replies from the currently connected client are accepted, and the id comparison
        // ignores case. When there is no current client, every reply is dropped.
        if (currentClientId == null || currentClientId.equalsIgnoreCase(event.m_clientId) == false) {
            return;
        }
        Remote.RGetStateReply getStateReply;
        // A payload that fails to parse is logged and dropped. The previous cached state stays and
        // no event is posted.
        try {
            getStateReply = Remote.RGetStateReply.parseFrom(event.m_message);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // The cache is updated before the event is built and posted, so subscribers that call the
        // getters already see this reply.
        m_stateLock.lock();
        m_getStateReply = getStateReply;
        m_stateLock.unlock();
        PlayerStateReceivedEvent playerStateReceivedEvent = new PlayerStateReceivedEvent();
        // Status defaults to not launched. Any status number other than the three known values is
        // therefore reported as not launched rather than left unset.
        playerStateReceivedEvent.m_status.m_status = PlayerState.PlayerStateNotLaunched;
        if ( getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerNotLaunched.getNumber() ) {
            playerStateReceivedEvent.m_status.m_status = PlayerState.PlayerStateNotLaunched;
        }
        else if ( getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerPaused.getNumber() ) {
            playerStateReceivedEvent.m_status.m_status = PlayerState.PlayerStatePaused;
        }
        else if ( getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerPlaying.getNumber() ) {
            playerStateReceivedEvent.m_status.m_status = PlayerState.PlayerStatePlaying;
        }
        // Player type defaults to normal, both when the field is absent and when its number
        // matches none of the four known types.
        playerStateReceivedEvent.m_status.m_playerType = PlayerType.PlayerTypeNormal;
        if ( getStateReply.hasPlayerType() ) {
            if ( getStateReply.getPlayerType() == Remote.RPlayerType.RPlayerTypeNormal.getNumber() ) {
                playerStateReceivedEvent.m_status.m_playerType = PlayerType.PlayerTypeNormal;
            }
            else if ( getStateReply.getPlayerType() == Remote.RPlayerType.RPlayerTypeAds.getNumber() ) {
                playerStateReceivedEvent.m_status.m_playerType = PlayerType.PlayerTypeAds;
            }
            else if ( getStateReply.getPlayerType() == Remote.RPlayerType.RPlayerTypeRadio.getNumber() ) {
                playerStateReceivedEvent.m_status.m_playerType = PlayerType.PlayerTypeRadio;
            }
            else if ( getStateReply.getPlayerType() == Remote.RPlayerType.RPlayerTypeSmartRadio.getNumber() ) {
                playerStateReceivedEvent.m_status.m_playerType = PlayerType.PlayerTypeSmartRadio;
            }
        }
        // Optional fields are copied only when present. Any absent track, album, artist, cover,
        // volume, shuffle, position or length value keeps the initial value of the event's status
        // object.
        if ( getStateReply.hasCurrentTrack() ) {
            if ( getStateReply.getCurrentTrack().hasId() ) {
                playerStateReceivedEvent.m_status.m_trackId = getStateReply.getCurrentTrack().getId();
            }
            if ( getStateReply.getCurrentTrack().hasName() ) {
                playerStateReceivedEvent.m_status.m_trackName = getStateReply.getCurrentTrack().getName();
            }
        }
        if ( getStateReply.hasCurrentAlbum() ) {
            if ( getStateReply.getCurrentAlbum().hasId() ) {
                playerStateReceivedEvent.m_status.m_albumId = getStateReply.getCurrentAlbum().getId();
            }
            if ( getStateReply.getCurrentAlbum().hasName() ) {
                playerStateReceivedEvent.m_status.m_albumName = getStateReply.getCurrentAlbum().getName();
            }
        }
        // Only the first entry of the artist list is used. For a reply with two artists, the
        // second one's id and name are ignored.
        if ( getStateReply.getCurrentArtistCount() > 0 ) {
            if ( getStateReply.getCurrentArtist(0).hasId() ) {
                playerStateReceivedEvent.m_status.m_artistId = getStateReply.getCurrentArtist(0).getId();
            }
            if ( getStateReply.getCurrentArtist(0).hasName() ) {
                playerStateReceivedEvent.m_status.m_artistName = getStateReply.getCurrentArtist(0).getName();
            }
        }
        if ( getStateReply.hasCoverId() ) {
            playerStateReceivedEvent.m_status.m_coverId = getStateReply.getCoverId();
        }
        if ( getStateReply.hasVolume() ) {
            playerStateReceivedEvent.m_status.m_volume = getStateReply.getVolume();
        }
        // Repeat numbers map 0 to none, 1 to always and 2 to once. An absent field or any other
        // number, such as 3, leaves RepeatNone.
        playerStateReceivedEvent.m_status.m_repeat = RepeatType.RepeatNone;
        if ( getStateReply.hasRepeat() ) {
            if (getStateReply.getRepeat() == 0) {
                playerStateReceivedEvent.m_status.m_repeat = RepeatType.RepeatNone;
            } else if (getStateReply.getRepeat() == 1) {
                playerStateReceivedEvent.m_status.m_repeat = RepeatType.RepeatAlways;
            } else if (getStateReply.getRepeat() == 2) {
                playerStateReceivedEvent.m_status.m_repeat = RepeatType.RepeatOnce;
            }
        }
        if ( getStateReply.hasShuffle() ) {
            playerStateReceivedEvent.m_status.m_shuffle = getStateReply.getShuffle();
        }
        if ( getStateReply.hasPosition() ) {
            playerStateReceivedEvent.m_status.m_position = getStateReply.getPosition();
        }
        if ( getStateReply.hasLength() ) {
            playerStateReceivedEvent.m_status.m_duration = getStateReply.getLength();
        }
        // Each capability flag that the reply leaves out is set to false explicitly, so a missing
        // flag disables the matching control.
        if ( getStateReply.hasNextEnabled() ) {
            playerStateReceivedEvent.m_status.m_nextEnabled = getStateReply.getNextEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_nextEnabled = false;
        }
        if ( getStateReply.hasPrevEnabled() ) {
            playerStateReceivedEvent.m_status.m_prevEnabled = getStateReply.getPrevEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_prevEnabled = false;
        }
        if ( getStateReply.hasLikeEnabled() ) {
            playerStateReceivedEvent.m_status.m_likeEnabled = getStateReply.getLikeEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_likeEnabled = false;
        }
        if ( getStateReply.hasDislikeEnabled() ) {
            playerStateReceivedEvent.m_status.m_dislikeEnabled = getStateReply.getDislikeEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_dislikeEnabled = false;
        }
        if ( getStateReply.hasLyricsEnabled() ) {
            playerStateReceivedEvent.m_status.m_lyricsEnabled = getStateReply.getLyricsEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_lyricsEnabled = false;
        }
        if ( getStateReply.hasShuffleEnabled() ) {
            playerStateReceivedEvent.m_status.m_shuffleEnabled = getStateReply.getShuffleEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_shuffleEnabled = false;
        }
        if ( getStateReply.hasRepeatEnabled() ) {
            playerStateReceivedEvent.m_status.m_repeatEnabled = getStateReply.getRepeatEnabled();
        } else {
            playerStateReceivedEvent.m_status.m_repeatEnabled = false;
        }
        // Posted on the core bus from this posting thread, after the cache has been updated.
        RemoteCoreService.getInstance().getEventBus().post(playerStateReceivedEvent);
    }

    /**
     * Returns the id of the cached current track, or null when no reply is cached. The lock is
     * released on each return path.
     */
    public String getCurrentTrackId() {
        String trackId;
        m_stateLock.lock();
        if ( m_getStateReply == null || m_getStateReply.getCurrentTrack() == null ) {
            m_stateLock.unlock();
            return null;
        }
        trackId = m_getStateReply.getCurrentTrack().getId();
        m_stateLock.unlock();
        return trackId;
    }

    /**
     * Returns null without taking the lock when the core service has no instance. It also returns
     * null when no reply is cached.
     */
    public String getCurrentTrackCoverId() {
        if (RemoteCoreService.getInstance() == null) {
            return null;
        }
        m_stateLock.lock();
        if ( m_getStateReply == null || m_getStateReply.getCoverId() == null ) {
            m_stateLock.unlock();
            return null;
        }
        String coverId = m_getStateReply.getCoverId();
        m_stateLock.unlock();
        return coverId;
    }

    /**
     * Maps the cached status number to PlayerState, and a missing reply means not connected. A
     * status number other than the three known ones also stays not connected here, whereas the
     * event mapping above falls back to not launched.
     */
    public PlayerState getPlayerStatus() {
        PlayerState playerState = PlayerState.PlayerStateNotConnected;
        m_stateLock.lock();
        if ( m_getStateReply == null ) {
            playerState = PlayerState.PlayerStateNotConnected;
        }
        else if ( m_getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerNotLaunched.getNumber() ) {
            playerState = PlayerState.PlayerStateNotLaunched;
        }
        else if ( m_getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerPlaying.getNumber() ) {
            playerState = PlayerState.PlayerStatePlaying;
        }
        else if ( m_getStateReply.getStatus() == Remote.RPlayerStatus.RPlayerPaused.getNumber() ) {
            playerState = PlayerState.PlayerStatePaused;
        }
        m_stateLock.unlock();
        return playerState;
    }
}
