/*
 * Bridges the core service's remote-control requests to a player client over Hermes messaging, and
 * turns the client's replies back into core events. Requests arrive on two buses: @Action methods
 * answer queries at once by filling fields on the action object, while @Subscribe handlers run in
 * the background, build a Remote protobuf message and publish it to a client id under a keyword
 * number. Replies come back through onClientMessageReceivedEvent, which picks a handler by
 * keyword; the handler parses the payload and posts a result event. Per-client connection state
 * and pending action replies live in two maps, each behind its own lock, and are updated both by
 * handlers and by 10-second timer tasks.
 */
package com.melritia.remoteextension.connection;

import com.melritia.Hermes.Hermes;
import com.melritia.Hermes.proto.HermesAndroid.Client;
import com.melritia.Hermes.proto.HermesAndroid.Clients;
import com.melritia.Hermes.proto.HermesProtocol.HGenericStatus;
import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ClearQueueAction;
import com.melritia.remotecore.actions.ClientIsConnectedSyncAction;
import com.melritia.remotecore.actions.ConnectClientAction;
import com.melritia.remotecore.actions.DisconnectClientAction;
import com.melritia.remotecore.actions.GetClientNameSyncAction;
import com.melritia.remotecore.actions.GetClientsListSyncAction;
import com.melritia.remotecore.actions.GetConnectionTestStatusSyncAction;
import com.melritia.remotecore.actions.GetCurrentClientSyncAction;
import com.melritia.remotecore.actions.GetQueueAction;
import com.melritia.remotecore.actions.LookupPlayerUserAction;
import com.melritia.remotecore.actions.MoveQueueItemAction;
import com.melritia.remotecore.actions.PlayItemAction;
import com.melritia.remotecore.actions.PlayItemRadioAction;
import com.melritia.remotecore.actions.PlayerAction;
import com.melritia.remotecore.actions.QueueItemAction;
import com.melritia.remotecore.actions.RemoveClientAction;
import com.melritia.remotecore.actions.RemoveQueueItemAction;
import com.melritia.remotecore.actions.SetClientNameAction;
import com.melritia.remotecore.actions.SetTrackPosAction;
import com.melritia.remotecore.actions.SetVolumeAction;
import com.melritia.remotecore.actions.TestConnectionAction;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientConnectionFailedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.ClientListUpdatedEvent;
import com.melritia.remotecore.events.GetQueueErrorEvent;
import com.melritia.remotecore.events.PlayerUserDetailsReceivedEvent;
import com.melritia.remotecore.events.QueueItemReplyEvent;
import com.melritia.remotecore.events.QueueReceivedEvent;
import com.melritia.remotecore.events.UiCantLaunchPlayerEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.HistoryItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.RadioItem;
import com.melritia.remotecore.types.SearchItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.UserHistoryItem;
import com.melritia.remotecore.types.UserItem;
import com.melritia.remotecore.types.UserPersonalTracksItem;
import com.melritia.remotecore.types.UserTracksItem;
import com.melritia.remoteextension.actions.CheckConnectionStateAction;
import com.melritia.remoteextension.events.ClientErrorEvent;
import com.melritia.remoteextension.events.ClientMessageReceivedEvent;
import com.melritia.remoteextension.proto.Remote;
import com.melritia.remoteextension.proto.Remote.RActionMsg;
import com.melritia.remoteextension.proto.Remote.RActionReply;
import com.melritia.remoteextension.proto.Remote.RActionStatus;
import com.melritia.remoteextension.proto.Remote.RActionType;
import com.melritia.remoteextension.proto.Remote.RConnectReply;
import com.melritia.remoteextension.proto.Remote.RGetQueueMsg;
import com.melritia.remoteextension.proto.Remote.RGetQueueReply;
import com.melritia.remoteextension.proto.Remote.RKeywords;
import com.melritia.remoteextension.proto.Remote.RPlayItemMsg;
import com.melritia.remoteextension.proto.Remote.RPlayItemRadioMsg;
import com.melritia.remoteextension.proto.Remote.RPlayerItem;
import com.melritia.remoteextension.proto.Remote.RQueueItemMsg;
import com.melritia.remoteextension.proto.Remote.RQueueItemReply;
import com.melritia.remoteextension.proto.Remote.RQueueMoveItemMsg;
import com.melritia.remoteextension.proto.Remote.RSetTrackPosMsg;
import com.melritia.remoteextension.proto.Remote.RSetVolumeMsg;
import com.melritia.remoteextension.proto.Remote.RUserInfoReply;
import com.melritia.remoteextension.services.RemoteExtensionService;
import com.melritia.remoteextension.tools.HermesDiagnosticItemConverter;
import com.melritia.remoteextension.tools.ItemConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemAlbum;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemArtist;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemFolder;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemHistory;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemLovedTracks;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemPersonal;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemPlaylist;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemQueue;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemRadio;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemSearch;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemTrack;
import static com.melritia.remoteextension.proto.Remote.RPlayerItemType.RPlayerItemUserTracks;

