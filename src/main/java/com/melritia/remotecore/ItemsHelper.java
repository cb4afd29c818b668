/*
 * Static front for browsing player items, artists, pictures and playlists through the remote core
 * service. Reads build a sync action, run it on the default SyncActionBus and return the field
 * filled in on it, while refreshes and playlist edits are posted on the service event bus with no
 * result. Picture calls skip both buses and hand straight to RequestsHelper, so they make no
 * service check. The single-track playlist helpers wrap the track in a one-element list and reuse
 * the list versions.
 */
package com.melritia.remotecore;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.AddTracksToUserLovedTracksAction;
import com.melritia.remotecore.actions.AddTracksToUserPlaylistAction;
import com.melritia.remotecore.actions.GetItemDetailsSyncAction;
import com.melritia.remotecore.actions.GetItemIdSyncAction;
import com.melritia.remotecore.actions.GetItemSyncAction;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.GetRelatedArtistsSyncAction;
import com.melritia.remotecore.actions.HasItemsSyncAction;
import com.melritia.remotecore.actions.HasNextItemSyncAction;
import com.melritia.remotecore.actions.HasRelatedArtistSyncAction;
import com.melritia.remotecore.actions.RefreshItemAction;
import com.melritia.remotecore.actions.RefreshRelatedArtistsAction;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.TrackItem;

import java.util.ArrayList;
import java.util.List;

public class ItemsHelper {
	
	public static void refreshItem(PlayerItem playerItem) {		
		if (RemoteCoreService.getInstance() == null) return;
		RefreshItemAction action = new RefreshItemAction(playerItem);
		// Posted rather than called, so nothing is returned and the caller does not wait.
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	public static List<PlayerItem> getItems(PlayerItem playerItem, boolean lookup) {
		if (RemoteCoreService.getInstance() == null) return null;
		// lookup is handed to the action unchanged; the result is the action's m_items after the
		// call, or null when the service is absent.
		GetItemSyncAction action = new GetItemSyncAction(playerItem, lookup);
		SyncActionBus.getDefault().call(action);
		return action.m_items;
	}

	public static boolean hasNextItems(PlayerItem playerItem) {
		if (RemoteCoreService.getInstance() == null) return false;
		HasNextItemSyncAction action = new HasNextItemSyncAction(playerItem);
		SyncActionBus.getDefault().call(action);
		return action.m_ret;
	}

	public static void getNextItems(PlayerItem playerItem) {
		if (RemoteCoreService.getInstance() == null) return;
		// Passes the number of items already held as the third argument: 20 for a playerItem whose
		// m_items holds 20 entries, 0 when m_items is null. The action's result is not returned.
		GetItemSyncAction action = new GetItemSyncAction(playerItem, true, (playerItem.m_items!=null)?playerItem.m_items.size():0);
		SyncActionBus.getDefault().call(action);
	}

	public static String getItemId(PlayerItem playerItem) {
		if (RemoteCoreService.getInstance() == null) return null;
		GetItemIdSyncAction action = new GetItemIdSyncAction(playerItem);
		SyncActionBus.getDefault().call(action);
		return action.m_id;
	}

	public static boolean hasItems(PlayerItem playerItem) {
		if (RemoteCoreService.getInstance() == null) return false;
		HasItemsSyncAction action = new HasItemsSyncAction(playerItem);
		SyncActionBus.getDefault().call(action);
		return action.m_ret;
	}

	public static void getRelatedArtists(ArtistItem item, boolean lookup) {
		if (RemoteCoreService.getInstance()== null) return;
		GetRelatedArtistsSyncAction action = new GetRelatedArtistsSyncAction(item, lookup);
		// Runs synchronously but returns nothing; the related artists are not read back from the
		// action here.
		SyncActionBus.getDefault().call(action);
	}

	public static void refreshRelatedArtist(ArtistItem artistItem) {
		if (RemoteCoreService.getInstance()== null) return;
		// Only the artist's m_id is sent, so artistItem is read without a null check, unlike
		// hasRelatedItems.
		RefreshRelatedArtistsAction action = new RefreshRelatedArtistsAction(artistItem.m_id);
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	public static boolean hasRelatedItems(ArtistItem artistItem) {
		// The only method in this class that checks its argument for null; a null artist counts as
		// having no related items.
		if (RemoteCoreService.getInstance()== null || artistItem==null) return false;
		HasRelatedArtistSyncAction action = new HasRelatedArtistSyncAction(artistItem.m_id);
		SyncActionBus.getDefault().call(action);
		return action.m_ret;
	}

	public static void getPicture(String url, boolean fromCacheOnly, PictureSize size, boolean priority) {
		// No service check here, because picture loading goes straight to RequestsHelper.
		RequestsHelper.getPicture(url, fromCacheOnly, size, priority);
		
	}

	public static boolean hasPicture(String url, PictureSize size, boolean smallSize) {
		return RequestsHelper.hasPicture(url, size, smallSize);
	}

	public static RecyclingBitmapDrawable getPicture(String picName, PictureSize pictureSize) {
		// This overload returns a drawable, while the four-argument getPicture returns nothing.
		return RequestsHelper.getPicture(picName, pictureSize);
	}

	public static PlayerItem getItem(PlayerItem playerItem) {
		if (RemoteCoreService.getInstance() == null) return null;
		GetItemDetailsSyncAction action = new GetItemDetailsSyncAction(playerItem);
		SyncActionBus.getDefault().call(action);
		// Returns the item the handler placed in m_playerItem, or null when the service is absent.
		return action.m_playerItem;
	}

	public static PlayerState getPlayerState() {
		if (RemoteCoreService.getInstance() == null ) return null;
		GetPlayerStateSyncAction syncAction = new GetPlayerStateSyncAction();
		// Synchronous counterpart of ConnectionHelper.getPlayerState, which only posts a request.
		SyncActionBus.getDefault().call(syncAction);
		return syncAction.m_playerState;
	}

	// PLAYLIST STUFF
	public static void addTracksToPlaylist(ArrayList<TrackItem> trackItems, PlaylistItem playlistItem)  {
		if (RemoteCoreService.getInstance() == null ) return;
		AddTracksToUserPlaylistAction action = new AddTracksToUserPlaylistAction(trackItems, playlistItem);
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	public static void addTrackToPlaylist(TrackItem trackItem, PlaylistItem playlistItem)  {
		ArrayList<TrackItem> trackItems = new ArrayList<>();
		// Wraps one track in a new list so the list version posts a single action.
		trackItems.add(trackItem);
		addTracksToPlaylist(trackItems, playlistItem);
	}

	public static void addTracksToLovedTracks(ArrayList<TrackItem> trackItems)  {
		if (RemoteCoreService.getInstance() == null ) return;
		AddTracksToUserLovedTracksAction action = new AddTracksToUserLovedTracksAction(trackItems);
		RemoteCoreService.getInstance().getEventBus().post(action);
	}

	public static void addTrackToLovedTracks(TrackItem itemTrack)  {
		ArrayList<TrackItem> itemTracks = new ArrayList<>();
		// Same single-element wrapping as addTrackToPlaylist, for loved tracks.
		itemTracks.add(itemTrack);
		addTracksToLovedTracks(itemTracks);
	}
}
