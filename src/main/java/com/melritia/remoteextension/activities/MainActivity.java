package com.melritia.remoteextension.activities;

import android.content.Intent;

import com.melritia.remotecore.RemoteCoreService;
import com.melritia.remoteui.MainRemoteActivity;

/**
 * Main remote screen of the extension. On a first run, with no computer paired yet, it opens the
 * getting started screens first and finishes if the user leaves them with Exit (result 1).
 */
public class MainActivity extends MainRemoteActivity
{
    /**
     * Request code of the getting started screen
     */
    private static final int GETTING_STARTED_REQUEST = 8531;

    /**
     * Whether the getting started screen is already open, so it is not opened twice
     */
    private boolean m_gettingStartedShown = false;

    @Override
    public void onRemoteCoreReady()
    {
        super.onRemoteCoreReady();

        // Same test as the scan screen's Next button: no client ever connected means a first run.
        if(m_gettingStartedShown || RemoteCoreService.getInstance() == null ||
           RemoteCoreService.getInstance().getPreferences().getLastClientId() != null)
            return;

        m_gettingStartedShown = true;
        Intent intent = new Intent(this, GettingStartedExtensionActivity.class);
        startActivityForResult(intent, GETTING_STARTED_REQUEST);
    }

    /**
     * The scan screen's Next brings this activity back with CLEAR_TOP | SINGLE_TOP.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode != GETTING_STARTED_REQUEST)
            return;

        m_gettingStartedShown = false;
        // Exit on the getting started screens
        if(resultCode == 1)
            finish();
    }
}
