package com.deezer.sdk.network.connect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the music service SDK: keeps a connection's session (access token and expiry) in
 * the app's shared preferences, so that another DeezerConnect can restore it.
 */
public class SessionStore {
    private static final String PREFERENCES = "deezer-session";

    public boolean save(DeezerConnect connect, Context context) {
        return preferences(context).edit().putString("access_token", connect.m_accessToken)
                .putLong("expires", connect.m_expires).commit();
    }

    /**
     * Overwrites the connection's session with the saved one, or with none when nothing is saved.
     * @return whether a session was saved
     */
    public boolean restore(DeezerConnect connect, Context context) {
        SharedPreferences preferences = preferences(context);
        connect.m_accessToken = preferences.getString("access_token", null);
        connect.m_expires = preferences.getLong("expires", 0);
        return connect.m_accessToken != null;
    }

    public void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
