package com.melritia.remoteui;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.ClientIsConnectedSyncAction;
import com.melritia.remotecore.actions.GetClientsListSyncAction;
import com.melritia.remotecore.actions.GetCurrentClientSyncAction;
import com.melritia.remotecore.actions.GetQueueAction;
import com.melritia.remotecore.actions.LookupArtistAction;
import com.melritia.remotecore.actions.LookupLovedTracksAction;
import com.melritia.remotecore.actions.LookupRadiosAction;
import com.melritia.remotecore.actions.LookupRelatedArtistsAction;
import com.melritia.remotecore.actions.LookupUserPlaylistsAction;
import com.melritia.remotecore.actions.SearchTrackAction;
import com.melritia.remotecore.events.ArtistReceivedEvent;
import com.melritia.remotecore.events.ClientConnectedEvent;
import com.melritia.remotecore.events.LovedTracksReceivedEvent;
import com.melritia.remotecore.events.PlayerStateReceivedEvent;
import com.melritia.remotecore.events.QueueReceivedEvent;
import com.melritia.remotecore.events.RadiosReceivedEvent;
import com.melritia.remotecore.events.RelatedArtistsReceivedEvent;
import com.melritia.remotecore.events.TrackSearchResultsEvent;
import com.melritia.remotecore.events.UserDetailsReceivedEvent;
import com.melritia.remotecore.events.UserPlaylistsReceivedEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.Client;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.RadioItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remotecore.types.TrackSearchItem;
import com.melritia.remotecore.types.UserItem;
import com.melritia.remotecore.types.UserPlaylistsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import standin.Host;

/**
 * Plays, for the tests, the layers under the screens that the core asks for data: the music
 * service (user playlists in pages of 25, artist, related artists, search, radios, loved tracks)
 * and the computer (a connected player with a queue). It records every action and event on the bus.
 */
public class FakeServices {
	public static final int PLAYLISTS = 60;
	public final List<Object> m_actions = Collections.synchronizedList(new ArrayList<Object>());
	public int m_playlistsVersion = 1;

	public static FakeServices start() {
		FakeServices fake = new FakeServices();
		RemoteCoreService.getInstance().getEventBus().register(fake);
		SyncActionBus.getDefault().register(fake);
		return fake;
	}

	/** The signed-in user and the connected computer, playing the first track. */
	public void signInAndConnect() throws Exception {
		UserItem user = new UserItem();
		user.m_id = "u1";
		user.m_name = "Ann";
		post(new UserDetailsReceivedEvent(user));
		post(new ClientConnectedEvent("c1"));
		// The connection resets the player state: the state comes after it.
		Host.runUntil(() -> "c1".equals(ConnectionHelper.getLastClientId()), 5000);
		Thread.sleep(100);
		PlayerStateReceivedEvent state = new PlayerStateReceivedEvent();
		state.m_status.m_status = PlayerState.PlayerStatePlaying;
		state.m_status.m_trackId = "t1";
		state.m_status.m_trackName = "Track 1";
		state.m_status.m_artistName = "Artist 1";
		state.m_status.m_duration = 200;
		state.m_status.m_position = 20;
		state.m_status.m_prevEnabled = state.m_status.m_nextEnabled = state.m_status.m_likeEnabled = true;
		state.m_status.m_dislikeEnabled = state.m_status.m_shuffleEnabled = state.m_status.m_repeatEnabled = true;
		post(state);
	}

	private static void post(Object event) {
		RemoteCoreService.getInstance().getEventBus().post(event);
	}

	/**
	 * Answers a lookup a moment later: the app's own layers, which are not connected to these fakes,
	 * answer first with their error (not connected, invalid session), and this answer then stands.
	 */
	private static void answer(Object event) {
		try {
			Thread.sleep(300);
		}
		catch (InterruptedException e) {
		}
		post(event);
	}

	public static TrackItem track(int i) {
		TrackItem track = new TrackItem();
		track.m_id = "t" + i;
		track.m_name = "Track " + i;
		track.m_duration = 180 + i;
		track.m_removableFromQueue = true;
		track.m_album = new AlbumItem();
		track.m_album.m_id = "al" + i;
		track.m_album.m_name = "Album " + i;
		track.m_album.m_artist = new ArrayList<ArtistItem>();
		track.m_album.m_artist.add(artist(i));
		return track;
	}

