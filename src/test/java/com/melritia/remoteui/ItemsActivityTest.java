package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.actions.LookupUserPlaylistsAction;
import com.melritia.remotecore.types.UserPlaylistsItem;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsActivityTest {

	private static String row(ListView list, int i) {
		return ((ItemsArrayAdapter.Item) list.getAdapter().getItem(i)).m_playerItem.m_name;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Job 2: the list shows the core's user playlists, loads the next page at the end, and reloads on pull. */
	@Test
	public void listShowsPagesAndRefreshesOnPull() throws Exception {
		Screens.startCore();
		final FakeServices fake = FakeServices.start();
		fake.signInAndConnect();
		// The sign-in brings the first page of the user's playlists into the core.
		final UserPlaylistsItem playlists = new UserPlaylistsItem();
		playlists.m_id = "u1";
		Host.runUntil(() -> ItemsHelper.getItems(playlists, false) != null && ItemsHelper.getItems(playlists, false).size() == 25, 5000);
		final ItemsActivity activity = Screens.open(ItemsActivity.class, new Intent());
		final ListView list = (ListView) activity.findViewById(R.id.itemsListView);
		// The first showing asks for the next page.
		Host.runUntil(() -> list.getAdapter().getCount() == 50, 5000);
		assertEquals("Playlist 0", row(list, 0));
		Screens.shoot(activity, "items_playlists");

		list.setSelection(49);
		Host.runUntil(() -> list.getAdapter().getCount() == 60, 5000);
		assertEquals("Playlist 59", row(list, 59));

		fake.m_playlistsVersion = 2;
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View pull = (View) list.getParent();
		touch(pull, MotionEvent.ACTION_DOWN, 100, 10);
		for (int y = 20; y <= 400; y += 20)
			touch(pull, MotionEvent.ACTION_MOVE, 100, y);
		touch(pull, MotionEvent.ACTION_UP, 100, 400);
		Screens.shoot(activity, "items_pull");
		Host.runUntil(() -> list.getAdapter().getCount() > 0 && row(list, 0).endsWith("v2"), 5000);
		assertEquals("Playlist 0 v2", row(list, 0));
		int firstPages = 0;
		for (Object action : fake.m_actions)
			if (action instanceof LookupUserPlaylistsAction && ((LookupUserPlaylistsAction) action).m_index == 0)
				firstPages++;
		assertTrue(firstPages >= 2);
	}
}
