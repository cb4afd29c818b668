/*
 * Tracks two user records under one lock: the app's own user, cached on disk through ObjectFile,
 * and the user reported by the player. Bus events update either record. After a change,
 * compareUsers matches their ids case-insensitively: on a mismatch it posts UsersDontMatchEvent,
 * and on a match it fills the app user's missing details from the player's record. The class also
 * answers synchronous full-name requests and exposes the current user id to other managers. The
 * constructor registers with both buses before loading the cache, and loadUserItem only fills a
 * still-null record, so a user received in between is kept.
 */
package com.melritia.remotecore.user;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.GetUserFullNameSyncAction;
import com.melritia.remotecore.actions.LookupUserAction;
import com.melritia.remotecore.events.ApplicationReadyEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.events.PlayerUserDetailsReceivedEvent;
import com.melritia.remotecore.events.UserDetailsChangedEvent;
import com.melritia.remotecore.events.UserDetailsReceivedEvent;
import com.melritia.remotecore.events.UsersDontMatchEvent;
import com.melritia.Hermes.tools.ObjectFile;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.UserItem;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserMgr {

  private RemoteCoreService m_service;

  /**
   * Guards m_userItem and m_playerUserItem; every read and write of them here takes it, and
   * methods that post events release it before posting.
   */
  private Lock m_userItemLock;
  /**
   * The app's own user, persisted whenever a non-null one is received; m_playerUserItem is cleared
   * on disconnect or when the player is not connected or launched.
   */
  private UserItem m_userItem;
  private UserItem m_playerUserItem;

  public UserMgr(RemoteCoreService service) {
    m_service = service;
    m_userItemLock = new ReentrantLock();
    m_service.getEventBus().register(this);
    SyncActionBus.getDefault().register(this);
    loadUserItem();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onPlayerUserDetailsReceivedEvent(PlayerUserDetailsReceivedEvent event) {
    m_userItemLock.lock();
    m_playerUserItem = event.m_userItem;
    m_userItemLock.unlock();
    // compareUsers takes the lock itself and runs on every player-user update, even when the same
    // user arrives again.
    compareUsers();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onUserDetailsReceivedEvent(UserDetailsReceivedEvent event) {
    m_userItemLock.lock();
    // A null item or a null id both become "", so no user to a user with an id counts as a change,
    // while "ABC" to "abc" does not.
    String oldUserId = m_userItem != null && m_userItem.m_id != null ? m_userItem.m_id : "";
    String newUserId = event.m_userItem != null && event.m_userItem.m_id != null ?
        event.m_userItem.m_id : "";
    m_userItem = event.m_userItem;
    m_userItemLock.unlock();
    // A null item clears the in-memory user, but this method leaves the saved copy as it was.
    if (event.m_userItem != null) {
      ObjectFile.saveObject(m_service, event.m_userItem);
    }
    // The change event and the comparison happen only when the id actually differs, not on every
    // details refresh.
    if (!oldUserId.equalsIgnoreCase(newUserId)) {
      m_service.getEventBus().post(new UserDetailsChangedEvent());
      compareUsers();
    }
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onApplicationReadyEvent(ApplicationReadyEvent event) {
    // Request user details on startup
    m_service.getEventBus().post(new LookupUserAction());
  }

  private void loadUserItem() {
    m_userItemLock.lock();
    if (m_userItem == null) {
      m_userItem = (UserItem) ObjectFile.loadObject(m_service, UserItem.class);
    }
    m_userItemLock.unlock();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onPlayerStateChangedEvent(PlayerStateChangedEvent event) {
    GetPlayerStateSyncAction getPlayerStateSyncAction = new GetPlayerStateSyncAction();
    // The sync call returns with the player's state filled in on the action, so m_playerState is
    // read right after.
    SyncActionBus.getDefault().call(getPlayerStateSyncAction);
    m_userItemLock.lock();
    // A player that is not connected or not launched has no user; in any state other than those
    // four the player record is left unchanged.
    if (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotConnected ||
        getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStateNotLaunched) {
      m_playerUserItem = null;
    }
    // Requests the player's user only when playing or paused and none is known yet, so repeated
    // state changes do not repeat the request.
    if (m_playerUserItem == null &&
        (getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStatePlaying ||
            getPlayerStateSyncAction.m_playerState == PlayerState.PlayerStatePaused)) {
      ConnectionHelper.getPlayerUser();
    }
    m_userItemLock.unlock();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onClientDisconnectedEvent(ClientDisconnectedEvent event) {
    m_userItemLock.lock();
    m_playerUserItem = null;
    m_userItemLock.unlock();
  }

  @Action
  public void onGetUserFullNameSyncAction(GetUserFullNameSyncAction getUserFullNameSyncAction) {
    m_userItemLock.lock();
    // With no user, m_userFullName is left as the caller set it.
    if (m_userItem == null) {
      m_userItemLock.unlock();
      return;
    }
    String fullName = getFullName(m_userItem);
    m_userItemLock.unlock();
    getUserFullNameSyncAction.m_userFullName = fullName;
  }

  /**
   * Missing parts become empty but the space stays, e.g. first name "Ann" with no last name gives
   * "Ann ", and neither gives " ".
   */
  private String getFullName(UserItem userItem) {
    String fullName = "";
    if (userItem.m_firstName != null) {
      fullName += userItem.m_firstName;
    }
    fullName += " ";
    if (userItem.m_lastName != null) {
      fullName += userItem.m_lastName;
    }
    return fullName;
  }

  /**
   * Returns null both when there is no user and when the user has no id.
   */
  public String getUserId() {
    m_userItemLock.lock();
    if (m_userItem == null) {
      m_userItemLock.unlock();
      return null;
    }
    String userId = m_userItem.m_id;
    m_userItemLock.unlock();
    return userId;
  }

  private void compareUsers() {
    m_userItemLock.lock();
    // Nothing is compared until both records and both ids are present.
    if (m_userItem == null || m_playerUserItem == null) {
      m_userItemLock.unlock();
      return;
    }
    if (m_userItem.m_id == null || m_playerUserItem.m_id == null) {
      m_userItemLock.unlock();
      return;
    }
    if (!m_userItem.m_id.equalsIgnoreCase(m_playerUserItem.m_id)) {
      // The event is built while locked so both names are read consistently, then posted after
      // unlocking.
      UsersDontMatchEvent event = new UsersDontMatchEvent(getFullName(m_userItem), getFullName(m_playerUserItem));
      m_userItemLock.unlock();
      RemoteCoreService.getInstance().getEventBus().post(event);
      return;
    }
    // Only fields the app user lacks are copied: null gender, age 0 treated as unknown, null
    // picture URL; values filled here are not written to disk by this method.
    if (m_userItem.m_gender == null && m_playerUserItem.m_gender != null) {
      m_userItem.m_gender = m_playerUserItem.m_gender;
    }
    if (m_userItem.m_age == 0 && m_playerUserItem.m_age != 0) {
      m_userItem.m_age = m_playerUserItem.m_age;
    }
    if (m_userItem.m_pictureUrl == null && m_playerUserItem.m_pictureUrl != null) {
      m_userItem.m_pictureUrl = m_playerUserItem.m_pictureUrl;
    }
    m_userItemLock.unlock();
  }
}
