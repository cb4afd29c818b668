package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.melritia.remotecore.actions.MoveQueueItemAction;
import com.melritia.remotecore.actions.RemoveQueueItemAction;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueueActivityTest {

	private static String row(ListView list, int i) {
		return ((ItemsArrayAdapter.Item) list.getAdapter().getItem(i)).m_playerItem.m_name;
	}

	/** A gesture on the list: down at the first point, moves through the others 10 ms apart, up at the last. */
	private static void gesture(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 5, action, xy[i], xy[i + 1], 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Job 3: the queue moves a track dragged by its icon, and removes a track flung sideways. */
	@Test
	public void queueReordersByDragAndRemovesByFling() throws Exception {
		Screens.startCore();
		final FakeServices fake = FakeServices.start();
		fake.signInAndConnect();
		Intent intent = new Intent().putExtra(Screens.app().getString(R.string.intent_item_class_name), QueueItem.class.getSimpleName());
		QueueActivity activity = Screens.open(QueueActivity.class, intent);
		final ListView list = (ListView) activity.findViewById(R.id.itemsListView);
		Host.runUntil(() -> list.getAdapter().getCount() == 5, 5000);
		Screens.shoot(activity, "queue");

		View first = list.getChildAt(0);
		View icon = first.findViewById(R.id.ItemIconImageView);
		float x = icon.getLeft() + icon.getWidth() / 2f;
		float y0 = first.getTop() + first.getHeight() / 2f;
		float y2 = list.getChildAt(2).getTop() + first.getHeight() / 2f;
		gesture(list, x, y0, x, y0 + 20, x, y2, x, y2);
		Host.run();
		assertEquals("Track 1", row(list, 2));
		assertEquals("Track 2", row(list, 0));
		MoveQueueItemAction move = fake.last(MoveQueueItemAction.class);
		assertNotNull(move);
		assertEquals(0, move.m_position);
		assertEquals(2, move.m_newPosition);

		float y1 = list.getChildAt(1).getTop() + first.getHeight() / 2f;
		gesture(list, 100, y1, 140, y1, 200, y1, 260, y1, 300, y1);
		Host.run();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Track 1", row(list, 1));
		assertEquals(1, fake.last(RemoveQueueItemAction.class).m_position);
		Screens.shoot(activity, "queue_after");
	}
}