public class ConnectionMgr {

  /**
   * Client id of the most recent connect request, written under m_connectionStateLock. isConnected
   * and getCurrentClientId judge only this client, whatever other ids hold entries in
   * m_connectionState.
   */
  private String m_lastConnectClientId;
  /**
   * Per client id: absent means no answer yet (or dropped after a disconnect or error), true means
   * a connect reply arrived, false means the 10 s connect timeout passed and no reply came since.
   */
  private HashMap<String, Boolean> m_connectionState;
  /**
   * Guards m_connectionState and the write of m_lastConnectClientId. It is needed because ASYNC
   * handlers, timer tasks and the POSTING reply handler can all touch the map from different
   * threads.
   */
  private ReentrantLock m_connectionStateLock;

  /**
   * Action replies still awaited, keyed by sequence number; the value is the same number. An entry
   * present when its 10-second timer fires means no reply came, and the client is then dropped.
   */
  private HashMap<Long, Long> m_actionReplyReceivedState;
  /**
   * Guards m_actionReplyReceivedState and m_sequenceNumber together, so that taking a number and
   * recording it as pending happen as one step.
   */
  private ReentrantLock m_actionReplyReceivedStateLock;

  /**
   * Supplies the shared timer that runs the connect and action-reply timeouts.
   */
  private RemoteExtensionService m_service;
  /**
   * Next action sequence number. It starts at 0 and only grows, and it is read and incremented
   * only while m_actionReplyReceivedStateLock is held.
   */
  private long m_sequenceNumber;

  public ConnectionMgr(RemoteExtensionService service) {
    m_service = service;
    m_connectionState = new HashMap<String, Boolean>();
    m_connectionStateLock = new ReentrantLock();

    m_actionReplyReceivedState = new HashMap<Long, Long>();
    m_sequenceNumber = 0;
    m_actionReplyReceivedStateLock = new ReentrantLock();

    // Only the @Action handlers are reached through this bus. The @Subscribe handlers wait until
    // registerToCore joins the core event bus.
    SyncActionBus.getDefault().register(this);
  }

  /**
   * Must be called before any asynchronous action or client reply reaches this object. Replies are
   * cancelled on this same bus, so registration is also what keeps them from reaching later
   * subscribers.
   */
  public void registerToCore() {
    RemoteCoreService.getInstance().getEventBus().register(this);
  }

