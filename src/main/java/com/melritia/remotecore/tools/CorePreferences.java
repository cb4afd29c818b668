package com.melritia.remotecore.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remotecore.events.PreferencesUpdatedEvent;

/**
 * Posts the default shared preferences once at construction and again on every change.
 */
public class CorePreferences {
	private RemoteCoreService m_service;
	private SharedPreferences m_sharedPreferences;
	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener m_sharedPreferencesChangeListener;

	public CorePreferences(RemoteCoreService service) {
		m_service = service;
		m_sharedPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				m_service.getEventBus().post(new PreferencesUpdatedEvent(sharedPreferences));
			}
		};
		m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_service);
		m_sharedPreferences.registerOnSharedPreferenceChangeListener(m_sharedPreferencesChangeListener);
		m_service.getEventBus().post(new PreferencesUpdatedEvent(m_sharedPreferences));
	}
}
