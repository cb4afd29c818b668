/*
 * Extends the shared items screen. The application object is cached in onCreate, which runs before
 * onResume, where it is used to check the Deezer session state.
 */
package com.melritia.deemote.activities;

import android.os.Bundle;

import com.melritia.deemote.Deemote;
import com.melritia.remoteui.ItemsActivity;

public class ItemsListActivity extends ItemsActivity {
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
