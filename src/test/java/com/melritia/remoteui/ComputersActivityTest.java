package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melritia.remotecore.actions.RemoveClientAction;
import com.melritia.remotecore.types.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputersActivityTest {

	private static void swipe(ListView list, int row) {
		float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		float[] xs = { 40, 100, 180, 260, 300 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, xs[i], y, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String name(ListView list, int i) {
		return ((Client) list.getAdapter().getItem(i)).m_name;
	}

	/** Computers: a swiped computer leaves the list with an undo; undo brings it back; once the undo times out, it is removed for good. */
	@Test
	public void swipeDeletesWithUndo() throws Exception {
		Screens.startCore();
		FakeServices fake = FakeServices.start();
		ComputersActivity activity = Screens.open(ComputersActivity.class, new Intent());
		ListView list = (ListView) activity.findViewById(R.id.computersListView);
		assertEquals(2, list.getAdapter().getCount());

		swipe(list, 1);
		assertEquals(1, list.getAdapter().getCount());
		ArrayList<View> undo = new ArrayList<View>();
		for (View window : ItemPopupTest.windows())
			window.findViewsWithText(undo, "Undo", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, undo.size());
		Screens.shoot(activity, "computers_deleted");
		undo.get(0).performClick();
		Host.run();
		assertEquals("Living room", name(list, 1));

		swipe(list, 1);
		Host.run();
		assertNull(fake.last(RemoveClientAction.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.run();
		assertEquals("c2", fake.last(RemoveClientAction.class).m_clientId);
	}
}
