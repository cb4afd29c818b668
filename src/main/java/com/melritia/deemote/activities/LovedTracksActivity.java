/*
 * Reuses the shared loved-tracks screen and, whenever it resumes, passes itself to the
 * application's Deezer requests for a session state check.
 */
package com.melritia.deemote.activities;

import android.os.Bundle;

import com.melritia.deemote.Deemote;

public class LovedTracksActivity extends com.melritia.remoteui.LovedTracksActivity {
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
