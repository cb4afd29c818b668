package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.CanDisplayRateDialogSyncAction;
import com.melritia.remotecore.actions.UiAskBuyAction;
import com.melritia.remotecore.actions.UiAskRateAction;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	public static class Screens {
		public final AtomicInteger m_askBuy = new AtomicInteger();
		public final AtomicInteger m_askRate = new AtomicInteger();

		@Subscribe(threadMode = ThreadMode.POSTING)
		public void onUiAskBuyAction(UiAskBuyAction action) {
			m_askBuy.incrementAndGet();
		}

		@Subscribe(threadMode = ThreadMode.POSTING)
		public void onUiAskRateAction(UiAskRateAction action) {
			m_askRate.incrementAndGet();
		}
	}

	/**
	 * On the third day of use the buy reminder is asked for a minute after the start; the
	 * rate reminder waits for the fifth day.
	 */
	@Test
	public void buyReminderComesEveryThirdDayRateEveryFifth() throws Exception {
		// used on two days (buy) and three days (rate) before today
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putInt(app().getString(R.string.preferences_days_count_buy), 2)
				.putInt(app().getString(R.string.preferences_days_count), 3).commit();
		final Screens screens = new Screens();
		RemoteCoreService service = CoreRig.boot();
		service.getEventBus().register(screens);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.preferences_days_count_buy), 0));
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.preferences_days_count), 0));
		Thread.sleep(50000);
		assertEquals(0, screens.m_askBuy.get());
		assertTrue(CoreRig.await(new Callable<Boolean>() {
			public Boolean call() {
				return screens.m_askBuy.get() > 0;
			}
		}));
		assertEquals(0, screens.m_askRate.get());
	}

	/** The day after the rate prompt was shown on the fifth day of use, the count goes on and no prompt is due. */
	@Test
	public void rateCountGoesOnAfterThePromptWasShown() throws Exception {
		long yesterday = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putInt(app().getString(R.string.preferences_days_count), 5)
				.putLong(app().getString(R.string.preferences_last_used_time), yesterday - 60000)
				.putLong(app().getString(R.string.preferences_last_rate_ask_time), yesterday).commit();
		CoreRig.boot();
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(app()).getInt(app().getString(R.string.preferences_days_count), 0));
		CanDisplayRateDialogSyncAction rate = new CanDisplayRateDialogSyncAction();
		SyncActionBus.getDefault().call(rate);
		assertFalse(rate.m_can);
	}
}
