/*
 * Base of the remote's screens. Each screen's own layout is placed inside a menu drawer, whose
 * rows come from fixed items plus those that plug-ins add through the sync action bus. Drawer taps
 * and item events from lists and popups become screen launches or ConnectionHelper and ItemsHelper
 * calls, and those that need a computer are checked against the player state first. Outcome events
 * from the core are shown as croutons. The diagnostics and store dialogs are filled from sync
 * calls and refreshed by later events.
 */
package com.melritia.remoteui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melritia.Hermes.Hermes;
import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.RemoteCoreActivity;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.BuyStoreItemAction;
import com.melritia.remotecore.actions.DisplayErrorMsgAction;
import com.melritia.remotecore.actions.GetConnectionTestStatusSyncAction;
import com.melritia.remotecore.actions.GetDiagnosticDetailsAction;
import com.melritia.remotecore.actions.TestConnectionAction;
import com.melritia.remotecore.actions.UiAskBuyAction;
import com.melritia.remotecore.actions.UiAskRateAction;
import com.melritia.remotecore.events.AddTracksToLovedTracksAlreadyExistsEvent;
import com.melritia.remotecore.events.AddTracksToLovedTracksErrorEvent;
import com.melritia.remotecore.events.AddTracksToPlaylistsErrorEvent;
import com.melritia.remotecore.events.ConnectionTestStatusUpdatedEvent;
import com.melritia.remotecore.events.GetAvailableStoreItemsErrorEvent;
import com.melritia.remotecore.events.GotAvailableStoreItemsEvent;
import com.melritia.remotecore.events.ItemNotQueuedEvent;
import com.melritia.remotecore.events.ItemQueuedEvent;
import com.melritia.remotecore.events.StoreItemPurchaseFailedEvent;
import com.melritia.remotecore.events.StoreItemPurchasedEvent;
import com.melritia.remotecore.events.TrackAlreadyInPlaylistEvent;
import com.melritia.remotecore.events.TracksAddedToLovedTracksEvent;
import com.melritia.remotecore.events.TracksAddedToPlaylistsEvent;
import com.melritia.remotecore.events.UiAddFavoriteItemEvent;
import com.melritia.remotecore.events.UiAlbumItemEvent;
import com.melritia.remotecore.events.UiArtistItemEvent;
import com.melritia.remotecore.events.UiCantLaunchPlayerEvent;
import com.melritia.remotecore.events.UiPlayItemEvent;
import com.melritia.remotecore.events.UiPlayItemRadioEvent;
import com.melritia.remotecore.events.UiQueueItemEvent;
import com.melritia.remotecore.events.UiSearchItemEvent;
import com.melritia.remotecore.events.UiShareItemEvent;
import com.melritia.remotecore.events.UserDetailsErrorEvent;
import com.melritia.remotecore.events.UsersDontMatchEvent;
import com.melritia.remotecore.types.AlbumItem;
import com.melritia.remotecore.types.ArtistItem;
import com.melritia.remotecore.types.Client;
import com.melritia.remotecore.types.DiagnosticItem;
import com.melritia.remotecore.types.LovedTracksItem;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remotecore.types.QueueItem;
import com.melritia.remotecore.types.RadiosItem;
import com.melritia.remotecore.types.StoreItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remoteui.actions.UiInitMenuDrawerSyncAction;
import com.melritia.remoteui.actions.UpdateMenuAction;
import com.melritia.remoteui.arrayadapters.DiagnosticItemsArrayAdapter;
import com.melritia.remoteui.arrayadapters.MenuArrayAdapter;
import com.melritia.remoteui.arrayadapters.StoreItemsArrayAdapter;
import com.melritia.remoteui.events.MenuUpdateRequiredEvent;
import com.melritia.remoteui.events.UiMenuDrawerItemSelectedSyncEvent;
import com.melritia.remoteui.reminders.Buy;
import com.melritia.remoteui.reminders.Rate;
import com.melritia.remoteui.tools.CroutonStyles;
import com.melritia.remoteui.tools.Help;
import com.melritia.remoteui.types.MenuDrawerBaseItem;
import com.melritia.remoteui.types.MenuDrawerItem;

import java.util.ArrayList;
import java.util.Comparator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the remote's screens: puts the screen's layout in a menu drawer, runs the drawer's
 * actions, sends the volume keys to the computer and acts on the item events of lists and popups.
 */
