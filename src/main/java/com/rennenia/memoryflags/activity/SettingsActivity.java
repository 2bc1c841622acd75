package com.rennenia.memoryflags.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.rennenia.memoryflags.R;

/** Switches for the sound effects, the country popup and the winter theme. */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
