/*
 * Robolectric tests that run MainActivity through its lifecycle and check three things: what it
 * shows, which activities or links its buttons start, and what it writes to the preferences
 * returned by AppSettings. Each launch() builds a new activity, but within one test all launches
 * share the same preferences. That lets open counts, the first-open time and the rate-us choice be
 * checked across restarts. Started intents are read back from the launching activity's shadow in
 * start order. Background music is followed by collecting every MediaPlayer that ShadowMediaPlayer
 * creates.
 */
package com.rennenia.memoryflags.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.memoryflags.R;

import common.core.app.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start and resume, so onResume work such as counting opens, starting
     * music or showing the rate-us dialog has already happened when the controller returns.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static int imageOf(View view) {
        // Reads the resource id that the shadow drawable was inflated from, so this only works for
        // images set from a drawable resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String nextStarted(MainActivity main) {
        // getNextStartedActivity removes and returns the oldest unread started intent, so each
        // call consumes one; if none is left the next line fails on null.
        Intent next = shadowOf(main).getNextStartedActivity();
        // Explicit intents are named by their target class and implicit ones, such as browser
        // views, by their data string, so one comparison string covers both kinds.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void launchShowsLogoAndButtonsAndCountsOpens() {
        MainActivity main = launch().get();
        // The expected snow and logo depend on the device clock: in December the snow is visible
        // with the Christmas logo, in any other month the snow is invisible with the plain logo.
        boolean december = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        assertEquals(december ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.image_snow).getVisibility());
        assertEquals(december ? R.drawable.logo_christmas : R.drawable.logo, imageOf(main.findViewById(R.id.layout_main_logo)));
        assertTrue(main.findViewById(R.id.button_start).isShown());
        SharedPreferences prefs = AppSettings.getPreferences(main);
        // The default of 0 makes a missing key fail the positive check below.
        long firstOpen = prefs.getLong("APP_FIRST_ENTER_TIME", 0);
        assertEquals(1, prefs.getInt("APP_OPEN_TIME", 0));
        assertTrue(firstOpen > 0);

        // The second launch shares the preferences, so the open count becomes 2 while the
        // first-open time keeps the value stored by the first launch.
        launch();
        assertEquals(2, prefs.getInt("APP_OPEN_TIME", 0));
        assertEquals(firstOpen, prefs.getLong("APP_FIRST_ENTER_TIME", 0));
    }

    @Test
    public void startOpensModeSelectionAndFinishes() {
        MainActivity main = launch().get();
        main.findViewById(R.id.button_start).performClick();
        assertEquals(ModeSelectionActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsSwitchesTakeEffectAndBackReturns() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.button_config).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // SettingsActivity is built from the exact intent MainActivity sent, so it receives the
        // same extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ((CheckBoxPreference) settings.findPreference("WINTER_IS_COMMING")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("sound_enabled")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("popup_enabled")).setChecked(false);
        // Unchecking the preferences writes straight to the shared preferences, so MainActivity
        // sees the change through AppSettings without a restart.
        assertFalse(AppSettings.isSoundEnabled(main));
        assertFalse(AppSettings.getPreferences(main).getBoolean("popup_enabled", true));

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(main.isFinishing());
        // Pausing and resuming makes MainActivity reread the winter setting; with it off the snow
        // is hidden and the plain logo shown, even in December.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.image_snow).getVisibility());
        assertEquals(R.drawable.logo, imageOf(main.findViewById(R.id.layout_main_logo)));
    }

    @Test
    public void aboutDialogShowsVersionAndLinks() {
        MainActivity main = launch().get();
        main.findViewById(R.id.button_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_us_ver)).getText().toString());

        // The privacy entry starts a browser view whose data string is the privacy page address.
        about.findViewById(R.id.about_www_privacy).performClick();
        assertEquals("https://appmaker.example/privacypolicy", nextStarted(main));
        about.findViewById(R.id.about_us_main_mail).performClick();
        // The mail entry wraps an ACTION_SEND intent in a chooser, so the real send intent and its
        // recipient are read from EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No browser answers: the toast gives the address.
        shadowOf(main.getApplication()).checkActivities(true);
        about.findViewById(R.id.about_www_privacy).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("https://appmaker.example/privacypolicy"));

        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void musicToggleAndPlaysAcrossInAppMovesOnly() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets an empty MediaInfo so the shadow players can be prepared and
        // started. The create listener records players in creation order, so index 0 is the player
        // of the first launch.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        View musicButton = main.findViewById(R.id.button_main_sound);
        musicButton.performClick();
        assertFalse(AppSettings.isMusicEnabled(main));
        // Turning music off releases the player to END rather than pausing it, and swaps the
        // button to the off selector.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(R.drawable.button_music_off_selector, shadowOf(musicButton.getBackground()).getCreatedFromResId());
        controller.pause().resume();
        // With music off, resuming creates no new player.
        assertEquals(1, players.size());

        musicButton.performClick();
        assertTrue(AppSettings.isMusicEnabled(main));
        // Turning music back on creates a new player, index 1, instead of reusing the released
        // one.
        MediaPlayer music = players.get(1);
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.button_music_on_selector, shadowOf(musicButton.getBackground()).getCreatedFromResId());

        main.findViewById(R.id.button_config).performClick();
        controller.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // After an in-app move to settings the music keeps playing even though MainActivity is
        // paused.
        assertTrue(music.isPlaying());
        settings.pause();
        // Pausing settings with no further in-app move releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        controller.resume();
        // Resuming MainActivity after the release created a third player, index 2.
        music = players.get(2);
        main.findViewById(R.id.button_start).performClick();
        controller.pause();
        ActivityController<ModeSelectionActivity> modes = Robolectric.buildActivity(ModeSelectionActivity.class).setup();
        // Mode selection creates no player of its own, so the music from MainActivity carries over
        // into it.
        assertEquals(3, players.size());
        assertTrue(music.isPlaying());
        modes.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void shareOurAppsFacebookAndShopStartTheirIntents() {
        MainActivity main = launch().get();
        main.findViewById(R.id.button_share).performClick();
        // Sharing also goes through a chooser; the send intent carries a text with this app's
        // store page address.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://appmaker.example/apps/com.rennenia.memoryflags"));
        main.findViewById(R.id.button_ourapps).performClick();
        assertEquals("https://appmaker.example/apps", nextStarted(main));
        main.findViewById(R.id.button_facebook).performClick();
        assertEquals("https://appmaker.example/facebook", nextStarted(main));

        View shop = main.findViewById(R.id.main_shop_button);
        // The shop button is hidden, but performClick still runs its listener, which opens the
        // same store page.
        assertEquals(View.GONE, shop.getVisibility());
        shop.performClick();
        assertEquals("https://appmaker.example/apps/com.rennenia.memoryflags", nextStarted(main));
    }

    @Test
    public void rateUsShownOnceAfterTwentyHours() {
        // On the first launch the first-open time is just now, so no rate-us dialog appears.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences prefs = AppSettings.getPreferences(launch().get());
        // The first-open time is moved back 21 hours, past the 20 hours in the test name. commit
        // writes synchronously so the next launch reads it.
        prefs.edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();

        MainActivity main = launch().get();
        AlertDialog rateUs = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rateUs.isShowing());
        rateUs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, which is where the store
        // page gets started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://appmaker.example/apps/com.rennenia.memoryflags", nextStarted(main));
        assertTrue(AppSettings.shouldSkipRateUs(main));

        launch();
        // The latest alert dialog is still the old one, so this launch showed none after the
        // rating was accepted.
        assertSame(rateUs, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsNoThanksClosesAndIsNotShownAgain() {
        // The first-open time is moved back before the launch that should show the dialog.
        AppSettings.getPreferences(launch().get()).edit()
                .putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
        MainActivity main = launch().get();
        AlertDialog rateUs = ShadowAlertDialog.getLatestAlertDialog();
        rateUs.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rateUs.isShowing());
        // Declining starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        launch();
        // Declining is remembered too: the next launch shows no new dialog.
        assertSame(rateUs, ShadowAlertDialog.getLatestAlertDialog());
    }
}
