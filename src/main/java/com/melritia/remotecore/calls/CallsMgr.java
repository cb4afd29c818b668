/*
 * Pauses the remote player when a call rings or is placed and resumes it once the phone returns to
 * idle. This happens only for full-version users with the matching preference on. The two call
 * receivers post events to the service's EventBus, and this class handles them on background
 * threads. It asks for the player state through SyncActionBus and sends pause or play through
 * ConnectionHelper. The intercepted flags record that this class issued the pause, so play is sent
 * only after its own pause.
 */
package com.melritia.remotecore.calls;

import android.telephony.TelephonyManager;

import com.melritia.lib.SyncActionBus;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.events.OutgoingCallEvent;
import com.melritia.remotecore.events.PhoneStateChangedEvent;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;
import com.melritia.remotecore.types.PlayerActionType;
import com.melritia.remotecore.types.PlayerState;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallsMgr
{
	private RemoteCoreService m_service;

	/**
	 * Set only alongside a pause sent on ringing; cleared when the phone goes idle.
	 */
	private boolean m_interceptedIncomingCall;
	/**
	 * Mirrors a preference; stays false until the first PreferencesUpdatedEvent arrives.
	 */
	private boolean m_pauseOnIncomingCall;

	private boolean m_interceptedOutgoingCall;
	private boolean m_pauseOnOutgoingCall;

	public CallsMgr(RemoteCoreService service)
	{
		m_service = service;

		m_interceptedIncomingCall = false;
		m_pauseOnIncomingCall = false;
		m_interceptedOutgoingCall = false;
		m_pauseOnOutgoingCall = false;

		// Handlers receive nothing before this registration, so calls before construction are
		// missed.
		m_service.getEventBus().register(this);
	}

	/**
	 * ASYNC runs the handler on a background thread, so the blocking player-state query does not
	 * hold up the poster.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onPhoneStateChangedEvent(PhoneStateChangedEvent event)
	{
		if (!BillingHelper.isFullVersion())
			return;

		// This exit also skips the idle resume: if both preferences are switched off while paused,
		// the flags stay true and no play is sent.
		if (!m_pauseOnIncomingCall && !m_pauseOnOutgoingCall)
			return;

		// OFFHOOK, or a null state, matches neither branch and does nothing.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(event.m_state) &&
			m_pauseOnIncomingCall)
		{
			GetPlayerStateSyncAction playerStateEvent = new GetPlayerStateSyncAction();
			// m_playerState is read right after call returns, so a handler must fill it during the
			// call; otherwise no pause is sent.
			SyncActionBus.getDefault().call(playerStateEvent);

			// Pausing only a playing player stops an idle phone from later starting playback the
			// user had stopped.
			if (playerStateEvent.m_playerState == PlayerState.PlayerStatePlaying)
			{
				m_interceptedIncomingCall = true;
				ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
			}
		}
		else if (TelephonyManager.EXTRA_STATE_IDLE.equals(event.m_state) &&
				 (m_interceptedIncomingCall || m_interceptedOutgoingCall))
		{
			m_interceptedIncomingCall = false;
			m_interceptedOutgoingCall = false;

			ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
		}
	}

	/**
	 * No phone-state check: every OutgoingCallEvent may pause, and the resume comes from the idle
	 * branch above.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onOutgoingCallEvent(OutgoingCallEvent event)
	{
		if (!BillingHelper.isFullVersion())
			return;

		if (!m_pauseOnOutgoingCall)
			return;

		GetPlayerStateSyncAction playerStateEvent = new GetPlayerStateSyncAction();
		SyncActionBus.getDefault().call(playerStateEvent);

		if (playerStateEvent.m_playerState == PlayerState.PlayerStatePlaying)
		{
			m_interceptedOutgoingCall = true;
			ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onPreferencesUpdatedEvent(PreferencesUpdatedEvent event)
	{
		// A missing key reads as false, keeping the feature off.
		m_pauseOnIncomingCall =
			event.m_sharedPreferences.getBoolean(m_service.getString(R.string.preferences_pause_on_incoming_call), false);

		m_pauseOnOutgoingCall =
			event.m_sharedPreferences.getBoolean(m_service.getString(R.string.preferences_pause_on_outgoing_call), false);
	}
}
