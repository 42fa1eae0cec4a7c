package com.ralrolin.schoolyardmatching.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ralrolin.schoolyardmatching.R;

/**
 * Switches background music, voices and sound effects on and off, stored in the default
 * preferences as enableBgMusic, enableVoices and enableSFX.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
