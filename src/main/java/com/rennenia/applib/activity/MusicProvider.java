package com.rennenia.applib.activity;

/** A screen that plays background music while it is shown. */
public interface MusicProvider {
    /** Returns the raw resource id of the music */
    int getMusicResId();
}
