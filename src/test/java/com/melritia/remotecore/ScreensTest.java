package com.melritia.remotecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melritia.remotecore.actions.DisplayErrorMsgAction;
import com.melritia.remoteui.ComputersActivity;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** A screen of the app that notes when the core is ready for it. */
	public static class Screen extends RemoteCoreActivity {
		public boolean m_ready;

		@Override
		public void onRemoteCoreReady() {
			super.onRemoteCoreReady();
			m_ready = true;
		}
	}

	/** The chain's gap: a screen opened after the application_ready broadcast still gets onRemoteCoreReady. */
	@Test
	public void screenOpenedAfterTheReadyBroadcastGetsReady() throws Exception {
		final RemoteCoreService service = CoreRig.boot();
		// core_started, hermes_started, then the extension's application_ready
		assertTrue(CoreRig.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.isApplicationReady();
			}
		}));
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Host.run();
		assertTrue(screen.m_ready);
	}

	/**
	 * The computers screen opens the scan screen over it; the scan fails and posts its
	 * error as it closes; the computers screen, shown again, shows it, once.
	 */
	@Test
	public void errorOfAClosedScreenShowsOnTheNextScreenOnce() throws Exception {
		Crouton.cancelAllCroutons();
		RemoteCoreService service = CoreRig.boot();
		ActivityController<ComputersActivity> computers = Robolectric.buildActivity(ComputersActivity.class).setup();
		Host.run();
		computers.pause();
		service.getEventBus().post(new DisplayErrorMsgAction("Unable to add the computer"));
		computers.resume();
		Host.run();
		assertEquals(1, shown(computers.get(), "Unable to add the computer"));
		Crouton.cancelAllCroutons();
		computers.pause().resume();
		Host.run();
		assertEquals(0, shown(computers.get(), "Unable to add the computer"));
	}

	private static int shown(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views.size();
	}
}
