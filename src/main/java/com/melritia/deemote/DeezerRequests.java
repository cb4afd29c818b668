/*
 * Bridges the remote core's event bus to the Deezer web API through the Deezer SDK. Each
 * @Subscribe handler checks the shared DeezerConnect session, builds a request path and parameters
 * from the action, and sends it asynchronously. The reply JSON is parsed with DeezerDataReader or
 * ListDeezerDataReader, turned into core item types by ItemConverter, and posted back on the core
 * bus as a received or error event. Album and track lookups first try the core item cache and fill
 * it on success. Picture lookups run as PoolMgr tasks: they download with a private OkHttpClient,
 * re-encode to PNG into the core bitmap cache, and use a lock-guarded map so the same picture is
 * not fetched twice at once. The constructor registers only with SyncActionBus for the @Action
 * methods; the @Subscribe handlers reach the core bus only through registerToCore, which needs
 * RemoteCoreService to exist.
 */
package com.melritia.deemote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.SessionStore;
import com.deezer.sdk.network.request.DeezerRequest;
import com.deezer.sdk.network.request.event.DeezerError;
import com.deezer.sdk.network.request.event.RequestListener;
import com.melritia.deemote.activities.LoginActivity;
import com.melritia.deemote.tools.BitmapHelper;
import com.melritia.deemote.tools.DeezerDataReader;
import com.melritia.deemote.tools.ItemConverter;
import com.melritia.deemote.tools.ListDeezerDataReader;
import com.melritia.deemote.types.DeezerAlbum;
import com.melritia.deemote.types.DeezerAlbums;
import com.melritia.deemote.types.DeezerArtist;
import com.melritia.deemote.types.DeezerArtists;
import com.melritia.deemote.types.DeezerFolder;
import com.melritia.deemote.types.DeezerFolders;
import com.melritia.deemote.types.DeezerPlaylist;
import com.melritia.deemote.types.DeezerPlaylists;
import com.melritia.deemote.types.DeezerRadio;
import com.melritia.deemote.types.DeezerRadios;
import com.melritia.deemote.types.DeezerSearchResults;
import com.melritia.deemote.types.DeezerTrack;
import com.melritia.deemote.types.DeezerTracks;
import com.melritia.deemote.types.DeezerUser;
import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.AddTrackToPlaylistAction;
import com.melritia.remotecore.actions.AddTracksToLovedTracksAction;
import com.melritia.remotecore.actions.HasPictureSyncAction;
import com.melritia.remotecore.actions.LookupAlbumAction;
import com.melritia.remotecore.actions.LookupArtistAction;
import com.melritia.remotecore.actions.LookupArtistRadioAction;
import com.melritia.remotecore.actions.LookupFolderAction;
import com.melritia.remotecore.actions.LookupLovedTracksAction;
import com.melritia.remotecore.actions.LookupMixAction;
import com.melritia.remotecore.actions.LookupPictureAction;
import com.melritia.remotecore.actions.LookupPictureSyncAction;
import com.melritia.remotecore.actions.LookupPlaylistAction;
import com.melritia.remotecore.actions.LookupRadioAction;
import com.melritia.remotecore.actions.LookupRadiosAction;
import com.melritia.remotecore.actions.LookupRelatedArtistsAction;
import com.melritia.remotecore.actions.LookupTrackAction;
import com.melritia.remotecore.actions.LookupUserAction;
import com.melritia.remotecore.actions.LookupUserAlbumsAction;
import com.melritia.remotecore.actions.LookupUserArtistsAction;
import com.melritia.remotecore.actions.LookupUserFoldersAction;
import com.melritia.remotecore.actions.LookupUserHistoryAction;
import com.melritia.remotecore.actions.LookupUserPersonalTracksAction;
import com.melritia.remotecore.actions.LookupUserPlaylistsAction;
import com.melritia.remotecore.actions.LookupUserRadiosAction;
import com.melritia.remotecore.actions.SearchAlbumAction;
import com.melritia.remotecore.actions.SearchArtistAction;
import com.melritia.remotecore.actions.SearchTrackAction;
import com.melritia.remotecore.events.AddTracksToLovedTracksAlreadyExistsEvent;
import com.melritia.remotecore.events.AddTracksToLovedTracksErrorEvent;
import com.melritia.remotecore.events.AddTracksToPlaylistsErrorEvent;
import com.melritia.remotecore.events.AlbumLookupErrorEvent;
import com.melritia.remotecore.events.AlbumReceivedEvent;
import com.melritia.remotecore.events.AlbumSearchErrorEvent;
import com.melritia.remotecore.events.AlbumSearchResultsEvent;
import com.melritia.remotecore.events.ArtistLookupErrorEvent;
import com.melritia.remotecore.events.ArtistRadioLookupErrorEvent;
import com.melritia.remotecore.events.ArtistReceivedEvent;
import com.melritia.remotecore.events.ArtistSearchErrorEvent;
import com.melritia.remotecore.events.ArtistSearchResultsEvent;
import com.melritia.remotecore.events.FolderLookupErrorEvent;
import com.melritia.remotecore.events.FolderReceivedEvent;
import com.melritia.remotecore.events.LovedTracksLookupErrorEvent;
import com.melritia.remotecore.events.LovedTracksReceivedEvent;
import com.melritia.remotecore.events.MixLookupErrorEvent;
import com.melritia.remotecore.events.MixReceivedEvent;
import com.melritia.remotecore.events.PictureLookupErrorEvent;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.events.PlaylistLookupErrorEvent;
import com.melritia.remotecore.events.PlaylistReceivedEvent;
import com.melritia.remotecore.events.RadioLookupErrorEvent;
import com.melritia.remotecore.events.RadiosLookupErrorEvent;
import com.melritia.remotecore.events.RadiosReceivedEvent;
import com.melritia.remotecore.events.RelatedArtistsLookupErrorEvent;
import com.melritia.remotecore.events.RelatedArtistsReceivedEvent;
import com.melritia.remotecore.events.TrackAlreadyInPlaylistEvent;
import com.melritia.remotecore.events.TrackDetailsReceivedEvent;
import com.melritia.remotecore.events.TrackLookupErrorEvent;
import com.melritia.remotecore.events.TrackSearchErrorEvent;
import com.melritia.remotecore.events.TrackSearchResultsEvent;
import com.melritia.remotecore.events.TracksAddedToLovedTracksEvent;
import com.melritia.remotecore.events.TracksAddedToPlaylistsEvent;
import com.melritia.remotecore.events.UserAlbumsErrorEvent;
import com.melritia.remotecore.events.UserAlbumsReceivedEvent;
import com.melritia.remotecore.events.UserArtistsErrorEvent;
import com.melritia.remotecore.events.UserArtistsReceivedEvent;
import com.melritia.remotecore.events.UserAuthenticatedEvent;
import com.melritia.remotecore.events.UserAuthenticationResetEvent;
import com.melritia.remotecore.events.UserDetailsErrorEvent;
import com.melritia.remotecore.events.UserDetailsReceivedEvent;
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
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.AlbumSearchItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.ArtistSearchItem;
import com.melritia.remotecore.types.PictureSize;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.TrackSearchItem;
import com.melritia.remotecore.types.UserAlbumsItem;
import com.melritia.remotecore.types.UserArtistsItem;
import com.melritia.remotecore.types.UserFoldersItem;
import com.melritia.remotecore.types.UserHistoryItem;
import com.melritia.remotecore.types.UserPersonalTracksItem;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.melritia.remotecore.types.UserRadiosItem;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance holds the DeezerConnect that every handler and nested listener reads through the
 * m_deezerConnect field when it runs. After resetDeezerConnect, a follow-up request sent from a
 * callback of an earlier request goes through the new instance.
 */