  /**
   * Wraps a player item for the wire. A null id becomes an empty string, and a null name leaves
   * the field unset. The first instanceof branch that matches picks the item type number.
   * UserHistoryItem shares the history type with HistoryItem. Any other class yields null, and
   * every caller then drops its whole request without sending anything.
   */
  private RPlayerItem playerItemToProto(PlayerItem playerItem) {
    RPlayerItem.Builder wrappedItem = Remote.RPlayerItem.newBuilder();
    if (playerItem.m_id != null) {
      wrappedItem.setId(playerItem.m_id);
    } else {
      wrappedItem.setId("");
    }
    if(playerItem.m_name != null) {
      wrappedItem.setName(playerItem.m_name);
    }
    if(playerItem instanceof TrackItem) {
      wrappedItem.setItemType(RPlayerItemTrack.getNumber());
    } else if (playerItem instanceof AlbumItem) {
      wrappedItem.setItemType(RPlayerItemAlbum.getNumber());
    } else if (playerItem instanceof ArtistItem) {
      wrappedItem.setItemType(RPlayerItemArtist.getNumber());
    } else if (playerItem instanceof FolderItem) {
      wrappedItem.setItemType(RPlayerItemFolder.getNumber());
    } else if (playerItem instanceof LovedTracksItem) {
      wrappedItem.setItemType(RPlayerItemLovedTracks.getNumber());
    } else if (playerItem instanceof PlaylistItem) {
      wrappedItem.setItemType(RPlayerItemPlaylist.getNumber());
    } else if (playerItem instanceof QueueItem) {
      wrappedItem.setItemType(RPlayerItemQueue.getNumber());
    } else if (playerItem instanceof HistoryItem) {
      wrappedItem.setItemType(RPlayerItemHistory.getNumber());
    } else if (playerItem instanceof RadioItem) {
      wrappedItem.setItemType(RPlayerItemRadio.getNumber());
    } else if (playerItem instanceof SearchItem) {
      wrappedItem.setItemType(RPlayerItemSearch.getNumber());
    } else if (playerItem instanceof UserHistoryItem) {
      wrappedItem.setItemType(RPlayerItemHistory.getNumber());
    } else if (playerItem instanceof UserPersonalTracksItem) {
      wrappedItem.setItemType(RPlayerItemPersonal.getNumber());
    } else if (playerItem instanceof UserTracksItem) {
      wrappedItem.setItemType(RPlayerItemUserTracks.getNumber());
    } else {
      return null;
    }

    return wrappedItem.build();
  }

  /**
   * Runs the player state refresh from ConnectionHelper only after 45 minutes (45 * 60 * 1000 =
   * 2,700,000 ms) without a Hermes message. With the last message 10 minutes old, the sum is still
   * in the future, so the method returns early.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onCheckConnectionStateAction(CheckConnectionStateAction action) {
    if ((Hermes.getLastMessageTime() + 45 * 60 * 1000) > System.currentTimeMillis()) {
      return;
    }

    ConnectionHelper.getPlayerState();
  }

  /**
   * Synchronous query: the caller reads m_connectionTestStatus from the action object once
   * dispatch returns.
   */
  @Action
  public void onGetConnectionTestStatusSyncAction(GetConnectionTestStatusSyncAction action) {
    action.m_connectionTestStatus = HermesDiagnosticItemConverter.convert(Hermes.getConnectionTestStatus());
  }

  /**
   * Synchronous query; see isConnected for what counts as connected.
   */
  @Action
  public void onClientIsConnectedSyncAction(ClientIsConnectedSyncAction action) {
    action.m_isConnected = isConnected();
  }

  /**
   * Clearing the entry first puts the client back into the "no answer yet" state. Without this, a
   * true left over from an earlier connect would make the timeout below treat the new attempt as
   * answered. The message itself has no payload.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onConnectClientAction(final ConnectClientAction action) {
    m_connectionStateLock.lock();
    m_connectionState.remove(action.m_clientId);
    m_lastConnectClientId = action.m_clientId;
    m_connectionStateLock.unlock();
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteConnectMsg.getNumber(), null);

    // Ten seconds after publishing, an entry still missing means no connect reply has arrived. The
    // entry is then set to false, a connection failure is posted and a Hermes connection test
    // starts. Any entry already present, true or false, leaves things as they are.
    m_service.getTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        m_connectionStateLock.lock();
        if (!m_connectionState.containsKey(action.m_clientId)) {
          // The lock is released before posting and testing, so subscribers of the failure event
          // can call isConnected without waiting on this thread.
          m_connectionState.put(action.m_clientId, false);
          m_connectionStateLock.unlock();
          RemoteCoreService.getInstance().getEventBus().post(new ClientConnectionFailedEvent(action.m_clientId));
          Hermes.testConnection(action.m_clientId);
        } else {
          m_connectionStateLock.unlock();
        }
      }
    }, 10000);
  }

  /**
   * Tests the client from the latest connect request, whether or not that connect succeeded.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onTestConnectionAction(TestConnectionAction action) {
    Hermes.testConnection(m_lastConnectClientId);
  }

  /**
   * Runs the asynchronous handler's body directly on the caller's thread, so m_clientName is
   * filled in before the synchronous dispatch returns.
   */
  @Action
  public void onGetClientNameSyncAction(GetClientNameSyncAction action) {
    onGetClientNameSyncActionAsync(action);
  }

