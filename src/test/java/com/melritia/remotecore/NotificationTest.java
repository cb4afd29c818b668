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
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.melritia.remotecore.actions.ExitAppSyncAction;
import com.melritia.remotecore.actions.LookupPictureAction;
import com.melritia.remotecore.events.PictureRetrievedEvent;
import com.melritia.remotecore.tools.RecyclingBitmapDrawable;
import com.melritia.remotecore.types.PlayerState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/** The music service's pictures, as the picture lookup answers: a cover for each picture key. */
	public static class Pictures {
		@Subscribe(threadMode = ThreadMode.ASYNC)
		public void onLookupPictureAction(LookupPictureAction action) {
			Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
			RemoteCoreService.getInstance().getEventBus().post(new PictureRetrievedEvent(action.m_pictureUrl, action.m_pictureSize,
					new RecyclingBitmapDrawable(app().getResources(), cover)));
		}
	}

	private static Callable<Boolean> showing(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Notification n = notification(NOTIFICATION_ID);
				return title == null ? n == null : n != null && title.equals(text(n, Notification.EXTRA_TITLE));
			}
		};
	}

	private static void quiet() throws Exception {
		for (int i = 0; i < 10; i++) { Host.run(); Thread.sleep(30); }
	}

	/** Jobs 20-21: the ongoing notification, on the lock screen too, follows the player; its buttons say "full version only" while unpaid; the setting removes it. */
	@Test
	public void playerStateShowsTheNotificationWithCoverAndControls() throws Exception {
		RemoteCoreService service = CoreRig.boot();
		service.getEventBus().register(new Pictures());
		CoreRig.player(PlayerState.PlayerStatePlaying, "Song", "Singer", "Record", "cover-1");
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				// a cover right after the text waits 500 ms on Android's clock
				CoreRig.pass(Duration.ofMillis(100));
				Notification n = notification(NOTIFICATION_ID);
				return n != null && n.getLargeIcon() != null;
			}
		}));
		Notification shown = notification(NOTIFICATION_ID);
		assertEquals("Song", text(shown, Notification.EXTRA_TITLE));
		assertEquals("Singer", text(shown, Notification.EXTRA_TEXT));
		assertEquals("Record", text(shown, Notification.EXTRA_INFO_TEXT));
		// bound to the media session, the notification and its controls show on the lock screen
		assertEquals(service.getMediaSessionMgr().getMediaSession().getSessionToken(), shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		assertEquals(3, shown.actions.length);
		assertEquals(app().getString(R.string.previous), shown.actions[0].title.toString());
		assertEquals(app().getString(R.string.pause), shown.actions[1].title.toString());
		assertEquals(app().getString(R.string.next), shown.actions[2].title.toString());

		shown.actions[2].actionIntent.send();
		assertTrue(await(CoreRig.toast(app().getString(R.string.only_available_full_version))));

		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_allow_notifications), false).commit();
		assertTrue(await(showing(null)));
	}

	/** Job 7: Exit stops the notification, even for the next track; a screen coming back resumes it. */
	@Test
	public void exitStopsTheNotificationAndResumeBringsItBack() throws Exception {
		RemoteCoreService service = CoreRig.boot();
		CoreRig.player(PlayerState.PlayerStatePlaying, "Song", "Singer", "Record", null);
		assertTrue(await(showing("Song")));

		service.getEventBus().post(new ExitAppSyncAction());
		assertTrue(await(showing(null)));
		CoreRig.player(PlayerState.PlayerStatePlaying, "Other song", "Singer", "Record", null);
		quiet();
		assertNull(notification(NOTIFICATION_ID));

		Robolectric.buildActivity(RemoteCoreActivity.class).setup();
		assertTrue(await(showing("Other song")));
		assertNotNull(notification(NOTIFICATION_ID).actions);
	}
}