public class DeezerRequests
{
	public DeezerRequests(Deemote p_application)
	{
		m_application = p_application;
		
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Timeouts are 5 s to connect, 60 s between reads and 30 s between writes. This client is
		// used only by the picture download in onLookupPictureAction; API calls go through
		// DeezerConnect.
		builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
		builder.readTimeout(60000, TimeUnit.MILLISECONDS);
		builder.writeTimeout(30000, TimeUnit.MILLISECONDS);
	    
		m_okHttpClient = builder.build();
		
		// The map is touched from PoolMgr worker threads (via pictureRetrieved) and from whatever
		// thread posts LookupPictureAction, so every read and write of it happens while holding
		// this lock.
		m_picturesBeingRetrievedLock = new ReentrantLock();
		m_picturesBeingRetrievedMap = new HashMap<String, String>();

		// Must run before any handler is reached, because every handler dereferences
		// m_deezerConnect without a null check.
		resetDeezerConnect();
		
		SyncActionBus.getDefault().register(this);
	}
	
	/**
	 * Builds a new DeezerConnect from the app id string resource, then loads any session
	 * SessionStore has saved for the application into it. If nothing is stored, the new instance
	 * is left without a valid session, and each handler answers with its "invalid session" error
	 * until the user logs in.
	 */
	public void resetDeezerConnect()
	{
		// Replacing the field drops the previous instance. Requests already in flight keep their
		// own listeners, but any chained request they send next reads this new value.
		m_deezerConnect = new DeezerConnect(m_application, m_application.getString(R.string.deezer_app_id));
		SessionStore sessionStore = new SessionStore();
		sessionStore.restore(m_deezerConnect, m_application);
	}
	
	public void registerToCore()
	{
		if(RemoteCoreService.getInstance() == null)
			return;
		RemoteCoreService.getInstance().getEventBus().register(this);
	}
	
	/**
	 * Acts on the session state from an activity. With a valid session, it makes sure the core
	 * knows the user by posting LookupUserAction when the core has no user id; onLookupUserAction
	 * then fetches user/me. With no valid session, it opens LoginActivity from the given activity,
	 * subject to the 30 second throttle.
	 */
	public void checkSessionState(Activity p_activity)
	{
		if(isSessionValid())
		{
			// The core service may not be running yet; without this check the user-manager call
			// below would dereference null.
			if(RemoteCoreService.getInstance() == null)
				return;
			
			// If we are not authentified on the core, authenticate 
			if(RemoteCoreService.getInstance().getUserMgr().getUserId() == null)
				RemoteCoreService.getInstance().getEventBus().post(new LookupUserAction());
		}
		else
		{
			// Show the login screen at most once every 30 seconds
			if(System.currentTimeMillis() - m_lastCheckTime < 30000)
				return;
			// m_lastCheckTime starts at 0, so the first failed check always opens the login
			// screen. For example, a failed check at time T opens it, a second at T+10 s returns
			// early, and a third at T+31 s opens it again and moves the stamp to T+31 s.
			m_lastCheckTime = System.currentTimeMillis();
			Intent intent = new Intent(p_activity, LoginActivity.class);
			p_activity.startActivity(intent);
		}
	}
		
	/**
	 * Delegates to the current DeezerConnect. Every handler below makes the same check before
	 * sending a request.
	 */
	public boolean isSessionValid()
	{
		return m_deezerConnect.isSessionValid();
	}
	
	/**
	 * Reads the flag that onUserAuthenticatedEvent sets to true. It returns false on a fresh
	 * install or after the preferences are cleared, because false is the default passed to
	 * getBoolean.
	 */
	public boolean authenticatedOnce()
	{
		SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(m_application);
		return settingsPref.getBoolean(m_application.getString(R.string.preferences_authenticated_once), false);
	}
	
	
	/**
	 * Runs when the core reports a successful authentication. It first records in preferences that
	 * the user has logged in at least once, then reloads the stored session into the existing
	 * DeezerConnect so later requests carry the new credentials without calling
	 * resetDeezerConnect.
	 */
	@Action
	public void onUserAuthenticatedEvent(UserAuthenticatedEvent p_event)
	{
		SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(m_application);
		SharedPreferences.Editor prefsEditor = settingsPref.edit();
		prefsEditor.putBoolean(m_application.getString(R.string.preferences_authenticated_once), true);
		// commit writes synchronously, so authenticatedOnce already returns true when this method
		// returns; its boolean result is not checked.
		prefsEditor.commit();
		
		SessionStore sessionStore = new SessionStore();
		sessionStore.restore(m_deezerConnect, m_application);		
	}
	
