package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melritia.remotecore.actions.PlayerAction;
import com.melritia.remotecore.types.PlayerActionType;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

	/** Job 7: help shows; a crouton shows its message (here the volume key's, which also turns the computer up). */
	@Test
	public void helpAndCroutonShow() throws Exception {
		// Croutons queue across activities; earlier tests may have left some.
		Crouton.cancelAllCroutons();
		Screens.startCore();
		final FakeServices fake = FakeServices.start();
		fake.signInAndConnect();
		MainRemoteActivity activity = Screens.open(MainRemoteActivity.class, new Intent());

		activity.handleMenuItemClick(activity.getResources().getInteger(R.integer.action_help));
		Host.run();
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.help_text), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
		Screens.shoot(help.getWindow().getDecorView(), "help");
		help.dismiss();

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		Host.runUntil(() -> fake.last(PlayerAction.class) != null, 2000);
		assertEquals(PlayerActionType.PlayerActionTypeVolumeUp, fake.last(PlayerAction.class).m_playerAction);
		ArrayList<View> shown = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(shown, activity.getString(R.string.volume_up), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		assertNotNull(shown.get(0).getParent());
		Screens.shoot(activity, "crouton");
	}
}
