/*
 * Test of the reminder dialogs on the main screen. It seeds the use-day counters in the default
 * preferences, then starts the relay and push servers and the main activity. It waits until the
 * activity listens on the core bus and then posts the rate and buy prompts. Next it opens the
 * store list and buys its first item. The purchase must fail with the failure crouton and leave
 * the app not in full version.
 */
package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.deemote.activities.MainActivity;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.UiAskBuyAction;
import com.melritia.remotecore.actions.UiAskRateAction;
import com.melritia.remoteextension.Rig;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.PushServer;
import standin.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Runs after each test even when it fails, clearing croutons and Host so the next test starts
	 * fresh.
	 */
	@After
	public void stop() {
		Crouton.cancelAllCroutons();
		Host.kill();
	}

	/** The rate and buy dialogs show on the app's screen; the buy dialog lists the store's items, whose purchase answers unpaid. */
	@Test
	public void rateAndBuyDialogsAndStore() throws Exception {
		// The app starts on the fifth day of use (the rate dialog's), the third since the buy dialog.
		long now = System.currentTimeMillis();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the counters are in place before the activity and
		// services read them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.preferences_days_count), 5)
				.putLong(app.getString(R.string.preferences_last_used_time), now)
				.putInt(app.getString(R.string.preferences_days_count_buy), 3)
				.putLong(app.getString(R.string.preferences_last_used_time_buy), now)
				.commit();
		RelayServer.start();
		PushServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Posting before the activity is registered would reach no subscriber, so the test waits
		// up to 15000 ms for the service and the registration.
		assertTrue(Host.runUntil(() -> RemoteCoreService.getInstance() != null && RemoteCoreService.getInstance().getEventBus().isRegistered(activity), 15000));

		RemoteCoreService.getInstance().getEventBus().post(new UiAskRateAction());
		// Lets the posted prompt be handled so that the dialog exists.
		Host.run();
		AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.rate_message), ((TextView) rate.findViewById(R.id.rateTextView)).getText().toString());
		// The neutral button closes the rate dialog, so the latest dialog afterwards is the buy
		// one.
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		RemoteCoreService.getInstance().getEventBus().post(new UiAskBuyAction());
		Host.run();
		AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.buy_message), ((TextView) buy.findViewById(android.R.id.message)).getText().toString());
		// The positive button opens the store, whose item list comes in a new dialog.
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Waits up to 5 s until a dialog other than the buy dialog is the latest, meaning the
		// store list has opened.
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestDialog() != buy, 5000));
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertNotNull(items.getAdapter().getItem(0));
		// Croutons already shown are cleared, so the wait below can only match the crouton this
		// purchase brings.
		Crouton.cancelAllCroutons();
		items.performItemClick(items.getChildAt(0), 0, 0);
		Rig.await(() -> Rig.shows(activity, activity.getString(R.string.purchase_failed)));
		// A failed purchase must leave the full version locked.
		assertFalse(BillingHelper.isFullVersion());
	}
}