	/**
	 * After an authentication reset, the current DeezerConnect is reloaded from SessionStore.
	 * Whatever is stored at that moment, possibly nothing, decides what isSessionValid reports
	 * from then on.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onUserAuthenticationResetEvent(UserAuthenticationResetEvent p_event)
	{
		SessionStore sessionStore = new SessionStore();
		sessionStore.restore(m_deezerConnect, m_application);
	}	
		
	/**
	 * Searches artists by name, one page at a time. It sends search/artist with q set to the name
	 * and index set to the action's offset. The same reply is parsed twice: once as a list of
	 * artists and once as DeezerSearchResults for the overall match count. The results event
	 * carries the name and index so the receiver can tell which query and page it answers.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onSearchArtistAction(final SearchArtistAction p_action)
	{
		// With no valid session nothing is sent. The error event is posted at once, on the
		// caller's thread.
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new ArtistSearchErrorEvent(p_action.m_artistName, "invalid session"));
			return;
		}
		
		Bundle params = new Bundle();
		params.putString("q", p_action.m_artistName);
		// The index is a result offset. An action with m_index 25 asks for matches starting after
		// the first 25; the loved-tracks lookup below advances the same kind of field by the page
		// size.
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("search/artist", params);
		// The request id is set to the search text, but listeners in this class read the captured
		// p_action instead of p_requestId.
		request.setId(p_action.m_artistName);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				try
				{
					// ListDeezerDataReader is used through its DeezerDataReader type; readList
					// pulls the artist entries, while the second reader below reads the same JSON
					// for its total.
					DeezerDataReader<DeezerArtist> reader = new ListDeezerDataReader<DeezerArtist>(DeezerArtist.class);
					List<DeezerArtist> listArtist = reader.readList(p_jsonResults);

					DeezerDataReader<DeezerSearchResults> resultsReader = new DeezerDataReader<DeezerSearchResults>(DeezerSearchResults.class);
					DeezerSearchResults deezerSearchResults = resultsReader.read(p_jsonResults);
					
					ArtistSearchItem searchItem = new ArtistSearchItem();					
					searchItem.m_id = p_action.m_artistName;					
					searchItem.m_items = new ArrayList<>();
					// m_totalSize is the server's count of all matches, not the size of this page.
					// A page of 25 artists may come with a total of 340.
					searchItem.m_totalSize = deezerSearchResults.getTotal();
					
					for(DeezerArtist artist : listArtist)
					{
						ArtistItem item = ItemConverter.convertArtist(artist);
						// Artists that ItemConverter maps to null are dropped, so m_items can hold
						// fewer entries than the server returned, while m_totalSize still counts
						// them.
						if(item != null)
							searchItem.m_items.add(item);
					}
					RemoteCoreService.getInstance().getEventBus().post(new ArtistSearchResultsEvent(p_action.m_artistName, searchItem, p_action.m_index));
				}
				catch (Exception ex)
				{
					// Any parse or conversion failure is logged and turned into a search error
					// carrying the exception text, so the caller always gets an answer for a reply
					// that arrived.
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new ArtistSearchErrorEvent(p_action.m_artistName, ex.toString()));
				}
			}

			// Network and API failures reported by the SDK produce the same error event type as
			// parse failures, with the exception text as the message.
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new ArtistSearchErrorEvent(p_action.m_artistName, p_exception.toString()));				
			}
		});
	}
	
	
	/**
	 * Same flow as the artist search, but against search/album with albums converted by
	 * convertAlbum. The second argument is false here and true in the album lookup.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onSearchAlbumAction(final SearchAlbumAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new AlbumSearchErrorEvent(p_action.m_albumName, "invalid session"));
			return;
		}
		
		Bundle params = new Bundle();
		params.putString("q", p_action.m_albumName);
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("search/album", params);
		request.setId(p_action.m_albumName);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				try
				{
					DeezerDataReader<DeezerAlbum> reader = new ListDeezerDataReader<DeezerAlbum>(DeezerAlbum.class);
					List<DeezerAlbum> listAlbum = reader.readList(p_jsonResults);

					DeezerDataReader<DeezerSearchResults> resultsReader = new DeezerDataReader<DeezerSearchResults>(DeezerSearchResults.class);
					DeezerSearchResults deezerSearchResults = resultsReader.read(p_jsonResults);					
					
					AlbumSearchItem searchItem = new AlbumSearchItem();					
					searchItem.m_id = p_action.m_albumName;					
					searchItem.m_items = new ArrayList<>();
					searchItem.m_totalSize = deezerSearchResults.getTotal();
					
					for(DeezerAlbum album : listAlbum)
					{
						// Albums that convert to null are skipped, so the item count can be below
						// the page size while m_totalSize keeps the server total.
						AlbumItem item = ItemConverter.convertAlbum(album, false);
						if(item != null)
							searchItem.m_items.add(item);
					}
					RemoteCoreService.getInstance().getEventBus().post(new AlbumSearchResultsEvent(p_action.m_albumName, searchItem, p_action.m_index));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new AlbumSearchErrorEvent(p_action.m_albumName, ex.toString()));
				}
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new AlbumSearchErrorEvent(p_action.m_albumName, p_exception.toString()));
			}
		});
	}	
	
	/**
	 * Same flow as the artist search, but against the general search endpoint with each hit read
	 * and converted as a track.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onSearchTrackAction(final SearchTrackAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new TrackSearchErrorEvent(p_action.m_trackName, "invalid session"));
			return;
		}
		
		Bundle params = new Bundle();
		params.putString("q", p_action.m_trackName);
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("search", params);
		request.setId(p_action.m_trackName);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				try
				{
					DeezerDataReader<DeezerTrack> reader = new ListDeezerDataReader<DeezerTrack>(DeezerTrack.class);
					List<DeezerTrack> listTrack = reader.readList(p_jsonResults);

					DeezerDataReader<DeezerSearchResults> resultsReader = new DeezerDataReader<DeezerSearchResults>(DeezerSearchResults.class);
					DeezerSearchResults deezerSearchResults = resultsReader.read(p_jsonResults);					
					
					TrackSearchItem searchItem = new TrackSearchItem();					
					searchItem.m_id = p_action.m_trackName;					
					searchItem.m_items = new ArrayList<>();
					searchItem.m_totalSize = deezerSearchResults.getTotal();
					
					for(DeezerTrack track : listTrack)
					{
						TrackItem item = ItemConverter.convertTrack(track);
						if(item != null)
							searchItem.m_items.add(item);
					}
					RemoteCoreService.getInstance().getEventBus().post(new TrackSearchResultsEvent(p_action.m_trackName, searchItem, p_action.m_index));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new TrackSearchErrorEvent(p_action.m_trackName, ex.toString()));
				}
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new TrackSearchErrorEvent(p_action.m_trackName, p_exception.toString()));
			}
		});
	}

	/**
	 * Builds a full artist view from three requests chained in order: artist/<id> for details,
	 * artist/<id>/top for top tracks, and artist/<id>/albums. Each request is sent only from the
	 * success callback of the one before it. A failure at any stage posts ArtistLookupErrorEvent
	 * with the artist id and stops the chain, so a partly filled artist is never posted.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupArtistAction(final LookupArtistAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, "invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("artist/" + p_action.m_artistId, new Bundle());
		request.setId(p_action.m_artistId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerArtist> reader = new DeezerDataReader<DeezerArtist>(DeezerArtist.class);
				final DeezerArtist artist;
				try
				{
					artist = reader.read(p_jsonResults);
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, ex.toString()));
					return;
				}
				// The top-tracks request is built only after the artist reply parsed; the return
				// in the catch above prevents it from being sent after a failure.
				DeezerRequest requestTracks = new DeezerRequest("artist/" + p_action.m_artistId + "/top", new Bundle());
				requestTracks.setId(p_action.m_artistId);
				
				// The artist item is created here but its m_items is filled only in the albums
				// callback, after both lists are known.
				final ArtistItem artistItem = ItemConverter.convertArtist(artist);
				
				m_deezerConnect.requestAsync(requestTracks, new DeezerRequestListener()
				{
					@Override
					public void onComplete(String p_jsonResults, final Object p_requestId)
					{
						// Declared final and assigned inside the try so the albums listener can
						// capture it. The return in the catch guarantees it is set whenever the
						// albums request is sent.
						final List<DeezerTrack> listTrack;
						try
						{
							DeezerDataReader<DeezerTrack> readerTrack = new ListDeezerDataReader<DeezerTrack>(DeezerTrack.class);
							listTrack = readerTrack.readList(p_jsonResults);
						}
						catch (Exception ex)
						{
							handleError(ex);
							ex.printStackTrace();
							RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, ex.toString()));
							return;
						}
						
						DeezerRequest requestAlbums = new DeezerRequest("artist/" + p_action.m_artistId + "/albums", new Bundle());
						requestAlbums.setId(p_action.m_artistId);
						m_deezerConnect.requestAsync(requestAlbums, new DeezerRequestListener()
						{
							@Override
							public void onComplete(String p_jsonResults, final Object p_requestId)
							{
								try
								{
									DeezerDataReader<DeezerAlbums> readerAlbum = new DeezerDataReader<DeezerAlbums>(DeezerAlbums.class);
									DeezerAlbums albums = readerAlbum.read(p_jsonResults);
									// A new list replaces m_items, holding top tracks first and
									// then albums. With 10 top tracks and 5 albums, entries 0 to 9
									// are tracks and 10 to 14 are albums.
									artistItem.m_items = new ArrayList<>();
									artistItem.m_items.addAll(ItemConverter.convertTracks(listTrack));
									artistItem.m_items.addAll(ItemConverter.convertAlbums(albums));
									RemoteCoreService.getInstance().getEventBus().post(new ArtistReceivedEvent(p_action.m_artistId, artistItem));										
								}
								catch (Exception ex)
								{
									handleError(ex);
									ex.printStackTrace();
									RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, ex.toString()));
								}									
							}

							@Override
							public void onException(Exception p_exception, Object p_requestId)
							{
								handleError(p_exception);
								RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, p_exception.toString()));
							}
						});										
					}

					@Override
					public void onException(Exception p_exception, Object p_requestId)
					{
						handleError(p_exception);
						RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, p_exception.toString()));
					}
				});							
			}
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new ArtistLookupErrorEvent(p_action.m_artistId, p_exception.toString()));
			}
		});
	}
	
	
	
	/**
	 * Looks up one album, cache first. A null id is rejected at once. A cached JSON entry under
	 * "album:" plus the id is parsed and posted without any session check or network use.
	 * Otherwise album/<id> is requested, and the raw reply is stored in the cache before the
	 * received event is posted.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupAlbumAction(final LookupAlbumAction p_action)
	{
		if(p_action.m_albumId == null)
		{
			RemoteCoreService.getInstance().getEventBus().post(new AlbumLookupErrorEvent(p_action.m_albumId));
			return;
		}
		// The cache holds raw API JSON rather than converted items, so a hit goes through the same
		// reader and ItemConverter path as a fresh reply.
		String cachedAlbum = RemoteCoreService.getInstance().getItemsCache().getItem("album:" + p_action.m_albumId);
		if(cachedAlbum != null)
		{
			try
			{
				DeezerDataReader<DeezerAlbum> reader = new DeezerDataReader<DeezerAlbum>(DeezerAlbum.class);
				DeezerAlbum album = reader.read(cachedAlbum);
				RemoteCoreService.getInstance().getEventBus().post(new AlbumReceivedEvent(p_action.m_albumId, ItemConverter.convertAlbum(album, true)));
			}
			catch (Exception ex)
			{
				handleError(ex);
				ex.printStackTrace();
				RemoteCoreService.getInstance().getEventBus().post(new AlbumLookupErrorEvent(p_action.m_albumId));
			}
			// A cache hit always ends here, whether or not parsing succeeded, so a cached entry
			// that fails to parse does not fall back to the network.
			return;
		}
		
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new AlbumLookupErrorEvent(p_action.m_albumId));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("album/" + p_action.m_albumId, new Bundle());
		request.setId(p_action.m_albumId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerAlbum> reader = new DeezerDataReader<DeezerAlbum>(DeezerAlbum.class);
				try
				{
					DeezerAlbum album = reader.read(p_jsonResults);
					// The cache key uses the id read from the reply, not the requested id. A later
					// lookup hits only if its id string equals that returned id, for example
					// "album:302127" for both.
					RemoteCoreService.getInstance().getItemsCache().setItem("album:" + album.getId(), p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new AlbumReceivedEvent(p_action.m_albumId, ItemConverter.convertAlbum(album, true)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new AlbumLookupErrorEvent(p_action.m_albumId));
				}								
			}
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new AlbumLookupErrorEvent(p_action.m_albumId));
			}
		});
	}


	/**
	 * Same cache-first flow as the album lookup, keyed by "track:" plus the id and requesting
	 * track/<id>. The error events carry a reason string.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupTrackAction(final LookupTrackAction p_action)
	{
		if(p_action.m_trackId == null)
		{
			RemoteCoreService.getInstance().getEventBus().post(new TrackLookupErrorEvent(p_action.m_trackId, "no track id"));
			return;
		}		
		String cachedTrack = RemoteCoreService.getInstance().getItemsCache().getItem("track:" + p_action.m_trackId);
		if(cachedTrack != null)
		{
			try
			{
				DeezerDataReader<DeezerTrack> reader = new DeezerDataReader<DeezerTrack>(DeezerTrack.class);
				DeezerTrack track = reader.read(cachedTrack);
				RemoteCoreService.getInstance().getEventBus().post(new TrackDetailsReceivedEvent(p_action.m_trackId, ItemConverter.convertTrack(track)));
			}
			catch (Exception ex)
			{
				// When a cached track fails to parse, the exception is only logged and the method
				// returns, so the caller receives no event for this action.
				handleError(ex);
				ex.printStackTrace();
			}
			return;
		}
		
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new TrackLookupErrorEvent(p_action.m_trackId, "invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("track/" + p_action.m_trackId, new Bundle());
		request.setId(p_action.m_trackId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerTrack> reader = new DeezerDataReader<DeezerTrack>(DeezerTrack.class);
				try
				{
					DeezerTrack track = reader.read(p_jsonResults);
					// The reply is cached under the id read from the track JSON, so the next
					// lookup with the same id is answered from the cache.
					RemoteCoreService.getInstance().getItemsCache().setItem("track:" + track.getId(), p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new TrackDetailsReceivedEvent(p_action.m_trackId, ItemConverter.convertTrack(track)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new TrackLookupErrorEvent(p_action.m_trackId, ex.toString()));
				}								
			}
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new TrackLookupErrorEvent(p_action.m_trackId, p_exception.toString()));
			}
		});
	}		

	
	/**
	 * Turns a stored picture reference into a download URL. For a full URL, or for anything that
	 * is not a 32-character string without "http", it appends "?size=small" for Thumbnail and
	 * "?size=big" for every other size. For example, a full URL with Thumbnail gets "?size=small"
	 * appended. A 32-character bare reference instead becomes a cover-image URL with a path suffix
	 * chosen separately for Thumbnail, Big and every other size.
	 */
	private String getPictureUrl(String p_pictureUrl, PictureSize p_pictureSize)
	{		
		// This result is the default for full URLs. It is overwritten below only for bare
		// references, and the null check belongs to the callers, because contains would throw on a
		// null argument.
		String pictureUrl = (p_pictureSize == PictureSize.Thumbnail) ? p_pictureUrl + "?size=small" : p_pictureUrl + "?size=big";
		if (p_pictureUrl.contains("http") == false && p_pictureUrl.length() == 32)
		{
			pictureUrl = "http://cdn-images.deezer.com/images/cover/" + p_pictureUrl;
			if (p_pictureSize == PictureSize.Thumbnail)
				pictureUrl += "/50x50-000000-80-0-0.jpg";
			else if (p_pictureSize == PictureSize.Big)
				pictureUrl += "/800x800-000000-80-0-0.jpg";
			else
				pictureUrl += "/400x400-000000-80-0-0.jpg";
		}
		return pictureUrl;
	}

