package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.remotecore.actions.AddTracksToLovedTracksAction;
import com.melritia.remotecore.actions.PlayItemAction;
import com.melritia.remotecore.actions.PlayItemRadioAction;
import com.melritia.remotecore.actions.QueueItemAction;
import com.melritia.remotecore.types.LovedTracksItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemPopupTest {

	/** The window views the app has open, the newest last. */
	@SuppressWarnings("unchecked")
	static List<View> windows() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		java.lang.reflect.Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		return (List<View>) views.get(instance);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	/** Opens the first row's popup and taps the entry with that title. */
	private static void choose(ListView rows, String title, boolean shoot) throws Exception {
		rows.getChildAt(0).findViewById(R.id.overflowMenuImageView).performClick();
		Host.run();
		List<View> windows = windows();
		View popup = windows.get(windows.size() - 1);
		if (shoot)
			Screens.shoot(rows.getRootView(), "item_popup_row");
		ListView menu = findList(popup);
		if (shoot)
			Screens.shoot(menu, "item_popup");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(title)) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				Host.run();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** Job 5: each entry of a track's popup posts its event, and the base activity acts on it. */
	@Test
	public void popupEntriesAreActedOn() throws Exception {
		Screens.startCore();
		final FakeServices fake = FakeServices.start();
		fake.signInAndConnect();
		Intent intent = new Intent().putExtra(Screens.app().getString(R.string.intent_item_class_name), LovedTracksItem.class.getSimpleName());
		LovedTracksActivity activity = Screens.open(LovedTracksActivity.class, intent);
		final ListView rows = (ListView) activity.findViewById(R.id.itemsListView);
		Host.runUntil(() -> rows.getAdapter().getCount() == 4, 5000);

		choose(rows, activity.getString(R.string.play), true);
		Host.runUntil(() -> fake.last(PlayItemAction.class) != null, 2000);
		assertEquals("t1", fake.last(PlayItemAction.class).m_playerItem.m_id);
		assertTrue(fake.last(PlayItemAction.class).m_contextPlayerItem instanceof LovedTracksItem);

		choose(rows, activity.getString(R.string.add_to_queue), false);
		Host.runUntil(() -> fake.last(QueueItemAction.class) != null, 2000);
		assertTrue(fake.last(QueueItemAction.class).m_last);
		choose(rows, activity.getString(R.string.play_next), false);
		Host.runUntil(() -> !fake.last(QueueItemAction.class).m_last, 2000);
		assertFalse(fake.last(QueueItemAction.class).m_last);

		choose(rows, activity.getString(R.string.track_radio), false);
		Host.runUntil(() -> fake.last(PlayItemRadioAction.class) != null, 2000);
		assertEquals("t1", fake.last(PlayItemRadioAction.class).m_playerItem.m_id);

		choose(rows, activity.getString(R.string.add_to_loved_tracks), false);
		Host.runUntil(() -> fake.last(AddTracksToLovedTracksAction.class) != null, 2000);
		assertEquals("t1", fake.last(AddTracksToLovedTracksAction.class).m_tracksIds.get(0));

		choose(rows, activity.getString(R.string.go_to_album), false);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.playlists_activity), album.getComponent().getClassName());
		assertEquals("al1", album.getStringExtra(activity.getString(R.string.intent_item_id)));

		choose(rows, activity.getString(R.string.search_by_name), false);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.search_activity), search.getComponent().getClassName());
		assertEquals("Track 1", search.getStringExtra(activity.getString(R.string.intent_search_string)));

		choose(rows, activity.getString(R.string.share), false);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("Track 1", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
