/*
 * Shows the preference screen from R.xml.settings and stops the shared music when the app is left
 * from it.
 */
package com.rennenia.memoryflags.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rennenia.memoryflags.R;

import common.core.app.util.AppSettings;

/** Switches for the sound effects, the country popup and the winter theme. */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    // The main screen's music goes on here; it stops when the app is left from here, not on back.
    @Override
    protected void onPause() {
        // This screen does not extend BaseActivity, so it has no leavingApp flag and tells back
        // from leaving by isFinishing.
        if (!isFinishing()) {
            AppSettings.switchMusic(this, false, 0);
        }
        super.onPause();
    }
}
