package com.melritia.remotecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melritia.remotecore.actions.DisplayErrorMsgAction;
import com.melritia.remotecore.events.ApplicationReadyEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** A screen of the app: it shows error messages and notes when the core is ready for it. */
	public static class Screen extends RemoteCoreActivity {
		public final List<String> m_shown = new ArrayList<String>();
		public boolean m_ready;

		@Override
		public void onRemoteCoreReady() {
			super.onRemoteCoreReady();
			m_ready = true;
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onDisplayErrorMsgAction(DisplayErrorMsgAction action) {
			m_shown.add(action.m_msg);
		}
	}

	/** The chain's gap: a screen opened after the application_ready broadcast still gets onRemoteCoreReady. */
	@Test
	public void screenOpenedAfterTheReadyBroadcastGetsReady() throws Exception {
		RemoteCoreService service = CoreRig.boot();
		service.getEventBus().post(new ApplicationReadyEvent());
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Host.run();
		assertTrue(screen.m_ready);
	}

	/** Job 8: an error posted by a closing screen shows on the next screen, once. */
	@Test
	public void errorOfAClosedScreenShowsOnTheNextScreenOnce() throws Exception {
		RemoteCoreService service = CoreRig.boot();
		service.getEventBus().post(new DisplayErrorMsgAction("Unable to add the computer"));
		Screen next = Robolectric.buildActivity(Screen.class).setup().get();
		Host.run();
		assertEquals(1, next.m_shown.size());
		assertEquals("Unable to add the computer", next.m_shown.get(0));
		Screen after = Robolectric.buildActivity(Screen.class).setup().get();
		Host.run();
		assertEquals(0, after.m_shown.size());
	}
}
