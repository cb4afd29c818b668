/*
 * Main screen: inflates the main layout and sets the app name as its title. The core-ready, resume
 * and configuration overrides only pass through to RemoteUiBaseActivity, and the search text field
 * is public.
 */
package com.melritia.remoteui;

import android.content.res.Configuration;
import android.os.Bundle;

public class MainRemoteActivity extends RemoteUiBaseActivity {

    public String m_currentSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setTitle(R.string.app_name);
    }

    @Override
    public void onRemoteCoreReady() {
        super.onRemoteCoreReady();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