	/**
	 * Synchronous cache probe used through SyncActionBus. It writes into the action whatever
	 * drawable the bitmap cache returns for the resolved URL plus the size's ordinal. For example,
	 * a size with ordinal 2 uses the key "<resolved url>2". A null URL leaves the action
	 * untouched.
	 */
	@Action
	public void onLookupPictureSyncAction(final LookupPictureSyncAction p_action)
	{
		if(p_action.m_pictureUrl == null)
			return;
		
		String pictureUrl = getPictureUrl(p_action.m_pictureUrl, p_action.m_pictureSize);
		p_action.m_recyclingBitmapDrawable = RemoteCoreService.getInstance().getBitmapCache().getBitmap(pictureUrl + p_action.m_pictureSize.ordinal());		
	}

	/**
	 * Same key as the synchronous lookup, but it only asks the bitmap cache whether an entry
	 * exists and stores the answer in m_hasPicture.
	 */
	@Action
	public void onHasPictureSyncAction(final HasPictureSyncAction p_action)
	{
		if(p_action.m_pictureUrl == null)
			return;
		
		String pictureUrl = getPictureUrl(p_action.m_pictureUrl, p_action.m_pictureSize);
		p_action.m_hasPicture = RemoteCoreService.getInstance().getBitmapCache().hasBitmap(pictureUrl + p_action.m_pictureSize.ordinal());		
	}
	
