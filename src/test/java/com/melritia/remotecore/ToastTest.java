/*
 * Checks that a core UI request shows as a toast notification that is removed once its display
 * time has passed.
 */
package com.melritia.remotecore;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

	/** handleUIRequest shows its message for 2.5 seconds. */
	@Test
	public void handleUIRequestShowsTheMessageThenHidesIt() throws Exception {
		RemoteCoreService service = CoreRig.boot();
		service.handleUIRequest("Computer renamed");
		assertTrue(CoreRig.await(CoreRig.toast("Computer renamed")));
		// 2600 ms is just past the 2.5 s display time, so the hide is due.
		CoreRig.pass(Duration.ofMillis(2600));
		// Waits until no notification with the toast's id is left.
		assertTrue(CoreRig.await(new Callable<Boolean>() {
			public Boolean call() {
				return CoreRig.notification(CoreRig.TOAST_ID) == null;
			}
		}));
	}
}