  /**
   * When Hermes knows no client with this id, m_clientName keeps whatever value it had.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onGetClientNameSyncActionAsync(GetClientNameSyncAction action) {
    Client client = Hermes.getClient(action.m_clientId);

    if (client == null) {
      return;
    }

    action.m_clientName = client.getName();
  }

  /**
   * After renaming, ClientListUpdatedEvent is posted so listeners reload the list, which then
   * carries the new name.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onSetClientNameAction(SetClientNameAction action) {
    Hermes.setClientName(action.m_clientId, action.m_name);
    RemoteCoreService.getInstance().getEventBus().post(new ClientListUpdatedEvent());
  }

  /**
   * Copies each Hermes client's name and unique id into a core Client. When Hermes returns null,
   * m_clients is left untouched, which differs from an empty list.
   */
  @Action
  public void onGetClientsListSyncAction(GetClientsListSyncAction action) {
    Clients clients = Hermes.getClients();

    if (clients == null) {
      return;
    }

    ArrayList<com.melritia.remotecore.types.Client> outClients = new ArrayList<com.melritia.remotecore.types.Client>();

    for (Client client : clients.getClientsList()) {
      com.melritia.remotecore.types.Client outClient = new com.melritia.remotecore.types.Client();
      outClient.m_name = client.getName();
      outClient.m_uniqueId = client.getUniqueId();
      outClients.add(outClient);
    }

    action.m_clients = outClients;
  }

  @Action
  public void onGetCurrentClientSyncAction(GetCurrentClientSyncAction action) {
    // Null unless the latest connect request got a reply; see getCurrentClientId.
    action.m_clientId = getCurrentClientId();
  }

