package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private static int shownToday() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.preferences_interstitial_displayed_today), 0);
	}

	/**
	 * The default container configures the ads; a free user installed two days ago sees one
	 * 10 s after the start (the pace is counted on the wall clock, the first load on Android's),
	 * and the next not before the first interval.
	 */
	@Test
	public void freeUserSeesAnInterstitialAtTheConfiguredPace() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong(app().getString(R.string.preferences_install_time), System.currentTimeMillis() - 2 * 86400000L).commit();
		RemoteCoreService service = CoreRig.boot();
		// the pace counts from the core's start, which is over by now
		long start = System.currentTimeMillis();
		assertTrue(service.getTagMgr().isReady());
		assertTrue(service.getTagMgr().getInterstitialEnabled());
		assertEquals(10, service.getTagMgr().getInterstitialDisplayDelayInSeconds());
		assertEquals(600, service.getTagMgr().getInterstitialIntervalFirstInSeconds());

		ActivityController<RemoteCoreActivity> screen = Robolectric.buildActivity(RemoteCoreActivity.class).setup();
		CoreRig.pass(Duration.ofSeconds(5));
		assertEquals(0, shownToday());
		Thread.sleep(Math.max(0, start + 10500 - System.currentTimeMillis()));
		CoreRig.pass(Duration.ofSeconds(6));
		assertTrue(CoreRig.await(new Callable<Boolean>() {
			public Boolean call() {
				return shownToday() == 1;
			}
		}));

		// back on the screen: the first interval (600 s) has not passed
		screen.pause().resume();
		CoreRig.pass(Duration.ofSeconds(1));
		assertEquals(1, shownToday());
	}
}
