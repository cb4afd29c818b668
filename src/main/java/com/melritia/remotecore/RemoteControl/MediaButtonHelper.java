/*
 * Static pass-throughs to the deprecated AudioManager media-button calls, whose warnings the
 * annotation suppresses; unregister must be given the same receiver component that was registered.
 */
package com.melritia.remotecore.RemoteControl;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the media buttons with the audio manager.
 */
@SuppressWarnings("deprecation")
public class MediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}

	public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.unregisterMediaButtonEventReceiver(receiver);
	}
}
