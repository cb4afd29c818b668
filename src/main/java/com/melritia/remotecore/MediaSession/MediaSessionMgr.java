/*
 * Exposes the remote player as an Android MediaSession with remote volume playback on Lollipop and
 * later, so media buttons, transport controls and the system volume keys drive it. Each callback
 * first checks for the full version and otherwise shows a UI message. Allowed commands run on a
 * priority pool task that calls ConnectionHelper off the calling thread. On
 * PlayerStateChangedEvent the volume provider's level is refreshed from a synchronous
 * GetPlayerStateSyncAction. Below Lollipop the constructor returns early, leaving the session and
 * provider null and the object off the event bus.
 */
package com.melritia.remotecore.MediaSession;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;

import com.melritia.lib.SyncActionBus;
import com.melritia.pool.IAsynchronousCallback;
import com.melritia.pool.PoolMgr;
import com.melritia.remotecore.BillingHelper;
import com.melritia.remotecore.ConnectionHelper;
import com.melritia.remotecore.R;
import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.actions.GetPlayerStateSyncAction;
import com.melritia.remotecore.events.PlayerStateChangedEvent;
import com.melritia.remotecore.types.PlayerActionType;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaSessionMgr
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// VARIABLES AND CONSTANTS

	private RemoteCoreService m_service;
	/**
	 * Null below Lollipop; getMediaSession returns it as is.
	 */
	private MediaSession m_mediaSession;
	private MediaController.TransportControls m_controls;
	private VolumeProvider m_volumeProvider;

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// INITIALIZATION/FINALIZATION

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MediaSessionMgr(RemoteCoreService service)
	{
		m_service = service;

		// Returning here also skips the event bus registration, so onPlayerStateChangedEvent,
		// which uses m_volumeProvider, is never called on older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;

		m_mediaSession = new MediaSession(m_service, "RemoteCore");
		// The session must be active to receive media button and volume events.
		m_mediaSession.setActive(true);

		// Absolute control from 0 to 100, starting at 0, so the system shows 0 until the first
		// PlayerStateChangedEvent sets the real level.
		m_volumeProvider = new VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, 0)
		{
			@Override
			public void onSetVolumeTo(final int volume)
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}

				// The network call runs on a pool task so the session callback thread is not
				// blocked; volume is final so the task can capture it.
				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						ConnectionHelper.setVolume(volume);
					}
				}, "MediaSession set volume level");
			}

			@Override
			public void onAdjustVolume(final int direction)
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}

				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						// Any other direction, such as ADJUST_SAME, sends nothing.
						if (direction == AudioManager.ADJUST_LOWER)
							ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeVolumeDown);
						else if (direction == AudioManager.ADJUST_RAISE)
							ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeVolumeUp);
					}
				}, "MediaSession increase/decrease volume level");
			}
		};
		// Routes volume key presses to this provider instead of a local audio stream.
		m_mediaSession.setPlaybackToRemote(m_volumeProvider);

		// Callbacks
		m_mediaSession.setCallback(new MediaSession.Callback()
		{
			@Override
			public void onSkipToPrevious()
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}

				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePrev);
					}
				}, "MediaSession previous track");
			}

			@Override
			public void onPause()
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}


				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
					}
				}, "MediaSession pause");
			}

			@Override
			public void onPlay()
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}

				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePlay);
					}
				}, "MediaSession play");
			}

			@Override
			public void onSkipToNext()
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}

				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypeNext);
					}
				}, "MediaSession next");
			}

			@Override
			public void onStop()
			{
				if (!BillingHelper.isFullVersion())
				{
					m_service.handleUIRequest(m_service.getString(R.string.only_available_full_version));
					return;
				}


				PoolMgr.addPriorityTask(new IAsynchronousCallback()
				{
					@Override
					public void callback()
					{
						// Stop sends the same pause action as onPause.
						ConnectionHelper.sendAction(PlayerActionType.PlayerActionTypePause);
					}
				}, "MediaSession stop");
			}
		});

		// These flags let the session receive media buttons and transport control commands.
		m_mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		MediaController mediaController = m_mediaSession.getController();
		m_controls = mediaController.getTransportControls();

		// Registering last means events only arrive once the provider exists.
		m_service.getEventBus().register(this);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT: onPlayerStateChangedEvent

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onPlayerStateChangedEvent(PlayerStateChangedEvent event)
	{
		// Update volume level from player state
		try
		{
			GetPlayerStateSyncAction getPlayerStateAction = new GetPlayerStateSyncAction();
			// The call fills m_volumeLevel synchronously, before the next line reads it.
			SyncActionBus.getDefault().call(getPlayerStateAction);
			m_volumeProvider.setCurrentVolume(getPlayerStateAction.m_volumeLevel);
		}
		catch (Exception e)
		{
			// On failure the provider keeps its previous volume.
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// GETTERS AND SETTERS

	public MediaSession getMediaSession() { return m_mediaSession; }
}
