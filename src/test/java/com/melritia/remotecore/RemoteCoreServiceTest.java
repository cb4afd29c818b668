/*
 * Tests that RemoteCoreService boots its managers once per instance and announces this with a
 * single core_started broadcast, whether it is started by an intent or by a media key broadcast.
 * Robolectric records every broadcast sent, so counting the core_started ones reveals a second
 * boot.
 */
package com.melritia.remotecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.melritia.remotecore.state.StateMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RemoteCoreServiceTest {

	/**
	 * Counts recorded broadcasts whose action is the core_started string: 1 after one boot, 2 if
	 * the core booted twice.
	 */
	private static int countCoreStarted(Application app) {
		int count = 0;
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (Intent intent : broadcasts) {
			if (app.getString(R.string.core_started).equals(intent.getAction())) count++;
		}
		return count;
	}

	/** A start boots every manager and broadcasts core_started; a second start does not boot again. */
	@Test
	public void startBootsManagersOnceAndBroadcastsCoreStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Host runs both before and after startService so that its work around the start is done
		// before the checks.
		Host.run();
		app.startService(new Intent(app, RemoteCoreService.class));
		Host.run();

		RemoteCoreService service = RemoteCoreService.getInstance();
		// The static instance must be the same object Host holds for that class.
		assertSame(Host.service(RemoteCoreService.class), service);
		assertNotNull(service.getConnectionMgr());
		assertNotNull(service.getStateMgr());
		assertNotNull(service.getItemsMgr());
		assertNotNull(service.getUserMgr());
		assertNotNull(service.getBillingMgr());
		assertNotNull(service.getTagMgr());
		assertNotNull(service.getInterstitialMgr());
		assertNotNull(service.getMediaSessionMgr());
		assertNotNull(service.getAwaitingErrorMsg());
		assertEquals(1, countCoreStarted(app));

		StateMgr stateMgr = service.getStateMgr();
		// A second start of the running service must keep the same StateMgr and send no second
		// core_started.
		app.startService(new Intent(app, RemoteCoreService.class));
		Host.run();
		assertSame(stateMgr, RemoteCoreService.getInstance().getStateMgr());
		assertEquals(1, countCoreStarted(app));

		// destroyed by the system, then started again in the same process: the new service boots
		service.onDestroy();
		// A new service instance, created and given a start command with flags 0 and start id 1;
		// getInstance must now return it.
		RemoteCoreService again = Robolectric.buildService(RemoteCoreService.class).create().startCommand(0, 1).get();
		assertSame(again, RemoteCoreService.getInstance());
		assertNotNull(again.getStateMgr());
	}

	/** A media key that starts the core boots it once, then handles the key. */
	@Test
	public void mediaKeyStartingTheCoreBootsItOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.run();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		// The user is unpaid, so the key produces the toast, which shows the key was handled after
		// the boot.
		assertTrue(CoreRig.await(CoreRig.toast(app.getString(R.string.only_available_full_version))));
		assertEquals(1, countCoreStarted(app));
		int screenOnReceivers = 0;
		// Exactly one SCREEN_ON receiver shows that the boot's receiver registration did not
		// happen twice.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON)) screenOnReceivers++;
		}
		assertEquals(1, screenOnReceivers);
	}
}
