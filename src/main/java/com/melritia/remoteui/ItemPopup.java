/*
 * Builds and shows the context popup for a player item, and turns each menu choice into an event
 * posted on the core service's event bus. The first entry point uses the main menu and passes no
 * page item. The second picks a menu from the item type and activity, removes entries that the
 * boolean resources mark as unsupported, and for unmatched types calls the dismiss listener
 * instead of showing anything. Both paths end in showPopupItem, which wires the listeners and
 * shows the popup.
 */
package com.melritia.remoteui;

import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.UiAddFavoriteItemEvent;
import com.melritia.remotecore.events.UiAlbumItemEvent;
import com.melritia.remotecore.events.UiArtistItemEvent;
import com.melritia.remotecore.events.UiPlayItemEvent;
import com.melritia.remotecore.events.UiPlayItemRadioEvent;
import com.melritia.remotecore.events.UiQueueItemEvent;
import com.melritia.remotecore.events.UiSearchItemEvent;
import com.melritia.remotecore.events.UiShareItemEvent;
import com.melritia.remotecore.types.AlbumDetailsItem;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remoteui.tools.CroutonStyles;

public class ItemPopup
{
	/**
	 * Uses the generic main popup; pageItem is passed on as null, so events built here carry no
	 * page item.
	 */
	public static void showItemPopup(final RemoteUiBaseActivity activity, View view, final int position, final PlayerItem playerItem, PopupMenu.OnDismissListener listener)
	{
		PopupMenu popup = new PopupMenu(activity, view);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.main_popup, popup.getMenu());
		showPopupItem(popup, activity, view, position, playerItem, null, listener);
	}

	public static void showItemPopup(final RemoteUiBaseActivity activity, View view, final int position, final PlayerItem playerItem, final PlayerItem pageItem, PopupMenu.OnDismissListener listener)
	{
		PopupMenu popup = new PopupMenu(activity, view);
		MenuInflater menuInflater = popup.getMenuInflater();
		// Order matters: the queue-track test must precede the plain TrackItem case. For example,
		// a TrackItem in QueueActivity gets the queue menu, while anywhere else it gets the track
		// menu. AlbumDetailsItem is tested ahead of AlbumItem.
		if(activity instanceof QueueActivity && playerItem instanceof TrackItem)
			menuInflater.inflate(R.menu.queue_track_popup, popup.getMenu());
		else if(playerItem instanceof AlbumDetailsItem)
			menuInflater.inflate(R.menu.album_details_popup, popup.getMenu());
		else if(playerItem instanceof ArtistItem)
			menuInflater.inflate(R.menu.artist_popup, popup.getMenu());
		else if(playerItem instanceof TrackItem)
			menuInflater.inflate(R.menu.track_popup, popup.getMenu());
		else if(playerItem instanceof AlbumItem)
			menuInflater.inflate(R.menu.album_popup, popup.getMenu());
		else if(playerItem instanceof PlaylistItem)
			menuInflater.inflate(R.menu.playlist_popup, popup.getMenu());
		else if(playerItem instanceof FolderItem)
			menuInflater.inflate(R.menu.folder_popup, popup.getMenu());
		else
		{
			// No menu fits the item, so no popup is shown. The dismiss listener is still called so
			// the caller's close handling runs as if a popup had opened and closed.
			if (listener != null)
				listener.onDismiss(popup);
			return;
		}

		// Each false flag removes its entry. Menu.removeItem does nothing for an id that the
		// inflated menu lacks.
		if(!activity.getResources().getBoolean(R.bool.support_track_radio))
			popup.getMenu().removeItem(R.id.menu_track_radio);
		if(!activity.getResources().getBoolean(R.bool.support_album_radio))
			popup.getMenu().removeItem(R.id.menu_album_radio);
		if(!activity.getResources().getBoolean(R.bool.support_artist_radio))
			popup.getMenu().removeItem(R.id.menu_artist_radio);
		if(!activity.getResources().getBoolean(R.bool.support_play_next))
			popup.getMenu().removeItem(R.id.menu_play_next);
		// The queue entry is dropped only for the item types whose flag is off. For example,
		// support_queue_album false removes it from album menus but keeps it for tracks.
		if(!activity.getResources().getBoolean(R.bool.support_queue_album) && (playerItem instanceof AlbumItem || playerItem instanceof AlbumDetailsItem))
			popup.getMenu().removeItem(R.id.menu_queue);
		if(!activity.getResources().getBoolean(R.bool.support_queue_artist) && playerItem instanceof ArtistItem)
			popup.getMenu().removeItem(R.id.menu_queue);
		if(!activity.getResources().getBoolean(R.bool.support_queue_playlist) && playerItem instanceof PlaylistItem)
			popup.getMenu().removeItem(R.id.menu_queue);

		showPopupItem(popup, activity, view, position, playerItem, pageItem, listener);
	}

	private static void showPopupItem(PopupMenu popup, final RemoteUiBaseActivity activity, View view, final int position, final PlayerItem playerItem, final PlayerItem pageItem, PopupMenu.OnDismissListener listener)
	{
		// Without a listener, none is set.
		if(listener != null)
		   popup.setOnDismissListener(listener);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if(item.getItemId() == R.id.menu_play)
				{
					// Play, queue and play-next all carry position, item and page item. Queue and
					// play-next differ only in the final boolean, which is true for queue.
					RemoteCoreService.getInstance().getEventBus().post(new UiPlayItemEvent(position, playerItem, pageItem));
					return true;
				}
				else if(item.getItemId() == R.id.menu_queue)
				{
					RemoteCoreService.getInstance().getEventBus().post(new UiQueueItemEvent(position, playerItem, pageItem, true));
					return true;
				}
				else if(item.getItemId() == R.id.menu_play_next)
				{
					RemoteCoreService.getInstance().getEventBus().post(new UiQueueItemEvent(position, playerItem, pageItem, false));
					return true;
				}
				else if (item.getItemId() == R.id.menu_track_radio || item.getItemId() == R.id.menu_album_radio || item.getItemId() == R.id.menu_artist_radio)
				{
					// The three radio entries post the same event type with the same arguments.
					RemoteCoreService.getInstance().getEventBus().post(new UiPlayItemRadioEvent(position, playerItem, pageItem));
					return true;
				}
				else if(item.getItemId() == R.id.menu_add_favorite)
				{
					RemoteCoreService.getInstance().getEventBus().post(new UiAddFavoriteItemEvent(playerItem));
					return true;
				}
				else if(item.getItemId() == R.id.menu_artist)
				{
					// Opens the first listed artist of an album. Non-albums and albums without
					// artists do nothing, and an artist missing an id or name shows an alert
					// instead.
					if(!(playerItem instanceof AlbumItem))
						return true;
					AlbumItem albumItem = (AlbumItem) playerItem;
					if(albumItem.m_artist == null || albumItem.m_artist.size() == 0)
						return true;
					ArtistItem artistItem = albumItem.m_artist.get(0);
					if(artistItem.m_id == null || artistItem.m_name == null)
					{
						activity.showCrouton(activity.getString(R.string.missing_data), CroutonStyles.ALERT);
						return true;
					}
					RemoteCoreService.getInstance().getEventBus().post(new UiArtistItemEvent(artistItem.m_id, artistItem.m_name));
					return true;
				}
				else if(item.getItemId() == R.id.menu_search)
				{
					RemoteCoreService.getInstance().getEventBus().post(new UiSearchItemEvent(playerItem.m_name));
					return true;
				}
				else if(item.getItemId() == R.id.menu_album)
				{
					// Opens the track's album. It does nothing for non-tracks and shows an alert
					// when the album, its id or its name is null.
					if(!(playerItem instanceof TrackItem))
						return true;
					TrackItem trackItem = (TrackItem) playerItem;
					if(trackItem.m_album == null || trackItem.m_album.m_id == null || trackItem.m_album.m_name == null)
					{
						activity.showCrouton(activity.getString(R.string.missing_data), CroutonStyles.ALERT);
						return true;
					}
					RemoteCoreService.getInstance().getEventBus().post(new UiAlbumItemEvent(trackItem.m_album.m_id, trackItem.m_album.m_name));
					return true;
				}
				else if(item.getItemId() == R.id.menu_share)
				{
					RemoteCoreService.getInstance().getEventBus().post(new UiShareItemEvent(playerItem));
					return true;
				}
				// Unhandled ids are still reported as consumed.
				return true;
			}
		});
		popup.show();	
	}
}