	public static ArtistItem artist(int i) {
		ArtistItem artist = new ArtistItem();
		artist.m_id = "ar" + i;
		artist.m_name = "Artist " + i;
		return artist;
	}

	private static List<PlayerItem> tracks(int count) {
		List<PlayerItem> tracks = new ArrayList<PlayerItem>();
		for (int i = 1; i <= count; i++)
			tracks.add(track(i));
		return tracks;
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onAnyEvent(Object event) {
		m_actions.add(event);
	}

	/** The last recorded action or event of that class, or null. */
	public <T> T last(Class<T> type) {
		synchronized (m_actions) {
			for (int i = m_actions.size() - 1; i >= 0; i--)
				if (type.isInstance(m_actions.get(i)))
					return type.cast(m_actions.get(i));
		}
		return null;
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLookupUserPlaylistsAction(LookupUserPlaylistsAction action) {
		UserPlaylistsItem page = new UserPlaylistsItem();
		page.m_id = action.m_userId;
		page.m_items = new ArrayList<PlayerItem>();
		for (int i = action.m_index; i < Math.min(action.m_index + 25, PLAYLISTS); i++) {
			PlaylistItem playlist = new PlaylistItem();
			playlist.m_id = "p" + i;
			playlist.m_name = "Playlist " + i + (m_playlistsVersion > 1 ? " v" + m_playlistsVersion : "");
			page.m_items.add(playlist);
		}
		page.m_totalSize = PLAYLISTS;
		page.m_hasMoreItems = action.m_index + 25 < PLAYLISTS;
		answer(new UserPlaylistsReceivedEvent(action.m_userId, page));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onGetQueueAction(GetQueueAction action) {
		QueueItem queue = new QueueItem();
		queue.m_items = tracks(5);
		queue.m_totalSize = 5;
		answer(new QueueReceivedEvent(action.m_index, queue));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLookupRadiosAction(LookupRadiosAction action) {
		RadiosItem radios = new RadiosItem();
		radios.m_items = new ArrayList<PlayerItem>();
		for (int i = 1; i <= 3; i++) {
			RadioItem radio = new RadioItem();
			radio.m_id = "r" + i;
			radio.m_name = "Radio " + i;
			radios.m_items.add(radio);
		}
		answer(new RadiosReceivedEvent(radios));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLookupLovedTracksAction(LookupLovedTracksAction action) {
		LovedTracksItem loved = new LovedTracksItem();
		loved.m_id = "loved";
		loved.m_name = "Loved tracks";
		loved.m_items = tracks(4);
		answer(new LovedTracksReceivedEvent(loved));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLookupArtistAction(LookupArtistAction action) {
		ArtistItem artist = artist(1);
		artist.m_id = action.m_artistId;
		artist.m_items = tracks(3);
		AlbumItem album = new AlbumItem();
		album.m_id = "al9";
		album.m_name = "Album 9";
		artist.m_items.add(album);
		answer(new ArtistReceivedEvent(action.m_artistId, artist));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLookupRelatedArtistsAction(LookupRelatedArtistsAction action) {
		List<PlayerItem> related = new ArrayList<PlayerItem>();
		for (int i = 2; i <= 5; i++)
			related.add(artist(i));
		answer(new RelatedArtistsReceivedEvent(action.m_artistId, related));
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onSearchTrackAction(SearchTrackAction action) {
		TrackSearchItem result = new TrackSearchItem();
		result.m_id = action.m_trackName;
		result.m_items = new ArrayList<PlayerItem>();
		for (PlayerItem track : tracks(6))
			if (track.m_name.contains(action.m_trackName))
				result.m_items.add(track);
		result.m_totalSize = result.m_items.size();
		answer(new TrackSearchResultsEvent(action.m_trackName, result, action.m_index));
	}

	@Action
	public void onGetClientsListSyncAction(GetClientsListSyncAction action) {
		action.m_clients = new ArrayList<Client>();
		for (String name : new String[] { "Office", "Living room" }) {
			Client client = new Client();
			client.m_name = name;
			client.m_uniqueId = "c" + (action.m_clients.size() + 1);
			action.m_clients.add(client);
		}
	}

	@Action
	public void onGetCurrentClientSyncAction(GetCurrentClientSyncAction action) {
		action.m_clientId = "c1";
	}

	@Action
	public void onClientIsConnectedSyncAction(ClientIsConnectedSyncAction action) {
		action.m_isConnected = true;
	}
}
