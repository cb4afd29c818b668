/*
 * Turns user-level track requests from the event bus into service-level actions. Each handler
 * collects the ids of the action's track items and posts a new action carrying them. Loved-track
 * requests are tied to the current user id from the user manager. Playlist requests carry the
 * target playlist item's id. Both handlers run on the bus's async threads.
 */
package com.melritia.remotecore.user;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.AddTrackToPlaylistAction;
import com.melritia.remotecore.actions.AddTracksToLovedTracksAction;
import com.melritia.remotecore.actions.AddTracksToUserLovedTracksAction;
import com.melritia.remotecore.actions.AddTracksToUserPlaylistAction;
import com.melritia.remotecore.types.TrackItem;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserItemsMgr {

  private RemoteCoreService m_service;

  public UserItemsMgr(RemoteCoreService service) {
    m_service = service;
    m_service.getEventBus().register(this);
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onAddTracksToUserLovedTracksAction(AddTracksToUserLovedTracksAction action) {
    ArrayList<String> trackIds = new ArrayList<>();
    for (TrackItem item : action.m_trackItems) {
      trackIds.add(item.m_id);
    }
    // The id list is built first, but when no user id is known the loved-tracks request is dropped
    // without posting anything.
    String userId = m_service.getUserMgr().getUserId();
    if (userId == null) {
      return;
    }
    RemoteCoreService.getInstance().getEventBus().post(
        new AddTracksToLovedTracksAction(userId, trackIds));
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onAddTracksToUserPlaylistAction(AddTracksToUserPlaylistAction action) {
    ArrayList<String> trackIds = new ArrayList<>();
    for (TrackItem item : action.m_trackItems) {
      trackIds.add(item.m_id);
    }
    RemoteCoreService.getInstance().getEventBus().post(
        new AddTrackToPlaylistAction(action.m_playlistItem.m_id, trackIds));
  }
}
