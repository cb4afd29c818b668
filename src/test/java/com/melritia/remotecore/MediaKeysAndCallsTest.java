package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.app;
import static com.melritia.remotecore.CoreRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.actions.PlayerAction;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaKeysAndCallsTest {

	private static Intent mediaKey(int keyCode) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static Intent phone(String state) {
		return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	private static Callable<Boolean> sent(final CoreRig.Computer computer, final int count, final PlayerActionType last) {
		return new Callable<Boolean>() {
			public Boolean call() {
				synchronized (computer.m_actions) {
					return computer.m_actions.size() == count && computer.m_actions.get(count - 1).m_playerAction == last;
				}
			}
		};
	}

	private static void quiet() throws Exception {
		for (int i = 0; i < 10; i++) { Host.run(); Thread.sleep(30); }
	}

	/** Job 3: media keys and calls, refused while unpaid; for a paying user, as the settings say. */
	@Test
	public void mediaKeysAndCallsFollowTheFullVersionAndTheSettings() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_pause_on_incoming_call), true)
				.putBoolean(app().getString(R.string.preferences_pause_on_outgoing_call), true).commit();
		RemoteCoreService service = CoreRig.boot();
		service.getPreferences().setLastClientId(service, "computer-1");
		CoreRig.Computer computer = CoreRig.computer();
		CoreRig.player(PlayerState.PlayerStatePlaying, "Song", "Singer", "Record", null);
		assertTrue(await(new Callable<Boolean>() {
			public Boolean call() {
				GetPlayerStateSyncAction state = new GetPlayerStateSyncAction();
				SyncActionBus.getDefault().call(state);
				return state.m_playerState == PlayerState.PlayerStatePlaying;
			}
		}));

		// unpaid: the key shows "full version only", the call leaves the player alone
		app().sendBroadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertTrue(await(CoreRig.toast(app().getString(R.string.only_available_full_version))));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
		quiet();
		assertEquals(0, computer.m_actions.size());

		CoreRig.pay();
		app().sendBroadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertTrue(await(sent(computer, 1, PlayerActionType.PlayerActionTypeNext)));
		PlayerAction next = computer.m_actions.get(0);
		assertEquals("computer-1", next.m_clientId);
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		assertTrue(await(sent(computer, 2, PlayerActionType.PlayerActionTypePause)));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(await(sent(computer, 3, PlayerActionType.PlayerActionTypePlay)));
		app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
		assertTrue(await(sent(computer, 4, PlayerActionType.PlayerActionTypePause)));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(await(sent(computer, 5, PlayerActionType.PlayerActionTypePlay)));

		// the setting off: a ringing call no longer pauses
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_pause_on_incoming_call), false).commit();
		quiet();
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		quiet();
		assertEquals(5, computer.m_actions.size());
	}
}