public class RemoteUiBaseActivity extends RemoteCoreActivity
{
	/**
	 * Set while a screen shows its own volume dialog, so the volume keys do not show the volume
	 * message over it.
	 */
	public boolean m_preventVolumeDialog = false;

	/**
	 * Built in onCreate from the menu_drawer_activity layout, so these fields are usable only
	 * after super.onCreate has run in a subclass.
	 */
	protected DrawerLayout m_drawerLayout;
	protected ListView m_drawerListView;
	protected ActionBarDrawerToggle m_drawerToggle;
	protected MenuArrayAdapter m_menuArrayAdapter;
	/**
	 * Null until showDiagnostics first runs, and replaced each time the dialog opens. It stays set
	 * after the dialog closes, so later status events still refill it.
	 */
	private DiagnosticItemsArrayAdapter m_diagnosticItemsArrayAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must run first, since the action bar used below for the home button is set up by the
		// parent chain.
		super.onCreate(savedInstanceState);

		// The screen's own layout goes in the content frame, see setContentView.
		super.setContentView(R.layout.menu_drawer_activity);
		m_drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
		m_drawerListView = (ListView)findViewById(R.id.drawerListView);

		// The adapter is attached empty; refreshDrawer at the end of onCreate fills and sorts it.
		m_menuArrayAdapter = new MenuArrayAdapter(this);
		m_drawerListView.setAdapter(m_menuArrayAdapter);
		m_drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// The position indexes the adapter's sorted list, so it matches what the user
				// sees.
				MenuDrawerBaseItem item = m_menuArrayAdapter.getItem(position);
				// Separators do nothing.
				if (!(item instanceof MenuDrawerItem))
					return;
				// The drawer is closed before the action runs, so a screen opened by the action
				// does not appear under an open drawer.
				m_drawerLayout.closeDrawers();
				handleMenuItemClick(item.getActionId());
			}
		});

		// The toggle listens to the drawer to animate the home icon. With the home button enabled,
		// a tap on it reaches onOptionsItemSelected, where the toggle opens or closes the drawer.
		m_drawerToggle = new ActionBarDrawerToggle(this, m_drawerLayout, R.string.open_menu, R.string.close_menu);
		m_drawerLayout.addDrawerListener(m_drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// This runs last, once the adapter and its listener are in place.
		refreshDrawer();
	}

	/**
	 * Inflates the screen's layout into the drawer's content frame.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		// Precondition: onCreate must already have set the drawer layout, so subclasses call this
		// after super.onCreate. Before that, findViewById finds no contentFrame and removeAllViews
		// throws a NullPointerException.
		ViewGroup contentFrame = (ViewGroup)findViewById(R.id.contentFrame);
		// Clearing first makes a second call replace the screen's layout instead of stacking a new
		// one below it.
		contentFrame.removeAllViews();
		getLayoutInflater().inflate(layoutResID, contentFrame, true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// After the state is restored, syncState makes the home indicator match whether the drawer
		// is open.
		m_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		m_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		// Drops the croutons queued for this activity, so none is shown for a screen that is being
		// destroyed.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button opens and closes the drawer.
		if (m_drawerToggle.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Both the down and the up event of a handled key stop here, so the phone's own volume
		// does not change.
		if (handleKeyEvent(event.getKeyCode(), event.getAction()))
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The volume keys change the computer's volume while one is connected, and are consumed. Any
	 * other key, or no computer, leaves the key to the phone.
	 */
	public boolean handleKeyEvent(int keyCode, int action)
	{
		// Only the two volume keys are taken. Any other key returns false and takes its normal
		// route.
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		// Without a connected computer, the volume keys change the phone's volume as usual.
		if (!ConnectionHelper.isConnected())
			return false;

		// Only ACTION_DOWN sends a step, while the matching ACTION_UP is still consumed below. For
		// example, a press and release of volume up sends one VolumeUp; holding the key sends one
		// step per repeated down event.
		if (action == KeyEvent.ACTION_DOWN)
		{
			boolean up = (keyCode == KeyEvent.KEYCODE_VOLUME_UP);
			ConnectionHelper.sendAction(up ? PlayerActionType.PlayerActionTypeVolumeUp : PlayerActionType.PlayerActionTypeVolumeDown);
			if (!m_preventVolumeDialog)
			{
				// Clearing first makes quick repeated presses replace the message instead of
				// queueing one crouton per press.
				Crouton.clearCroutonsForActivity(this);
				showCrouton(getString(up ? R.string.volume_up : R.string.volume_down), CroutonStyles.INFO);
			}
		}
		return true;
	}

	public void showCrouton(String text, Style style)
	{
		// Croutons are queued per activity and shown in turn.
		Crouton.makeText(this, text, style).show();
	}

	/**
	 * Connects to the last computer; without one, opens the computers screen.
	 */
	public void connectToServer()
	{
		// The stored id decides: with none, the Computers screen is opened through the same path
		// as its drawer row.
		String clientId = ConnectionHelper.getLastClientId();
		if (clientId == null)
		{
			handleMenuItemClick(getResources().getInteger(R.integer.action_computers));
			return;
		}
		ConnectionHelper.connect(clientId);
	}

	public void connectToServer(Client client)
	{
		// The message is shown before connecting, as the connect call gives no result here.
		showCrouton(getString(R.string.connecting_to) + " " + client.m_name, CroutonStyles.INFO);
		ConnectionHelper.connect(client.m_uniqueId);
	}

	/**
	 * Fills the drawer again: the remote's own items, then those that plug-ins add through
	 * UiInitMenuDrawerSyncAction, in the order of their positions.
	 */
	public void refreshDrawer()
	{
		// Clearing first makes a refresh rebuild the list instead of adding a second copy of each
		// row.
		m_menuArrayAdapter.clear();
		// Positions are spaced with gaps so plug-ins can slot items in. For example, a plug-in
		// item at 200 sorts between Playing now (100) and Library (300).
		addDrawerItem(R.drawable.ic_action_music_1_black, R.string.playing_now, R.integer.action_playing_now, 100);
		addDrawerItem(R.drawable.ic_action_list_black, R.string.library, R.integer.action_library, 300);
		addDrawerItem(R.drawable.ic_action_search_black, R.string.search, R.integer.action_search, 400);
		addDrawerItem(R.drawable.ic_action_queue_black, R.string.queue, R.integer.action_queue, 500);
		addDrawerItem(R.drawable.ic_action_mic_black, R.string.radios, R.integer.action_radios, 600);
		addDrawerItem(R.drawable.ic_action_heart_black, R.string.loved_tracks, R.integer.action_loved_tracks, 700);
		// A plain MenuDrawerBaseItem at 1000 divides the music items from the computer and app
		// items; the click listener ignores it.
		m_menuArrayAdapter.addItem(new MenuDrawerBaseItem(0, 1000));
		addDrawerItem(R.drawable.ic_action_monitor_black, R.string.my_computers, R.integer.action_computers, 2000);
		addDrawerItem(R.drawable.ic_action_monitor_black, R.string.diagnostics, R.integer.action_diagnostics, 3000);
		addDrawerItem(R.drawable.ic_action_settings_black, R.string.settings, R.integer.action_settings, 4000);
		addDrawerItem(R.drawable.ic_action_help_black, R.string.help, R.integer.action_help, 5000);

		// Plug-ins get the adapter itself and add their rows to it during this call, before the
		// sort below.
		SyncActionBus.getDefault().call(new UiInitMenuDrawerSyncAction(m_menuArrayAdapter));

		// This sorts ascending by position. For example, Library (300) against Queue (500) gives
		// -200, so Library comes first.
		m_menuArrayAdapter.sort(new Comparator<MenuDrawerBaseItem>()
		{
			@Override
			public int compare(MenuDrawerBaseItem a, MenuDrawerBaseItem b)
			{
				return a.getPosition() - b.getPosition();
			}
		});
		// Notifies once, after all the adds and the sort, so the list redraws a single time.
		m_menuArrayAdapter.notifyDataSetChanged();
	}

	private void addDrawerItem(int iconId, int nameId, int actionIntegerId, int position)
	{
		// The action id is read from the same integer resources that handleMenuItemClick compares
		// against, so each row maps to its screen.
		m_menuArrayAdapter.addItem(new MenuDrawerItem(iconId, getString(nameId), getResources().getInteger(actionIntegerId), position));
	}

	/**
	 * Runs a drawer action: the remote's own ids open their screens, any other id is offered to the
	 * plug-ins through UiMenuDrawerItemSelectedSyncEvent.
	 */
	public void handleMenuItemClick(int actionId)
	{
		// Each id is compared with its integer resource in turn. An id matching none of them, such
		// as a plug-in's, falls through to the sync bus at the end.
		if (actionId == getResources().getInteger(R.integer.action_playing_now))
			startScreen(R.string.main_activity, null);
		else if (actionId == getResources().getInteger(R.integer.action_library))
			startScreen(R.string.library_activity, null);
		else if (actionId == getResources().getInteger(R.integer.action_search))
			startScreen(R.string.search_activity, null);
		else if (actionId == getResources().getInteger(R.integer.action_queue))
			startScreen(R.string.queue_activity, QueueItem.class.getSimpleName());
		else if (actionId == getResources().getInteger(R.integer.action_radios))
			startScreen(R.string.radios_activity, RadiosItem.class.getSimpleName());
		else if (actionId == getResources().getInteger(R.integer.action_loved_tracks))
			startScreen(R.string.loved_tracks_activity, LovedTracksItem.class.getSimpleName());
		else if (actionId == getResources().getInteger(R.integer.action_computers))
			startScreen(R.string.computers_activity, null);
		else if (actionId == getResources().getInteger(R.integer.action_diagnostics))
			showDiagnostics();
		else if (actionId == getResources().getInteger(R.integer.action_settings))
			startActivity(new Intent(this, Preferences.class));
		else if (actionId == getResources().getInteger(R.integer.action_help))
			Help.showHelp(this);
		else
			SyncActionBus.getDefault().call(new UiMenuDrawerItemSelectedSyncEvent(this, actionId));
	}

	/**
	 * Opens the screen whose class name is in the given string, unless it is this one.
	 */
	private void startScreen(int classNameId, String itemClassName)
	{
		// The screen's class name comes from a string resource. If it equals the running
		// activity's class, nothing is opened; for example, Library picked on the Library screen
		// does nothing.
		String className = getString(classNameId);
		if (getClass().getName().equals(className))
			return;

		Intent intent = new Intent();
		intent.setClassName(this, className);
		// The item class extra is added only for list screens such as Queue, Radios and Loved
		// tracks, which take their item kind from it.
		if (itemClassName != null)
			intent.putExtra(getString(R.string.intent_item_class_name), itemClassName);
		startActivity(intent);
	}

	private void startItemScreen(int classNameId, String itemClassName, String itemId, String itemName)
	{
		// Unlike startScreen, this always opens a new screen, even on a screen of the same class,
		// so an artist screen can open another artist.
		Intent intent = new Intent();
		intent.setClassName(this, getString(classNameId));
		intent.putExtra(getString(R.string.intent_item_class_name), itemClassName);
		intent.putExtra(getString(R.string.intent_item_id), itemId);
		intent.putExtra(getString(R.string.intent_item_name), itemName);
		startActivity(intent);
	}

	/**
	 * Playing, queueing and radios need a computer: without one, the user is told so.
	 */
	private boolean checkConnected()
	{
		// The player state is the test here, not ConnectionHelper.isConnected, which is what the
		// volume keys use.
		if (ItemsHelper.getPlayerState() == PlayerState.PlayerStateNotConnected)
		{
			showCrouton(getString(R.string.need_connection), CroutonStyles.ALERT);
			return false;
		}
		return true;
	}

	// MENU DRAWER
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateMenuAction(UpdateMenuAction action)
	{
		// The request is passed on to the sync bus together with this screen's adapter, so
		// plug-ins can change its rows.
		SyncActionBus.getDefault().call(new MenuUpdateRequiredEvent(m_menuArrayAdapter));
	}

	// ITEMS
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiPlayItemEvent(UiPlayItemEvent event)
	{
		// With no computer, a crouton is shown and nothing is sent.
		if (checkConnected())
			// only a track takes its list as context, as a tap on a row; anything else plays alone
			ConnectionHelper.playItem(event.m_position, event.m_playerItem, event.m_playerItem instanceof TrackItem ? event.m_contextItem : null);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiPlayItemRadioEvent(UiPlayItemRadioEvent event)
	{
		if (checkConnected())
			ConnectionHelper.playItemRadio(event.m_playerItem);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiQueueItemEvent(UiQueueItemEvent event)
	{
		// As with playing, only a track is queued with its list as context; m_last is passed
		// through as it is.
		if (checkConnected())
			ConnectionHelper.queueItem(event.m_playerItem, event.m_position, event.m_playerItem instanceof TrackItem ? event.m_contextPlayerItem : null, event.m_last);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiAddFavoriteItemEvent(UiAddFavoriteItemEvent event)
	{
		// Only tracks can be loved; any other item kind is ignored without a message.
		if (event.m_playerItem instanceof TrackItem)
			ItemsHelper.addTrackToLovedTracks((TrackItem)event.m_playerItem);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiArtistItemEvent(UiArtistItemEvent event)
	{
		// The artist's id and name travel as extras next to the item class name.
		startItemScreen(R.string.artist_activity, ArtistItem.class.getSimpleName(), event.m_artistId, event.m_artistName);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiAlbumItemEvent(UiAlbumItemEvent event)
	{
		// Albums open in the playlists screen, told by the AlbumItem class name which kind of item
		// to show.
		startItemScreen(R.string.playlists_activity, AlbumItem.class.getSimpleName(), event.m_albumId, event.m_albumName);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiSearchItemEvent(UiSearchItemEvent event)
	{
		Intent intent = new Intent();
		intent.setClassName(this, getString(R.string.search_activity));
		// The search screen gets the string as an extra and opens even when it is the current
		// screen.
		intent.putExtra(getString(R.string.intent_search_string), event.m_searchString);
		startActivity(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiShareItemEvent(UiShareItemEvent event)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		// Only the item's name is shared, as plain text with the app name as subject.
		intent.putExtra(Intent.EXTRA_TEXT, event.m_playerItem.m_name);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	// OUTCOMES
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onItemQueuedEvent(ItemQueuedEvent event)
	{
		// Outcome croutons follow one rule: CONFIRM for success, INFO for an item that was already
		// there, and ALERT for failure.
		showCrouton(getString(R.string.item_queued), CroutonStyles.CONFIRM);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onItemNotQueuedEvent(ItemNotQueuedEvent event)
	{
		showCrouton(getString(R.string.item_not_queued), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTracksAddedToLovedTracksEvent(TracksAddedToLovedTracksEvent event)
	{
		showCrouton(getString(R.string.added_to_loved_tracks), CroutonStyles.CONFIRM);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddTracksToLovedTracksAlreadyExistsEvent(AddTracksToLovedTracksAlreadyExistsEvent event)
	{
		showCrouton(getString(R.string.already_in_loved_tracks), CroutonStyles.INFO);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddTracksToLovedTracksErrorEvent(AddTracksToLovedTracksErrorEvent event)
	{
		showCrouton(getString(R.string.cant_add_to_loved_tracks), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTracksAddedToPlaylistsEvent(TracksAddedToPlaylistsEvent event)
	{
		showCrouton(getString(R.string.added_to_playlist), CroutonStyles.CONFIRM);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTrackAlreadyInPlaylistEvent(TrackAlreadyInPlaylistEvent event)
	{
		showCrouton(getString(R.string.already_in_playlist), CroutonStyles.INFO);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddTracksToPlaylistsErrorEvent(AddTracksToPlaylistsErrorEvent event)
	{
		showCrouton(getString(R.string.cant_add_to_playlist), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserDetailsErrorEvent(UserDetailsErrorEvent event)
	{
		showCrouton(getString(R.string.cant_get_user_details), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiCantLaunchPlayerEvent(UiCantLaunchPlayerEvent event)
	{
		showCrouton(getString(R.string.cant_launch_player), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUsersDontMatchEvent(UsersDontMatchEvent event)
	{
		// The player's user name is appended so the user can see which account the player uses.
		showCrouton(getString(R.string.users_dont_match) + ": " + event.m_playerUserName, CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisplayErrorMsgAction(DisplayErrorMsgAction action)
	{
		// AwaitingDisplayErrorMsg posts a kept message again once a screen is visible, so an error
		// raised while no screen was shown still lands here.
		showCrouton(action.m_msg, CroutonStyles.ALERT);
	}

	// DIAGNOSTICS
	/**
	 * Lists the connection tests' results and runs the tests again (push, server and device
	 * authentication, the last computer); the rows follow the tests. Tapping a row shows what is
	 * wrong there and how to fix it.
	 */
	public void showDiagnostics()
	{
		// The field is set before fillDiagnostics, which does nothing while the field is null.
		m_diagnosticItemsArrayAdapter = new DiagnosticItemsArrayAdapter(this);
		GetConnectionTestStatusSyncAction status = new GetConnectionTestStatusSyncAction();
		// The sync call fills m_connectionTestStatus in place. If it is left null, the list starts
		// empty and the status event fills it.
		SyncActionBus.getDefault().call(status);
		fillDiagnostics(status.m_connectionTestStatus);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.diagnostics);
		builder.setAdapter(m_diagnosticItemsArrayAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// This posts the tapped row's test type with this activity, so the details are
				// shown on this screen.
				RemoteCoreService.getInstance().getEventBus().post(
						new GetDiagnosticDetailsAction(m_diagnosticItemsArrayAdapter.getItem(which).m_type, RemoteUiBaseActivity.this));
			}
		});
		builder.setNegativeButton(R.string.ok, null);
		// The dialog is shown before the tests start, so their status events update the open list
		// through onConnectionTestStatusUpdatedEvent.
		builder.show();
		// the tests of the getting-started screen, and the computer's
		Hermes.testGcm(false);
		Hermes.testDeviceAuth();
		RemoteCoreService.getInstance().getEventBus().post(new TestConnectionAction());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onConnectionTestStatusUpdatedEvent(ConnectionTestStatusUpdatedEvent event)
	{
		// This arrives from each test run, including runs started elsewhere, and refills the last
		// diagnostics list even when its dialog is closed.
		fillDiagnostics(event.m_connectionTestStatus);
	}

	private void fillDiagnostics(ArrayList<DiagnosticItem> diagnosticItems)
	{
		// A status event before any dialog has opened, or one without results, leaves the list as
		// it is.
		if (m_diagnosticItemsArrayAdapter == null || diagnosticItems == null)
			return;
		// The list is replaced, not appended to, so the rows follow the latest test results.
		m_diagnosticItemsArrayAdapter.clear();
		for (DiagnosticItem diagnosticItem : diagnosticItems)
			m_diagnosticItemsArrayAdapter.addItem(diagnosticItem);
		m_diagnosticItemsArrayAdapter.notifyDataSetChanged();
	}

	// REMINDERS AND STORE
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiAskRateAction(UiAskRateAction action)
	{
		// Reminder requests come through the event bus, so whichever screen receives them shows
		// the dialog.
		Rate.displayRateAppDialog(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUiAskBuyAction(UiAskBuyAction action)
	{
		Buy.displayBuyAppDialog(this);
	}

	/**
	 * Lists the store's items; picking one starts its purchase.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotAvailableStoreItemsEvent(GotAvailableStoreItemsEvent event)
	{
		// Declared final so the click listener below can read it.
		final StoreItemsArrayAdapter storeItemsArrayAdapter = new StoreItemsArrayAdapter(this);
		for (StoreItem storeItem : event.m_items)
			storeItemsArrayAdapter.addItem(storeItem);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.contribute);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setAdapter(storeItemsArrayAdapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Dismissed before posting. For example, BillingMgr answers the one full_version
				// row with StoreItemPurchaseFailedEvent, which ends in the "purchase failed"
				// crouton below.
				dialog.dismiss();
				RemoteCoreService.getInstance().getEventBus().post(
						new BuyStoreItemAction(storeItemsArrayAdapter.getItem(which), RemoteUiBaseActivity.this));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetAvailableStoreItemsErrorEvent(GetAvailableStoreItemsErrorEvent event)
	{
		// Shown when the store's item listing fails.
		showCrouton(getString(R.string.store_unavailable), CroutonStyles.ALERT);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStoreItemPurchasedEvent(StoreItemPurchasedEvent event)
	{
		// Confirms a completed purchase.
		showCrouton(getString(R.string.thanks_for_contributing), CroutonStyles.CONFIRM);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStoreItemPurchaseFailedEvent(StoreItemPurchaseFailedEvent event)
	{
		// This is the end of every purchase when BillingMgr answers the request.
		showCrouton(getString(R.string.purchase_failed), CroutonStyles.ALERT);
	}
}
