package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	private static Intent itemIntent(String className, String id, String name) {
		return new Intent()
				.putExtra(Screens.app().getString(R.string.intent_item_class_name), className)
				.putExtra(Screens.app().getString(R.string.intent_item_id), id)
				.putExtra(Screens.app().getString(R.string.intent_item_name), name);
	}

	/** The names in the list, once it holds at least count rows. */
	private static List<String> rows(final AbsListView list, final int count) throws Exception {
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= count, 5000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ItemsArrayAdapter.Item)
				names.add(((ItemsArrayAdapter.Item) item).m_playerItem.m_name);
			else if (item != null)
				names.add(item.toString());
		}
		return names;
	}

	/** The list view inside the pager's current page. */
	private static ListView pageList(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() - pager.getScrollX() == 0)
				return (ListView) page.findViewById(R.id.itemsListView);
		}
		return null;
	}

	/** Job 4: library tabs, artist with related artists, search, radios, loved tracks, computers and settings open with their content. */
	@Test
	public void screensOpenWithTheirContent() throws Exception {
		Screens.startCore();
		FakeServices fake = FakeServices.start();
		fake.signInAndConnect();

		LibraryActivity library = Screens.open(LibraryActivity.class, new Intent());
		ViewPager libraryPager = (ViewPager) library.findViewById(R.id.playlistsviewpager);
		assertEquals("Playlists", libraryPager.getAdapter().getPageTitle(libraryPager.getCurrentItem()));
		assertEquals("Playlist 0", rows(pageList(libraryPager), 25).get(0));
		Screens.shoot(library, "library");

		ArtistActivity artist = Screens.open(ArtistActivity.class, itemIntent(ArtistItem.class.getSimpleName(), "ar1", "Artist 1"));
		ViewPager artistPager = (ViewPager) artist.findViewById(R.id.artistviewpager);
		List<String> artistRows = rows(pageList(artistPager), 5);
		assertEquals("Artist 1", artistRows.get(0));
		assertTrue(artistRows.contains("Track 3") && artistRows.contains("Album 9"));
		Screens.shoot(artist, "artist");
		artistPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final AbsListView grid = (AbsListView) artist.findViewById(R.id.relatedArtistsGrid);
		Host.runUntil(() -> grid.getAdapter().getCount() >= 4 && grid.getChildCount() > 0, 5000);
		assertEquals("Artist 2", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
		Screens.shoot(artist, "artist_related");

		Intent searchIntent = new Intent().putExtra(Screens.app().getString(R.string.intent_search_string), "Track");
		SearchActivity search = Screens.open(SearchActivity.class, searchIntent);
		ViewPager searchPager = (ViewPager) search.findViewById(R.id.searchviewpager);
		assertEquals(6, rows(pageList(searchPager), 6).size());
		Screens.shoot(search, "search");

		RadiosActivity radios = Screens.open(RadiosActivity.class, itemIntent(RadiosItem.class.getSimpleName(), null, null));
		assertEquals("Radio 1", rows((ListView) radios.findViewById(R.id.itemsListView), 3).get(0));
		Screens.shoot(radios, "radios");

		LovedTracksActivity loved = Screens.open(LovedTracksActivity.class, itemIntent(LovedTracksItem.class.getSimpleName(), null, null));
		assertEquals(4, rows((ListView) loved.findViewById(R.id.itemsListView), 4).size());
		Screens.shoot(loved, "loved_tracks");

		ComputersActivity computers = Screens.open(ComputersActivity.class, new Intent());
		List<String> computerRows = rows((ListView) computers.findViewById(R.id.computersListView), 2);
		assertEquals(2, computerRows.size());
		Screens.shoot(computers, "computers");

		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference pauseOnCall = preferences.findPreference(preferences.getString(R.string.preferences_pause_on_incoming_call));
		assertFalse(pauseOnCall.isEnabled());
		assertEquals(preferences.getString(R.string.only_available_full_version), pauseOnCall.getSummary());
		Screens.shoot(preferences, "settings");
	}
}
