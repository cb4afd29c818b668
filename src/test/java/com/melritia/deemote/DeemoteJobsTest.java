/*
 * Drives the app end to end under Robolectric, starting from MainActivity with MusicApi,
 * RelayServer, PushServer and Host running. Each test moves through screens by drawer actions, row
 * taps, popups and dialogs, then asserts what lists, croutons, dialogs and a paired Computer come
 * to show. Opened screens sit on the m_screens stack; launched pauses and stops the top one before
 * building the next, and back destroys the top and restarts the one below, so only the top screen
 * is resumed. Waits go through Host.runUntil with a condition and a limit, and its boolean result
 * is asserted.
 */
package com.melritia.deemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.SessionStore;
import com.deezer.sdk.network.request.event.DeezerError;
import com.melritia.deemote.activities.LibraryActivity;
import com.melritia.deemote.activities.LoginActivity;
import com.melritia.deemote.activities.MainActivity;
import com.melritia.deemote.activities.RadiosActivity;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.events.SearchEvent;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remoteextension.Rig;
import com.melritia.remotecore.ItemsHelper;
import com.melritia.remotecore.types.PlayerItem;
import com.melritia.remotecore.types.PlaylistItem;
import com.melritia.remotecore.types.TrackItem;
import com.melritia.remoteextension.proto.Remote;
import com.melritia.remoteui.ItemsFragment;
import com.melritia.remoteui.PlaylistsFragmentPagerAdapter;
import com.melritia.remoteui.RemoteUiBaseActivity;
import com.melritia.remoteui.SearchActivity;
import com.melritia.remoteui.SearchFragmentPagerAdapter;
import com.melritia.remoteui.ArtistFragmentPagerAdapter;
import com.melritia.remoteui.arrayadapters.ItemsArrayAdapter;
import com.melritia.remoteui.arrayadapters.MenuArrayAdapter;
import com.melritia.remoteui.arrayadapters.RelatedArtistGridAdapter;
import com.melritia.remoteui.types.MenuDrawerDetailsItem;
import com.melritia.remoteui.types.MenuDrawerItem;
import com.melritia.remoteui.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import standin.Computer;
import standin.Host;
import standin.MusicApi;
import standin.PushServer;
import standin.RelayServer;

