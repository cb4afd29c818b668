package com.melritia.remoteui;

import android.os.Bundle;

/**
 * This is the radios activity class
 */
public class RadiosActivity extends ItemsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Same screen as ItemsActivity; only the action bar title differs.
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.radios);
   }
}
