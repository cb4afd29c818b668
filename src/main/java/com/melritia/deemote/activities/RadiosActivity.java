/*
 * Reuses the shared radios screen and, on every resume, has the application's Deezer requests
 * check the session state for this activity.
 */
package com.melritia.deemote.activities;

import android.os.Bundle;

import com.melritia.deemote.Deemote;

public class RadiosActivity extends com.melritia.remoteui.RadiosActivity {
    private Deemote m_application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_application = ((Deemote) getApplication());
    }

    public void onResume() {
        super.onResume();
        m_application.getDeezerRequests().checkSessionState(this);
    }
}