	/**
	 * Atomic check-and-mark for in-flight downloads. Under the lock, it returns true if the key is
	 * already present; otherwise it inserts the key and returns false. The caller that got false
	 * owns the marker and must clear it through pictureRetrieved on every exit. The key is the raw
	 * URL plus the size ordinal, not the resolved URL used for the bitmap cache.
	 */
	private boolean isRetrievingPicture(LookupPictureAction p_action)
	{
		m_picturesBeingRetrievedLock.lock();
		if(m_picturesBeingRetrievedMap.containsKey(p_action.m_pictureUrl + p_action.m_pictureSize.ordinal()) == true)
		{
			m_picturesBeingRetrievedLock.unlock();
			return true;
		}
		else
			m_picturesBeingRetrievedMap.put(p_action.m_pictureUrl + p_action.m_pictureSize.ordinal(), p_action.m_pictureUrl + p_action.m_pictureSize.ordinal());
		m_picturesBeingRetrievedLock.unlock();
		return false;
	}
	
	/**
	 * Clears the in-flight marker so a later request for the same picture and size is fetched
	 * again. Removing a key that is not present changes nothing.
	 */
	private void pictureRetrieved(LookupPictureAction p_action)
	{
		m_picturesBeingRetrievedLock.lock();
		m_picturesBeingRetrievedMap.remove(p_action.m_pictureUrl + p_action.m_pictureSize.ordinal());
		m_picturesBeingRetrievedLock.unlock();		
	}
	