/**
 * The app's music-service jobs, from the launcher activity with the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeemoteJobsTest {
    /**
     * The launcher activity built in startApp and kept as the first entry of m_screens; most tests
     * take their first drawer action from it.
     */
    private MainActivity m_main;
    /** The screens opened, the top one last: Android pauses the others. */
    private final List<ActivityController<? extends Activity>> m_screens = new ArrayList<>();

    /**
     * Runs after every test; Host.kill balances the Host.run that startApp calls.
     */
    @After
    public void stop() {
        // the activities of a test are not destroyed: their croutons would wait in the queue
        Crouton.cancelAllCroutons();
        Host.kill();
    }

    /**
     * The three servers and Host come up before MainActivity is built, so the activity's setup
     * already finds them running.
     */
    @Before
    public void startApp() throws Exception {
        MusicApi.start();
        RelayServer.start();
        PushServer.start();
        Host.run();
        m_screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        m_main = (MainActivity) m_screens.get(0).get();
        // Holds until the main screen has asked for some next activity; peek leaves that intent
        // queued, so later code must drain it (as startShowsDrawerWithAccountRow does) or skip it
        // with launched(from, screen).
        await(() -> shadowOf(m_main).peekNextStartedActivity() != null);
    }

    /**
     * A false result from Host.runUntil within the 15000 limit fails the test with an
     * AssertionError instead of returning.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(Host.runUntil(condition, 15000));
    }

    /**
     * The latest dialog Robolectric saw, which stays returned even after it is dismissed; callers
     * check isShowing or null where that matters.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Host.run after the click lets the button's handler work proceed before the caller reads any
     * resulting state.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.run();
    }

    /** Signs in through LoginActivity and the SDK's sign-in dialog, until the core has the user. */
    public static void signIn(String login) throws Exception {
        // The LoginActivity is built outside m_screens, so it never takes part in launched or
        // back.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // A first prompt shows only while the login-done preference is false; accepting it brings
        // up the SDK's sign-in dialog that the next steps fill in.
        if (dialog().isShowing() && PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.preferences_deezer_login_done), false) == false)
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The sign-in dialog's content view is the EditText for the login, and its positive button
        // submits it.
        AlertDialog signIn = dialog();
        ((EditText) shadowOf(signIn).getView()).setText(login);
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        // The activity finishes once sign-in completes; its controller is then torn down so it
        // does not linger paused.
        await(() -> activity.isFinishing());
        controller.pause().stop().destroy();
        // A non-null user id in ConnectionHelper is the sign that the core has picked up the
        // signed-in user.
        await(() -> ConnectionHelper.getUserId() != null);
    }

    /** Pairs a computer signed in as alice, as the scan screen does, and connects to it. */
    private static Computer pair() throws Exception {
        // Pairing is attempted only once HermesService exists and no longer needs its device
        // authentication reset.
        await(() -> HermesService.getInstance() != null && !HermesService.getInstance().getAuthentication().shouldResetDeviceAuth());
        Computer computer = new Computer("alice");
        Rig.pair(computer, "Desk");
        return computer;
    }

    /** Starts the activity that the top one asked for, pausing the top one, as Android would. */
    @SuppressWarnings("unchecked")
    private Activity launched(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so the same request cannot be launched
        // twice; the class comes from the intent's component name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The current top screen is paused and stopped first, matching what Android does when a
        // new activity covers it.
        m_screens.get(m_screens.size() - 1).pause().stop();
        // setup runs the new activity through create, start and resume with the captured intent,
        // so its extras reach it.
        m_screens.add(Robolectric.buildActivity(activity, intent).setup());
        Host.run();
        return m_screens.get(m_screens.size() - 1).get();
    }

    /** The next screen of the given class that the activity started. */
    private Activity launched(Activity from, Class<? extends Activity> screen) throws Exception {
        // Intents for other classes are consumed and dropped until one whose class is screen or a
        // subclass of it comes next; launched then consumes that one.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        while (!screen.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
            shadowOf(from).getNextStartedActivity();
            intent = shadowOf(from).peekNextStartedActivity();
        }
        return launched(from);
    }

    /** Leaves the top activity: the one below comes back. */
    private void back() {
        // Needs at least two screens on the stack: the top one is destroyed and the one below goes
        // through restart and resume.
        m_screens.remove(m_screens.size() - 1).pause().stop().destroy();
        m_screens.get(m_screens.size() - 1).restart().resume();
        Host.run();
    }

    private static void drawer(Activity activity, int actionId) {
        // Cancelling croutons first means the next crouton a test reads comes from this action.
        Crouton.cancelAllCroutons();
        ((RemoteUiBaseActivity) activity).handleMenuItemClick(activity.getResources().getInteger(actionId));
        Host.run();
    }

    /** The names of a list's or grid's items. */
    private static List<String> names(AbsListView list) {
        // Rows are either ItemsArrayAdapter items or related-artist grid entries; rows without a
        // player item add no name, so indexes into the result can differ from adapter positions.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            PlayerItem playerItem = item instanceof ItemsArrayAdapter.Item ? ((ItemsArrayAdapter.Item) item).m_playerItem
                    : ((RelatedArtistGridAdapter.RelatedArtist) item).m_artistItem;
            if (playerItem != null)
                names.add(playerItem.m_name);
        }
        return names;
    }

    private static ListView list(View view) {
        return (ListView) view.findViewById(com.melritia.remoteui.R.id.itemsListView);
    }

    private static List<String> await(final AbsListView list, final String... expected) throws Exception {
        // Names must match in full and in order; on timeout the failure message shows the expected
        // list next to the one shown.
        assertTrue(Arrays.asList(expected) + " != " + names(list), Host.runUntil(() -> names(list).equals(Arrays.asList(expected)), 15000));
        return names(list);
    }

    /**
     * Whether the activity comes to show the text. Croutons show one at a time and leave only when
     * their animation has run: the test clears them before each step whose crouton it reads.
     */
    private static boolean shows(Activity activity, String text) throws Exception {
        // found is shared across polls and only grows, so once the text has appeared the wait ends
        // true; Android's findViewsWithText matches by case-insensitive containment.
        ArrayList<View> found = new ArrayList<>();
        return Host.runUntil(() -> {
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 15000);
    }

    private static Deemote app() {
        // The application object is the app's Deemote, which holds the SDK requests the sign-in
        // test inspects.
        return (Deemote) RuntimeEnvironment.getApplication();
    }

    /**
     * The main screen with its drawer, the remote's items and the app's in their order, each
     * opening its screen; the account row shows the session state, then the user's name; settings
     * offer pause on calls to the full version only; a list screen's mini player opens the main screen.
     */
    @Test
    public void startShowsDrawerWithAccountRow() throws Exception {
        ListView drawerList = (ListView) m_main.findViewById(com.melritia.remoteui.R.id.drawerListView);
        MenuArrayAdapter drawer = (MenuArrayAdapter) drawerList.getAdapter();
        int accountId = m_main.getResources().getInteger(R.integer.action_deezer_account);
        // Before any sign-in the account row's details read the not-authenticated text.
        assertEquals(m_main.getString(R.string.not_authenticated), ((MenuDrawerDetailsItem) drawer.getItemFromActionId(accountId)).getDetails());

        // Drains every intent queued so far, so each click below is judged only by the intent it
        // starts itself.
        while (shadowOf(m_main).getNextStartedActivity() != null)
            ;
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            // Rows that are not MenuDrawerItem have no action and are passed over.
            if (!(drawer.getItem(i) instanceof MenuDrawerItem))
                continue;
            Crouton.cancelAllCroutons();
            drawerList.performItemClick(null, i, i);
            Host.run();
            Intent intent = shadowOf(m_main).getNextStartedActivity();
            // Each row is summed up as the short class name of the started activity, else the
            // title of a dialog still showing, else "-"; isShowing matters because a dismissed
            // dialog stays the latest.
            String what = intent != null ? intent.getComponent().getShortClassName()
                    : dialog() != null && dialog().isShowing() ? "dialog " + shadowOf(dialog()).getTitle() : "-";
            // List screens also carry the item class extra, which tells apart the screens that
            // share one activity.
            if (intent != null && intent.hasExtra(m_main.getString(R.string.intent_item_class_name)))
                what += " " + intent.getStringExtra(m_main.getString(R.string.intent_item_class_name));
            opened.add(((MenuDrawerItem) drawer.getItem(i)).getName() + " -> " + what);
            // Dismissing the dialog keeps it from being counted as shown by the next row.
            if (dialog() != null)
                dialog().dismiss();
        }
        // The full drawer in order: two rows act on the main screen, two open dialogs, the others
        // open a screen.
        assertEquals(Arrays.asList("Playing now -> -", "Start flow -> -", "Library -> .activities.LibraryActivity",
                "Search -> .activities.SearchActivity", "Queue -> .activities.QueueActivity QueueItem",
                "Radios -> .activities.RadiosActivity RadiosItem", "Loved tracks -> .activities.LovedTracksActivity LovedTracksItem",
                "My computers -> .activities.ComputersActivity", "Diagnostics -> dialog Diagnostics",
                "Deezer account -> .activities.LoginActivity", "Settings -> com.melritia.remoteui.Preferences", "Help -> dialog Help"), opened);
        // The last row clicked opens Help, so the latest dialog carries the help text.
        assertEquals(m_main.getString(com.melritia.remoteui.R.string.help_text), String.valueOf(shadowOf(dialog()).getMessage()));

        // Settings are built on their own, outside m_screens; the pause-on-call entry is disabled
        // with the full-version summary.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference pauseOnCall = settings.findPreference(settings.getString(com.melritia.remoteui.R.string.preferences_pause_on_incoming_call));
        assertFalse(pauseOnCall.isEnabled());
        assertEquals(settings.getString(com.melritia.remoteui.R.string.only_available_full_version), pauseOnCall.getSummary());

        // Radios opens by explicit intent with null id and name, then back returns to the main
        // screen.
        Activity radios = open(m_main, "RadiosActivity", "RadiosItem", null, null);
        radios.findViewById(com.melritia.remoteui.R.id.miniStateFragment).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(radios).getNextStartedActivity().getComponent().getClassName());
        back();

        signIn("alice");
        // After sign-in the account row's details change from the session state to the user's
        // name.
        await(() -> "Alice Martin".equals(((MenuDrawerDetailsItem) drawer.getItemFromActionId(accountId)).getDetails()));
    }

    /**
     * The first prompt, the sign-in dialog, the saved session; then the "already signed in"
     * dialog (cancel keeps the session); an invalid session on resume opens sign-in, where cancel
     * leaves.
     */
    @Test
    public void signInSavesSessionAndAsksBeforeReconnecting() throws Exception {
        // With no session, the first LoginActivity shows the credentials prompt; it is finished by
        // hand, so signIn below starts fresh.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(first.getString(R.string.enter_deezer_credentials), shadowOf(dialog()).getMessage());
        first.finish();

        signIn("bruno");
        assertTrue(app().getDeezerRequests().isSessionValid());
        // Restoring onto a new DeezerConnect built with app id "1" succeeds, which shows the
        // session was saved to storage.
        assertTrue(new SessionStore().restore(new DeezerConnect(app(), "1"), app()));
        // bruno's sign-in gives the core user id 5002.
        assertEquals("5002", ConnectionHelper.getUserId());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a valid session a second LoginActivity asks first; its negative button finishes it
        // and leaves the session valid.
        assertEquals(again.getString(R.string.already_authenticated_to_deezer), shadowOf(dialog()).getMessage());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        assertTrue(app().getDeezerRequests().isSessionValid());

        // Clearing the stored session and resetting the connection makes the session invalid, so
        // LibraryActivity asks for LoginActivity.
        new SessionStore().clear(app());
        app().getDeezerRequests().resetDeezerConnect();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Intent login = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Built with that very intent; cancelling the sign-in finishes the activity without a
        // session.
        LoginActivity prompt = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prompt.isFinishing());
        assertFalse(app().getDeezerRequests().isSessionValid());
    }

    /** The library's tabs, each list from the user's library, paged (history) and refreshed (playlists). */
    @Test
    public void libraryTabsShowUserListsPagedAndRefreshed() throws Exception {
        signIn("alice");
        drawer(m_main, com.melritia.remoteui.R.integer.action_library);
        Activity library = launched(m_main);
        ViewPager pager = (ViewPager) library.findViewById(com.melritia.remoteui.R.id.playlistsviewpager);
        PlaylistsFragmentPagerAdapter tabs = (PlaylistsFragmentPagerAdapter) pager.getAdapter();
        // One row of names for each pager tab, in tab order; seven tabs in all.
        String[][] expected = {
                {"Amber Coast", "Northern Tides", "Lumen Park"},
                {"Salt and Sunlight", "Low Tide Radio", "Chrome Hearts Club", "Parklife at Dusk"},
                {"Morning run", "Rainy Sunday", "Road trip", "Focus"},
                {"Weekend", "Work"},
                {"Humming Bird", "Tin Roof Rain"},
                // history, 14 tracks: pages of 10, the next one asked for when the list's end shows
                {"Sea Glass", "Ignition", "Static Dreams", "Owl Song", "Lighthouse Keeper", "Swings", "Cold Water", "Overdrive",
                        "Paper Boats", "Humming Bird", "Low Tide", "Bench by the Pond", "Tidewater", "Silver Wing"},
                {"Indie Pop", "Rock Classics"}};
        assertEquals(expected.length, tabs.getCount());
        for (int tab = 0; tab < tabs.getCount(); tab++) {
            // Host.run after switching tab lets that fragment load before its list is awaited.
            pager.setCurrentItem(tab);
            Host.run();
            await(list(tabs.getFragment(tab).getView()), expected[tab]);
        }

        // playlists: a pull to refresh shows a track added meanwhile
        pager.setCurrentItem(2);
        Host.run();
        ListView playlists = list(tabs.getFragment(2).getView());
        // The track is added to the playlist row at position 2 directly through ItemsHelper; the
        // crouton confirms it, but the row's count changes only on refresh.
        ItemsHelper.addTrackToPlaylist(track("1001"), (PlaylistItem) item(playlists, 2));
        assertTrue(shows(library, library.getString(com.melritia.remoteui.R.string.added_to_playlist)));
        pull(playlists);
        // The refreshed row reports 6 tracks, which shows the pull reloaded the list from the
        // server.
        assertTrue(Host.runUntil(() -> ((PlaylistItem) item(playlists, 2)).m_nbTracks == 6, 15000));

        // a row's popup plays an album alone, and queues a playlist alone, at the end
        Computer computer = pair();
        pager.setCurrentItem(1);
        Host.run();
        // Play on an album replaces the queue with its four tracks, 1001 to 1004, and starts at
        // the first.
        popup(list(tabs.getFragment(1).getView()), "Salt and Sunlight", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.play);
        await(() -> computer.queue().equals(Arrays.asList(1001, 1002, 1003, 1004)) && computer.state().getCurrentTrack().getId().equals("1001"));
        pager.setCurrentItem(2);
        Host.run();
        popup(playlists, "Morning run", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.add_to_queue);
        // Add to queue appends the playlist's five tracks after the album's four, giving nine.
        await(() -> computer.queue().equals(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1017, 1018, 1020, 1027)));

        // a tapped track plays in its list (the history) from that track; an artist's popup starts its radio
        pager.setCurrentItem(5);
        Host.run();
        // Position 3 is the fourth history row; the queue becomes all 14 history tracks, and the
        // current one is the fourth, 1024.
        list(tabs.getFragment(5).getView()).performItemClick(null, 3, 0);
        await(() -> computer.queue().equals(Arrays.asList(1001, 1016, 1009, 1024, 1005, 1020, 1013, 1017, 1002, 1027, 1010, 1021, 1006, 1025))
                && computer.state().getCurrentTrack().getId().equals("1024"));
        pager.setCurrentItem(0);
        Host.run();
        popup(list(tabs.getFragment(0).getView()), "Amber Coast", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.artist_radio);
        // The artist popup's radio entry switches the computer's player type to radio.
        await(() -> computer.state().getPlayerType() == Remote.RPlayerType.RPlayerTypeRadio.getNumber());
    }

    /**
     * Reads by adapter position, so it does not skip rows the way names does.
     */
    private static PlayerItem item(AbsListView list, int position) {
        return ((ItemsArrayAdapter.Item) list.getAdapter().getItem(position)).m_playerItem;
    }

    /**
     * Only the id is set; it is all addTrackToPlaylist needs here.
     */
    private static TrackItem track(String id) {
        TrackItem track = new TrackItem();
        track.m_id = id;
        return track;
    }

    /** A playlist, a folder and an album open on their items. */
    @Test
    public void playlistFolderAndAlbumOpenOnTheirItems() throws Exception {
        signIn("alice");
        drawer(m_main, com.melritia.remoteui.R.integer.action_library);
        Activity library = launched(m_main);
        ViewPager pager = (ViewPager) library.findViewById(com.melritia.remoteui.R.id.playlistsviewpager);
        PlaylistsFragmentPagerAdapter tabs = (PlaylistsFragmentPagerAdapter) pager.getAdapter();
        // In each row the first name is the entry tapped, and the rest are the names the opened
        // screen must show.
        String[][] opened = {
                {"Salt and Sunlight", "Salt and Sunlight", "Sea Glass", "Paper Boats", "Westerly", "Evening Ferry"},
                {"Morning run", "Lighthouse Keeper", "Overdrive", "Neon Garage", "Swings", "Humming Bird"},
                {"Weekend", "Rainy Sunday", "Parklife at Dusk"}};
        // Tabs 1, 2 and 3 hold the album, playlist and folder rows named first in each row above.
        int[] tab = {1, 2, 3};
        for (int i = 0; i < tab.length; i++) {
            pager.setCurrentItem(tab[i]);
            Host.run();
            ListView list = list(tabs.getFragment(tab[i]).getView());
            String name = opened[i][0];
            // Waits for the row to appear before taking its index, which would otherwise be -1.
            assertTrue(Host.runUntil(() -> names(list).contains(name), 15000));
            list.performItemClick(null, names(list).indexOf(name), 0);
            Activity items = launched(library);
            // copyOfRange drops the tapped name; an album screen lists the album itself before its
            // tracks.
            await(list(items.getWindow().getDecorView()), Arrays.copyOfRange(opened[i], 1, opened[i].length));
            back();
        }
    }

    private Activity open(Activity from, String activity, String itemClass, String id, String name) throws Exception {
        // The screen is chosen by class name under the activities package, with the item class, id
        // and name as extras; null extras are allowed.
        Intent intent = new Intent().setClassName(from, "com.melritia.deemote.activities." + activity)
                .putExtra(from.getString(R.string.intent_item_class_name), itemClass)
                .putExtra(from.getString(R.string.intent_item_id), id)
                .putExtra(from.getString(R.string.intent_item_name), name);
        from.startActivity(intent);
        // startActivity records the intent on the activity's shadow, where launched picks it up.
        return launched(from);
    }

    /** The artist page shows top tracks then albums, and related artists. */
    @Test
    public void artistPageShowsTopTracksAlbumsAndRelatedArtists() throws Exception {
        signIn("alice");
        Activity artist = open(m_main, "ArtistActivity", "ArtistItem", "1", "Amber Coast");
        ViewPager pager = (ViewPager) artist.findViewById(com.melritia.remoteui.R.id.artistviewpager);
        ArtistFragmentPagerAdapter tabs = (ArtistFragmentPagerAdapter) pager.getAdapter();
        // The artist tab lists the artist row, then the top tracks, then the albums.
        await(list(tabs.getFragment(ArtistFragmentPagerAdapter.PAGE_ARTIST).getView()), "Amber Coast",
                "Sea Glass", "Paper Boats", "Westerly", "Evening Ferry", "Lighthouse Keeper", "Salt and Sunlight", "Harbour Lights");
        pager.setCurrentItem(ArtistFragmentPagerAdapter.PAGE_RELATED_ARTISTS);
        Host.run();
        GridView related = (GridView) tabs.getFragment(ArtistFragmentPagerAdapter.PAGE_RELATED_ARTISTS).getView()
                .findViewById(com.melritia.remoteui.R.id.relatedArtistsGrid);
        await(related, "Northern Tides", "Lumen Park");
    }

    /** A search fills the album, track and artist tabs, the tracks page by page; offline it is refused; it is remembered until deleted. */
    @Test
    public void searchFillsItsTabsAndIsRefusedOffline() throws Exception {
        signIn("alice");
        drawer(m_main, com.melritia.remoteui.R.integer.action_search);
        Activity search = launched(m_main);
        EditText field = (EditText) search.findViewById(com.melritia.remoteui.R.id.search);
        // The IME search action submits the query just as the keyboard's search key would.
        field.setText("ar");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.run();
        ViewPager pager = (ViewPager) search.findViewById(com.melritia.remoteui.R.id.searchviewpager);
        SearchFragmentPagerAdapter tabs = (SearchFragmentPagerAdapter) pager.getAdapter();
        // 12 tracks: a page of 10, then the rest once the list is scrolled to its end
        ListView tracks = list(tabs.getFragment(SearchFragmentPagerAdapter.PAGE_TRACKS).getView());
        // Twelve tracks match, but only a page of 10 comes first.
        await(tracks, "Lighthouse Keeper", "Tidewater", "Gulls", "Harbour Lights", "Ignition", "Overdrive", "Neon Garage", "Last Gear",
                "Swings", "Bench by the Pond");
        // Selecting row 9 shows the list's end; the 100 ms idle lets the scroll settle, so the
        // next page is asked for and rows 11 and 12 arrive.
        tracks.setSelection(9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(tracks, "Lighthouse Keeper", "Tidewater", "Gulls", "Harbour Lights", "Ignition", "Overdrive", "Neon Garage", "Last Gear",
                "Swings", "Bench by the Pond", "Streetlamps", "Gatekeeper");
        pager.setCurrentItem(SearchFragmentPagerAdapter.PAGE_ALBUMS);
        Host.run();
        await(list(tabs.getFragment(SearchFragmentPagerAdapter.PAGE_ALBUMS).getView()), "Harbour Lights", "Chrome Hearts Club", "Parklife at Dusk");
        pager.setCurrentItem(SearchFragmentPagerAdapter.PAGE_ARTISTS);
        Host.run();
        await(list(tabs.getFragment(SearchFragmentPagerAdapter.PAGE_ARTISTS).getView()), "Lumen Park");
        // a pull on a tab searches again, and so does a second pull right after the first
        for (int i = 0; i < 2; i++) {
            PullToRefreshLayout pull = pull(list(tabs.getFragment(SearchFragmentPagerAdapter.PAGE_ARTISTS).getView()));
            assertTrue(pull.isRefreshing());
            assertTrue(Host.runUntil(() -> !pull.isRefreshing(), 15000));
        }
        // results that came before the list heard of their search stay shown, the spinner stopped
        ItemsFragment artists = (ItemsFragment) tabs.getFragment(SearchFragmentPagerAdapter.PAGE_ARTISTS);
        // An event for the search already answered must not start the spinner or clear the rows
        // shown.
        artists.onSearchEvent(new SearchEvent("ar"));
        assertFalse(((PullToRefreshLayout) list(artists.getView()).getParent()).isRefreshing());
        await(list(artists.getView()), "Lumen Park");

        // the last search comes back on the next search screen, until the delete button clears it;
        // (with no computer paired, each screen also opens the first-run checks, left aside here)
        back();
        drawer(m_main, com.melritia.remoteui.R.integer.action_search);
        // launched with a class skips the first-run checks' intent that comes before the search
        // screen.
        Activity again = launched(m_main, SearchActivity.class);
        field = (EditText) again.findViewById(com.melritia.remoteui.R.id.search);
        assertEquals("ar", field.getText().toString());
        // The delete button empties the field, and the next search screen opens empty too.
        again.findViewById(com.melritia.remoteui.R.id.delete).performClick();
        Host.run();
        assertEquals("", field.getText().toString());
        back();
        drawer(m_main, com.melritia.remoteui.R.integer.action_search);
        search = launched(m_main, SearchActivity.class);
        field = (EditText) search.findViewById(com.melritia.remoteui.R.id.search);
        assertEquals("", field.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself offline, so the search is refused with a
        // crouton.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        field.setText("tide");
        Crouton.cancelAllCroutons();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shows(search, search.getString(com.melritia.remoteui.R.string.internet_connection_required)));
    }

    /** A finger pulls the list down: the layout around it starts refreshing. */
    private static PullToRefreshLayout pull(ListView list) {
        // The list's parent is the refresh layout, which receives the gesture.
        PullToRefreshLayout pull = (PullToRefreshLayout) list.getParent();
        long down = SystemClock.uptimeMillis();
        // Events run from y 10 to 390 in steps of 20, twenty in all: 10 is the press, 390 the
        // release, the rest moves; all share the press time, and eventTime grows with y.
        for (int y = 10; y <= 400; y += 20)
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down + y, y == 10 ? MotionEvent.ACTION_DOWN : y > 380 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        return pull;
    }

    /** The radios and the loved tracks from the drawer. */
    @Test
    public void radiosAndLovedTracksShowTheirItems() throws Exception {
        signIn("alice");
        drawer(m_main, com.melritia.remoteui.R.integer.action_radios);
        Activity radios = launched(m_main);
        await(list(radios.getWindow().getDecorView()), "Indie Pop", "Chill Out", "Rock Classics", "Jazz Evenings", "Electro");
        // The drawer also works from the radios screen, which then starts the loved tracks screen.
        drawer(radios, com.melritia.remoteui.R.integer.action_loved_tracks);
        await(list(launched(radios).getWindow().getDecorView()), "Sea Glass", "Static Dreams", "Ignition", "Owl Song");
    }

    /** Opens the popup of the list's row and picks the entry. */
    private static void popup(ListView list, String row, int overflowId, int entryTitleId) throws Exception {
        Crouton.cancelAllCroutons();
        // The row's child view is found by subtracting the first visible position, so the row must
        // be on screen.
        View rowView = list.getChildAt(names(list).indexOf(row) - list.getFirstVisiblePosition());
        rowView.findViewById(overflowId).performClick();
        Host.run();
        String entry = list.getContext().getString(entryTitleId);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The popup opens in a window of its own, so every root view the window manager holds is
        // searched.
        for (String name : windows.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            windows.getRootView(name).findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // findViewsWithText also matches longer entries that contain the text, so only an
                // exact match is taken.
                if (!entry.equals(((TextView) view).getText().toString()))
                    continue;
                View parent = view;
                // Walks up to the direct child of the popup's ListView, since performItemClick
                // needs the row and its position.
                while (!(parent.getParent() instanceof ListView))
                    parent = (View) parent.getParent();
                ListView menu = (ListView) parent.getParent();
                menu.performItemClick(parent, menu.getPositionForView(parent), 0);
                Host.run();
                return;
            }
        }
        // No entry with that exact title in any window fails the test.
        throw new AssertionError("no popup entry " + entry);
    }

    private Activity album(Activity from) throws Exception {
        // Album 101 opens on the album row followed by its four tracks.
        Activity album = open(from, "ItemsListActivity", "AlbumItem", "101", "Salt and Sunlight");
        await(list(album.getWindow().getDecorView()), "Salt and Sunlight", "Sea Glass", "Paper Boats", "Westerly", "Evening Ferry");
        return album;
    }

    /** A track added to the loved tracks and to a playlist; added again, it is already there. */
    @Test
    public void addingTracksToLovedTracksAndPlaylists() throws Exception {
        signIn("bruno");
        Activity album = album(m_main);
        ListView tracks = list(album.getWindow().getDecorView());
        // The second add of the same track must report it already loved.
        popup(tracks, "Paper Boats", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.add_to_loved_tracks);
        assertTrue(shows(album, album.getString(com.melritia.remoteui.R.string.added_to_loved_tracks)));
        popup(tracks, "Paper Boats", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.add_to_loved_tracks);
        assertTrue(shows(album, album.getString(com.melritia.remoteui.R.string.already_in_loved_tracks)));

        // A playlist with only id 212 is enough to add the track at position 2 to it.
        PlaylistItem kitchen = new PlaylistItem();
        kitchen.m_id = "212";
        Crouton.cancelAllCroutons();
        ItemsHelper.addTrackToPlaylist((TrackItem) item(tracks, 2), kitchen);
        assertTrue(shows(album, album.getString(com.melritia.remoteui.R.string.added_to_playlist)));
        // Clearing croutons between the two adds keeps the first confirmation from answering the
        // second check.
        Crouton.cancelAllCroutons();
        ItemsHelper.addTrackToPlaylist((TrackItem) item(tracks, 2), kitchen);
        assertTrue(shows(album, album.getString(com.melritia.remoteui.R.string.already_in_playlist)));

        drawer(album, com.melritia.remoteui.R.integer.action_loved_tracks);
        // The loved tracks list ends with the track just added.
        await(list(launched(album).getWindow().getDecorView()), "Owl Song", "Tin Roof Rain", "Paper Boats");
    }

    /** From the item popup, share, search by name, go to the album, go to the artist. */
    @Test
    public void popupSharesSearchesAndGoesToAlbumAndArtist() throws Exception {
        signIn("alice");
        Activity album = album(m_main);
        ListView tracks = list(album.getWindow().getDecorView());
        popup(tracks, "Westerly", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.share);
        // The share is wrapped in a chooser intent; the actual send intent sits in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Westerly", share.getStringExtra(Intent.EXTRA_TEXT));

        popup(tracks, "Westerly", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.search_by_name);
        Activity search = launched(album);
        ViewPager pager = (ViewPager) search.findViewById(com.melritia.remoteui.R.id.searchviewpager);
        // Search by name submits the track's name, and the track tab shows that one track.
        await(list(((SearchFragmentPagerAdapter) pager.getAdapter()).getFragment(SearchFragmentPagerAdapter.PAGE_TRACKS).getView()), "Westerly");
        back();

        popup(tracks, "Westerly", com.melritia.remoteui.R.id.overflowMenuImageView, com.melritia.remoteui.R.string.go_to_album);
        await(list(launched(album).getWindow().getDecorView()), "Salt and Sunlight", "Sea Glass", "Paper Boats", "Westerly", "Evening Ferry");
        back();

        // The album row's popup sits behind overflowAlbumImageView, not the track rows' overflow
        // id.
        popup(tracks, "Salt and Sunlight", com.melritia.remoteui.R.id.overflowAlbumImageView, com.melritia.remoteui.R.string.go_to_artist);
        Activity artist = launched(album);
        ViewPager artistPager = (ViewPager) artist.findViewById(com.melritia.remoteui.R.id.artistviewpager);
        await(list(((ArtistFragmentPagerAdapter) artistPager.getAdapter()).getFragment(ArtistFragmentPagerAdapter.PAGE_ARTIST).getView()),
                "Amber Coast", "Sea Glass", "Paper Boats", "Westerly", "Evening Ferry", "Lighthouse Keeper", "Salt and Sunlight", "Harbour Lights");
    }

    /** "Start flow" says what is missing (no computer, no player), then sends Flow to the computer; the mini player with its cover leaves the list its room. */
    @Test
    public void startFlowNeedsAConnectedPlayerThenReachesTheComputer() throws Exception {
        // With no computer paired, Start flow asks for a connection instead of acting.
        drawer(m_main, R.integer.action_deezer_flow);
        assertTrue(shows(m_main, m_main.getString(R.string.need_connection)));

        // closed from the main screen's long press on play, which neither plays nor pauses
        Computer computer = pair();
        // The long press on play opens a dialog whose positive button closes the computer's
        // player.
        Rig.longPress(m_main.findViewById(com.melritia.remoteui.R.id.playButton));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // the computer's state pushes settle (one sent before the close can come after its reply)
        Host.runUntil(() -> false, 2000);
        await(() -> ItemsHelper.getPlayerState() == PlayerState.PlayerStateNotLaunched);
        // The Computer recorded exactly one action, value 10, so the long press itself sent
        // neither play nor pause.
        assertEquals(Arrays.asList(10), computer.m_actions);
        drawer(m_main, R.integer.action_deezer_flow);
        // With the player closed, Start flow asks for the player instead.
        assertTrue("state " + ItemsHelper.getPlayerState(), shows(m_main, m_main.getString(R.string.need_player)));

        // Relaunching the player lets the next Start flow get through to the Computer, which
        // records value 13.
        ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeLaunch);
        await(() -> ItemsHelper.getPlayerState() != PlayerState.PlayerStateNotLaunched);
        drawer(m_main, R.integer.action_deezer_flow);
        await(() -> computer.m_actions.contains(13));

        // a list screen's mini player shows the cover, blurred behind it, and leaves the room to the list
        signIn("alice");
        drawer(m_main, com.melritia.remoteui.R.integer.action_radios);
        Activity radios = launched(m_main, RadiosActivity.class);
        ImageView blurred = (ImageView) radios.findViewById(com.melritia.remoteui.R.id.stateBackgroundImageView);
        await(() -> blurred.getDrawable() != null);
        // The 100 ms idle lets layout run, so the heights read below are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int screen = radios.getWindow().getDecorView().getHeight();
        // The mini player must take under a quarter of the window: with a decor 800 high it must
        // be at most 199.
        assertTrue(radios.findViewById(com.melritia.remoteui.R.id.miniStateFragment).getHeight() < screen / 4);
    }

    /** An error answered by the API reaches the list: an unknown playlist shows the error with the API's message. */
    @Test
    public void apiErrorShowsOnTheList() throws Exception {
        signIn("alice");
        // Cleared first, so the crouton read below can only come from this screen's request.
        Crouton.cancelAllCroutons();
        // Playlist 299 is unknown to MusicApi, so its items request fails.
        Activity playlist = open(m_main, "ItemsListActivity", "PlaylistItem", "299", "Gone");
        // The crouton text is the retrieval error string, a space, then the DeezerError's string
        // for the API's "no data" message.
        assertTrue(shows(playlist, playlist.getString(com.melritia.remoteui.R.string.error_while_retrieving_items) + " "
                + new DeezerError("no data")));
    }
}
