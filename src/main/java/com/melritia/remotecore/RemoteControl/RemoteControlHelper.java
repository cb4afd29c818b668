/*
 * Static calls that register and unregister the platform client held by a
 * RemoteControlClientCompat; both unwrap it with getActualRemoteControlClient, so unregistering
 * needs the same wrapper instance that was registered.
 */
package com.melritia.remotecore.RemoteControl;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote control client with the audio manager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
	}
}
