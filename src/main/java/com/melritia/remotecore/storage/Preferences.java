/*
 * Reads and writes the last connected client's id in the private shared preferences file
 * "RemoteCore".
 */
package com.melritia.remotecore.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the id of the last connected client.
 */
public class Preferences {
	private static final String LAST_CLIENT_ID = "last_client_id";
	private SharedPreferences m_sharedPreferences;

	public Preferences(Context context) {
		m_sharedPreferences = context.getSharedPreferences("RemoteCore", Context.MODE_PRIVATE);
	}

	public String getLastClientId() {
		// Returns null until a client id has first been stored; the extension's MainActivity
		// treats null as a first run.
		return m_sharedPreferences.getString(LAST_CLIENT_ID, null);
	}

	public void setLastClientId(Context context, String clientId) {
		// commit writes synchronously, so the id is stored before this method returns.
		m_sharedPreferences.edit().putString(LAST_CLIENT_ID, clientId).commit();
	}
}