  /**
   * Only a failed message publish counts as losing the client, and only the first status in the
   * list is checked. Dropping the entry makes isConnected false for this id until the next connect
   * reply.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onClientErrorEvent(ClientErrorEvent event) {
    if (event.m_clientId == null || event.m_status == null) {
      return;
    }

    if (event.m_status.get(0) != HGenericStatus.StatusMsgPublishFailed) {
      return;
    }

    m_connectionStateLock.lock();
    m_connectionState.remove(event.m_clientId);
    m_connectionStateLock.unlock();

    RemoteCoreService.getInstance().getEventBus().post(new ClientDisconnectedEvent(event.m_clientId));
  }

  /**
   * Local state is cleared and the disconnect event posted right after publishing, without waiting
   * for any reply from the client.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onDisconnectClientAction(DisconnectClientAction action) {
    m_connectionStateLock.lock();
    m_connectionState.remove(action.m_clientId);
    m_connectionStateLock.unlock();

    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteDisconnectMsg.getNumber(), null);
    RemoteCoreService.getInstance().getEventBus().post(new ClientDisconnectedEvent(action.m_clientId));
  }

  /**
   * Nothing is sent unless the latest connected client has answered. An item of unknown type,
   * including an unknown context item, silently cancels the whole request.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onPlayItemAction(PlayItemAction action) {
    if (!isConnected()) {
      return;
    }

    RPlayItemMsg.Builder playItemMsgBuilder = RPlayItemMsg.newBuilder();

    RPlayerItem wrappedItem = playerItemToProto(action.m_playerItem);
    if(wrappedItem == null) {
      return;
    }

    playItemMsgBuilder.setItem(wrappedItem);

    // The contextual item is optional; when present, it is wrapped the same way as the main item.
    if (action.m_contextPlayerItem != null)
    {
      wrappedItem = playerItemToProto(action.m_contextPlayerItem);
      if(wrappedItem == null) {
        return;
      }

      playItemMsgBuilder.setContextualItem(wrappedItem);
    }

    // The index is always set. The user id is optional and left unset when null.
    playItemMsgBuilder.setIndex(action.m_index);

    if (action.m_userId != null)
    {
      playItemMsgBuilder.setUserId(action.m_userId);
    }

    Hermes.publishMessage(action.m_clientId, RKeywords.RemotePlayItemMsg.getNumber(), playItemMsgBuilder.build().toByteArray());
  }

  /**
   * Same checks as onPlayItemAction, but without a context item or an index.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onPlayItemRadioAction(PlayItemRadioAction action) {
    if (!isConnected()) {
      return;
    }

    RPlayItemRadioMsg.Builder playItemRadioMsgBuilder = RPlayItemRadioMsg.newBuilder();

    RPlayerItem wrappedItem = playerItemToProto(action.m_playerItem);
    if(wrappedItem == null) {
      return;
    }

    playItemRadioMsgBuilder.setItem(wrappedItem);

    if (action.m_userId != null)
    {
      playItemRadioMsgBuilder.setUserId(action.m_userId);
    }

    Hermes.publishMessage(action.m_clientId, RKeywords.RemotePlayItemRadioMsg.getNumber(), playItemRadioMsgBuilder.build().toByteArray());
  }

  /**
   * When the request cannot be sent, the error event says why: "not connected" takes precedence,
   * otherwise the player is reported as not launched ("no player"). The requester's index goes
   * back with the error.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onGetQueueAction(GetQueueAction action) {
    if (!isConnected() || RemoteExtensionService.getInstance().getStateMgr().getPlayerStatus() == PlayerState.PlayerStateNotLaunched) {
      RemoteCoreService.getInstance().getEventBus().post(new GetQueueErrorEvent(action.m_clientId, action.m_index, !isConnected() ? "not connected" : "no player"));
      return;
    }

    RGetQueueMsg.Builder getQueueMsgBuilder = RGetQueueMsg.newBuilder();

    getQueueMsgBuilder.setIndex(action.m_index);
    // The index set here is the one the client echoes in its reply, and handleGetQueueReply passes
    // it on with the queue.
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteGetQueueMsg.getNumber(), getQueueMsgBuilder.build().toByteArray());
  }

  /**
   * Unlike the queue request, this one posts no error event when it cannot be sent.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onLookupPlayerUserAction(LookupPlayerUserAction action) {
    if (!isConnected() || RemoteExtensionService.getInstance().getStateMgr().getPlayerStatus() == PlayerState.PlayerStateNotLaunched) {
      return;
    }
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteUserInfoMsg.getNumber(), null);
  }

  /**
   * Each player command gets a sequence number and a 10-second reply deadline. If the deadline
   * passes without a reply, the client is treated as disconnected.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onPlayerAction(final PlayerAction action) {
    if (!isConnected()) {
      return;
    }

    final RActionMsg.Builder actionMsgBuilder = RActionMsg.newBuilder();

    switch (action.m_playerAction) {
      case PlayerActionTypePlay:
        actionMsgBuilder.setAction(RActionType.RActionPlay.getNumber());
        break;
      case PlayerActionTypePause:
        actionMsgBuilder.setAction(RActionType.RActionPause.getNumber());
        break;
      case PlayerActionTypeNext:
        actionMsgBuilder.setAction(RActionType.RActionNext.getNumber());
        break;
      case PlayerActionTypePrev:
        actionMsgBuilder.setAction(RActionType.RActionPrev.getNumber());
        break;
      case PlayerActionTypeShuffle:
        actionMsgBuilder.setAction(RActionType.RActionShuffle.getNumber());
        break;
      case PlayerActionTypeRepeat:
        actionMsgBuilder.setAction(RActionType.RActionRepeat.getNumber());
        break;
      case PlayerActionTypeLaunch:
        actionMsgBuilder.setAction(RActionType.RActionLaunch.getNumber());
        break;
      case PlayerActionTypeVolumeUp:
        actionMsgBuilder.setAction(RActionType.RActionVolumeUp.getNumber());
        break;
      case PlayerActionTypeVolumeDown:
        actionMsgBuilder.setAction(RActionType.RActionVolumeDown.getNumber());
        break;
      case PlayerActionTypeClose:
        actionMsgBuilder.setAction(RActionType.RActionClose.getNumber());
        break;
      case PlayerActionTypeDislike:
        actionMsgBuilder.setAction(RActionType.RActionDislike.getNumber());
        break;
      case PlayerActionTypeLike:
        actionMsgBuilder.setAction(RActionType.RActionLike.getNumber());
        break;
      case PlayerActionTypeFlow:
        actionMsgBuilder.setAction(RActionType.RActionFlow.getNumber());
        break;
      case PlayerActionTypeLyrics:
        actionMsgBuilder.setAction(RActionType.RActionLyrics.getNumber());
        break;
    }

    // The number is recorded as pending before publishing, so a reply that arrives at once still
    // finds its entry to remove. Example: the first command takes 0 and the counter moves to 1;
    // the next command takes 1.
    m_actionReplyReceivedStateLock.lock();
    actionMsgBuilder.setSequenceNumber(m_sequenceNumber++);
    m_actionReplyReceivedState.put(actionMsgBuilder.getSequenceNumber(), actionMsgBuilder.getSequenceNumber());
    m_actionReplyReceivedStateLock.unlock();

    // No reply within the timeout means the client is treated as disconnected
    m_service.getTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        m_actionReplyReceivedStateLock.lock();
        // The entry is gone if handleActionReply already removed it. Removing it here as well
        // stops the same timeout from being handled twice.
        if (m_actionReplyReceivedState.containsKey(actionMsgBuilder.getSequenceNumber())) {
          m_actionReplyReceivedState.remove(actionMsgBuilder.getSequenceNumber());
          m_actionReplyReceivedStateLock.unlock();

          // The lock on the action map is released before the connection lock is taken, so neither
          // lock is held while waiting for the other.
          m_connectionStateLock.lock();
          m_connectionState.remove(action.m_clientId);
          m_connectionStateLock.unlock();

          RemoteCoreService.getInstance().getEventBus().post(new ClientDisconnectedEvent(action.m_clientId));
        } else {
          m_actionReplyReceivedStateLock.unlock();
        }
      }
    }, 10000);

    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteActionMsg.getNumber(), actionMsgBuilder.build().toByteArray());
  }

  /**
   * Looks the client up by id and hands the result to Hermes for removal.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onRemoveClientAction(RemoveClientAction action) {
    Hermes.removeClient(Hermes.getClient(action.m_clientId));
  }

  /**
   * Like the other queue and seek handlers below, this publishes regardless of the connection
   * state.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onSetVolumeAction(SetVolumeAction action) {
    RSetVolumeMsg.Builder setVolumeMsgBuilder = RSetVolumeMsg.newBuilder();
    setVolumeMsgBuilder.setVolume(action.m_volume);
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteSetVolumeMsg.getNumber(), setVolumeMsgBuilder.build().toByteArray());
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onSetTrackPosAction(SetTrackPosAction action) {
    RSetTrackPosMsg.Builder setTrackPosMsgBuilder = RSetTrackPosMsg.newBuilder();
    setTrackPosMsgBuilder.setPosition(action.m_trackPos);
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteSetTrackPosMsg.getNumber(), setTrackPosMsgBuilder.build().toByteArray());
  }

  /**
   * Sends the item to queue, with its target index and the last flag. An unknown type for the item
   * or for its optional context item cancels the request, as in onPlayItemAction.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onQueueItemAction(QueueItemAction action) {
    RQueueItemMsg.Builder queueItemMsgBuilder = RQueueItemMsg.newBuilder();

    RPlayerItem wrappedItem = playerItemToProto(action.m_playerItem);
    if(wrappedItem == null)
    {
      return;
    }

    queueItemMsgBuilder.setItem(wrappedItem);
    queueItemMsgBuilder.setIndex(action.m_position);
    queueItemMsgBuilder.setLast(action.m_last);

    if (action.m_contextPlayerItem != null)
    {
      wrappedItem = playerItemToProto(action.m_contextPlayerItem);
      if(wrappedItem == null)
      {
        return;
      }
      queueItemMsgBuilder.setContextualItem(wrappedItem);
    }

    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteQueueItemMsg.getNumber(), queueItemMsgBuilder.build().toByteArray());
  }

  /**
   * Removal goes out as a move message whose pos and new pos are equal. For example, removing
   * position 3 sends pos=3, newPos=3, whereas onMoveQueueItemAction sends two different positions.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onRemoveQueueItemAction(RemoveQueueItemAction action) {
    RQueueMoveItemMsg.Builder removeQueueItemMsgBuilder = RQueueMoveItemMsg.newBuilder();
    removeQueueItemMsgBuilder.setPos(action.m_position);
    removeQueueItemMsgBuilder.setNewPos(action.m_position);
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteQueueMoveItemMsg.getNumber(), removeQueueItemMsgBuilder.build().toByteArray());
  }

  /**
   * The clear request carries no payload, only the keyword.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onClearQueueAction(ClearQueueAction action) {
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteClearQueueMsg.getNumber(), null);
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onMoveQueueItemAction(MoveQueueItemAction action) {
    RQueueMoveItemMsg.Builder moveQueueItemMsgBuilder = RQueueMoveItemMsg.newBuilder();
    moveQueueItemMsgBuilder.setPos(action.m_position);
    moveQueueItemMsgBuilder.setNewPos(action.m_newPosition);
    Hermes.publishMessage(action.m_clientId, RKeywords.RemoteQueueMoveItemMsg.getNumber(), moveQueueItemMsgBuilder.build().toByteArray());
  }

  /**
   * POSTING mode runs this on the thread that posted the event, which greenrobot EventBus requires
   * for cancelEventDelivery in the handlers below. Keywords not listed here are neither handled
   * nor cancelled, so they go on to other subscribers.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onClientMessageReceivedEvent(ClientMessageReceivedEvent event) {
    if(event.m_keyword == RKeywords.RemoteConnectReply.getNumber()) {
      handleConnectReply(event);
    } else if(event.m_keyword == RKeywords.RemoteActionReply.getNumber()) {
      handleActionReply(event);
    } else if(event.m_keyword == RKeywords.RemoteGetQueueReply.getNumber()) {
      handleGetQueueReply(event);
    } else if(event.m_keyword == RKeywords.RemoteQueueItemReply.getNumber()) {
      handleQueueItemReply(event);
    } else if(event.m_keyword == RKeywords.RemoteUserInfoReply.getNumber()) {
      handleUserInfoReply(event);
    }
  }

  /**
   * The event is cancelled before parsing, so even a malformed reply never reaches later
   * subscribers. Parse errors are swallowed, and then no state changes and nothing is posted.
   */
  private void handleConnectReply(ClientMessageReceivedEvent event) {
    RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);

