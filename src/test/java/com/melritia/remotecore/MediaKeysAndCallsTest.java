/*
 * Tests that media-key and phone-call broadcasts become player actions sent to a paired computer
 * only for a paying user, and that a ringing call follows the pause-on-incoming-call setting. A
 * Computer is paired through Rig and playback started; the number of actions it has received by
 * then is the baseline. Each later step expects exactly one more action of a given type. Host.kill
 * after the test ends the running hosted parts.
 */
package com.melritia.remotecore;

import static com.melritia.remotecore.CoreRig.app;
import static com.melritia.remotecore.CoreRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;
import com.melritia.remoteextension.Rig;
import com.melritia.remoteextension.proto.Remote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Computer;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaKeysAndCallsTest {

	private static Intent mediaKey(int keyCode) {
		// An ACTION_DOWN key event carried in EXTRA_KEY_EVENT, as a media button broadcast carries
		// it.
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static Intent phone(String state) {
		// The phone-state broadcast with TelephonyManager's state extra, here RINGING or IDLE.
		return new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	/** The computer has received that many actions, the last one that. */
	private static Callable<Boolean> sent(final Computer computer, final int count, final Remote.RActionType last) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// m_actions is read under its own lock so that the size and the last entry come
				// from the same moment; the entry is compared with the action type's protocol
				// number.
				synchronized (computer.m_actions) {
					return computer.m_actions.size() == count && computer.m_actions.get(count - 1) == last.getNumber();
				}
			}
		};
	}

	private static void quiet() throws Exception {
		// Runs Host ten times, about 300 ms in all, so the app can act on a broadcast before a
		// check that nothing was sent.
		for (int i = 0; i < 10; i++) { Host.run(); Thread.sleep(30); }
	}

	@After
	public void stop() {
		Host.kill();
	}

	/** Media keys and calls, refused while unpaid; for a paying user, as the settings say. */
	@Test
	public void mediaKeysAndCallsFollowTheFullVersionAndTheSettings() throws Exception {
		// Both pause settings are on, so both kinds of call pause until the test later turns
		// incoming calls off.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_pause_on_incoming_call), true)
				.putBoolean(app().getString(R.string.preferences_pause_on_outgoing_call), true).commit();
		Rig.start();
		Computer computer = new Computer("alice");
		Rig.pair(computer, "Desk");
		ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
		Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStatePlaying);
		// The baseline count, which already includes the play action.
		int played = computer.m_actions.size();

		// unpaid: the key shows "full version only", the call leaves the player alone
		app().sendBroadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertTrue(await(CoreRig.toast(app().getString(R.string.only_available_full_version))));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
		quiet();
		// No unpaid key or call broadcast reached the computer.
		assertEquals(played, computer.m_actions.size());

		// Registers a handler that answers the full-version question with yes.
		CoreRig.pay();
		app().sendBroadcast(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
		Rig.await(sent(computer, played + 1, Remote.RActionType.RActionNext));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		Rig.await(sent(computer, played + 2, Remote.RActionType.RActionPause));
		// Returning to idle after the ringing pause sends play.
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		Rig.await(sent(computer, played + 3, Remote.RActionType.RActionPlay));
		Rig.await(() -> Rig.playerState().m_playerState == PlayerState.PlayerStatePlaying);
		app().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
		Rig.await(sent(computer, played + 4, Remote.RActionType.RActionPause));
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE));
		Rig.await(sent(computer, played + 5, Remote.RActionType.RActionPlay));

		// the setting off: a ringing call no longer pauses
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.preferences_pause_on_incoming_call), false).commit();
		// Lets the app take in the changed preference before the next ring.
		quiet();
		app().sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING));
		quiet();
		// Still five more than the baseline: this ring sent no pause.
		assertEquals(played + 5, computer.m_actions.size());
	}
}
