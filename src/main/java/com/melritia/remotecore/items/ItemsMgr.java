/*
 * Caches the collections the remote service returns and decides when to ask it for more: the
 * signed-in user's playlists, folders, albums, artists, tracks, personal tracks, history and
 * radios, plus items kept per id (playlists, folders, albums, artists, tracks, related artists,
 * search results) and the loved tracks, radios and play queue lists. Synchronous actions from
 * SyncActionBus read the cache under m_userItemsLock and write their answer into fields of the
 * action object. When the caller asks for a lookup, they post a Lookup or Search action on the
 * service event bus. Reply and error events from that bus later merge pages into the cache, clear
 * the in-flight mark and post a Got event so listeners re-read the cache. A caller must mark a key
 * with setRetrievingItem before posting a lookup, and each reply or error must clear the same
 * type, id and offset with setItemRetrieved; otherwise later lookups for that key wait for the
 * 15-second expiry.
 */
package com.melritia.remotecore.items;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetItemDetailsSyncAction;
import com.melritia.remotecore.actions.GetItemIdSyncAction;
import com.melritia.remotecore.actions.GetItemSyncAction;
import com.melritia.remotecore.actions.GetRelatedArtistsSyncAction;
import com.melritia.remotecore.actions.HasItemsSyncAction;
import com.melritia.remotecore.actions.HasNextItemSyncAction;
import com.melritia.remotecore.actions.HasRelatedArtistSyncAction;
import com.melritia.remotecore.actions.LookupAlbumAction;
import com.melritia.remotecore.actions.LookupArtistAction;
import com.melritia.remotecore.actions.LookupFolderAction;
import com.melritia.remotecore.actions.LookupLovedTracksAction;
import com.melritia.remotecore.actions.LookupPlaylistAction;
import com.melritia.remotecore.actions.LookupRadiosAction;
import com.melritia.remotecore.actions.LookupRelatedArtistsAction;
import com.melritia.remotecore.actions.LookupTrackAction;
import com.melritia.remotecore.actions.LookupUserAlbumsAction;
import com.melritia.remotecore.actions.LookupUserArtistsAction;
import com.melritia.remotecore.actions.LookupUserFoldersAction;
import com.melritia.remotecore.actions.LookupUserHistoryAction;
import com.melritia.remotecore.actions.LookupUserPersonalTracksAction;
import com.melritia.remotecore.actions.LookupUserPlaylistsAction;
import com.melritia.remotecore.actions.LookupUserRadiosAction;
import com.melritia.remotecore.actions.LookupUserTracksAction;
import com.melritia.remotecore.actions.PlayItemAction;
import com.melritia.remotecore.actions.RefreshItemAction;
import com.melritia.remotecore.actions.RefreshRelatedArtistsAction;
import com.melritia.remotecore.actions.SearchAlbumAction;
import com.melritia.remotecore.actions.SearchArtistAction;
import com.melritia.remotecore.actions.SearchTrackAction;
import com.melritia.remotecore.events.AlbumLookupErrorEvent;
import com.melritia.remotecore.events.AlbumReceivedEvent;
import com.melritia.remotecore.events.AlbumSearchResultsEvent;
import com.melritia.remotecore.events.ArtistLookupErrorEvent;
import com.melritia.remotecore.events.ArtistReceivedEvent;
import com.melritia.remotecore.events.ArtistSearchResultsEvent;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.ClientDisconnectedEvent;
import com.melritia.remotecore.events.FolderLookupErrorEvent;
import com.melritia.remotecore.events.FolderReceivedEvent;
import com.melritia.remotecore.events.GetQueueErrorEvent;
import com.melritia.remotecore.events.GotAlbumEvent;
import com.melritia.remotecore.events.GotAlbumSearchResultsEvent;
import com.melritia.remotecore.events.GotArtistEvent;
import com.melritia.remotecore.events.GotArtistSearchResultsEvent;
import com.melritia.remotecore.events.GotFolderEvent;
import com.melritia.remotecore.events.GotLovedTracksEvent;
import com.melritia.remotecore.events.GotPlaylistEvent;
import com.melritia.remotecore.events.GotQueueEvent;
import com.melritia.remotecore.events.GotRadiosEvent;
import com.melritia.remotecore.events.GotRelatedArtistsEvent;
import com.melritia.remotecore.events.GotTrackEvent;
import com.melritia.remotecore.events.GotTrackSearchResultsEvent;
import com.melritia.remotecore.events.GotUserAlbumsEvent;
import com.melritia.remotecore.events.GotUserArtistsEvent;
import com.melritia.remotecore.events.GotUserFoldersEvent;
import com.melritia.remotecore.events.GotUserHistoryEvent;
import com.melritia.remotecore.events.GotUserPersonalTracksEvent;
import com.melritia.remotecore.events.GotUserPlaylistsEvent;
import com.melritia.remotecore.events.GotUserRadiosEvent;
import com.melritia.remotecore.events.GotUserTracksEvent;
import com.melritia.remotecore.events.ItemNotQueuedEvent;
import com.melritia.remotecore.events.ItemQueuedEvent;
import com.melritia.remotecore.events.LovedTracksLookupErrorEvent;
import com.melritia.remotecore.events.LovedTracksReceivedEvent;
import com.melritia.remotecore.events.PlayerLaunchedEvent;
import com.melritia.remotecore.events.PlayerStateReceivedEvent;
import com.melritia.remotecore.events.PlaylistLookupErrorEvent;
import com.melritia.remotecore.events.PlaylistReceivedEvent;
import com.melritia.remotecore.events.QueueItemReplyEvent;
import com.melritia.remotecore.events.QueueReceivedEvent;
import com.melritia.remotecore.events.QueueResetEvent;
import com.melritia.remotecore.events.QueueUpdatedEvent;
import com.melritia.remotecore.events.RadiosLookupErrorEvent;
import com.melritia.remotecore.events.RadiosReceivedEvent;
import com.melritia.remotecore.events.RelatedArtistsLookupErrorEvent;
import com.melritia.remotecore.events.RelatedArtistsReceivedEvent;
import com.melritia.remotecore.events.SearchEvent;
import com.melritia.remotecore.events.TrackDetailsReceivedEvent;
import com.melritia.remotecore.events.TrackLookupErrorEvent;
import com.melritia.remotecore.events.TrackSearchResultsEvent;
import com.melritia.remotecore.events.TracksAddedToLovedTracksEvent;
import com.melritia.remotecore.events.TracksAddedToPlaylistsEvent;
import com.melritia.remotecore.events.UserAlbumsErrorEvent;
import com.melritia.remotecore.events.UserAlbumsReceivedEvent;
import com.melritia.remotecore.events.UserArtistsErrorEvent;
import com.melritia.remotecore.events.UserArtistsReceivedEvent;
import com.melritia.remotecore.events.UserDetailsChangedEvent;
import com.melritia.remotecore.events.UserFoldersErrorEvent;
import com.melritia.remotecore.events.UserFoldersReceivedEvent;
import com.melritia.remotecore.events.UserHistoryErrorEvent;
import com.melritia.remotecore.events.UserHistoryReceivedEvent;
import com.melritia.remotecore.events.UserPersonalTracksErrorEvent;
import com.melritia.remotecore.events.UserPersonalTracksReceivedEvent;
import com.melritia.remotecore.events.UserPlaylistsErrorEvent;
import com.melritia.remotecore.events.UserPlaylistsReceivedEvent;
import com.melritia.remotecore.events.UserRadiosErrorEvent;
import com.melritia.remotecore.events.UserRadiosReceivedEvent;
import com.melritia.remotecore.events.UserTracksErrorEvent;
import com.melritia.remotecore.events.UserTracksReceivedEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.AlbumSearchItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.ArtistSearchItem;
import com.melritia.remotecore.types.FolderItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remotecore.types.SearchItem;
import com.melritia.remotecore.types.SpecialItems;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.TrackSearchItem;
import com.melritia.remotecore.types.UserAlbumsItem;
import com.melritia.remotecore.types.UserArtistsItem;
import com.melritia.remotecore.types.UserFoldersItem;
import com.melritia.remotecore.types.UserHistoryItem;
import com.melritia.remotecore.types.UserPersonalTracksItem;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.melritia.remotecore.types.UserRadiosItem;
import com.melritia.remotecore.types.UserTracksItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemsMgr {
    /**
     * Age, in milliseconds, after which isAlreadyRetrievingItem treats an in-flight mark as lost.
     * If a reply never arrives, repeat lookups for that key are held back for at most this long.
     */
    private long TIME_TO_TIMEOUT = 15000; /* 15 seconds */

	/**
	 * Gives access to the event bus, the user manager (the user id that most lookups need) and the
	 * resources that hold the user_albums_and_artists_based_on_tracks flag.
	 */
	private RemoteCoreService m_service;

	/**
	 * One ReentrantLock guards all cached state. Because it is reentrant, the private reset and
	 * mark helpers can take it again while a handler already holds it. For example,
	 * onUserPlaylistsErrorEvent locks and then calls resetUserPlaylists, which locks a second
	 * time; the thread must then unlock twice before other threads get in.
	 */
	private Lock m_userItemsLock;
    /**
     * In-flight retrievals. The key comes from getUniqueItemId and the value is the
     * System.currentTimeMillis() at which the lookup was posted. A key being present means a reply
     * is still awaited for that type, id and offset.
     */
    private HashMap<String, Long> m_itemsBeingRetrievedMap;

	/**
	 * The service passed in must already provide a working event bus, because the constructor
	 * registers on it before returning.
	 */
	public ItemsMgr(RemoteCoreService controller) {
		m_service = controller;
		
	    m_userItemsLock = new ReentrantLock();

	    m_itemsBeingRetrievedMap = new HashMap<String, Long>();

        // These per-id maps are created only here. resetAll does not clear them, so entries
        // survive a change of user until they are removed or overwritten one by one.
        m_playlistsMap = new HashMap<String, PlaylistItem>();
        m_foldersMap = new HashMap<String, FolderItem>();
        m_albumsMap = new HashMap<String, AlbumItem>();
        m_artistsMap = new HashMap<String, ArtistItem>();
        m_tracksMap = new HashMap<String, TrackItem>();

        // The search maps and the related-artists map are only ever created inside their reset
        // methods. resetAll must therefore run before any handler can touch them.
        resetAll();

        // Registration comes last, so no event or sync action reaches a handler before every field
        // above has been set.
        m_service.getEventBus().register(this);
        SyncActionBus.getDefault().register(this);
	}
	
	/**
	 * Clears the per-user lists, loved tracks, radios and queue to null, and swaps in fresh search
	 * and related-artists maps. The per-id playlist, folder, album, artist and track maps and the
	 * in-flight marks are left as they are.
	 */
	private void resetAll() {
		resetUserPlaylists();
		resetUserFolders();
		resetUserAlbums();
		resetUserArtists();
		resetUserPersonalTracks();
		resetUserHistory();
		resetUserRadios();
		resetUserTracks();
	    resetRadios();
		resetLovedTracks();
		resetQueuedTracks();
		resetSearch();
		resetRelatedArtists();
	}
	
	/*
	 * User playlists lookup
	 */
	private UserPlaylistsItem m_userPlaylists;
	/**
	 * Keyed by playlist id. Entries come from two places: the user's playlist list, where they may
	 * hold only metadata, and LookupPlaylistAction replies, which hold the tracks. An entry whose
	 * m_items is null counts as not loaded for hasItems and GetItem.
	 */
	private HashMap<String, PlaylistItem> m_playlistsMap;
	
	/**
	 * A null list means "not loaded", which is different from a loaded empty list. hasItems then
	 * reports false, and GetItem starts again from offset 0.
	 */
	private void resetUserPlaylists() {
		m_userItemsLock.lock();
		   	m_userPlaylists = null;
		m_userItemsLock.unlock();
	}
	
	/**
	 * Runs when the user details change. With no user id it returns at once and leaves the old
	 * caches in place.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onUserDetailsChangedEvent(final UserDetailsChangedEvent event) {
	    // The id is read once and then passed to all seven lookups below, so they all ask about
	    // the same user.
	    String userId = m_service.getUserMgr().getUserId();
	    
	    if(userId == null) {
	    	return;
	    }

		// Clearing comes first because every received handler prepends its cached list to the
		// incoming page. Without the reset, the new user's first page would be appended after the
		// previous user's items.
		resetAll();

		// Only the UserPlaylists mark is checked and set. It gates the whole batch of seven
		// lookups; the other six kinds are not marked here.
		if(!isAlreadyRetrievingItem(SpecialItems.UserPlaylists, null, 0)) {
		    setRetrievingItem(SpecialItems.UserPlaylists, null, 0);

		    m_service.getEventBus().post(new LookupUserPlaylistsAction(userId, 0));
		    m_service.getEventBus().post(new LookupUserFoldersAction(userId, 0));
            m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
            m_service.getEventBus().post(new LookupUserAlbumsAction(userId, 0));
            m_service.getEventBus().post(new LookupUserPersonalTracksAction(userId, 0));
            m_service.getEventBus().post(new LookupUserHistoryAction(userId, 0));
            m_service.getEventBus().post(new LookupUserRadiosAction(userId));
		} else {
		    // A batch is already running, so nothing is requested. The Got event makes listeners
		    // re-read whatever is cached now.
		    m_service.getEventBus().post(new GotUserPlaylistsEvent());
		}		
	}
	
	/**
	 * Merges one page of the user's playlists. The first page is taken as it is. A later page gets
	 * the cached items put in front of its own list, and the new page object then becomes the
	 * cache, so m_hasMoreItems always comes from the latest page. Example: 50 cached plus a page
	 * of 50 gives 100 items, carrying the second page's flag.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onUserPlaylistsReceivedEvent(final UserPlaylistsReceivedEvent event) {
	    m_userItemsLock.lock();
	       if(m_userPlaylists == null) {
	            m_userPlaylists = event.m_userPlaylistsItem;
	        } else {
	            event.m_userPlaylistsItem.m_items.addAll(0, m_userPlaylists.m_items);
	            m_userPlaylists = event.m_userPlaylistsItem;
	        }
	       
	       // The loop walks the whole merged list, not only the new page. Every playlist seen so
	       // far is put (again) into m_playlistsMap under its id, and each item is cast to
	       // PlaylistItem. An entry already in the map with the same id is replaced by the list's
	       // object, including any pages that had been loaded for it.
	       if(event.m_userPlaylistsItem != null) {
	        for(PlayerItem playlistItem : event.m_userPlaylistsItem.m_items) {
	            m_playlistsMap.put(playlistItem.m_id, (PlaylistItem)playlistItem);
	        }
	       }
	    m_userItemsLock.unlock();

	    // Every page uses the offset 0 key, matching how GetItem marks UserPlaylists. So at most
	    // one page request for the user's playlists is treated as in flight at a time.
	    setItemRetrieved(SpecialItems.UserPlaylists, null, 0);

        m_service.getEventBus().post(new GotUserPlaylistsEvent());
	}
	
	/**
	 * On error the list goes back to null rather than empty, so the next GetItem starts over from
	 * offset 0. The Got event still lets listeners waiting for this list stop waiting.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onUserPlaylistsErrorEvent(final UserPlaylistsErrorEvent event) {
	    m_userItemsLock.lock();
	    resetUserPlaylists();
	    m_userItemsLock.unlock();

	    setItemRetrieved(SpecialItems.UserPlaylists, null, 0);
	    
	    m_service.getEventBus().post(new GotUserPlaylistsEvent());
	}

    /*
     * Playlists
     */
    private void resetPlaylist(String playlistId) {
        m_userItemsLock.lock();
            m_playlistsMap.remove(playlistId);
        m_userItemsLock.unlock();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaylistReceivedEvent(final PlaylistReceivedEvent event) {
        m_userItemsLock.lock();
            // containsKey is also true for entries that came from the user's playlist list with
            // m_items null. In that case nothing is prepended, and the fetched page replaces the
            // metadata-only object.
            if(!m_playlistsMap.containsKey(event.m_playlistId)) {
                m_playlistsMap.put(event.m_playlistId, event.m_playlistItem);
            } else {
                // Append the new page after the items already retrieved
                if(m_playlistsMap.get(event.m_playlistId).m_items != null) {
                    // Example: 100 tracks cached and a page of 100 arrives, so the new object
                    // holds 200, and its m_hasMoreItems decides whether GetItem asks for offset
                    // 200 next.
                    event.m_playlistItem.m_items.addAll(0, m_playlistsMap.get(event.m_playlistId).m_items);
                }
                m_playlistsMap.put(event.m_playlistId, event.m_playlistItem);
            }
        m_userItemsLock.unlock();

        // Cleared at offset 0 whatever page this was, because GetItem marks the Playlist key at 0
        // for every page it requests.
        setItemRetrieved(SpecialItems.Playlist, event.m_playlistId, 0);

        m_service.getEventBus().post(new GotPlaylistEvent(event.m_playlistId));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaylistLookupErrorEvent(final PlaylistLookupErrorEvent event) {
        m_userItemsLock.lock();
            // An existing entry keeps its metadata and its m_hasMoreItems flag but gets an empty
            // track list. An unknown id gets a placeholder holding only the id and an empty list.
            // Either way hasItems becomes true, so GetItem returns an empty list instead of asking
            // again when the flag is false.
            if(m_playlistsMap.containsKey(event.m_playlistId)) {
                m_playlistsMap.get(event.m_playlistId).m_items = new ArrayList<PlayerItem>();
            } else {
                PlaylistItem item = new PlaylistItem();
                item.m_id = event.m_playlistId;
                item.m_items = new ArrayList<PlayerItem>();
                m_playlistsMap.put(event.m_playlistId, item);
            }
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.Playlist, event.m_playlistId, 0);

        m_service.getEventBus().post(new GotPlaylistEvent(event.m_playlistId));
    }

    /**
     * The playlist's content has changed on the server side. The cached entry is dropped so the
     * next GetItem refetches it from offset 0.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTracksAddedToPlaylistsEvent(final TracksAddedToPlaylistsEvent event) {
        resetPlaylist(event.m_playlistId);
    }
	
    /*
     * User folders
     */
    private UserFoldersItem m_userFolders;
    /**
     * Keyed by folder id. It is filled from the user's folder list and from LookupFolderAction
     * replies, and entries with m_items null count as not loaded.
     */
    private HashMap<String, FolderItem> m_foldersMap;
    
    /**
     * Null means "not loaded"; see resetUserPlaylists for how that differs from an empty list.
     */
    private void resetUserFolders() {
        m_userItemsLock.lock();
            m_userFolders = null;
        m_userItemsLock.unlock();
    }

    /**
     * Same page merge as the user playlists: cached items go in front and the newest page object
     * becomes the cache. Each folder in the merged list is cast to FolderItem and indexed by id in
     * m_foldersMap.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserFoldersReceivedEvent(final UserFoldersReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userFolders == null) {
                m_userFolders = event.m_userFoldersItem;
            } else {
                event.m_userFoldersItem.m_items.addAll(0, m_userFolders.m_items);
                m_userFolders = event.m_userFoldersItem;
            }
           
           if(event.m_userFoldersItem != null) {
            for(PlayerItem folderItem : event.m_userFoldersItem.m_items) {
                m_foldersMap.put(folderItem.m_id, (FolderItem)folderItem);
            }
           }
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserFolders, null, 0);

        m_service.getEventBus().post(new GotUserFoldersEvent());
    }

    /**
     * Back to null so the next GetItem starts from offset 0. The Got event is still posted so
     * waiting listeners stop waiting.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserFoldersErrorEvent(final UserFoldersErrorEvent event) {
        m_userItemsLock.lock();
        resetUserFolders();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserFolders, null, 0);
        
        m_service.getEventBus().post(new GotUserFoldersEvent());
    }

	/*
	 * User albums lookup
	 */
    private UserAlbumsItem m_userAlbums;
    /**
     * Keyed by album id. It is filled from the user's album list, from LookupAlbumAction replies
     * and from error placeholders.
     */
    private HashMap<String, AlbumItem> m_albumsMap;
    
    private void resetUserAlbums() {
        m_userItemsLock.lock();
            m_userAlbums = null;
        m_userItemsLock.unlock();
    }

    /**
     * Same page merge as the user playlists. Each album in the merged list is cast to AlbumItem
     * and put in m_albumsMap. When user_albums_and_artists_based_on_tracks is set, m_userAlbums is
     * also rebuilt by onUserTracksReceivedEvent, which replaces whatever this handler stored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserAlbumsReceivedEvent(final UserAlbumsReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userAlbums == null) {
                m_userAlbums = event.m_userAlbumsItem;
            } else {
                event.m_userAlbumsItem.m_items.addAll(0, m_userAlbums.m_items);
                m_userAlbums = event.m_userAlbumsItem;
            }
           
           if(event.m_userAlbumsItem != null) {
            for(PlayerItem albumItem : event.m_userAlbumsItem.m_items) {
                m_albumsMap.put(albumItem.m_id, (AlbumItem)albumItem);
            }
           }
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserAlbums, null, 0);

        m_service.getEventBus().post(new GotUserAlbumsEvent());
    }

    /**
     * Null again, so the next GetItem or HasNext treats the list as not loaded.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserAlbumsErrorEvent(final UserAlbumsErrorEvent event) {
        m_userItemsLock.lock();
        resetUserAlbums();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserAlbums, null, 0);
        
        m_service.getEventBus().post(new GotUserAlbumsEvent());
    }

    /*
     * User tracks
     */
    private UserTracksItem m_userTracks;
    
    /**
     * Dropping the tracks does not clear the albums and artists derived from them.
     * onUserTracksErrorEvent clears those separately when the flag is set.
     */
    private void resetUserTracks() {
        m_userItemsLock.lock();
        m_userTracks = null;
        m_userItemsLock.unlock();
    }
    
    /**
     * Merges a page of the user's tracks exactly as the other user lists do. When the flag is set,
     * it then derives the user's albums and artists from the full merged track list.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserTracksReceivedEvent(final UserTracksReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userTracks == null) {
                m_userTracks = event.m_userTracksItem;
            } else {
                event.m_userTracksItem.m_items.addAll(0, m_userTracks.m_items);
                m_userTracks = event.m_userTracksItem;
            }
           
           // Both derived lists are rebuilt from scratch out of every cached track on each page,
           // so they grow as pages arrive. Their m_hasMoreItems is false, so HasNext reports no
           // further pages for them. They take m_id from the tracks list.
           if(m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
            // These maps are used only as sets of ids already added. They keep the first
            // occurrence of each album and artist, in track order.
            HashMap<String, String> albums = new HashMap<String, String>();
            HashMap<String, String> artists = new HashMap<String, String>();
            
            m_userAlbums = new UserAlbumsItem();
            m_userAlbums.m_id = m_userTracks.m_id;
            m_userAlbums.m_hasMoreItems = false;
            m_userAlbums.m_items = new ArrayList<PlayerItem>();
            
            m_userArtists = new UserArtistsItem();
            m_userArtists.m_id = m_userTracks.m_id;
            m_userArtists.m_hasMoreItems = false;
            m_userArtists.m_items = new ArrayList<PlayerItem>();
            
            // Items that are not TrackItem are skipped. Albums or artists that are missing or have
            // a null id are not listed. Example: track 1 (album X, artist P) and track 2 (album X,
            // artists P and Q) give albums [X] and artists [P, Q].
            for(PlayerItem item : m_userTracks.m_items) {
                if(!(item instanceof TrackItem)) {
                    continue;
                }
                
                TrackItem track = (TrackItem)item;
                
                if(track.m_album != null && track.m_album.m_id != null && !albums.containsKey(track.m_album.m_id)) {
                    albums.put(track.m_album.m_id, track.m_album.m_id);
                    m_userAlbums.m_items.add(track.m_album);
                }

                if(track.m_artist != null) {
                    // m_artist is a collection, so each track can add several artists; a repeated
                    // id is skipped because it is already in the seen set.
                    for(ArtistItem artist : track.m_artist) {
                        if(artist.m_id != null && !artists.containsKey(artist.m_id)) {
                            artists.put(artist.m_id, artist.m_id);
                            m_userArtists.m_items.add(artist);
                        }
                    }
                }
            }
           }
           
         // The lock is released before the Got events are posted, so listeners that re-enter with
         // a GetItem action can take it.
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserTracks, null, 0);

        m_service.getEventBus().post(new GotUserTracksEvent());

        // In this mode the derived albums and artists change together with the tracks, so their
        // marks are cleared and their Got events are posted here too. Otherwise views showing
        // albums or artists would not learn that the lists were rebuilt.
        if(m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
            setItemRetrieved(SpecialItems.UserAlbums, null, 0);
            m_service.getEventBus().post(new GotUserAlbumsEvent());
            setItemRetrieved(SpecialItems.UserArtists, null, 0);
            m_service.getEventBus().post(new GotUserArtistsEvent());
        }
    }

    /**
     * On error the tracks go back to null. In derived mode the albums and artists are also reset
     * and announced, because they have no source of their own.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserTracksErrorEvent(final UserTracksErrorEvent event) {
        m_userItemsLock.lock();
        resetUserTracks();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserTracks, null, 0);
        
        m_service.getEventBus().post(new GotUserTracksEvent());
        
        if(m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
            // The outer lock plus the lock inside each reset nests on the same ReentrantLock and
            // is released in matching order.
            m_userItemsLock.lock();
            resetUserAlbums();
            resetUserArtists();
            m_userItemsLock.unlock();
            setItemRetrieved(SpecialItems.UserAlbums, null, 0);
            m_service.getEventBus().post(new GotUserAlbumsEvent());
            setItemRetrieved(SpecialItems.UserArtists, null, 0);
            m_service.getEventBus().post(new GotUserArtistsEvent());

        }
    }

    /*
     * User artists lookup
     */
    private UserArtistsItem m_userArtists;
    /**
     * Keyed by artist id. It is filled from the user's artist list, from LookupArtistAction
     * replies and from error placeholders.
     */
    private HashMap<String, ArtistItem> m_artistsMap;
    
    private void resetUserArtists() {
        m_userItemsLock.lock();
            m_userArtists = null;
        m_userItemsLock.unlock();
    }

    /**
     * Same page merge as the user playlists. Each artist in the merged list is cast to ArtistItem
     * and put in m_artistsMap.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserArtistsReceivedEvent(final UserArtistsReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userArtists == null) {
                m_userArtists = event.m_userArtistsItem;
            } else {
                event.m_userArtistsItem.m_items.addAll(0, m_userArtists.m_items);
                m_userArtists = event.m_userArtistsItem;
            }
           
           if(event.m_userArtistsItem != null) {
            for(PlayerItem artistItem : event.m_userArtistsItem.m_items) {
                m_artistsMap.put(artistItem.m_id, (ArtistItem)artistItem);
            }
           }
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserArtists, null, 0);

        m_service.getEventBus().post(new GotUserArtistsEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserArtistsErrorEvent(final UserArtistsErrorEvent event) {
        m_userItemsLock.lock();
        resetUserArtists();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserArtists, null, 0);
        
        m_service.getEventBus().post(new GotUserArtistsEvent());
    }
	
	/*
	 * User personal tracks lookup
	 */
    private UserPersonalTracksItem m_userPersonalTracks;
    
    /**
     * Personal tracks are only kept as a paged list and are not indexed into any per-id map.
     */
    private void resetUserPersonalTracks() {
        m_userItemsLock.lock();
            m_userPersonalTracks = null;
        m_userItemsLock.unlock();
    }

    /**
     * Cached items go in front of the new page, and the new page object, with its m_hasMoreItems,
     * becomes the cache.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserPersonalTracksReceivedEvent(final UserPersonalTracksReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userPersonalTracks == null) {
                m_userPersonalTracks = event.m_userPersonalTracksItem;
            } else {
                event.m_userPersonalTracksItem.m_items.addAll(0, m_userPersonalTracks.m_items);
                m_userPersonalTracks = event.m_userPersonalTracksItem;
            }
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserPersonalTracks, null, 0);

        m_service.getEventBus().post(new GotUserPersonalTracksEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserPersonalTracksErrorEvent(final UserPersonalTracksErrorEvent event) {
        m_userItemsLock.lock();
        resetUserPersonalTracks();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserPersonalTracks, null, 0);
        
        m_service.getEventBus().post(new GotUserPersonalTracksEvent());
    }
    
	/*
	 * User history lookup
	 */
    private UserHistoryItem m_userHistory;

    /**
     * History is paged like the other user lists, but its entries are not indexed by id.
     */
    private void resetUserHistory() {
        m_userItemsLock.lock();
            m_userHistory = null;
        m_userItemsLock.unlock();
    }
    
    /**
     * Same prepend-and-replace merge; GetItem asks for the next page at the cached item count.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserHistoryReceivedEvent(final UserHistoryReceivedEvent event) {
        m_userItemsLock.lock();
           if(m_userHistory == null) {
                m_userHistory = event.m_userHistoryItem;
            } else {
                event.m_userHistoryItem.m_items.addAll(0, m_userHistory.m_items);
                m_userHistory = event.m_userHistoryItem;
            }
         m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserHistory, null, 0);

        m_service.getEventBus().post(new GotUserHistoryEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserHistoryErrorEvent(final UserHistoryErrorEvent event) {
        m_userItemsLock.lock();
        resetUserHistory();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserHistory, null, 0);
        
        m_service.getEventBus().post(new GotUserHistoryEvent());
    }

    /*
     * User radios
     */
    private UserRadiosItem m_userRadios;

    /**
     * User radios arrive in one reply (LookupUserRadiosAction carries no offset), so there is no
     * page merge.
     */
    private void resetUserRadios() {
        m_userItemsLock.lock();
            m_userRadios = null;
        m_userItemsLock.unlock();
    }
    
    /**
     * The reply replaces the cache whole. HasNext has no branch for this kind and so reports false
     * for it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserRadiosReceivedEvent(final UserRadiosReceivedEvent event) {
        m_userItemsLock.lock();
            m_userRadios = event.m_userRadiosItem;
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserRadios, null, 0);

        m_service.getEventBus().post(new GotUserRadiosEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserRadiosErrorEvent(final UserRadiosErrorEvent event) {
        m_userItemsLock.lock();
        resetUserRadios();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.UserRadios, null, 0);
        
        m_service.getEventBus().post(new GotUserRadiosEvent());
    }
    
    /*
     * Folders
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFolderReceivedEvent(final FolderReceivedEvent event) {
         m_userItemsLock.lock();
            m_foldersMap.put(event.m_folderId, event.m_folderItem);
         m_userItemsLock.unlock();
         
         setItemRetrieved(SpecialItems.Folder, event.m_folderId, 0);
         
         m_service.getEventBus().post(new GotFolderEvent(event.m_folderId));
    }
    
    /**
     * Only an existing entry is emptied. For an unknown id nothing is stored, so hasItems stays
     * false and the next GetItem with lookup asks again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFolderLookupErrorEvent(final FolderLookupErrorEvent event) {
        m_userItemsLock.lock();
            if(m_foldersMap.containsKey(event.m_folderId)) {
                m_foldersMap.get(event.m_folderId).m_items = new ArrayList<PlayerItem>();
            }
         m_userItemsLock.unlock();
         
         setItemRetrieved(SpecialItems.Folder, event.m_folderId, 0);
         
         m_service.getEventBus().post(new GotFolderEvent(event.m_folderId));
    }
    
	/*
	 * Albums and artists lookups
	 */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAlbumReceivedEvent(final AlbumReceivedEvent event) {
        // A reply without an item returns before the mark is cleared or a Got event is posted. The
        // Album mark for this id then stays until the 15-second expiry allows a new lookup.
        if(event.m_albumItem == null) {
            return;
        }
        
     m_userItemsLock.lock();
        // Replaces any earlier entry, including a metadata-only one from the user's album list,
        // with the fully loaded album.
        m_albumsMap.put(event.m_albumId, event.m_albumItem);
     m_userItemsLock.unlock();
     
     setItemRetrieved(SpecialItems.Album, event.m_albumId, 0);
     
     m_service.getEventBus().post(new GotAlbumEvent(event.m_albumId));
    }

    /**
     * An existing entry keeps its metadata with an empty track list; an unknown id gets a
     * placeholder with only the id. Either way hasItems becomes true and GetItem stops asking.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAlbumLookupErrorEvent(final AlbumLookupErrorEvent event) {
        m_userItemsLock.lock();
            if(m_albumsMap.containsKey(event.m_albumId)) {
                m_albumsMap.get(event.m_albumId).m_items = new ArrayList<PlayerItem>();
            } else {
                AlbumItem item = new AlbumItem();
                item.m_id = event.m_albumId;
                item.m_items = new ArrayList<PlayerItem>();
                m_albumsMap.put(item.m_id, item);
            }
            m_userItemsLock.unlock();
         
         setItemRetrieved(SpecialItems.Album, event.m_albumId, 0);
         
         m_service.getEventBus().post(new GotAlbumEvent(event.m_albumId));
    }

    /**
     * Stores whatever item the event carries under the requested id, replacing any earlier entry.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onArtistReceivedEvent(final ArtistReceivedEvent event) {
        m_userItemsLock.lock();
            m_artistsMap.put(event.m_artistId, event.m_artistItem);
         m_userItemsLock.unlock();
         
         setItemRetrieved(SpecialItems.Artist, event.m_artistId, 0);
         
         m_service.getEventBus().post(new GotArtistEvent(event.m_artistId));
    }

    /**
     * Same rule as albums: keep the metadata and empty the list, or store a placeholder with the
     * id and an empty list.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onArtistLookupErrorEvent(final ArtistLookupErrorEvent event) {
        m_userItemsLock.lock();
            if(m_artistsMap.containsKey(event.m_artistId)) {
                m_artistsMap.get(event.m_artistId).m_items = new ArrayList<PlayerItem>();
            } else {
                ArtistItem item = new ArtistItem();
                item.m_id = event.m_artistId;
                item.m_items = new ArrayList<PlayerItem>();
                m_artistsMap.put(item.m_id, item);
            }
         m_userItemsLock.unlock();
         
         setItemRetrieved(SpecialItems.Artist, event.m_artistId, 0);
         
         m_service.getEventBus().post(new GotArtistEvent(event.m_artistId));
    }
   
	/*
	 * Related artists lookup
	 */
	private HashMap<String, List<PlayerItem>> m_relatedArtists;
	
	/**
	 * A new map rather than clear(), so this is also how the map gets created for the first time
	 * from resetAll.
	 */
	private void resetRelatedArtists() {
        m_userItemsLock.lock();
            m_relatedArtists = new HashMap<String, List<PlayerItem>>();
        m_userItemsLock.unlock();
    }
	
	/**
	 * Removing the key makes GetRelatedArtists look the artist up again and makes HasRelatedArtist
	 * false.
	 */
	private void resetRelatedArtist(String artistId) {
        m_userItemsLock.lock();
           m_relatedArtists.remove(artistId);
        m_userItemsLock.unlock();
    }
	   
	   /**
	    * Writes the cached list into the caller's artist item. It only looks up when that item
	    * still has no related list afterwards and the caller asked for a lookup, so a list the
	    * caller already set prevents a lookup.
	    */
	   @Action
	    public void onGetRelatedArtistsSyncAction(final GetRelatedArtistsSyncAction action) {
	       // A null id cannot be cached or looked up, so the action is left untouched.
	       if(action.m_artistItem.m_id == null) {
	           return;
	       }
	       
	       m_userItemsLock.lock();
            if(m_relatedArtists.containsKey(action.m_artistItem.m_id)) {
                action.m_artistItem.m_relatedArtists = m_relatedArtists.get(action.m_artistItem.m_id);
            }
            m_userItemsLock.unlock();

            // When a lookup for this artist is already in flight, no second one is posted. The Got
            // event lets the caller re-read now, and the pending reply posts another Got later.
            if(action.m_artistItem.m_relatedArtists == null && action.m_lookup) {
                if(!isAlreadyRetrievingItem(SpecialItems.RelatedArtists, action.m_artistItem.m_id, 0)) {
                    setRetrievingItem(SpecialItems.RelatedArtists, action.m_artistItem.m_id, 0);

                    RemoteCoreService.getInstance().getEventBus().post(new LookupRelatedArtistsAction(action.m_artistItem.m_id));
                } else {
                    m_service.getEventBus().post(new GotRelatedArtistsEvent(action.m_artistItem.m_id));
                }
	        }
	    }
	    
	    /**
	     * Drops the cached list, then asks again unless a lookup is running. In that case no Got
	     * event is posted here, because the running lookup's reply posts one.
	     */
	    @Subscribe(threadMode = ThreadMode.ASYNC)
	    public void onRefreshRelatedArtistsAction(final RefreshRelatedArtistsAction action) {
	        resetRelatedArtist(action.m_artistId);

	        if(!isAlreadyRetrievingItem(SpecialItems.RelatedArtists, action.m_artistId, 0)) {
                setRetrievingItem(SpecialItems.RelatedArtists, action.m_artistId, 0);
	        
                m_service.getEventBus().post(new LookupRelatedArtistsAction(action.m_artistId));
	        }
        }
	    
	    /**
	     * Sets m_ret to true only when the key exists and never writes false, so the caller's
	     * initial value stands otherwise.
	     */
	    @Action
	    public void onHasRelatedArtistSyncAction(final HasRelatedArtistSyncAction action) {
	        m_userItemsLock.lock();
	            if(m_relatedArtists.containsKey(action.m_artistId)) {
	                action.m_ret = true;
	            }
	        m_userItemsLock.unlock();
	    }
	    
	    /**
	     * An existing list is kept rather than overwritten with an empty one. An absent key gets
	     * an empty list so the artist counts as looked up and is not requested again.
	     */
	    @Subscribe(threadMode = ThreadMode.ASYNC)
	    public void onRelatedArtistsLookupErrorEvent(final RelatedArtistsLookupErrorEvent event) {
	        m_userItemsLock.lock();
	            if(!m_relatedArtists.containsKey(event.m_artistId)) {
	                List<PlayerItem> errorList = new ArrayList<PlayerItem>(); 
	                
	                m_relatedArtists.put(event.m_artistId, errorList);
	            }
	        m_userItemsLock.unlock();

            setItemRetrieved(SpecialItems.RelatedArtists, event.m_artistId, 0);
	        
	        m_service.getEventBus().post(new GotRelatedArtistsEvent(event.m_artistId));
	    }
	    
	    /**
	     * The reply replaces any earlier list for this artist, including an error's empty one.
	     */
	    @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onRelatedArtistsReceivedEvent(final RelatedArtistsReceivedEvent event) {
	        m_userItemsLock.lock();
	            m_relatedArtists.put(event.m_artistId, event.m_artistItems);
	        m_userItemsLock.unlock();

            setItemRetrieved(SpecialItems.RelatedArtists, event.m_artistId, 0);

	        m_service.getEventBus().post(new GotRelatedArtistsEvent(event.m_artistId));
        }
	
    /*
     * Tracks lookup
     */
    private HashMap<String, TrackItem> m_tracksMap;

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTrackDetailsReceivedEvent(final TrackDetailsReceivedEvent event) {
        m_userItemsLock.lock();
            // The reply replaces any earlier entry for this id, including an error placeholder.
            m_tracksMap.put(event.m_trackId, event.m_trackItem);
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.Track, event.m_trackId, 0);

        m_service.getEventBus().post(new GotTrackEvent(event.m_trackId));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTrackLookupErrorEvent(final TrackLookupErrorEvent event) {
        m_userItemsLock.lock();
            // An existing entry is kept. A missing one gets a bare TrackItem with just the id, so
            // hasItems is true and GetItem hands that placeholder back instead of asking again.
            if(!m_tracksMap.containsKey(event.m_trackId)) {
                TrackItem error = new TrackItem();
                error.m_id = event.m_trackId;
                m_tracksMap.put(error.m_id, error);
            }
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.Track, event.m_trackId, 0);
        
        m_service.getEventBus().post(new GotTrackEvent(event.m_trackId));
    }

    /*
     * Loved tracks lookup
     */
    private LovedTracksItem m_lovedTracks;
    
    /**
     * Null makes the next GetItem with lookup fetch the loved tracks again.
     */
    private void resetLovedTracks() {
        m_userItemsLock.lock();
        m_lovedTracks = null;
        m_userItemsLock.unlock();
    }

    /**
     * Loved tracks arrive in one reply and replace the cache whole; there is no merge.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLovedTracksReceivedEvent(final LovedTracksReceivedEvent event) {
        m_userItemsLock.lock();
            m_lovedTracks = event.m_lovedTracks;
        m_userItemsLock.unlock();
        
        setItemRetrieved(SpecialItems.LovedTracks, null, 0);

        m_service.getEventBus().post(new GotLovedTracksEvent());
    }
    
    /**
     * An empty list instead of null, so hasItems is true and GetItem answers with it rather than
     * looking up again. HasNext then depends on the new item's m_hasMoreItems default.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLovedTracksLookupErrorEvent(final LovedTracksLookupErrorEvent event) {
        m_userItemsLock.lock();
            m_lovedTracks = new LovedTracksItem();
            m_lovedTracks.m_items = new ArrayList<PlayerItem>();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.LovedTracks, null, 0);
        
        m_service.getEventBus().post(new GotLovedTracksEvent());
    }

    /**
     * Tracks were added to the loved tracks, so the cached list is dropped. No lookup or Got event
     * happens here; the next GetItem with lookup refetches.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTracksAddedToLovedTracksEvent(final TracksAddedToLovedTracksEvent action) {
        resetLovedTracks();
    }
    
    /*
     * Queue lookup
     */
    private QueueItem m_queuedTracks;
    
    /**
     * Null makes the next GetItem with lookup call ConnectionHelper.getQueue.
     */
    private void resetQueuedTracks() {
        m_userItemsLock.lock();
            m_queuedTracks = null;
        m_userItemsLock.unlock();
    }
    
    /**
     * Only the not-launched state clears the queue. Any other state leaves the cache untouched and
     * posts nothing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlayerStateReceivedEvent(final PlayerStateReceivedEvent event) {
        // Once the player is not running there is no queue to show. The cache is dropped and the
        // Got event makes views reload, which leads to a fresh fetch.
        if(event.m_status.m_status == PlayerState.PlayerStateNotLaunched) {
            resetQueuedTracks();

            m_service.getEventBus().post(new GotQueueEvent());
        }
    }

    /**
     * A new connection may be to a different player state, so the queue is dropped. No event is
     * posted, and the next GetItem refetches.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientConnectedEvent(final ClientConnectedEvent action) {
        resetQueuedTracks();
    }
    
    /**
     * After a disconnect the cached queue no longer matches anything, so it is dropped without
     * notifying.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onClientDisconnectedEvent(final ClientDisconnectedEvent action) {
        resetQueuedTracks();
    }
    
    /**
     * The player (re)started, so any cached queue is dropped and fetched again on the next
     * GetItem.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlayerLaunchedEvent(final PlayerLaunchedEvent action) {
        resetQueuedTracks();
    }
    
    /**
     * Playing an item from any context other than a QueueItem drops the cached queue. No context,
     * or the queue itself as context, keeps it. A Got event is posted in every case.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlayItemAction(final PlayItemAction action) {
        if(action.m_contextPlayerItem != null) {
            if(!(action.m_contextPlayerItem instanceof QueueItem)) {
               resetQueuedTracks();
            }
        }

        m_service.getEventBus().post(new GotQueueEvent());
    }

    /**
     * Posts QueueResetEvent rather than GotQueueEvent after dropping the cache.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQueueUpdatedEvent(final QueueUpdatedEvent action) {
        resetQueuedTracks();
        m_service.getEventBus().post(new QueueResetEvent());
    }
        
    /**
     * Merges one page of the queue, starting at m_index. The merge rules below keep the cache as
     * one contiguous run of items from offset 0.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQueueReceivedEvent(final QueueReceivedEvent event) {
            m_userItemsLock.lock();
	            // Offset 0 always replaces the cache whole, even when some pages were already
	            // loaded.
	            if(event.m_index == 0) {
	                m_queuedTracks = event.m_queueItem;
	            } else if(m_queuedTracks != null && m_queuedTracks.m_items != null && m_queuedTracks.m_items.size() == event.m_index && m_queuedTracks.m_totalSize == event.m_queueItem.m_totalSize) {
	                event.m_queueItem.m_items.addAll(0, m_queuedTracks.m_items);
	                m_queuedTracks = event.m_queueItem;
	            } else if(m_queuedTracks != null && (m_queuedTracks.m_items.size() < event.m_index || m_queuedTracks.m_totalSize != event.m_queueItem.m_totalSize)) {
	                resetQueuedTracks();
	            }
            m_userItemsLock.unlock();

            // Cleared for this exact offset, since GetItem marks the Queue per requested index.
            setItemRetrieved(SpecialItems.Queue, null, event.m_index);

            m_service.getEventBus().post(new GotQueueEvent());
    }
    
    /**
     * An empty queue instead of null, so hasItems is true and GetItem answers with it rather than
     * calling ConnectionHelper again.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQueueErrorEvent(final GetQueueErrorEvent event) {
        m_userItemsLock.lock();
            m_queuedTracks = new QueueItem();
            m_queuedTracks.m_items = new ArrayList<PlayerItem>();
        m_userItemsLock.unlock();

        // The offset comes from the error event, so the mark that GetItem set for that index is
        // the one cleared.
        setItemRetrieved(SpecialItems.Queue, null, event.m_index);
        
        m_service.getEventBus().post(new GotQueueEvent());
    }
    
	/*
	 * Queue item reply
	 */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onQueueItemReplyEvent(final QueueItemReplyEvent action) {
        // After a successful queue request the cache is dropped and GotQueueEvent makes views
        // reload, which fetches the queue anew. A refusal only posts ItemNotQueuedEvent and keeps
        // the cache.
        if(action.m_queued) {
            resetQueuedTracks();
            m_service.getEventBus().post(new ItemQueuedEvent());
            m_service.getEventBus().post(new GotQueueEvent());
        } else {
            m_service.getEventBus().post(new ItemNotQueuedEvent());
        }
    }

    /*
     * Radios lookup
     */
    private RadiosItem m_radios;
    
    /**
     * Null makes the next GetItem with lookup post LookupRadiosAction.
     */
    private void resetRadios() {
        m_userItemsLock.lock();
        m_radios = null;
        m_userItemsLock.unlock();
    }
    
    /**
     * Radios arrive in one reply and replace the cache; the Radios mark is always at offset 0.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRadiosReceivedEvent(final RadiosReceivedEvent event) {
        m_userItemsLock.lock();
            m_radios = event.m_radiosItem;
        m_userItemsLock.unlock();
        
        setItemRetrieved(SpecialItems.Radios, null, 0);

        m_service.getEventBus().post(new GotRadiosEvent());
    }
    
    /**
     * Stores an empty list so hasItems is true and GetItem stops asking after a failure.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRadiosLookupErrorEvent(final RadiosLookupErrorEvent event) {
        m_userItemsLock.lock();
            m_radios = new RadiosItem();
            m_radios.m_items = new ArrayList<PlayerItem>();
        m_userItemsLock.unlock();

        setItemRetrieved(SpecialItems.Radios, null, 0);
        
        m_service.getEventBus().post(new GotRadiosEvent());
    }

    /*
     * Search
     */
    private HashMap<String, TrackSearchItem> m_trackSearchMap;
    /**
     * All three search maps are keyed by the search string, which is also the m_id of the search
     * items stored in them.
     */
    private HashMap<String, AlbumSearchItem> m_albumSearchMap;
    private HashMap<String, ArtistSearchItem> m_artistSearchMap;
    
    /**
     * New maps rather than clear(); this is also the first creation of these maps, from resetAll.
     */
    private void resetSearch() {
        m_userItemsLock.lock();
            m_albumSearchMap = new HashMap<String, AlbumSearchItem>();
            m_artistSearchMap = new HashMap<String, ArtistSearchItem>();
            m_trackSearchMap = new HashMap<String, TrackSearchItem>();
        m_userItemsLock.unlock();
    }
    
    private void resetSearch(String searchString) {
        m_userItemsLock.lock();
            m_albumSearchMap.remove(searchString);
            m_artistSearchMap.remove(searchString);
            m_trackSearchMap.remove(searchString);
            resetRelatedArtist(searchString);
        m_userItemsLock.unlock();
    }

    /**
     * Uses the search string as the id of three throwaway items so hasItems can check each search
     * map.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearchEvent(final SearchEvent event) {
        ArtistSearchItem artistSearchItem = new ArtistSearchItem();
        AlbumSearchItem albumSearchItem = new AlbumSearchItem();
        TrackSearchItem trackSearchItem = new TrackSearchItem();
    	
        artistSearchItem.m_id = event.m_searchString;
        albumSearchItem.m_id = event.m_searchString;
        trackSearchItem.m_id = event.m_searchString;
    	
    	// When all three result kinds are cached, only Got events are posted. If any one is
    	// missing, all three searches are posted again from offset 0.
    	if(hasItems(artistSearchItem) && hasItems(albumSearchItem) && hasItems(trackSearchItem)) {
            m_service.getEventBus().post(new GotArtistSearchResultsEvent(event.m_searchString));
            m_service.getEventBus().post(new GotAlbumSearchResultsEvent(event.m_searchString));
            m_service.getEventBus().post(new GotTrackSearchResultsEvent(event.m_searchString));
    	} else {
            // Only the ArtistSearch mark at offset 0 is checked and set, and it gates the trio.
            // The album and track replies clear their own keys, which this method never set.
            if(!isAlreadyRetrievingItem(SpecialItems.ArtistSearch, event.m_searchString, 0)) {	        
                setRetrievingItem(SpecialItems.ArtistSearch, event.m_searchString, 0);

                RemoteCoreService.getInstance().getEventBus().post(new SearchTrackAction(event.m_searchString, 0));
                RemoteCoreService.getInstance().getEventBus().post(new SearchArtistAction(event.m_searchString, 0));
                RemoteCoreService.getInstance().getEventBus().post(new SearchAlbumAction(event.m_searchString, 0));
            }
    	}
    }
    
    /**
     * Merges a page of artist results with the same offset and total-size rules as
     * onQueueReceivedEvent. Offset 0 replaces; a page that starts where the cache ends with an
     * unchanged total is appended; a gap or changed total drops the entry; an overlap is ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onArtistSearchResultsEvent(final ArtistSearchResultsEvent event) {
        m_userItemsLock.lock();
            if(event.m_index == 0) {
                m_artistSearchMap.put(event.m_artistSearchItem.m_id, event.m_artistSearchItem);
            } else {
                ArtistSearchItem item = m_artistSearchMap.get(event.m_artistSearchItem.m_id);
                 
                // Example: 20 cached of 45 and a page at offset 20 with total 45 → 40 items, which
                // HasNext still reports as unfinished because 40 < 45.
                if(item != null && item.m_items != null && item.m_items.size() == event.m_index && item.m_totalSize == event.m_artistSearchItem.m_totalSize) {
                    event.m_artistSearchItem.m_items.addAll(0, item.m_items);
                    m_artistSearchMap.put(event.m_artistSearchItem.m_id, event.m_artistSearchItem);
                } else if(item != null && (item.m_items.size() < event.m_index || item.m_totalSize != event.m_artistSearchItem.m_totalSize)) {
                    m_artistSearchMap.remove(event.m_artistSearchItem.m_id);
                }
            }
        m_userItemsLock.unlock();
        
        // Cleared for the exact offset; onSearchEvent's artist mark at offset 0 is cleared by the
        // first-page reply.
        setItemRetrieved(SpecialItems.ArtistSearch, event.m_artistSearchItem.m_id, event.m_index);

        m_service.getEventBus().post(new GotArtistSearchResultsEvent(event.m_artistSearchItem.m_id));
    }

    /**
     * Album results follow the same rules as artist results, in their own map.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAlbumSearchResultsEvent(final AlbumSearchResultsEvent event) {
        m_userItemsLock.lock();
            if(event.m_index == 0) {
                m_albumSearchMap.put(event.m_albumSearchItem.m_id, event.m_albumSearchItem);
            } else {
                AlbumSearchItem item = m_albumSearchMap.get(event.m_albumSearchItem.m_id);
                 
                if(item != null && item.m_items != null && item.m_items.size() == event.m_index && item.m_totalSize == event.m_albumSearchItem.m_totalSize) {
                    event.m_albumSearchItem.m_items.addAll(0, item.m_items);
                    m_albumSearchMap.put(event.m_albumSearchItem.m_id, event.m_albumSearchItem);
                } else if(item != null && (item.m_items.size() < event.m_index || item.m_totalSize != event.m_albumSearchItem.m_totalSize)) {
                    m_albumSearchMap.remove(event.m_albumSearchItem.m_id);
                }
            }
        m_userItemsLock.unlock();
        
        // Cleared for this offset, so GetItem may then ask for the next album page.
        setItemRetrieved(SpecialItems.AlbumSearch, event.m_albumSearchItem.m_id, event.m_index);

        m_service.getEventBus().post(new GotAlbumSearchResultsEvent(event.m_albumSearchItem.m_id));
    }

    /**
     * Track results follow the same rules as artist results, in their own map.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onTrackSearchResultsEvent(final TrackSearchResultsEvent event) {
        m_userItemsLock.lock();
        if(event.m_index == 0) {
            m_trackSearchMap.put(event.m_trackSearchItem.m_id, event.m_trackSearchItem);
        } else {
            TrackSearchItem item = m_trackSearchMap.get(event.m_trackSearchItem.m_id);
             
            if(item != null && item.m_items != null && item.m_items.size() == event.m_index && item.m_totalSize == event.m_trackSearchItem.m_totalSize) {
                event.m_trackSearchItem.m_items.addAll(0, item.m_items);
                m_trackSearchMap.put(event.m_trackSearchItem.m_id, event.m_trackSearchItem);
            } else if(item != null && (item.m_items.size() < event.m_index || item.m_totalSize != event.m_trackSearchItem.m_totalSize)) {
                m_trackSearchMap.remove(event.m_trackSearchItem.m_id);
            }
        }
        m_userItemsLock.unlock();
        
        // Cleared for this offset. onSearchEvent never sets a TrackSearch mark, so for its first
        // page this removal finds nothing.
        setItemRetrieved(SpecialItems.TrackSearch, event.m_trackSearchItem.m_id, event.m_index);

        m_service.getEventBus().post(new GotTrackSearchResultsEvent(event.m_trackSearchItem.m_id));
    }
    
    /*
     * Pagination
     */
    @Action
    public void onHasNextItemSyncAction(final HasNextItemSyncAction action) {
        // Starts as false, so every early return below answers "no more pages".
        action.m_ret = false;
        
        m_userItemsLock.lock();
        
        // For the paged user lists the answer is true unless a list is cached and its latest page
        // said m_hasMoreItems == false. A list not loaded yet therefore reports true, which lets
        // callers trigger the first fetch. A null id answers false.
        if(action.m_playerItem instanceof UserPlaylistsItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }
            
            if(m_userPlaylists != null && m_userPlaylists.m_items != null && m_userPlaylists.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserFoldersItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }
            
            if(m_userFolders != null && m_userFolders.m_items != null && m_userFolders.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }
            
            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserAlbumsItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            if(m_userAlbums != null && m_userAlbums.m_items != null && m_userAlbums.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserArtistsItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            if(m_userArtists != null && m_userArtists.m_items != null && m_userArtists.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserTracksItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }
            
            if(m_userTracks != null && m_userTracks.m_items != null && m_userTracks.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }
            
            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserPersonalTracksItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            if(m_userPersonalTracks != null && m_userPersonalTracks.m_items != null && m_userPersonalTracks.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof UserHistoryItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            if(m_userHistory != null && m_userHistory.m_items != null && m_userHistory.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof ArtistSearchItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            // Search kinds compare counts instead of a flag. Example: 100 cached of total 100 →
            // false; 60 of 100 → true; nothing cached → true.
            ArtistSearchItem searchItem = m_artistSearchMap.get(action.m_playerItem.m_id);
            if(searchItem != null && searchItem.m_items != null && searchItem.m_items.size() >= searchItem.m_totalSize) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof AlbumSearchItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            AlbumSearchItem searchItem = m_albumSearchMap.get(action.m_playerItem.m_id);
            if(searchItem != null && searchItem.m_items != null && searchItem.m_items.size() >= searchItem.m_totalSize) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof TrackSearchItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            TrackSearchItem searchItem = m_trackSearchMap.get(action.m_playerItem.m_id);
            if(searchItem != null && searchItem.m_items != null && searchItem.m_items.size() >= searchItem.m_totalSize) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof QueueItem) {
            // The queue has no id check and uses the same count rule: items.size() >= m_totalSize
            // means complete.
            if(m_queuedTracks != null && m_queuedTracks.m_items != null && m_queuedTracks.m_items.size() >= m_queuedTracks.m_totalSize) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
       } else if(action.m_playerItem instanceof LovedTracksItem) {
            // Loved tracks use m_hasMoreItems; an unloaded list reports true.
            if(m_lovedTracks != null && m_lovedTracks.m_items != null && m_lovedTracks.m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }

            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
        } else if(action.m_playerItem instanceof PlaylistItem) {
            if(action.m_playerItem.m_id == null) {
                m_userItemsLock.unlock();
                return;
            }

            // A playlist is complete only when its entry is cached with a track list and
            // m_hasMoreItems is false. A metadata-only entry reports true.
            if(m_playlistsMap.containsKey(action.m_playerItem.m_id) && m_playlistsMap.get(action.m_playerItem.m_id).m_items != null && m_playlistsMap.get(action.m_playerItem.m_id).m_hasMoreItems == false) {
                m_userItemsLock.unlock();
                return;
            }
            
            action.m_ret = true;
            m_userItemsLock.unlock();
            return;
       }
        
        // Types with no branch (single tracks, albums, artists, folders, radios, user radios) fall
        // through and answer false.
        m_userItemsLock.unlock();
    }
    
	/*
	 * Sync method to retrieve items
	 */
    @Action
    public void onGetItemIdSyncAction(final GetItemIdSyncAction action) {
        // Fills m_id from the cached loved tracks, queue or radios. Other types, and a null cache,
        // leave the caller's m_id unchanged.
        m_userItemsLock.lock();

        if(action.m_playerItem instanceof LovedTracksItem) {
            if(m_lovedTracks != null) {
                action.m_id = m_lovedTracks.m_id;
            }
        } else if(action.m_playerItem instanceof QueueItem) {
            if(m_queuedTracks != null) {
                action.m_id = m_queuedTracks.m_id;
            }
        } else if(action.m_playerItem instanceof RadiosItem) {
            if(m_radios != null) {
                action.m_id = m_radios.m_id;
            }
        }

        m_userItemsLock.unlock();
    }

    /**
     * Hands the caller the cached list object itself, not a copy, in action.m_items. When m_lookup
     * is set, each branch then either marks and posts a lookup for the missing data or posts the
     * matching Got event so the caller re-reads. A lookup already in flight for the same key posts
     * nothing.
     */
    @Action
    public void onGetItemSyncAction(final GetItemSyncAction action) {
        // For search kinds m_index is the offset of the page the caller wants; 0 means the first
        // page.
        if(action.m_playerItem instanceof ArtistSearchItem) {
            ArtistSearchItem artistSearchItem = null;

            // A null id returns before the lock is taken; the caller's m_items stays as it was.
            if(action.m_playerItem.m_id == null) {
                return;
            }

            m_userItemsLock.lock();
                if(m_artistSearchMap.containsKey(action.m_playerItem.m_id)) {
                    artistSearchItem = m_artistSearchMap.get(action.m_playerItem.m_id);
                }
                
                if(artistSearchItem != null) {
                    action.m_items = artistSearchItem.m_items;
                }
                
                // An index at or past the total means no further page exists. Example: total 120,
                // index 150 → only Got events, no search.
                if(action.m_lookup && action.m_items != null && action.m_index != 0 && artistSearchItem != null && action.m_index >= artistSearchItem.m_totalSize) {
                    m_service.getEventBus().post(new GotArtistSearchResultsEvent(action.m_playerItem.m_id));
                }
                
                // A search is posted when nothing is cached, or when a nonzero index is still
                // below the total. Example: 50 cached of 120, index 50 → SearchArtistAction at 50.
                // Index 0 with a cache only posts Got.
                if(action.m_lookup && (action.m_items == null || (action.m_index != 0 && artistSearchItem != null && action.m_index < artistSearchItem.m_totalSize))) {
                    // The mark is per offset, so different pages of the same search can be in
                    // flight at once, but the same page is not requested twice.
                    if(!isAlreadyRetrievingItem(SpecialItems.ArtistSearch, action.m_playerItem.m_id, action.m_index)) {
                        setRetrievingItem(SpecialItems.ArtistSearch, action.m_playerItem.m_id, action.m_index);

                        RemoteCoreService.getInstance().getEventBus().post(new SearchArtistAction(action.m_playerItem.m_id, action.m_index));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotArtistSearchResultsEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof AlbumSearchItem) {
            AlbumSearchItem albumSearchItem = null;

            if(action.m_playerItem.m_id == null) {
                return;
            }

            m_userItemsLock.lock();
                if(m_albumSearchMap.containsKey(action.m_playerItem.m_id)) {
                    albumSearchItem = m_albumSearchMap.get(action.m_playerItem.m_id);
                }
                
                if(albumSearchItem != null) {
                    action.m_items = albumSearchItem.m_items;
                }

                if(action.m_lookup && action.m_items != null && action.m_index != 0 && albumSearchItem != null && action.m_index >= albumSearchItem.m_totalSize) {
                    m_service.getEventBus().post(new GotAlbumSearchResultsEvent(action.m_playerItem.m_id));
                }
                
                if(action.m_lookup && (action.m_items == null || (action.m_index != 0 && albumSearchItem != null && action.m_index < albumSearchItem.m_totalSize))) {
                    if(!isAlreadyRetrievingItem(SpecialItems.AlbumSearch, action.m_playerItem.m_id, action.m_index)) {
                        setRetrievingItem(SpecialItems.AlbumSearch, action.m_playerItem.m_id, action.m_index);

                        RemoteCoreService.getInstance().getEventBus().post(new SearchAlbumAction(action.m_playerItem.m_id, action.m_index));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotAlbumSearchResultsEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof TrackSearchItem) {
            TrackSearchItem trackSearchItem = null;

            if(action.m_playerItem.m_id == null) {
                return;
            }
            
            m_userItemsLock.lock();
                if(m_trackSearchMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_items = m_trackSearchMap.get(action.m_playerItem.m_id).m_items;
                }

                if(m_trackSearchMap.containsKey(action.m_playerItem.m_id)) {
                    trackSearchItem = m_trackSearchMap.get(action.m_playerItem.m_id);
                }
                
                if(trackSearchItem != null) {
                    action.m_items = trackSearchItem.m_items;
                }

                if(action.m_lookup && action.m_items != null && action.m_index != 0 && trackSearchItem != null && action.m_index >= trackSearchItem.m_totalSize) {
                    m_service.getEventBus().post(new GotTrackSearchResultsEvent(action.m_playerItem.m_id));
                }
                
                if(action.m_lookup && (action.m_items == null || (action.m_index != 0 && trackSearchItem != null && action.m_index < trackSearchItem.m_totalSize))) {
                    if(!isAlreadyRetrievingItem(SpecialItems.TrackSearch, action.m_playerItem.m_id, action.m_index)) {
                        setRetrievingItem(SpecialItems.TrackSearch, action.m_playerItem.m_id, action.m_index);

                        RemoteCoreService.getInstance().getEventBus().post(new SearchTrackAction(action.m_playerItem.m_id, action.m_index));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotTrackSearchResultsEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof LovedTracksItem) {
            m_userItemsLock.lock();
                if(m_lovedTracks != null) {
                    action.m_items = m_lovedTracks.m_items;
                }

                // Without a user id no lookup is possible. The error event makes
                // onLovedTracksLookupErrorEvent store an empty list, so later requests answer at
                // once.
                if(action.m_items == null && action.m_lookup) {
                    String userId = m_service.getUserMgr().getUserId();
                    if(userId == null) {
                        RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(null, "no user id"));
                        m_userItemsLock.unlock();
                        return;
                    }

                    if(!isAlreadyRetrievingItem(SpecialItems.LovedTracks, null, 0)) {
                        setRetrievingItem(SpecialItems.LovedTracks, null, 0);
                        m_service.getEventBus().post(new LookupLovedTracksAction(userId));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotLovedTracksEvent());
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof QueueItem) {
            m_userItemsLock.lock();
                if(m_queuedTracks != null) {
                    action.m_items = m_queuedTracks.m_items;
                }
                
                if(action.m_lookup && action.m_items != null && action.m_index != 0&& m_queuedTracks != null && action.m_index >= m_queuedTracks.m_totalSize) {
                    m_service.getEventBus().post(new GotQueueEvent());
                }
                
                if(action.m_lookup && (action.m_items == null || (action.m_index != 0 && m_queuedTracks != null && action.m_index < m_queuedTracks.m_totalSize))) {
                    if(!isAlreadyRetrievingItem(SpecialItems.Queue, null, action.m_index)) {
                        setRetrievingItem(SpecialItems.Queue, null, action.m_index);

                        ConnectionHelper.getQueue(action.m_index);
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotQueueEvent());
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof RadiosItem) {
            m_userItemsLock.lock();
                if(m_radios != null) {
                    action.m_items = m_radios.m_items;
                }

                if(action.m_lookup && action.m_items == null) {
                    if(m_service.getUserMgr().getUserId() == null) {
                        RemoteCoreService.getInstance().getEventBus().post(new RadiosLookupErrorEvent("no user id"));
                        m_userItemsLock.unlock();
                        return;
                    }
                    
                    if(!isAlreadyRetrievingItem(SpecialItems.Radios, null, 0)) {
                        setRetrievingItem(SpecialItems.Radios, null, 0);
                        m_service.getEventBus().post(new LookupRadiosAction());
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotRadiosEvent());
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof PlaylistItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
                if(m_playlistsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_items = m_playlistsMap.get(action.m_playerItem.m_id).m_items;
                    hasMore = m_playlistsMap.get(action.m_playerItem.m_id).m_hasMoreItems;
                }
                
                // When the cache holds all pages, the Got event alone answers the request.
                if(action.m_items != null && !hasMore && action.m_lookup) {
                    m_service.getEventBus().post(new GotPlaylistEvent(action.m_playerItem.m_id));
                    m_userItemsLock.unlock();
                    return;
                }
                
                if(action.m_lookup) {
                    if(m_service.getUserMgr().getUserId() == null) {
                        RemoteCoreService.getInstance().getEventBus().post(new PlaylistLookupErrorEvent(null, "no user id"));
                        m_userItemsLock.unlock();
                        return;
                    }
                    
                    if(!isAlreadyRetrievingItem(SpecialItems.Playlist, action.m_playerItem.m_id, 0)) {
                        setRetrievingItem(SpecialItems.Playlist, action.m_playerItem.m_id, 0);
                        
                        // The next page starts at the cached count. Example: 100 tracks cached
                        // with more remaining → LookupPlaylistAction(id, 100). With no tracks
                        // cached the fetch starts at 0. The partial list is already in m_items for
                        // the caller to show meanwhile.
                        if(action.m_items != null && hasMore) {
                            m_service.getEventBus().post(new LookupPlaylistAction(action.m_playerItem.m_id, action.m_items.size()));
                        } else {
                            m_service.getEventBus().post(new LookupPlaylistAction(action.m_playerItem.m_id, 0));
                        }
                    }
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof FolderItem) {
            m_userItemsLock.lock();
                if(m_foldersMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_items = m_foldersMap.get(action.m_playerItem.m_id).m_items;
                }

                if(action.m_items == null && action.m_lookup) {
                    if(!isAlreadyRetrievingItem(SpecialItems.Folder, action.m_playerItem.m_id, 0)) {
                        setRetrievingItem(SpecialItems.Folder, action.m_playerItem.m_id, 0);

                        m_service.getEventBus().post(new LookupFolderAction(action.m_playerItem.m_id));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotFolderEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof AlbumItem) {
            m_userItemsLock.lock();
                if(m_albumsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_items = m_albumsMap.get(action.m_playerItem.m_id).m_items;
                }

                if(action.m_items == null && action.m_lookup) {
                    if(!isAlreadyRetrievingItem(SpecialItems.Album, action.m_playerItem.m_id, 0)) {
                        setRetrievingItem(SpecialItems.Album, action.m_playerItem.m_id, 0);
                        m_service.getEventBus().post(new LookupAlbumAction(action.m_playerItem.m_id));
                    }
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotAlbumEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof ArtistItem) {
            m_userItemsLock.lock();
                if(m_artistsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_items = m_artistsMap.get(action.m_playerItem.m_id).m_items;
                }

                if(action.m_items == null && action.m_lookup) {
                    if(!isAlreadyRetrievingItem(SpecialItems.Artist, action.m_playerItem.m_id, 0)) {
                        setRetrievingItem(SpecialItems.Artist, action.m_playerItem.m_id, 0);
                        m_service.getEventBus().post(new LookupArtistAction(action.m_playerItem.m_id));
                    }   
                } else if(action.m_lookup) {
                    m_service.getEventBus().post(new GotArtistEvent(action.m_playerItem.m_id));
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof TrackItem) {
            m_userItemsLock.lock();
                if(!m_tracksMap.containsKey(action.m_playerItem.m_id) && action.m_lookup) {
                    if(!isAlreadyRetrievingItem(SpecialItems.Track, action.m_playerItem.m_id, 0)) {
                        setRetrievingItem(SpecialItems.Track, action.m_playerItem.m_id, 0);

                        m_service.getEventBus().post(new LookupTrackAction(action.m_playerItem.m_id));
                    }
                } else {
                    // The cached TrackItem replaces the caller's item. When the track is not
                    // cached and m_lookup is false, HashMap.get returns null and m_playerItem
                    // becomes null.
                    action.m_playerItem = m_tracksMap.get(action.m_playerItem.m_id);

                    if(action.m_lookup) {
                        m_service.getEventBus().post(new GotTrackEvent(action.m_playerItem.m_id));
                    }
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof UserPlaylistsItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userPlaylists != null) {
                action.m_items = m_userPlaylists.m_items;
                hasMore = m_userPlaylists.m_hasMoreItems;
            }
            
            // A list that is cached and complete needs no fetch; the lock is released before
            // returning.
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserPlaylistsEvent());
                m_userItemsLock.unlock();
                return;
            }
            
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                // Without a user id the matching error event is posted, which resets the list to
                // null and clears its mark.
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!isAlreadyRetrievingItem(SpecialItems.UserPlaylists, null, 0)) {
                    setRetrievingItem(SpecialItems.UserPlaylists, null, 0);
                    
                    if(action.m_items != null && hasMore) {
                        m_service.getEventBus().post(new LookupUserPlaylistsAction(userId, action.m_items.size()));
                    } else {
                        m_service.getEventBus().post(new LookupUserPlaylistsAction(userId, 0));
                    }
                }
            }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof UserFoldersItem) {
           boolean hasMore = false;
           
           m_userItemsLock.lock();
           if(m_userFolders != null) {
               action.m_items = m_userFolders.m_items;
               hasMore = m_userFolders.m_hasMoreItems;
           }
           
           if(action.m_items != null && !hasMore && action.m_lookup) {
               m_service.getEventBus().post(new GotUserFoldersEvent());
               m_userItemsLock.unlock();
               return;
           }
           
           if(action.m_lookup) {
               String userId = m_service.getUserMgr().getUserId();
               if(userId == null) {
                   RemoteCoreService.getInstance().getEventBus().post(new UserFoldersErrorEvent(null, "no user id"));
                   m_userItemsLock.unlock();
                   return;
               }

               if(!isAlreadyRetrievingItem(SpecialItems.UserFolders, null, 0)) {
                   setRetrievingItem(SpecialItems.UserFolders, null, 0);
                   
                   if(action.m_items != null && hasMore) {
                       m_service.getEventBus().post(new LookupUserFoldersAction(userId, action.m_items.size()));
                   } else {
                       m_service.getEventBus().post(new LookupUserFoldersAction(userId, 0));
                   }
               }
           }
           m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof UserAlbumsItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userAlbums != null) {
                action.m_items = m_userAlbums.m_items;
                hasMore = m_userAlbums.m_hasMoreItems;
            }
            
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserAlbumsEvent());
                m_userItemsLock.unlock();
                return;
            }
            
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
                    if(!isAlreadyRetrievingItem(SpecialItems.UserAlbums, null, 0)) {
                        setRetrievingItem(SpecialItems.UserAlbums, null, 0);

                        if(action.m_items != null && hasMore) {
                            m_service.getEventBus().post(new LookupUserAlbumsAction(userId, action.m_items.size()));
                        } else {
                            m_service.getEventBus().post(new LookupUserAlbumsAction(userId, 0));
                        }
                    }
                } else {
                    // In derived mode the UserTracks key is checked and marked, so an album
                    // request and a tracks request do not both fetch tracks.
                    if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                        setRetrievingItem(SpecialItems.UserTracks, null, 0);

                        if(m_userArtists != null && m_userArtists.m_items != null && hasMore) {
                            m_service.getEventBus().post(new LookupUserTracksAction(userId, m_userArtists.m_items.size()));
                        } else {
                            m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
                        }
                    }
                }
            }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof UserTracksItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userTracks != null) {
                action.m_items = m_userTracks.m_items;
                hasMore = m_userTracks.m_hasMoreItems;
            }
            
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserTracksEvent());
                m_userItemsLock.unlock();
                return;
            }
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserTracksErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                    setRetrievingItem(SpecialItems.UserTracks, null, 0);
                    
                    if(action.m_items != null && hasMore) {
                        m_service.getEventBus().post(new LookupUserTracksAction(userId, action.m_items.size()));
                    } else {
                        m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
                    }
                }
            }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof UserArtistsItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userArtists != null) {
                action.m_items = m_userArtists.m_items;
                hasMore = m_userArtists.m_hasMoreItems;
            }
            
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserArtistsEvent());
                m_userItemsLock.unlock();
                return;
            }
            
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserArtistsErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
                    if(!isAlreadyRetrievingItem(SpecialItems.UserArtists, null, 0)) {
                        setRetrievingItem(SpecialItems.UserArtists, null, 0);
                        
                        if(action.m_items != null && hasMore) {
                            m_service.getEventBus().post(new LookupUserArtistsAction(userId, action.m_items.size()));
                        } else {
                            m_service.getEventBus().post(new LookupUserArtistsAction(userId, 0));
                        }
                    }
                } else {
                    if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                        setRetrievingItem(SpecialItems.UserTracks, null, 0);

                        if(m_userArtists != null && m_userArtists.m_items != null && hasMore) {
                            m_service.getEventBus().post(new LookupUserTracksAction(userId, m_userArtists.m_items.size()));
                        } else {
                            m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
                        }
                    }
                }
            }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof UserPersonalTracksItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userPersonalTracks != null) {
                action.m_items = m_userPersonalTracks.m_items;
                hasMore = m_userPersonalTracks.m_hasMoreItems;
            }
            
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserPersonalTracksEvent());
                m_userItemsLock.unlock();
                return;
            }
            
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!isAlreadyRetrievingItem(SpecialItems.UserPersonalTracks, null, 0)) {
                    setRetrievingItem(SpecialItems.UserPersonalTracks, null, 0);
                    
                    if(action.m_items != null && hasMore) {
                        m_service.getEventBus().post(new LookupUserPersonalTracksAction(userId, m_userPersonalTracks.m_items.size()));
                    } else {
                        m_service.getEventBus().post(new LookupUserPersonalTracksAction(userId, 0));
                    }
                }
            }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof UserHistoryItem) {
            boolean hasMore = false;
            
            m_userItemsLock.lock();
            if(m_userHistory != null) {
                action.m_items = m_userHistory.m_items;
                hasMore = m_userHistory.m_hasMoreItems;
            }
            
            if(action.m_items != null && !hasMore && action.m_lookup) {
                m_service.getEventBus().post(new GotUserHistoryEvent());
                m_userItemsLock.unlock();
                return;
            }
            
            if(action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserHistoryErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!isAlreadyRetrievingItem(SpecialItems.UserHistory, null, 0)) {
                    setRetrievingItem(SpecialItems.UserHistory, null, 0);
                    
                    if(action.m_items != null && hasMore) {
                        m_service.getEventBus().post(new LookupUserHistoryAction(userId, m_userHistory.m_items.size()));
                    } else {
                        m_service.getEventBus().post(new LookupUserHistoryAction(userId, 0));
                    }
                }
            }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof UserRadiosItem) {
            m_userItemsLock.lock();
            if(m_userRadios != null) {
                action.m_items = m_userRadios.m_items;
            }

            if(action.m_items == null && action.m_lookup) {
                String userId = m_service.getUserMgr().getUserId();
                if(userId == null) {
                    RemoteCoreService.getInstance().getEventBus().post(new UserRadiosErrorEvent(null, "no user id"));
                    m_userItemsLock.unlock();
                    return;
                }

                if(!isAlreadyRetrievingItem(SpecialItems.UserRadios, null, 0)) {
                    setRetrievingItem(SpecialItems.UserRadios, null, 0);

                    m_service.getEventBus().post(new LookupUserRadiosAction(userId));
                }
            } else if(action.m_lookup) {
                m_service.getEventBus().post(new GotUserRadiosEvent());
            }
            m_userItemsLock.unlock();
      }
    }
    
    /**
     * Swaps the caller's item for the cached object with the same id, so the caller sees its full
     * metadata. Collection kinds return untouched. An id not in the map leaves the caller's item
     * unchanged.
     */
    @Action
    public void onGetItemDetailsSyncAction(final GetItemDetailsSyncAction action) {
        if(action.m_playerItem instanceof ArtistSearchItem) {
            return;
        } else if(action.m_playerItem instanceof AlbumSearchItem) {
            return;
        } else if(action.m_playerItem instanceof TrackSearchItem) {
            return;
       } else if(action.m_playerItem instanceof LovedTracksItem) {
            return;
        } else if(action.m_playerItem instanceof QueueItem) {
            return;
       } else if(action.m_playerItem instanceof RadiosItem) {
            return;
       } else if(action.m_playerItem instanceof UserPlaylistsItem) {
            return;
       } else if(action.m_playerItem instanceof UserFoldersItem) {
            return;
       } else if(action.m_playerItem instanceof UserAlbumsItem) {
            return;
       } else if(action.m_playerItem instanceof UserTracksItem) {
            return;
       } else if(action.m_playerItem instanceof UserArtistsItem) {
            return;
       } else if(action.m_playerItem instanceof UserPersonalTracksItem) {
            return;
       } else if(action.m_playerItem instanceof UserHistoryItem) {
            return;
       } else if(action.m_playerItem instanceof UserRadiosItem) {
            return;
       } else if(action.m_playerItem instanceof PlaylistItem) {
            // Even a metadata-only entry, with m_items null, is returned, since only the item
            // itself is asked for here.
            m_userItemsLock.lock();
                if(m_playlistsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_playerItem = m_playlistsMap.get(action.m_playerItem.m_id);
                }
            m_userItemsLock.unlock();
        } else if(action.m_playerItem instanceof FolderItem) {
            m_userItemsLock.lock();
                if(m_foldersMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_playerItem = m_foldersMap.get(action.m_playerItem.m_id);
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof AlbumItem) {
            m_userItemsLock.lock();
                if(m_albumsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_playerItem = m_albumsMap.get(action.m_playerItem.m_id);
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof ArtistItem) {
            m_userItemsLock.lock();
                if(m_artistsMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_playerItem = m_artistsMap.get(action.m_playerItem.m_id);
                }
            m_userItemsLock.unlock();
       } else if(action.m_playerItem instanceof TrackItem) {
            // The returned object may be an error placeholder that holds only the id.
            m_userItemsLock.lock();
                if(m_tracksMap.containsKey(action.m_playerItem.m_id)) {
                    action.m_playerItem = m_tracksMap.get(action.m_playerItem.m_id);
                }
            m_userItemsLock.unlock();
       }
    }
    
	/*
	 * Has items
	 */
    @Action
    public void onHasItemsSyncAction(final HasItemsSyncAction action) {
        // Gives the answer from hasItems; unlike HasRelatedArtist, this always writes m_ret.
        action.m_ret = hasItems(action.m_playerItem);
    }

    /**
     * True once a list has been loaded, even an empty one stored after an error. User lists, loved
     * tracks, queue and radios need a non-null list. Searches only need the key to be present.
     * Per-id kinds need an entry whose m_items is non-null, except tracks, which need only an
     * entry. Unknown types answer false.
     */
    private boolean hasItems(PlayerItem item) {
       if(item instanceof UserPlaylistsItem) {
            m_userItemsLock.lock();
            if(m_userPlaylists != null && m_userPlaylists.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
      } else if(item instanceof UserFoldersItem) {
          m_userItemsLock.lock();
          if(m_userFolders != null && m_userFolders.m_items != null) {
              m_userItemsLock.unlock();
              return true;
          }
          m_userItemsLock.unlock();
          return false;
       } else if(item instanceof UserAlbumsItem) {
           m_userItemsLock.lock();
           if(m_userAlbums != null && m_userAlbums.m_items != null) {
               m_userItemsLock.unlock();
               return true;
           }
           m_userItemsLock.unlock();
           return false;
        } else if(item instanceof UserTracksItem) {
            m_userItemsLock.lock();
            if(m_userTracks != null && m_userTracks.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof UserArtistsItem) {
            m_userItemsLock.lock();
            if(m_userArtists != null && m_userArtists.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof UserPersonalTracksItem) {
            m_userItemsLock.lock();
            if(m_userPersonalTracks != null && m_userPersonalTracks.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof UserHistoryItem) {
            m_userItemsLock.lock();
            if(m_userHistory != null && m_userHistory.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof UserRadiosItem) {
            m_userItemsLock.lock();
            if(m_userRadios != null && m_userRadios.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof ArtistSearchItem) {
            // A null id answers false before the lock is taken.
            if(item.m_id == null) {
                return false;
            }

            m_userItemsLock.lock();
            if(m_artistSearchMap.containsKey(item.m_id)) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
      } else if(item instanceof AlbumSearchItem) {
            if(item.m_id == null) {
                return false;
            }

            m_userItemsLock.lock();
            if(m_albumSearchMap.containsKey(item.m_id)) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof TrackSearchItem) {
            if(item.m_id == null) {
                return false;
            }

            m_userItemsLock.lock();
            if(m_trackSearchMap.containsKey(item.m_id)) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof LovedTracksItem) {
            m_userItemsLock.lock();
            if(m_lovedTracks != null && m_lovedTracks.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
        } else if(item instanceof QueueItem) {
            m_userItemsLock.lock();
            if(m_queuedTracks != null && m_queuedTracks.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof RadiosItem) {
            m_userItemsLock.lock();
            if(m_radios != null && m_radios.m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof PlaylistItem) {
            m_userItemsLock.lock();
            if(m_playlistsMap.containsKey(item.m_id) && m_playlistsMap.get(item.m_id).m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof FolderItem) {
           m_userItemsLock.lock();
           if(m_foldersMap.containsKey(item.m_id) && m_foldersMap.get(item.m_id).m_items != null) {
               m_userItemsLock.unlock();
               return true;
           }
           m_userItemsLock.unlock();
           return false;
        } else if(item instanceof AlbumItem) {
            m_userItemsLock.lock();
            if(m_albumsMap.containsKey(item.m_id) && m_albumsMap.get(item.m_id).m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof ArtistItem) {
            m_userItemsLock.lock();
            if(m_artistsMap.containsKey(item.m_id) && m_artistsMap.get(item.m_id).m_items != null) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       } else if(item instanceof TrackItem) {
            m_userItemsLock.lock();
            // A track counts as present once it has any entry, including an error placeholder.
            if(m_tracksMap.containsKey(item.m_id)) {
                m_userItemsLock.unlock();
                return true;
            }
            m_userItemsLock.unlock();
            return false;
       }

        return false;
    }
    
	/*
	 * Refresh items
	 */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshItemAction(final RefreshItemAction action) {
       // Each branch drops the cached data and starts a lookup from offset 0, unless one is
       // already in flight; then that running lookup's reply refills the cache. A search is
       // marked by onSearchEvent, under its search string, and its replies clear the mark.
       if(action.m_playerItem instanceof SearchItem) {
            // Clears this search string's entry from all three search maps, so hasItems turns
            // false and onSearchEvent re-runs all three searches.
            m_userItemsLock.lock();
                resetSearch(action.m_playerItem.m_id);
            m_userItemsLock.unlock();

            // Nothing is marked here; posting SearchEvent leads onSearchEvent to set the mark
            // before searching.
            if(!isAlreadyRetrievingItem(SpecialItems.ArtistSearch, action.m_playerItem.m_id, 0)) {
                m_service.getEventBus().post(new SearchEvent(action.m_playerItem.m_id));
            }
           
           return;
      }
        
       // Each user-list refresh needs a user id. Without one it posts the kind's error event,
       // which resets the list and clears its mark, and returns.
       if(action.m_playerItem instanceof UserPlaylistsItem) {
            String userId = m_service.getUserMgr().getUserId();
            if(userId == null) {
                RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsErrorEvent(null, "no user id"));
                return;
            }

            m_userItemsLock.lock();
                // The list goes back to null before the fetch, so the first reply is stored as the
                // first page instead of being appended to the old items.
                resetUserPlaylists();
            m_userItemsLock.unlock();

            if(!isAlreadyRetrievingItem(SpecialItems.UserPlaylists, null, 0)) {
                setRetrievingItem(SpecialItems.UserPlaylists, null, 0);
            
                m_service.getEventBus().post(new LookupUserPlaylistsAction(userId, 0));
            }
            
            return;
       } else if(action.m_playerItem instanceof UserFoldersItem) {
           String userId = m_service.getUserMgr().getUserId();
           if(userId == null) {
               RemoteCoreService.getInstance().getEventBus().post(new UserFoldersErrorEvent(null, "no user id"));
               return;
           }

           m_userItemsLock.lock();
               resetUserFolders();
           m_userItemsLock.unlock();

           if(!isAlreadyRetrievingItem(SpecialItems.UserFolders, null, 0)) {
               setRetrievingItem(SpecialItems.UserFolders, null, 0);
           
               m_service.getEventBus().post(new LookupUserFoldersAction(userId, 0));
           }
           
           return;
       } else if(action.m_playerItem instanceof UserAlbumsItem) {
           String userId = m_service.getUserMgr().getUserId();
           if(userId == null) {
               RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsErrorEvent(null, "no user id"));
               return;
           }

            m_userItemsLock.lock();
               resetUserAlbums();
            m_userItemsLock.unlock();

            // In derived mode the user's albums are rebuilt from tracks, so the refresh re-fetches
            // user tracks from offset 0. The tracks cache is not reset here, so that first page is
            // appended to the cached tracks.
            if(!m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
                if(!isAlreadyRetrievingItem(SpecialItems.UserAlbums, null, 0)) {
                    setRetrievingItem(SpecialItems.UserAlbums, null, 0);
                
                    m_service.getEventBus().post(new LookupUserAlbumsAction(userId, 0));
                }
            } else {
                if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                    setRetrievingItem(SpecialItems.UserTracks, null, 0);
                
                    m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
                }
            }
            
            return;
        } else if(action.m_playerItem instanceof UserTracksItem) {
            String userId = m_service.getUserMgr().getUserId();
            if(userId == null) {
                RemoteCoreService.getInstance().getEventBus().post(new UserTracksErrorEvent(null, "no user id"));
                return;
            }

            m_userItemsLock.lock();
               resetUserTracks();
            m_userItemsLock.unlock();

            if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                setRetrievingItem(SpecialItems.UserTracks, null, 0);
            
                m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
            }
            
            return;
        } else if(action.m_playerItem instanceof UserArtistsItem) {
            String userId = m_service.getUserMgr().getUserId();
            if(userId == null) {
                RemoteCoreService.getInstance().getEventBus().post(new UserArtistsErrorEvent(null, "no user id"));
                return;
            }

            m_userItemsLock.lock();
               resetUserArtists();
            m_userItemsLock.unlock();

            // As with albums, derived mode refreshes by re-fetching user tracks from offset 0.
            if(!m_service.getResources().getBoolean(R.bool.user_albums_and_artists_based_on_tracks)) {
                if(!isAlreadyRetrievingItem(SpecialItems.UserArtists, null, 0)) {
                    setRetrievingItem(SpecialItems.UserArtists, null, 0);
                
                    m_service.getEventBus().post(new LookupUserArtistsAction(userId, 0));
                }
            } else {
                if(!isAlreadyRetrievingItem(SpecialItems.UserTracks, null, 0)) {
                    setRetrievingItem(SpecialItems.UserTracks, null, 0);
                
                    m_service.getEventBus().post(new LookupUserTracksAction(userId, 0));
                }
            }
            
            return;
       } else if(action.m_playerItem instanceof UserPersonalTracksItem) {
            String userId = m_service.getUserMgr().getUserId();
            if(userId == null) {
                RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksErrorEvent(null, "no user id"));
                return;
            }

            m_userItemsLock.lock();
               resetUserPersonalTracks();
            m_userItemsLock.unlock();

            if(!isAlreadyRetrievingItem(SpecialItems.UserPersonalTracks, null, 0)) {
                setRetrievingItem(SpecialItems.UserPersonalTracks, null, 0);
            
                m_service.getEventBus().post(new LookupUserPersonalTracksAction(userId, 0));
            }
            
            return;
       } else if(action.m_playerItem instanceof UserHistoryItem) {
           String userId = m_service.getUserMgr().getUserId();
           if(userId == null) {
               RemoteCoreService.getInstance().getEventBus().post(new UserHistoryErrorEvent(null, "no user id"));
               return;
           }

           m_userItemsLock.lock();
               resetUserHistory();
           m_userItemsLock.unlock();

           if(!isAlreadyRetrievingItem(SpecialItems.UserHistory, null, 0)) {
               setRetrievingItem(SpecialItems.UserHistory, null, 0);
           
               m_service.getEventBus().post(new LookupUserHistoryAction(userId, 0));
           }
           
           return;
       } else if(action.m_playerItem instanceof UserRadiosItem) {
           String userId = m_service.getUserMgr().getUserId();
           if(userId == null) {
               RemoteCoreService.getInstance().getEventBus().post(new UserRadiosErrorEvent(null, "no user id"));
               return;
           }
        
            m_userItemsLock.lock();
               resetUserRadios();
            m_userItemsLock.unlock();
        
            if(!isAlreadyRetrievingItem(SpecialItems.UserRadios, null, 0)) {
                setRetrievingItem(SpecialItems.UserRadios, null, 0);
                
                m_service.getEventBus().post(new LookupUserRadiosAction(userId));
            }
            
            return;
       } else if(action.m_playerItem instanceof LovedTracksItem) {
            String userId = m_service.getUserMgr().getUserId();
            if(userId == null) {
                RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(null, "no user id"));
                return;
            }

            // resetLovedTracks takes the lock itself, so no outer lock is needed.
            resetLovedTracks();

            if(!isAlreadyRetrievingItem(SpecialItems.LovedTracks, null, 0)) {
                setRetrievingItem(SpecialItems.LovedTracks, null, 0);
            
                m_service.getEventBus().post(new LookupLovedTracksAction(userId));
            }

            return;
        } else if(action.m_playerItem instanceof QueueItem) {
            // The queue is refetched from offset 0 through ConnectionHelper. Pages already in
            // flight at other offsets keep their marks.
            resetQueuedTracks();
            
            if(!isAlreadyRetrievingItem(SpecialItems.Queue, null, 0)) {
                setRetrievingItem(SpecialItems.Queue, null, 0);

                ConnectionHelper.getQueue(0);            
            }
           return;
       } else if(action.m_playerItem instanceof RadiosItem) {
            // Radios are dropped and fetched again whole.
            resetRadios();
            
            if(!isAlreadyRetrievingItem(SpecialItems.Radios, null, 0)) {
                setRetrievingItem(SpecialItems.Radios, null, 0);

                m_service.getEventBus().post(new LookupRadiosAction());
            }
            return;
       } else if(action.m_playerItem instanceof PlaylistItem) {
           String userId = m_service.getUserMgr().getUserId();
           if(userId == null) {
               RemoteCoreService.getInstance().getEventBus().post(new PlaylistLookupErrorEvent(null, "no user id"));
               return;
           }

           m_userItemsLock.lock();
            if(m_playlistsMap.containsKey(action.m_playerItem.m_id)) {
                // Only the track list is cleared. The entry keeps its metadata for GetItemDetails,
                // while hasItems and GetItem treat it as not loaded.
                m_playlistsMap.get(action.m_playerItem.m_id).m_items = null;
            }
            m_userItemsLock.unlock();
            
            if(!isAlreadyRetrievingItem(SpecialItems.Playlist, action.m_playerItem.m_id, 0)) {
                setRetrievingItem(SpecialItems.Playlist, action.m_playerItem.m_id, 0);
                
                // The refresh always restarts at offset 0, so the reply replaces the cleared list
                // instead of appending to it.
                m_service.getEventBus().post(new LookupPlaylistAction(action.m_playerItem.m_id, 0));
            }
            
            return;
       } else if(action.m_playerItem instanceof FolderItem) {
          m_userItemsLock.lock();
           if(m_foldersMap.containsKey(action.m_playerItem.m_id)) {
               // Same as playlists: keep the folder's metadata and clear its items so the reply
               // fills them again.
               m_foldersMap.get(action.m_playerItem.m_id).m_items = null;
           }
           m_userItemsLock.unlock();
           
           if(!isAlreadyRetrievingItem(SpecialItems.Folder, action.m_playerItem.m_id, 0)) {
               setRetrievingItem(SpecialItems.Folder, action.m_playerItem.m_id, 0);
               
               m_service.getEventBus().post(new LookupFolderAction(action.m_playerItem.m_id));
           }
           
           return;
       } else if(action.m_playerItem instanceof AlbumItem) {
           m_userItemsLock.lock();
           if(m_albumsMap.containsKey(action.m_playerItem.m_id)) {
               // Keeps the album's metadata and clears its tracks until the lookup replies.
               m_albumsMap.get(action.m_playerItem.m_id).m_items = null;
           }
           m_userItemsLock.unlock();

           if(!isAlreadyRetrievingItem(SpecialItems.Album, action.m_playerItem.m_id, 0)) {
               setRetrievingItem(SpecialItems.Album, action.m_playerItem.m_id, 0);
               m_service.getEventBus().post(new LookupAlbumAction(action.m_playerItem.m_id));
           }
           return;
       } else if(action.m_playerItem instanceof ArtistItem) {
          m_userItemsLock.lock();
           if(m_artistsMap.containsKey(action.m_playerItem.m_id)) {
               // Keeps the artist's metadata and clears its items until the lookup replies.
               m_artistsMap.get(action.m_playerItem.m_id).m_items = null;
           }
           m_userItemsLock.unlock();

           if(!isAlreadyRetrievingItem(SpecialItems.Artist, action.m_playerItem.m_id, 0)) {
               setRetrievingItem(SpecialItems.Artist, action.m_playerItem.m_id, 0);
               m_service.getEventBus().post(new LookupArtistAction(action.m_playerItem.m_id));
           }
           return;
       } else if(action.m_playerItem instanceof TrackItem) {
          m_userItemsLock.lock();
           // Tracks have no separate item list, so the whole entry is removed and GetItemDetails
           // returns the caller's own item until the reply.
           m_tracksMap.remove(action.m_playerItem.m_id);
           m_userItemsLock.unlock();

           if(!isAlreadyRetrievingItem(SpecialItems.Track, action.m_playerItem.m_id, 0)) {
               setRetrievingItem(SpecialItems.Track, action.m_playerItem.m_id, 0);

               m_service.getEventBus().post(new LookupTrackAction(action.m_playerItem.m_id));
           }
           return;
       }
    }

    /**
     * Builds the in-flight key from the type's getId(), the id (or nothing when it is null), " : "
     * and the offset. Example: id "abc" at offset 40 gives the type's id followed by "abc : 40".
     * The same id at offset 0 is a separate key.
     */
    private String getUniqueItemId(SpecialItems type, String id, long index) {
        return type.getId() + (id == null ? "" : id) + " : " + index;
    }

    // A pending retrieval older than TIME_TO_TIMEOUT is dropped and may be started again
    private boolean isAlreadyRetrievingItem(SpecialItems type, String id, long index) {
        // The braces only group the locked section. The early returns inside unlock before
        // leaving.
        m_userItemsLock.lock(); {
            if(!m_itemsBeingRetrievedMap.containsKey(getUniqueItemId(type, id, index))) {
                m_userItemsLock.unlock();
                return false;
            }

            // The stored value is the time at which setRetrievingItem marked the key.
            long timestamp = m_itemsBeingRetrievedMap.get(getUniqueItemId(type, id, index));

            // Example: marked at 1000 ms, now 17000 → 17000 − 15000 = 2000 > 1000, so the mark is
            // stale, removed, and the caller may fetch again. At 16000, 1000 > 1000 is false and
            // the fetch still counts as running.
            if(System.currentTimeMillis() - TIME_TO_TIMEOUT > timestamp) {
                // setItemRetrieved locks again while the lock is already held; the ReentrantLock
                // allows this, and its unlock is matched before the outer unlock below.
                setItemRetrieved(type, id, index);
                m_userItemsLock.unlock();
                return false;
            }
        }

        m_userItemsLock.unlock();
        return true;
    }

    /**
     * Overwrites any older timestamp for the same key, so re-marking restarts the 15-second
     * window.
     */
    private void setRetrievingItem(SpecialItems type, String id, long index) {
        m_userItemsLock.lock();
        m_itemsBeingRetrievedMap.put(getUniqueItemId(type, id, index), System.currentTimeMillis());
        m_userItemsLock.unlock();
    }

    /**
     * Removing a key that was never marked has no effect, so replies to unmarked lookups are
     * harmless here.
     */
    private void setItemRetrieved(SpecialItems type, String id, long index) {
        m_userItemsLock.lock();
        m_itemsBeingRetrievedMap.remove(getUniqueItemId(type, id, index));
        m_userItemsLock.unlock();
    }
}
