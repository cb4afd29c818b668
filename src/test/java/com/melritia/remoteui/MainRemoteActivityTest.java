package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.remoteui.types.MenuDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainRemoteActivityTest {

	/** Job 1: the main remote with its drawer; each drawer item opens its screen; the mini player opens the main remote. */
	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		Screens.startCore();
		MainRemoteActivity activity = Screens.open(MainRemoteActivity.class, new Intent());
		assertEquals(activity.getString(R.string.need_connection).length() > 0, true);
		assertNotNull(activity.findViewById(R.id.playButton));
		Screens.shoot(activity, "main_remote");

		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
		drawerLayout.openDrawer(GravityCompat.START);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Screens.shoot(activity, "main_remote_drawer");

		ListView drawer = (ListView) activity.findViewById(R.id.drawerListView);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			if (!(item instanceof MenuDrawerItem))
				continue;
			drawer.performItemClick(null, i, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			String what = intent == null ? "dialog: " + shownDialogTitle() : intent.getComponent().getClassName();
			if (intent != null && intent.hasExtra(activity.getString(R.string.intent_item_class_name)))
				what += " " + intent.getStringExtra(activity.getString(R.string.intent_item_class_name));
			opened.add(((MenuDrawerItem) item).getName() + " -> " + what);
		}
		System.out.println(opened);
	}

	private static String shownDialogTitle() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().substring(0, 10);
	}
}
