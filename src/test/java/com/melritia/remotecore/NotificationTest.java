/*
 * Tests the ongoing playback notification posted under NOTIFICATION_ID: its text, cover,
 * media-session binding and three controls while playing, and the full-version toast when a
 * control is used unpaid. It also checks removal once notifications are turned off, and that the
 * notification stays away after an exit until an app screen opens. Before each test the music
 * service and Rig start and a Computer is paired; Host.kill ends each test.
 */
package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.NOTIFICATION_ID;
import static com.melritia.remotecore.CoreRig.app;
import static com.melritia.remotecore.CoreRig.await;
import static com.melritia.remotecore.CoreRig.notification;
import static com.melritia.remotecore.CoreRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.preference.PreferenceManager;

import com.melritia.deemote.DeemoteJobsTest;
import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remoteextension.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Computer;
import standin.Host;
import standin.MusicApi;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * The computer paired before each test, read to see which track it is on.
	 */
	private Computer m_computer;

	@Before
	public void pairComputer() throws Exception {
		MusicApi.start();
		Rig.start();
		m_computer = new Computer("alice");
		Rig.pair(m_computer, "Desk");
	}

	@After
	public void stop() {
		Host.kill();
	}

	/**
	 * With null it holds when no notification with that id is posted; otherwise it holds when the
	 * posted notification's title equals the given text.
	 */
	private static Callable<Boolean> showing(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Notification n = notification(NOTIFICATION_ID);
				return title == null ? n == null : n != null && title.equals(text(n, Notification.EXTRA_TITLE));
			}
		};
	}

	/** The ongoing notification, on the lock screen too, follows the player; its buttons say "full version only" while unpaid; the setting removes it. */
	@Test
	public void playerStateShowsTheNotificationWithCoverAndControls() throws Exception {
		RemoteCoreService service = RemoteCoreService.getInstance();
		// signed in to the music service, whose pictures are the covers
		DeemoteJobsTest.signIn("alice");
		ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				// a cover right after the text waits 500 ms on Android's clock
				CoreRig.pass(Duration.ofMillis(100));
				Notification n = notification(NOTIFICATION_ID);
				return n != null && n.getLargeIcon() != null && "Sea Glass".equals(text(n, Notification.EXTRA_TITLE));
			}
		}));
		Notification shown = notification(NOTIFICATION_ID);
		assertEquals("Amber Coast", text(shown, Notification.EXTRA_TEXT));
		assertEquals("Salt and Sunlight", text(shown, Notification.EXTRA_INFO_TEXT));
		// bound to the media session, the notification and its controls show on the lock screen
		assertEquals(service.getMediaSessionMgr().getMediaSession().getSessionToken(), shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		// Three controls, in order: previous, pause (because the player is playing), next.
		assertEquals(3, shown.actions.length);
		assertEquals(app().getString(R.string.previous), shown.actions[0].title.toString());
		assertEquals(app().getString(R.string.pause), shown.actions[1].title.toString());
		assertEquals(app().getString(R.string.next), shown.actions[2].title.toString());

		// Sends the next button's PendingIntent as a tap would; unpaid, this yields the toast.
		shown.actions[2].actionIntent.send();
		assertTrue(await(CoreRig.toast(app().getString(R.string.only_available_full_version))));

		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_allow_notifications), false).commit();
		// Turning preferences_allow_notifications off must remove the notification.
		assertTrue(await(showing(null)));
	}

	/** Exit stops the notification, even for the next track; a screen coming back resumes it. */
	@Test
	public void exitStopsTheNotificationAndResumeBringsItBack() throws Exception {
		RemoteCoreService service = RemoteCoreService.getInstance();
		ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
		assertTrue(await(showing("Sea Glass")));

		// The exit is posted on the core's event bus.
		service.getEventBus().post(new ExitAppSyncAction());
		assertTrue(await(showing(null)));
		ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeNext);
		// Waits until the computer is on the next track, so the track really changed after the
		// exit.
		Rig.await(() -> m_computer.state().getCurrentTrack().getId().equals("1016"));
		// The condition never holds, so Host runs for the full second, giving the app time to post
		// a notification if it would.
		Host.runUntil(() -> false, 1000);
		// Even with a new track, no notification was posted.
		assertNull(notification(NOTIFICATION_ID));

		// Opening a RemoteCoreActivity resumes the notification with the current track.
		Robolectric.buildActivity(RemoteCoreActivity.class).setup();
		assertTrue(await(showing("Ignition")));
		assertNotNull(notification(NOTIFICATION_ID).actions);
	}
}
