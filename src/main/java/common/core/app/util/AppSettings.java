/*
 * Wraps the default shared preferences in typed accessors for the app's boolean flags, and owns
 * one static MediaPlayer for the background music. Every flag goes through getFlag and setFlag,
 * whose integer default becomes a boolean, so a new install reads music and sound as on and
 * ad-free and skip-rate-us as off. switchMusic is synchronized and keeps at most one player, built
 * on the application context.
 */
package common.core.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

/** The app's settings and flags, kept in the default shared preferences, and its music player. */
public final class AppSettings {
    /** Set once the user has rated the app, so the rate-us dialog is not shown again */
    public static final String SKIP_RATE_US = "SKIP_RATE_US";
    /** Recorded by an ad-free purchase; the app itself has no billing and records none */
    private static final String AD_FREE = "AD_FREE";
    private static final String MUSIC_ENABLED = "MUSIC_ENABLED";
    /** The settings screen's sound effects switch */
    private static final String SOUND_ENABLED = "sound_enabled";

    /** The one player of the background music, while it plays */
    private static MediaPlayer player;

    private AppSettings() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAdFree(Context context) {
        return getFlag(context, AD_FREE, 0);
    }

    public static boolean isMusicEnabled(Context context) {
        return getFlag(context, MUSIC_ENABLED, 1);
    }

    public static void setMusicEnabled(Context context, boolean enabled) {
        setFlag(context, MUSIC_ENABLED, enabled);
    }

    /** The device allows sound now: its ringer is in normal mode. */
    public static boolean isMusicAllowed(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both give false, so the music is not started then.
        return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /** Starts the music in a loop, or stops it; where no player can be had, there is no music. */
    public static synchronized void switchMusic(Context context, boolean on, int musicResId) {
        // An on-call while a player exists is ignored, so the track already playing goes on; an
        // off-call with no player does nothing.
        if (on && player == null) {
            // The application context lets the player outlive the screen that started it; create
            // returns null when the resource can't be played.
            player = MediaPlayer.create(context.getApplicationContext(), musicResId);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        } else if (!on && player != null) {
            player.release();
            player = null;
        }
    }

    public static boolean isSoundEnabled(Context context) {
        return getFlag(context, SOUND_ENABLED, 1);
    }

    public static void setFlag(Context context, String key, boolean value) {
        // apply writes to disk in the background; reads see the new value at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Reads a flag; a default other than 0 means true. */
    public static boolean getFlag(Context context, String key, int defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue != 0);
    }

    public static boolean shouldSkipRateUs(Context context) {
        return getFlag(context, SKIP_RATE_US, 0);
    }
}
