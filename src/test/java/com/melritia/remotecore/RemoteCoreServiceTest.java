package com.melritia.remotecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melritia.remotecore.state.StateMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RemoteCoreServiceTest {

	private static int countCoreStarted(Application app) {
		int count = 0;
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		for (Intent intent : broadcasts) {
			if (app.getString(R.string.core_started).equals(intent.getAction())) count++;
		}
		return count;
	}

	/** Job 1: a start boots every manager and broadcasts core_started; a second start does not boot again. */
	@Test
	public void startBootsManagersOnceAndBroadcastsCoreStarted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.run();
		app.startService(new Intent(app, RemoteCoreService.class));
		Host.run();

		RemoteCoreService service = RemoteCoreService.getInstance();
		assertSame(Host.service(RemoteCoreService.class), service);
		assertNotNull(service.getConnectionMgr());
		assertNotNull(service.getStateMgr());
		assertNotNull(service.getPlaylistsMgr());
		assertNotNull(service.getUserMgr());
		assertNotNull(service.getBillingMgr());
		assertNotNull(service.getTagMgr());
		assertNotNull(service.getInterstitialMgr());
		assertNotNull(service.getMediaSessionMgr());
		assertNotNull(service.getAwaitingErrorMsg());
		assertEquals(1, countCoreStarted(app));

		StateMgr stateMgr = service.getStateMgr();
		app.startService(new Intent(app, RemoteCoreService.class));
		Host.run();
		assertSame(stateMgr, RemoteCoreService.getInstance().getStateMgr());
		assertEquals(1, countCoreStarted(app));
	}
}
