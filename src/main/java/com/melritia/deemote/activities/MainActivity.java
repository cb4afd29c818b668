/*
 * Main screen: starts Crashlytics through Fabric, keeps the application object, and refreshes the
 * drawer both when the remote core becomes ready and on each resume. The Deezer session is checked
 * only when a last client id is stored.
 */
package com.melritia.deemote.activities;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.melritia.deemote.Deemote;
import com.melritia.remotecore.RemoteCoreService;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends com.melritia.remoteextension.activities.MainActivity {
    private Deemote m_application;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        m_application = ((Deemote) getApplication());
    }

    @Override
    public void onRemoteCoreReady() {
        super.onRemoteCoreReady();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDrawer();

                // Without a stored last client id no session check is made.
                if(RemoteCoreService.getInstance().getPreferences().getLastClientId() != null)
                    m_application.getDeezerRequests().checkSessionState(MainActivity.this);
            }
        });
    }

    public void onResume() {
        super.onResume();
        refreshDrawer();

        // getInstance is null-checked here, unlike in onRemoteCoreReady, so a resume without a
        // core service only refreshes the drawer.
        if(RemoteCoreService.getInstance() != null && RemoteCoreService.getInstance().getPreferences().getLastClientId() != null)
            m_application.getDeezerRequests().checkSessionState(MainActivity.this);
    }
}