    try {
      RConnectReply connectReply = RConnectReply.parseFrom(event.m_message);

      m_connectionStateLock.lock();
      // A reply is recorded even after the connect timeout has set the entry to false, so the
      // state agrees with the ClientConnectedEvent posted below.
      if (!m_connectionState.containsKey(connectReply.getClientId()) || !m_connectionState.get(connectReply.getClientId())) {
        m_connectionState.put(connectReply.getClientId(), true);
        m_connectionStateLock.unlock();
      } else {
        m_connectionStateLock.unlock();
      }

      // Posted for every parsed reply, including a second reply for a client already marked true.
      RemoteCoreService.getInstance().getEventBus().post(new ClientConnectedEvent(connectReply.getClientId()));
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * The pending entry for the echoed sequence number is removed, so its timer does nothing. A
   * number with no pending entry is ignored. The event goes out only when the reply carries a
   * status equal to RStatusBrowserClosed.
   */
  private void handleActionReply(ClientMessageReceivedEvent event) {
    RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);

    try {
      RActionReply actionReply = RActionReply.parseFrom(event.m_message);

      m_actionReplyReceivedStateLock.lock();
      m_actionReplyReceivedState.remove(actionReply.getSequenceNumber());
      m_actionReplyReceivedStateLock.unlock();

      if (actionReply.hasActionStatus() && actionReply.getActionStatus() == RActionStatus.RStatusBrowserClosed.getNumber()) {
        RemoteCoreService.getInstance().getEventBus().post(new UiCantLaunchPlayerEvent());
      }
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Converts the parsed queue into a QueueItem and posts it with the reply's index. A payload that
   * fails to parse or convert posts nothing.
   */
  private void handleGetQueueReply(ClientMessageReceivedEvent event) {
    RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);

    try {
      RGetQueueReply getQueueReply = RGetQueueReply.parseFrom(event.m_message);

      QueueItem queueItem = ItemConverter.convertQueue(getQueueReply);

      RemoteCoreService.getInstance().getEventBus().post(new QueueReceivedEvent(getQueueReply.getIndex(), queueItem));
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Passes on the client's queued flag from the reply.
   */
  private void handleQueueItemReply(ClientMessageReceivedEvent event) {
    RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);

    try {
      RQueueItemReply queueItemReply = RQueueItemReply.parseFrom(event.m_message);

      RemoteCoreService.getInstance().getEventBus().post(new QueueItemReplyEvent(queueItemReply.getQueued()));
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Copies the reply's user fields into a UserItem. An empty user id, which is what an unset
   * protobuf string field reads as, is taken to mean no user, and nothing is posted.
   */
  private void handleUserInfoReply(ClientMessageReceivedEvent event) {
    RemoteCoreService.getInstance().getEventBus().cancelEventDelivery(event);

    try {
      RUserInfoReply userInfoReply = RUserInfoReply.parseFrom(event.m_message);

      UserItem playerUserDetails = new UserItem();
      playerUserDetails.m_id = userInfoReply.getUserId();
      playerUserDetails.m_pictureUrl = userInfoReply.getPictureUrl();
      playerUserDetails.m_firstName = userInfoReply.getFirstName();
      playerUserDetails.m_lastName = userInfoReply.getLastName();
      playerUserDetails.m_age = userInfoReply.getAge();
      playerUserDetails.m_gender = userInfoReply.getGender();

      if (playerUserDetails.m_id == null || playerUserDetails.m_id.length() == 0) {
        return;
      }

      RemoteCoreService.getInstance().getEventBus().post(new PlayerUserDetailsReceivedEvent(playerUserDetails));
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * True only when a connect was requested, its client has an entry, and that entry is true. A
   * false entry, set by the connect timeout, gives false just as a missing entry does.
   */
  public boolean isConnected() {
    boolean isConnected = false;
    m_connectionStateLock.lock();
    if (!(m_lastConnectClientId == null || !m_connectionState.containsKey(m_lastConnectClientId))) {
      isConnected = m_connectionState.get(m_lastConnectClientId);
    }
    m_connectionStateLock.unlock();
    return isConnected;
  }

  /**
   * Returns the latest connect target under the same conditions as isConnected, and null
   * otherwise. A client that timed out and never replied therefore yields null.
   */
  public String getCurrentClientId() {
    String clientId = null;
    m_connectionStateLock.lock();
    if (!(m_lastConnectClientId == null || !m_connectionState.containsKey(m_lastConnectClientId))) {
      clientId = m_connectionState.get(m_lastConnectClientId) ? m_lastConnectClientId : null;
    }
    m_connectionStateLock.unlock();

    return clientId;
  }
}
