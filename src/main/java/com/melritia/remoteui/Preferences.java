/*
 * Loads the preference screen from XML and limits the cache size field's keyboard to digits.
 * Without the full version it disables the incoming and outgoing call pause checkboxes and sets
 * their summaries to explain why.
 */
package com.melritia.remoteui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.melritia.remotecore.BillingHelper;

/**
 * This is the preferences activity class
 */
public class Preferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load the layout
		addPreferencesFromResource(R.xml.preferences);

		EditTextPreference cacheSize = (EditTextPreference) findPreference(getString(R.string.preferences_cache_size));
		// This only sets the input type; EditTextPreference still stores the value as a string.
		cacheSize.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

		// make pro features as disabled
		CheckBoxPreference pauseOnIncommingCall = (CheckBoxPreference) findPreference(getString(R.string.preferences_pause_on_incoming_call));
		CheckBoxPreference pauseOnOutgoingCall = (CheckBoxPreference) findPreference(getString(R.string.preferences_pause_on_outgoing_call));

		// Both checkboxes stay enabled in the full version; otherwise each is disabled and given
		// the same summary.
		if (!BillingHelper.isFullVersion()) {
			pauseOnOutgoingCall.setSummary(R.string.only_available_full_version);
			pauseOnIncommingCall.setSummary(R.string.only_available_full_version);

			pauseOnIncommingCall.setEnabled(false);
			pauseOnOutgoingCall.setEnabled(false);
		}
	}
}
