package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.lib.Action;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remoteui.actions.UiInitMenuDrawerSyncAction;
import com.melritia.remoteui.actions.UpdateMenuAction;
import com.melritia.remoteui.arrayadapters.MenuArrayAdapter;
import com.melritia.remoteui.events.MenuUpdateRequiredEvent;
import com.melritia.remoteui.events.UiMenuDrawerItemSelectedSyncEvent;
import com.melritia.remoteui.types.MenuDrawerDetailsItem;
import com.melritia.remoteui.types.MenuDrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainRemoteActivityTest {

	/** Job 1: the main remote with its drawer; each drawer item opens its screen; a list screen's mini player opens the main remote. */
	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		Screens.startCore();
		FakeServices.start().signInAndConnect();
		MainRemoteActivity activity = Screens.open(MainRemoteActivity.class, new Intent());
		assertEquals("Track 1", ((TextView) activity.findViewById(R.id.trackNameTextView)).getText().toString());
		Screens.shoot(activity, "main_remote");

		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
		drawerLayout.openDrawer(GravityCompat.START);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Screens.shoot(activity, "main_remote_drawer");

		String[] expected = {
				"Playing now -> " + activity.getString(R.string.main_activity),
				"Library -> " + activity.getString(R.string.library_activity),
				"Search -> " + activity.getString(R.string.search_activity),
				"Queue -> " + activity.getString(R.string.queue_activity) + " QueueItem",
				"Radios -> " + activity.getString(R.string.radios_activity) + " RadiosItem",
				"Loved tracks -> " + activity.getString(R.string.loved_tracks_activity) + " LovedTracksItem",
				"My computers -> " + activity.getString(R.string.computers_activity),
				"Settings -> " + Preferences.class.getName(),
				"Help -> help dialog" };
		String names = "";
		for (String line : expected)
			names += line.substring(0, line.indexOf(" -> ")) + " ";
		ListView drawer = (ListView) activity.findViewById(R.id.drawerListView);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			// Only the remote's own items: the app adds its own through its plug-in.
			if (!(item instanceof MenuDrawerItem) || !names.contains(((MenuDrawerItem) item).getName() + " "))
				continue;
			drawer.performItemClick(null, i, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			String what = intent != null ? intent.getComponent().getClassName()
					: activity.getString(R.string.help_text).equals(shownDialogMessage()) ? "help dialog" : null;
			if (intent != null && intent.hasExtra(activity.getString(R.string.intent_item_class_name)))
				what += " " + intent.getStringExtra(activity.getString(R.string.intent_item_class_name));
			opened.add(((MenuDrawerItem) item).getName() + " -> " + what);
		}
		assertEquals(Arrays.asList(expected), opened);

		// The mini player of a list screen opens the main remote.
		Intent radiosIntent = new Intent().putExtra(activity.getString(R.string.intent_item_class_name), "RadiosItem");
		RadiosActivity radios = Screens.open(RadiosActivity.class, radiosIntent);
		radios.findViewById(R.id.miniStateFragment).performClick();
		assertEquals(activity.getString(R.string.main_activity), shadowOf(radios).getNextStartedActivity().getComponent().getClassName());
	}

	/** A plug-in of the drawer, as the app's Application is. */
	public static class Plugin {
		public List<Integer> m_selected = new ArrayList<Integer>();

		@Action
		public void onUiInitMenuDrawerSyncAction(UiInitMenuDrawerSyncAction action) {
			action.m_menuArrayAdapter.addItem(new MenuDrawerDetailsItem(R.drawable.ic_action_user_black, "Account", "Ann", 77, 3000));
			action.m_menuArrayAdapter.addItem(new MenuDrawerItem(R.drawable.ic_action_playback_play_black, "Flow", 78, 200));
		}

		@Action
		public void onUiMenuDrawerItemSelectedSyncEvent(UiMenuDrawerItemSelectedSyncEvent event) {
			m_selected.add(event.m_actionId);
		}

		@Action
		public void onMenuUpdateRequiredEvent(MenuUpdateRequiredEvent event) {
			((MenuDrawerDetailsItem) event.m_menuArrayAdapter.getItemFromActionId(77)).setDetails("Bob");
			event.m_menuArrayAdapter.notifyDataSetChanged();
		}
	}

	/** The drawer takes a plug-in's items in the order of their positions, hands it their clicks, and has it update them on UpdateMenuAction. */
	@Test
	public void drawerTakesPluginItems() throws Exception {
		Screens.startCore();
		Plugin plugin = new Plugin();
		SyncActionBus.getDefault().register(plugin);
		MainRemoteActivity activity = Screens.open(MainRemoteActivity.class, new Intent());
		ListView drawer = (ListView) activity.findViewById(R.id.drawerListView);
		List<String> known = Arrays.asList("Playing now", "Flow", "Library", "Search", "Queue", "Radios", "Loved tracks", "-", "My computers", "Account", "Settings", "Help");
		List<String> names = new ArrayList<String>();
		int flow = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			Object item = drawer.getAdapter().getItem(i);
			String name = item instanceof MenuDrawerItem ? ((MenuDrawerItem) item).getName() : "-";
			if (known.contains(name))
				names.add(name);
			if ("Flow".equals(name))
				flow = i;
		}
		assertEquals(known, names);

		drawer.performItemClick(null, flow, flow);
		assertEquals("[78]", plugin.m_selected.toString());

		RemoteCoreService.getInstance().getEventBus().post(new UpdateMenuAction());
		Host.run();
		MenuArrayAdapter adapter = (MenuArrayAdapter) drawer.getAdapter();
		assertEquals("Bob", ((MenuDrawerDetailsItem) adapter.getItemFromActionId(77)).getDetails());
	}

	private static String shownDialogMessage() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
