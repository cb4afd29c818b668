/*
 * Hands receivers the SharedPreferences object after an update, so they can read the current
 * values from it.
 */
package com.melritia.remotecore.events;

import android.content.SharedPreferences;

public class PreferencesUpdatedEvent {
	public SharedPreferences m_sharedPreferences;

	public PreferencesUpdatedEvent(SharedPreferences sharedPreferences) {
		m_sharedPreferences = sharedPreferences;
	}
}
