/*
 * Items screen that only changes its action bar title to loved tracks; list behaviour comes from
 * ItemsActivity.
 */
package com.melritia.remoteui;

import android.os.Bundle;

public class LovedTracksActivity extends ItemsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.loved_tracks);
    }

}