	/**
	 * Fetches one picture in a pool task and answers with PictureRetrievedEvent or
	 * PictureLookupErrorEvent. The task tries the bitmap cache first; if the action allows only
	 * cache hits, it stops there. Otherwise it checks the session, downloads the resolved URL,
	 * re-encodes the image to PNG into the cache, and reads it back as a drawable. Each exit of
	 * the task clears the in-flight marker.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupPictureAction(final LookupPictureAction p_action)
	{
		// An empty reference is rejected here. Passing it on would make getPictureUrl build a URL
		// from nothing but the size query.
		if(p_action.m_pictureUrl == null || p_action.m_pictureUrl.length() == 0)
		{
			RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
			return;
		}		
		
		// A second request for a picture already being fetched returns without any event; the
		// first fetch's event carries the same URL and size for every listener.
		if(isRetrievingPicture(p_action))
			return;
		
		IAsynchronousCallback callback = new IAsynchronousCallback()
		{
			@Override
			public void callback()
			{
				String pictureUrl = getPictureUrl(p_action.m_pictureUrl, p_action.m_pictureSize);
				if(pictureUrl != null)
				{				
					RecyclingBitmapDrawable recyclingBitmapDrawable = RemoteCoreService.getInstance().getBitmapCache().getBitmap(pictureUrl + p_action.m_pictureSize.ordinal());
					if(recyclingBitmapDrawable != null)
					{
						pictureRetrieved(p_action);
						RemoteCoreService.getInstance().getEventBus().post(new PictureRetrievedEvent(p_action.m_pictureUrl, p_action.m_pictureSize, recyclingBitmapDrawable));
						return;						
					}
				}

				// A cache-only request that missed is answered with an error rather than a
				// download, and its marker is cleared like every other exit.
				if(p_action.m_fromCacheOnly == true)
				{
					pictureRetrieved(p_action);
					RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
					return;
				}
				
				// Downloads need a valid Deezer session even though they go through OkHttp rather
				// than DeezerConnect.
				if(m_deezerConnect.isSessionValid() == false)
				{
					pictureRetrieved(p_action);
					RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
					return;
				}
				
				URL url = null;
				try
				{
					// new URL throws for an unknown scheme or a malformed string. Bare references
					// were already expanded to a full URL above.
					url = new URL(pictureUrl);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					pictureRetrieved(p_action);
					RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
					return;
				}		
				
			    // Ask for an HTTP/1.1 transport
				Request request = new Request.Builder().addHeader("X-Android-Transports", "http/1.1").url(url).build();

				Response response = null;
				int code = 0;
				try
				{
					// execute blocks until the whole response arrives, within the 5 s connect and
					// 60 s read limits. That is acceptable because this runs on a PoolMgr thread,
					// not the thread that posted the action.
					response = m_okHttpClient.newCall(request).execute();
					code = response.code();
					// Only status 200 is accepted; any other code, including other 2xx codes,
					// becomes a lookup error.
					if (code != 200)
					{
						pictureRetrieved(p_action);
						RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
						return;
					}
			        
					/** PNG **/
					Bitmap bitmap = BitmapHelper.decodeBitmap(response.body().bytes()); 
					// The decoded image is stored as PNG bytes in the cache. PNG is lossless, so
					// Android ignores the quality value 100.
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
					RemoteCoreService.getInstance().getBitmapCache().insertBitmap(pictureUrl + p_action.m_pictureSize.ordinal(), byteStream.toByteArray());
					byteStream.close();
					// The bitmap is recycled once its bytes are in the cache; the drawable posted
					// later is read back from the cache instead of wrapping this bitmap.
					bitmap.recycle();						
					
		        } catch (OutOfMemoryError e) {
		        	e.printStackTrace();
					pictureRetrieved(p_action);
					RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
					return;
		        } catch (Exception e) {
		        	e.printStackTrace();
					pictureRetrieved(p_action);
					RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));
					return;
		        }
					
				// Reading the cache back confirms the insert worked and yields the
				// RecyclingBitmapDrawable type that the retrieved event carries.
				final RecyclingBitmapDrawable recyclingBitmapDrawable = RemoteCoreService.getInstance().getBitmapCache().getBitmap(pictureUrl + p_action.m_pictureSize.ordinal());
				if(recyclingBitmapDrawable != null)
				{
					RemoteCoreService.getInstance().getEventBus().post(new PictureRetrievedEvent(p_action.m_pictureUrl, p_action.m_pictureSize, recyclingBitmapDrawable));
					pictureRetrieved(p_action);
					return;
				}
				
				// Reached only when the cache returns nothing right after the insert; the marker
				// is still cleared and an error is posted.
				pictureRetrieved(p_action);
				
				RemoteCoreService.getInstance().getEventBus().post(new PictureLookupErrorEvent(p_action.m_pictureUrl, p_action.m_pictureSize));	
			}
		};
		// Requests flagged as priority, and every size other than Thumbnail, go to the priority
		// queue. Only non-priority thumbnails use the normal queue. For example, a Big picture
		// with m_priority false still goes to the priority queue.
		if(p_action.m_priority == true || p_action.m_pictureSize != PictureSize.Thumbnail)
			PoolMgr.addPriorityTask(callback, "Lookup picture");
		else
			PoolMgr.addTask(callback, "Lookup picture");
	}
	
	
	/**
	 * Requests artist/<id>/radio and parses the reply as DeezerRadio. Parse and request failures
	 * both post ArtistRadioLookupErrorEvent, which carries only the artist id.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupArtistRadioAction(final LookupArtistRadioAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new ArtistRadioLookupErrorEvent(p_action.m_artistId));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("artist/" + p_action.m_artistId + "/radio", new Bundle());
		request.setId(p_action.m_artistId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerRadio> reader = new DeezerDataReader<DeezerRadio>(DeezerRadio.class);
				try
				{
					reader.read(p_jsonResults);
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new ArtistRadioLookupErrorEvent(p_action.m_artistId));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new ArtistRadioLookupErrorEvent(p_action.m_artistId));
			}
		});	
	}		
	
	/**
	 * Requests artist/<id>/related, reads the reply as a DeezerArtists collection, and posts the
	 * converted list keyed by the requested artist id.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupRelatedArtistsAction(final LookupRelatedArtistsAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new RelatedArtistsLookupErrorEvent(p_action.m_artistId, "invalid session"));
			return;
		}
		
		
		DeezerRequest request = new DeezerRequest("artist/" + p_action.m_artistId + "/related", new Bundle());
		request.setId(p_action.m_artistId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerArtists> reader = new DeezerDataReader<DeezerArtists>(DeezerArtists.class);
				try
				{
					DeezerArtists artists = reader.read(p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new RelatedArtistsReceivedEvent(p_action.m_artistId, ItemConverter.convertArtists(artists)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new RelatedArtistsLookupErrorEvent(p_action.m_artistId, ex.toString()));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new RelatedArtistsLookupErrorEvent(p_action.m_artistId, p_exception.toString()));
			}
		});	
	}
	
	/**
	 * Requests playlist/<id> and posts it converted with convertPlaylist. The second argument is
	 * true here.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupPlaylistAction(final LookupPlaylistAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new PlaylistLookupErrorEvent(p_action.m_playlistId, "invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("playlist/" + p_action.m_playlistId, new Bundle());
		request.setId(p_action.m_playlistId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerPlaylist> reader = new DeezerDataReader<DeezerPlaylist>(DeezerPlaylist.class);
				try
				{
					DeezerPlaylist playlist = reader.read(p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new PlaylistReceivedEvent(p_action.m_playlistId, ItemConverter.convertPlaylist(playlist, true)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new PlaylistLookupErrorEvent(p_action.m_playlistId, ex.toString()));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new PlaylistLookupErrorEvent(p_action.m_playlistId, p_exception.toString()));
			}
		});	
	}
	
	
	/**
	 * Requests the mixed item list of one folder and splits it into playlists and albums. The same
	 * reply is read twice, once for each entry type, and each list keeps only entries whose type
	 * field matches "playlist" or "album", ignoring case. The folder id has to be numeric, because
	 * it is parsed to a long before the folder is converted.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupFolderAction(final LookupFolderAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new FolderLookupErrorEvent(p_action.m_folderId, "invalid session"));
			return;
		}
		
		
		DeezerRequest request = new DeezerRequest("folder/" + p_action.m_folderId + "/items", new Bundle());
		request.setId(p_action.m_folderId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerFolder folder = new DeezerFolder();

				try
				{
					DeezerDataReader<DeezerPlaylist> readerPlaylist = new ListDeezerDataReader<DeezerPlaylist>(DeezerPlaylist.class);
					List<DeezerPlaylist> listPlaylist = readerPlaylist.readList(p_jsonResults);
					DeezerDataReader<DeezerAlbum> readerAlbum = new ListDeezerDataReader<DeezerAlbum>(DeezerAlbum.class);
					List<DeezerAlbum> listAlbum = readerAlbum.readList(p_jsonResults);
					
					// Reading the whole list as DeezerPlaylist also yields the album entries. This
					// type filter keeps them out, and the album filter below does the same for
					// playlists.
					folder.listPlaylist = new ArrayList<DeezerPlaylist>();
					for(DeezerPlaylist pl : listPlaylist)
						if(pl.getType().equalsIgnoreCase("playlist"))
							folder.listPlaylist.add(pl);
					folder.listAlbum = new ArrayList<DeezerAlbum>();
					for(DeezerAlbum al : listAlbum)
						if(al.getType().equalsIgnoreCase("album"))
							folder.listAlbum.add(al);						
					
					// A non-numeric folder id such as "abc" makes parseLong throw
					// NumberFormatException. It is caught below and reported as
					// FolderLookupErrorEvent, even though the request itself succeeded.
					folder.setId(Long.parseLong(p_action.m_folderId));									
					
					RemoteCoreService.getInstance().getEventBus().post(new FolderReceivedEvent(p_action.m_folderId, ItemConverter.convertFolder(folder)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new FolderLookupErrorEvent(p_action.m_folderId, ex.toString()));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new FolderLookupErrorEvent(p_action.m_folderId, p_exception.toString()));
			}
		});	
	}
	
	
	/**
	 * Requests radio/<id> and parses the reply as DeezerRadio. Failures post RadioLookupErrorEvent
	 * carrying only the radio id.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupRadioAction(final LookupRadioAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new RadioLookupErrorEvent(p_action.m_radioId));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("radio/" + p_action.m_radioId, new Bundle());
		request.setId(p_action.m_radioId);

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerRadio> reader = new DeezerDataReader<DeezerRadio>(DeezerRadio.class);
				try
				{
					reader.read(p_jsonResults);
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new RadioLookupErrorEvent(p_action.m_radioId));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new RadioLookupErrorEvent(p_action.m_radioId));
			}
		});			
	}	

	
	/**
	 * Requests the radio listing and posts every radio converted by convertRadios. There is no
	 * paging index, so the reply is taken as a single page.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupRadiosAction(final LookupRadiosAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new RadiosLookupErrorEvent("invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("radio", new Bundle());
		request.setId("radios");

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerRadios> reader = new DeezerDataReader<DeezerRadios>(DeezerRadios.class);
				try
				{
					DeezerRadios radios = reader.read(p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new RadiosReceivedEvent(ItemConverter.convertRadios(radios)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new RadiosLookupErrorEvent(ex.toString()));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new RadiosLookupErrorEvent(p_exception.toString()));
			}
		});
	}
		
	/**
	 * Requests radio/lists and converts the reply with the same convertRadios as the radio
	 * listing, but posts it as MixReceivedEvent. The action carries no parameters.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupMixAction(final LookupMixAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new MixLookupErrorEvent("invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("radio/lists", new Bundle());
		
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerRadios> reader = new DeezerDataReader<DeezerRadios>(DeezerRadios.class);
				try
				{
					DeezerRadios radios = reader.read(p_jsonResults);
					RemoteCoreService.getInstance().getEventBus().post(new MixReceivedEvent(ItemConverter.convertRadios(radios)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new MixLookupErrorEvent(ex.toString()));
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new MixLookupErrorEvent(p_exception.toString()));
			}
		});
	}
			
	/**
	 * Fetches one page of a user's playlists starting at the action's index. The posted item
	 * records the converted page, whether a further page exists, and the server's total count.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserPlaylistsAction(final LookupUserPlaylistsAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/playlists", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerPlaylists> reader = new DeezerDataReader<DeezerPlaylists>(DeezerPlaylists.class);
				try
				{
					DeezerPlaylists playlists = reader.read(p_jsonResults);
					UserPlaylistsItem item = new UserPlaylistsItem();
					item.m_items = ItemConverter.convertPlaylists(playlists);
					item.m_id = p_action.m_userId;
					// The next-page flag is true only when the reply's next link is non-null and
					// non-empty. A reply with a next link gives true; a null or empty one on the
					// last page gives false.
					item.m_hasMoreItems = playlists.getNext() != null && playlists.getNext().length() != 0; 
					item.m_totalSize = playlists.getTotal();
					RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserPlaylistsErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}
	
	/**
	 * Finds the user's loved-tracks playlist by paging through the user's playlists, then fetches
	 * that playlist and posts its tracks. The first playlist flagged as loved ends the scan. If a
	 * page has no flagged playlist but has a next page, the same action is posted again with a
	 * larger index, so this handler runs again for the next page. With no flagged playlist on any
	 * page, the result is a "loved tracks not found" error.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupLovedTracksAction(final LookupLovedTracksAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/playlists", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				try
				{
					DeezerDataReader<DeezerPlaylists> reader = new DeezerDataReader<DeezerPlaylists>(DeezerPlaylists.class);
					DeezerPlaylists playlists = reader.read(p_jsonResults);
				
					for(final DeezerPlaylist p : playlists.getData())
					{
						if(p.isIs_loved_track() == true)
						{
							// This request shadows the outer one and targets the flagged playlist
							// by its id; its reply is converted with convertLovedTracks.
							DeezerRequest request = new DeezerRequest("playlist/" + p.getId(), new Bundle());
							request.setId(p.getId());

							m_deezerConnect.requestAsync(request, new DeezerRequestListener()
							{
								@Override
								public void onComplete(String p_jsonResults, final Object p_requestId)
								{
									DeezerDataReader<DeezerPlaylist> readerp = new DeezerDataReader<DeezerPlaylist>(DeezerPlaylist.class);
									DeezerPlaylist playlist;
										try
										{
											playlist = readerp.read(p_jsonResults);
											RemoteCoreService.getInstance().getEventBus().post(new LovedTracksReceivedEvent(ItemConverter.convertLovedTracks(playlist)));											
										}
										catch (Exception ex)
										{
											handleError(ex);
											ex.printStackTrace();
											RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, ex.toString()));
										}									
								}
								@Override
								public void onException(Exception p_exception, Object p_requestId)
								{
									handleError(p_exception);
									RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, p_exception.toString()));
								}
							});
							
							// Returning inside the loop means only the first flagged playlist is
							// fetched and the paging logic below is skipped.
							return;
						}
					}
					
					if(playlists.getNext() != null && playlists.getNext().length() != 0)
					{
						// The action object itself is changed and reposted. With index 0 and a
						// page of 25 playlists, none flagged, the repost asks for index 25. Anyone
						// holding this action sees the updated index.
						p_action.m_index += playlists.getData().size();
						RemoteCoreService.getInstance().getEventBus().post(p_action);
					}
					else
						RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, "loved tracks not found"));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}
	
	/**
	 * Fetches one page of a user's folders at the action's index. The item records the converted
	 * folders and the next-page flag but no total count.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserFoldersAction(final LookupUserFoldersAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserFoldersErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/folders", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerFolders> reader = new DeezerDataReader<DeezerFolders>(DeezerFolders.class);
				try
				{
					DeezerFolders folders = reader.read(p_jsonResults);
					UserFoldersItem item = new UserFoldersItem();
					item.m_items = ItemConverter.convertFolders(folders);
					item.m_id = p_action.m_userId;
					item.m_hasMoreItems = folders.getNext() != null && folders.getNext().length() != 0; 
					RemoteCoreService.getInstance().getEventBus().post(new UserFoldersReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserFoldersErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserFoldersErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}	
	
	/**
	 * Fetches one page of a user's albums. The item holds the converted albums and the same
	 * next-link rule for more pages.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserAlbumsAction(final LookupUserAlbumsAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/albums", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerAlbums> reader = new DeezerDataReader<DeezerAlbums>(DeezerAlbums.class);
				try
				{
					DeezerAlbums albums = reader.read(p_jsonResults);
					UserAlbumsItem item = new UserAlbumsItem();
					item.m_items = ItemConverter.convertAlbums(albums);
					item.m_id = p_action.m_userId;
					item.m_hasMoreItems = albums.getNext() != null && albums.getNext().length() != 0; 
					RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserAlbumsErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}
	
	/**
	 * Fetches one page of a user's artists. The item holds the converted artists and the same
	 * next-link rule for more pages.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserArtistsAction(final LookupUserArtistsAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserArtistsErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/artists", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerArtists> reader = new DeezerDataReader<DeezerArtists>(DeezerArtists.class);
				try
				{
					DeezerArtists artists = reader.read(p_jsonResults);
					UserArtistsItem item = new UserArtistsItem();
					item.m_items = ItemConverter.convertArtists(artists);
					item.m_id = p_action.m_userId;
					item.m_hasMoreItems = artists.getNext() != null && artists.getNext().length() != 0; 
					RemoteCoreService.getInstance().getEventBus().post(new UserArtistsReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserArtistsErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserArtistsErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}
	
	/**
	 * Fetches one page of the user's personal_songs. The track array is taken from the reply's
	 * data and converted with convertTrackstoItem.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserPersonalTracksAction(final LookupUserPersonalTracksAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/personal_songs", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerTracks> reader = new DeezerDataReader<DeezerTracks>(DeezerTracks.class);
				try
				{
					DeezerTracks tracks = reader.read(p_jsonResults);
					UserPersonalTracksItem item = new UserPersonalTracksItem();
					item.m_items = ItemConverter.convertTrackstoItem(tracks.getData());
					item.m_id = p_action.m_userId;
					item.m_hasMoreItems = tracks.getNext() != null && tracks.getNext().length() != 0; 
					RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserPersonalTracksErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}	
	
	/**
	 * Fetches one page of the user's history and converts its tracks the same way as the personal
	 * tracks.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserHistoryAction(final LookupUserHistoryAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserHistoryErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
	
		Bundle params = new Bundle();
		params.putString("index", Integer.toString(p_action.m_index));
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/history", params);
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerTracks> reader = new DeezerDataReader<DeezerTracks>(DeezerTracks.class);
				try
				{
					DeezerTracks tracks = reader.read(p_jsonResults);
					UserHistoryItem item = new UserHistoryItem();
					item.m_items = ItemConverter.convertTrackstoItem(tracks.getData());
					item.m_id = p_action.m_userId;
					item.m_hasMoreItems = tracks.getNext() != null && tracks.getNext().length() != 0; 
					RemoteCoreService.getInstance().getEventBus().post(new UserHistoryReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserHistoryErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserHistoryErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}	
		
	
	/**
	 * Fetches the user's radios in a single request with no index, so the item has no next-page
	 * flag or total.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserRadiosAction(final LookupUserRadiosAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserRadiosErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/radios", new Bundle());
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerRadios> reader = new DeezerDataReader<DeezerRadios>(DeezerRadios.class);
				try
				{
					DeezerRadios radios = reader.read(p_jsonResults);
					UserRadiosItem item = new UserRadiosItem();
					item.m_items = ItemConverter.convertRadiosList(radios);
					item.m_id = p_action.m_userId;
					RemoteCoreService.getInstance().getEventBus().post(new UserRadiosReceivedEvent(p_action.m_userId, item));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserRadiosErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserRadiosErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});	
	}
	
	/**
	 * Fetches the logged-in user through user/me. This is the request checkSessionState triggers
	 * when the core has no user id. Every failure posts a UserDetailsErrorEvent with no detail.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLookupUserAction(final LookupUserAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new UserDetailsErrorEvent());
			return;
		}
		
		DeezerRequest request = new DeezerRequest("user/me", new Bundle());
		request.setId("me");

		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				DeezerDataReader<DeezerUser> reader = new DeezerDataReader<DeezerUser>(DeezerUser.class);
				try
				{
					DeezerUser deezerUser = reader.read(p_jsonResults);
					
					// Logs the user object through its own toString at debug level under the app
					// tag.
					Log.d(DeemoteGlobals.TAG, "Received user : " + deezerUser);
					
					RemoteCoreService.getInstance().getEventBus().post(new UserDetailsReceivedEvent(ItemConverter.convertUser(deezerUser)));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new UserDetailsErrorEvent());
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new UserDetailsErrorEvent());
			}
		});	
	}
	
	/**
	 * Adds tracks to the user's loved-tracks playlist in two steps. First it fetches the user's
	 * playlists and looks for the flagged one. Then it posts the track ids to that playlist's
	 * tracks endpoint. The request fails if no flagged playlist is found.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onAddTracksToLovedTracksAction(final AddTracksToLovedTracksAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, "invalid session"));
			return;
		}
		
		DeezerRequest request = new DeezerRequest("user/" + p_action.m_userId + "/playlists", new Bundle());
		request.setId(p_action.m_userId);
	
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, final Object p_requestId)
			{
				try
				{
					DeezerDataReader<DeezerPlaylist> readerp = new ListDeezerDataReader<DeezerPlaylist>(DeezerPlaylist.class);
					List<DeezerPlaylist> listPlaylists = readerp.readList(p_jsonResults);
				
					// Unlike the loved-tracks lookup, no index is sent, so only the page returned
					// by default is scanned. If no playlist in it is flagged, an add error is
					// posted after the loop.
					for(final DeezerPlaylist p : listPlaylists)
					{
						if(p.isIs_loved_track() == true)
						{
							// Joins the ids with commas and no trailing separator, the same way as
							// in onAddTrackToPlaylistAction.
							String tracksIdArg = "";
							for(int i = 0; i < p_action.m_tracksIds.size(); i++)
							{
								tracksIdArg += p_action.m_tracksIds.get(i);
								if((i + 1) < p_action.m_tracksIds.size())
									tracksIdArg += ",";
							}
							Bundle items = new Bundle();
							items.putString("songs", tracksIdArg);
							DeezerRequest request = new DeezerRequest("playlist/" + p.getId() + "/tracks", items, "POST");
							request.setId(p.getId());
							
							m_deezerConnect.requestAsync(request, new DeezerRequestListener()
							{
								@Override
								public void onComplete(String p_jsonResults, Object p_requestId)
								{
									try
									{
										// Success is recognised only from a reply body equal to
										// "true", ignoring case. Any other body is passed back as
										// the error message.
										if(p_jsonResults.equalsIgnoreCase("true"))
											RemoteCoreService.getInstance().getEventBus().post(new TracksAddedToLovedTracksEvent(p_action.m_tracksIds));
										else
											RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, p_jsonResults));
									}
									catch (Exception ex)
									{
										handleError(ex);
										ex.printStackTrace();
										RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, ex.toString()));
									}									
								}

								@Override
								public void onException(Exception p_exception, Object p_requestId)
								{
									handleError(p_exception);
									// A DeezerError whose message contains "already exists" is
									// reported as a distinct event, so the UI can treat a
									// duplicate as its own outcome rather than a failure.
									if(p_exception instanceof DeezerError && ((DeezerError) p_exception).getMessage().contains("already exists"))
										RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksAlreadyExistsEvent());
									else
										RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, p_exception.toString()));
								}
							});
							
							return;
						}
					}
					RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, "no loved tracks playlist"));
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new LovedTracksLookupErrorEvent(p_action.m_userId, ex.toString()));
				}									
			}
	
			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				RemoteCoreService.getInstance().getEventBus().post(new AddTracksToLovedTracksErrorEvent(p_action.m_userId, p_exception.toString()));
			}
		});
	}

	
	/**
	 * Appends the action's tracks to the given playlist with a POST to playlist/<id>/tracks. Every
	 * failure posts AddTracksToPlaylistsErrorEvent, which carries no detail, except the "already
	 * exists" case, which has its own event.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onAddTrackToPlaylistAction(final AddTrackToPlaylistAction p_action)
	{
		if(m_deezerConnect.isSessionValid() == false)
		{
			RemoteCoreService.getInstance().getEventBus().post(new AddTracksToPlaylistsErrorEvent());
			return;
		}

		// Builds the songs parameter as a comma-separated id list. For ids 12, 34 and 56 it yields
		// "12,34,56". An empty list yields an empty string, and the request is still sent.
		String tracksIdArg = "";
		for(int i = 0; i < p_action.m_tracksIds.size(); i++)
		{
			tracksIdArg += p_action.m_tracksIds.get(i);
			if((i + 1) < p_action.m_tracksIds.size())
				tracksIdArg += ",";
		}
		Bundle items = new Bundle();
		items.putString("songs", tracksIdArg);
		DeezerRequest request = new DeezerRequest("playlist/" + p_action.m_playlistId + "/tracks", items, "POST");
		request.setId(p_action.m_playlistId);
		
		m_deezerConnect.requestAsync(request, new DeezerRequestListener()
		{
			@Override
			public void onComplete(String p_jsonResults, Object p_requestId)
			{
				try
				{
					// As with the loved tracks, only a body of "true", ignoring case, counts as
					// success; the success event repeats the playlist id and track ids from the
					// action.
					if(p_jsonResults.equalsIgnoreCase("true"))
						RemoteCoreService.getInstance().getEventBus().post(new TracksAddedToPlaylistsEvent(p_action.m_playlistId, p_action.m_tracksIds));
					else
						RemoteCoreService.getInstance().getEventBus().post(new AddTracksToPlaylistsErrorEvent());
				}
				catch (Exception ex)
				{
					handleError(ex);
					ex.printStackTrace();
					RemoteCoreService.getInstance().getEventBus().post(new AddTracksToPlaylistsErrorEvent());
				}									
			}

			@Override
			public void onException(Exception p_exception, Object p_requestId)
			{
				handleError(p_exception);
				// Matching on the message text is the only way shown here to tell a duplicate
				// track apart from other API errors.
				if(p_exception instanceof DeezerError && ((DeezerError) p_exception).getMessage().contains("already exists"))
					RemoteCoreService.getInstance().getEventBus().post(new TrackAlreadyInPlaylistEvent());
				else
					RemoteCoreService.getInstance().getEventBus().post(new AddTracksToPlaylistsErrorEvent());
			}
		});
	}	
	
	/**
	 * Common logging point for every failure in this class; it writes the exception with its stack
	 * trace to the error log under the app tag. Being protected, it can be overridden to change
	 * how every handler's errors are reported.
	 */
	protected void handleError(Exception p_exception)
	{
		Log.e(DeemoteGlobals.TAG, "Exception during a query to Deezer services. ", p_exception);
	}
	
	
	/**
	 * Base for all request callbacks here: onComplete does nothing and onException only logs.
	 * Every anonymous subclass in this class overrides both methods and posts its own events. As a
	 * non-static inner class, it calls the enclosing object's handleError.
	 */
	private class DeezerRequestListener implements RequestListener
	{
		@Override
		public void onComplete(String p_jsonResults, final Object p_requestId)
		{}

		@Override
		public void onException(Exception p_exception, Object p_requestId)
		{
			handleError(p_exception);
		}
	}
	
	/**
	 * Starts null and is always set by the constructor through resetDeezerConnect;
	 * resetDeezerConnect replaces it, and handlers read it again each time they run.
	 */
	private DeezerConnect m_deezerConnect = null;
	private Deemote m_application;
	/**
	 * Built once in the constructor with fixed timeouts and used only for picture downloads.
	 */
	private OkHttpClient m_okHttpClient;
	/**
	 * Guards every access to m_picturesBeingRetrievedMap; isRetrievingPicture and pictureRetrieved
	 * are the only places that take it.
	 */
	private Lock m_picturesBeingRetrievedLock;
	/**
	 * Keys are raw picture references plus the size ordinal for downloads currently in progress. A
	 * key is present from a successful isRetrievingPicture until the matching pictureRetrieved.
	 */
	private HashMap<String, String> m_picturesBeingRetrievedMap;
	
	/**
	 * Time in milliseconds of the last login screen opened by checkSessionState. Starting at 0
	 * lets the first invalid-session check through.
	 */
	private long m_lastCheckTime = 0;
}
