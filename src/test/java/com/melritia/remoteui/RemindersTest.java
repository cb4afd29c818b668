package com.melritia.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.BuyStoreItemAction;
import com.melritia.remotecore.actions.UiAskBuyAction;
import com.melritia.remotecore.actions.UiAskRateAction;
import com.melritia.remotecore.events.StoreItemPurchaseFailedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
// FakeServices answers the music requests here, in the app's place: a plain application, without
// the app's own requests and drawer items.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindersTest {

	/** Job 6: the rate and buy dialogs show from their actions; the buy dialog lists the store's items and a purchase answers unpaid. */
	@Test
	public void rateAndBuyDialogsAndStore() throws Exception {
		// Five days of use for the rate reminder, three for the buy reminder, counted today.
		long now = System.currentTimeMillis();
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
				.putInt(Screens.app().getString(R.string.preferences_days_count), 5)
				.putLong(Screens.app().getString(R.string.preferences_last_used_time), now)
				.putInt(Screens.app().getString(R.string.preferences_days_count_buy), 3)
				.putLong(Screens.app().getString(R.string.preferences_last_used_time_buy), now)
				.commit();
		Screens.startCore();
		FakeServices fake = FakeServices.start();
		MainRemoteActivity activity = Screens.open(MainRemoteActivity.class, new Intent());

		RemoteCoreService.getInstance().getEventBus().post(new UiAskRateAction());
		Host.run();
		AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.rate_message), ((TextView) rate.findViewById(R.id.rateTextView)).getText().toString());
		Screens.shoot(rate.getWindow().getDecorView(), "rate");
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		RemoteCoreService.getInstance().getEventBus().post(new UiAskBuyAction());
		Host.run();
		AlertDialog buy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.buy_message), ((TextView) buy.findViewById(android.R.id.message)).getText().toString());
		Screens.shoot(buy.getWindow().getDecorView(), "buy");
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Host.runUntil(() -> ShadowAlertDialog.getLatestDialog() != buy, 5000);
		AlertDialog store = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = store.getListView();
		assertNotNull(items.getAdapter().getItem(0));
		Screens.shoot(store.getWindow().getDecorView(), "store");
		items.performItemClick(items.getChildAt(0), 0, 0);
		Host.runUntil(() -> fake.last(StoreItemPurchaseFailedEvent.class) != null, 5000);
		assertNotNull(fake.last(BuyStoreItemAction.class));
		assertNotNull(fake.last(StoreItemPurchaseFailedEvent.class));
		assertFalse(BillingHelper.isFullVersion());
	}
}
