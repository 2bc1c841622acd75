/*
 * Drives GameActivity and the menus under Robolectric and checks, through the views, what a player
 * sees: scores, cards left, timer, result, pause and ask panels, toasts, sounds and ads. Each test
 * sets the game through GameManager and builds a screen; Robolectric only records startActivity,
 * so the next screen is checked as the recorded intent and built by hand. A process restart is
 * imitated by pausing, resetting GameManager and building again, with saved values edited in the
 * default preferences in between. Time moves by idling the main looper, with Thread.sleep where
 * time kept by the screen must really pass.
 */
package com.rennenia.memoryflags.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.memoryflags.R;

import common.core.app.util.AppSettings;
import common.core.game.data.ScoreStorage;
import common.core.game.logic.GameManager;
import lib.core.game.board.GameBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * GameManager is a process-wide singleton that outlives each screen, so every test goes through
 * start, which resets it first.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static ActivityController<GameActivity> start(int mode, int level) {
        // Reset first, so mode and level from an earlier test or screen can't leak in; level is
        // the index, 0 for 2x3.
        GameManager.getInstance().reset();
        GameManager.getInstance().setMode((byte) mode);
        GameManager.getInstance().setLevel(level);
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The process ended after the game's onPause: a new one builds the screen again. */
    private static ActivityController<GameActivity> restart(ActivityController<GameActivity> game) {
        // Pausing is where the screen is expected to save its state; the reset then drops what
        // only the old process held.
        game.pause();
        GameManager.getInstance().reset();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static GameBoard.Card[] cards(GameActivity game) throws ReflectiveOperationException {
        return field(game, "cards");
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Turns two cards of one flag (or, for a miss, of two flags); returns the second's index. */
    private static int turnPair(GameActivity game, boolean same) throws ReflectiveOperationException {
        GameBoard.Card[] cards = cards(game);
        for (int i = 0; i < cards.length; i++) {
            // The inner loop stops as soon as card i is gone, so a removed card is never the first
            // of a pair.
            for (int j = i + 1; j < cards.length && !cards[i].isRemoved(); j++) {
                if (!cards[j].isRemoved() && (cards[i].getCardId() == cards[j].getCardId()) == same) {
                    cards[i].view.performClick();
                    cards[j].view.performClick();
                    return j;
                }
            }
        }
        throw new AssertionError("no such pair");
    }

    /** Finds the pairs left. */
    private static void turnAllPairs(GameActivity game) throws ReflectiveOperationException {
        // The array is read once; when the loop reaches a card still in play, every card before it
        // has been matched, so turnPair takes that card's partner.
        for (GameBoard.Card card : cards(game)) {
            if (!card.isRemoved()) {
                turnPair(game, true);
            }
        }
    }

    /** Finds the pairs left, and waits for the result. */
    private static void finish(GameActivity game) throws ReflectiveOperationException {
        turnAllPairs(game);
        idle(1000);
    }

    private static int number(String text) {
        // Keeps digits and minus signs only: "Time: 00:12" gives 12 and "-01:05" gives -105.
        return Integer.parseInt(text.replaceAll("[^0-9-]", ""));
    }

    @Test
    public void topTimeGameEndsWithPointsTimeAndANewBest() throws Exception {
        GameActivity game = start(0, 0).get();
        // The six cards of the 2x3 board are left at first; after one pair 4 remain and text2_1
        // holds the 10 points.
        assertEquals("6 ", text(game, R.id.text2_2));
        turnPair(game, true);
        assertEquals("10 ", text(game, R.id.text2_1));
        assertEquals("4 ", text(game, R.id.text2_2));
        finish(game);

        assertEquals(View.VISIBLE, visibility(game, R.id.game_result_toast));
        assertEquals("0 ", text(game, R.id.text2_2));
        int points = number(text(game, R.id.result_text1));
        // 10 + 20 + 30 for three pairs in a row, and the whole seconds left of 18
        assertTrue(points >= 60 && points <= 78);
        assertTrue(text(game, R.id.result_text3).startsWith("Time: 00:"));
        // Slot 1 is level index 0, as GameBoard.getLevel adds one.
        assertEquals(points, ScoreStorage.getInstance(game).getBestScore(1));

        click(game, R.id.button_result_exit);
        assertEquals(ModeSelectionActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        ModeSelectionActivity modes = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
        // The single-player button fills the level grid; its first cell, 2x3, shows the new best.
        click(modes, R.id.layout_mode_list_singleButton);
        ViewGroup grid = modes.findViewById(R.id.level_select_grid);
        View level = ((android.widget.GridView) grid).getAdapter().getView(0, null, grid);
        assertEquals("HI:" + points + " ", ((TextView) level.findViewById(R.id.textSCORE)).getText().toString());
    }

    @Test
    public void twoPlayersTakeTurnsAndTheResultNamesTheWinner() throws Exception {
        GameActivity game = start(1, 0).get();
        // Two-player games show no timer; red marks the player to move, player 1 first, and a miss
        // hands it to player 2.
        assertEquals(View.INVISIBLE, visibility(game, R.id.text3_1));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_1)).getCurrentTextColor());
        turnPair(game, false);
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_2)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) game.findViewById(R.id.text1_1)).getCurrentTextColor());
        turnPair(game, true);
        // Player 2 finds the first pair, 10 points, and keeps the turn.
        assertEquals("10 ", text(game, R.id.text2_2));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_2)).getCurrentTextColor());
        finish(game);

        // Player 2 then finds the two pairs left in a row, 20 and 30 more, for 60; player 1 scored
        // nothing.
        assertEquals("Player 1 0 ", text(game, R.id.result_text1));
        assertEquals("Player 2 60 ", text(game, R.id.result_text2));
        assertEquals("Player 2 wins!", text(game, R.id.result_text4).trim());
        click(game, R.id.button_result_reverse);
        assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The rematch button leaves this game's mode and level index in GameManager for the next
        // screen.
        assertEquals(1, GameManager.getInstance().getMode());
        assertEquals(0, GameManager.getInstance().getLevel());
    }

    @Test
    public void challengeCarriesPointsAndTimeToTheNextLevel() throws Exception {
        GameActivity game = start(2, 0).get();
        // Three pairs in a row at 2x3 give 60 points in the challenge too.
        finish(game);
        assertEquals("Level: 1 ", text(game, R.id.result_text1));
        assertEquals(60, number(text(game, R.id.result_text3)));
        assertEquals("Go to level 2", text(game, R.id.result_text4));
        assertEquals(View.INVISIBLE, visibility(game, R.id.button_result_reverse));
        // Slot 0 holds the challenge's best, whatever the level.
        assertEquals(60, ScoreStorage.getInstance(game).getBestScore(0));
        // number drops the colon and % 100 keeps the seconds, e.g. "00:12" gives 12; level 1's 18
        // s leave no minutes.
        int secondsLeft = number(text(game, R.id.result_text2).replace(":", "")) % 100;

        click(game, R.id.button_result_next);
        // Built by hand; GameManager now carries level index 1, the 60 points and the time left.
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("60 ", text(next, R.id.text2_2));
        assertEquals("12 ", text(next, R.id.text2_1));
        // Real time passes so the new screen's timer has moved when the looper runs.
        Thread.sleep(200);
        idle(0);
        String[] time = text(next, R.id.text3_1).split(":");
        int limit = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        // 12 cards give 36 s; the time left of level 1 comes on top
        assertTrue(limit >= 36 + secondsLeft - 2 && limit > 36);
    }

    @Test
    public void challengeLostWhenTheTimeRunsOut() throws Exception {
        ActivityController<GameActivity> game = start(2, 0);
        // Pausing saves the game; its time is then cut to 400 ms before the restore reads it.
        game.pause();
        AppSettings.getPreferences(game.get()).edit().putInt("save_state_time", 400).commit();
        GameActivity restored = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A restored game comes back paused and runs only after Resume.
        click(restored, R.id.toastResume);
        // 500 ms pass in real time, beyond the 400 ms left, so the challenge runs out.
        Thread.sleep(500);
        idle(1000);
        assertEquals(View.VISIBLE, visibility(restored, R.id.game_result_toast));
        // A lost challenge offers no next level and no winner line, and its panel shows
        // level_failed.
        assertEquals(View.INVISIBLE, visibility(restored, R.id.button_result_next));
        assertEquals("", text(restored, R.id.result_text4));
        assertEquals(R.drawable.level_failed,
                shadowOf(restored.findViewById(R.id.layout_result_back).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pauseResumeAndExitFromPause() throws Exception {
        ActivityController<GameActivity> controller = start(0, 0);
        GameActivity game = controller.get();
        turnPair(game, true);
        game.onBackPressed();
        assertEquals(View.VISIBLE, visibility(game, R.id.game_board_pause_toast));
        // While paused a tap turns no card: the second card of the attempted miss shows no flag.
        GameBoard.Card card = cards(game)[turnPair(game, false)];
        assertNull(card.view.getDrawable());
        click(game, R.id.toastResume);
        assertEquals(View.INVISIBLE, visibility(game, R.id.game_board_pause_toast));
        controller.windowFocusChanged(false);
        assertEquals(View.VISIBLE, visibility(game, R.id.game_board_pause_toast));

        click(game, R.id.toastExit);
        // Exiting top-time from pause stores the 10 points as level 1's best at once, with no
        // question asked.
        assertEquals(10, ScoreStorage.getInstance(game).getBestScore(1));
        assertEquals(ModeSelectionActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());

        // The system ends a running game: its timer stops with it
        controller = start(0, 0);
        // Taken before destroy, to check afterwards that the screen's timer was stopped with it.
        GameActivity.GameTimer timer = field(controller.get(), "timer");
        controller.pause().stop().destroy();
        assertTrue(timer.isFinished());
    }

    @Test
    public void challengeAsksBeforeExitingAndKeepsItsTotal() throws Exception {
        GameActivity game = start(2, 0).get();
        turnPair(game, true);
        game.onBackPressed();
        click(game, R.id.toastExit);
        // In the challenge, exit first asks; No closes the question and stays in the game.
        assertEquals(View.VISIBLE, visibility(game, R.id.game_ask_toast));
        click(game, R.id.toastNo);
        assertEquals(View.INVISIBLE, visibility(game, R.id.game_ask_toast));
        assertNull(shadowOf(game).getNextStartedActivity());
        click(game, R.id.toastExit);
        click(game, R.id.toastYes);
        // Yes records the running total in challenge slot 0 before going back to the modes.
        assertEquals(10, ScoreStorage.getInstance(game).getBestScore(0));
        assertEquals(ModeSelectionActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pairShowsItsCountryUnlessSwitchedOff() throws Exception {
        GameActivity game = start(0, 0).get();
        int second = turnPair(game, true);
        View toast = ShadowToast.getLatestToast().getView();
        String[] names = game.getResources().getStringArray(R.array.flags_names);
        // The toast names the pair's flag from flags_names by card id, its position in pack 0.
        assertEquals(names[cards(game)[second].getCardId()], ((TextView) toast.findViewById(R.id.toastCountry)).getText().toString());
        assertTrue(((ImageView) toast.findViewById(R.id.toastFlag)).getDrawable() != null);

        // commit writes at once, so the next screen reads popup_enabled as off and shows no toast
        // for its pair.
        AppSettings.getPreferences(game).edit().putBoolean("popup_enabled", false).commit();
        int shown = ShadowToast.shownToastCount();
        turnPair(start(0, 0).get(), true);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void soundsOnCardsAndPairsOnlyWhileEnabled() throws Exception {
        GameActivity game = start(0, 0).get();
        SoundPool sounds = field(game, "soundPool");
        // Marks the click sound as loaded before the first tap plays it.
        shadowOf(sounds).notifyResourceLoaded(R.raw.click, true);
        cards(game)[0].view.performClick();
        // One card plays the click but not the pair sound; a match adds the pair sound.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.thecorrectanswer));
        turnPair(game, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.thecorrectanswer));

        // With sound_enabled off, the key AppSettings.isSoundEnabled reads, a new game plays
        // neither sound.
        AppSettings.getPreferences(game).edit().putBoolean("sound_enabled", false).commit();
        game = start(0, 0).get();
        sounds = field(game, "soundPool");
        shadowOf(sounds).notifyResourceLoaded(R.raw.click, true);
        turnPair(game, true);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.click));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.thecorrectanswer));
    }

    @Test
    public void gameComesBackPausedAfterTheProcessEnded() throws Exception {
        // Level index 1 is the 3x4 board, whose best goes to slot 2.
        ActivityController<GameActivity> controller = start(0, 1);
        turnPair(controller.get(), true);
        GameBoard.Card[] before = cards(controller.get());
        GameActivity game = restart(controller).get();

        assertEquals(View.VISIBLE, visibility(game, R.id.game_board_pause_toast));
        assertEquals("10 ", text(game, R.id.text2_1));
        assertEquals("10 ", text(game, R.id.text2_2));
        assertEquals(12, cards(game).length);
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i].isRemoved(), cards(game)[i].isRemoved());
            assertEquals(before[i].isRemoved() ? View.INVISIBLE : View.VISIBLE, cards(game)[i].view.getVisibility());
            // Found cards come back hidden with flag id 0; cards in play keep their flags and
            // places.
            assertEquals(before[i].isRemoved() ? 0 : before[i].getCardId(), cards(game)[i].getCardId());
        }
        click(game, R.id.toastResume);
        finish(game);
        assertEquals(View.VISIBLE, visibility(game, R.id.game_result_toast));
        assertEquals(number(text(game, R.id.result_text1)), ScoreStorage.getInstance(game).getBestScore(2));

        // A snapshot that can't be read back leads to the menu
        AppSettings.getPreferences(game).edit().putBoolean("saved_state", true).putInt("save_state_game", 15 << 5).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(ModeSelectionActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boardAboveLevelEightAndAFinishedGameComeBack() throws Exception {
        // Level index 8 is the 8x8 board, 64 cards, the last of the grid.
        ActivityController<GameActivity> controller = start(1, 8);
        // Player 1 misses, so player 2 scores the pair: the restore shows 0 and 10.
        turnPair(controller.get(), false);
        turnPair(controller.get(), true);
        GameBoard.Card[] before = cards(controller.get());
        GameActivity game = restart(controller).get();
        assertEquals(64, cards(game).length);
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i].isRemoved(), cards(game)[i].isRemoved());
            assertEquals(before[i].isRemoved() ? 0 : before[i].getCardId(), cards(game)[i].getCardId());
        }
        assertEquals("0 ", text(game, R.id.text2_1));
        assertEquals("10 ", text(game, R.id.text2_2));

        controller = start(1, 0);
        // A finished two-player game, paused and restored, must come back showing its result
        // rather than the pause panel.
        finish(controller.get());
        String winner = text(controller.get(), R.id.result_text4);
        game = restart(controller).get();
        idle(1000);
        assertEquals(View.VISIBLE, visibility(game, R.id.game_result_toast));
        assertEquals(View.INVISIBLE, visibility(game, R.id.game_board_pause_toast));
        assertEquals(winner, text(game, R.id.result_text4));
    }

    @Test
    public void timerShowsMinutesSecondsAndOvertime() {
        ActivityController<GameActivity> game = start(0, 0);
        // Saved times are in ms and shown as whole minutes and seconds, dropping the fraction:
        // 125500 is 02:05; overtime keeps a minus sign, -65500 is -01:05.
        String[][] cases = {{"125500", "02:05"}, {"-5500", "-00:05"}, {"-65500", "-01:05"}};
        for (String[] time : cases) {
            game.pause();
            AppSettings.getPreferences(game.get()).edit().putInt("save_state_time", Integer.parseInt(time[0])).commit();
            game = Robolectric.buildActivity(GameActivity.class).setup();
            assertEquals(time[1], text(game.get(), R.id.text3_1));
        }
    }

    @Test
    public void overtimeCostsOnePointEachTenSeconds() throws Exception {
        ActivityController<GameActivity> controller = start(0, 0);
        turnPair(controller.get(), true);
        controller.pause();
        // Just under 10 s into overtime; 600 ms of real time push it past.
        AppSettings.getPreferences(controller.get()).edit().putInt("save_state_time", -9900).commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        click(game, R.id.toastResume);
        Thread.sleep(600);
        idle(0);
        // The tenth second of overtime costs one point: 10 becomes 9.
        assertEquals("9 ", text(game, R.id.text2_1));
        finish(game);
        // After the restore the combo starts again, so the two pairs left give 10 and 20, and
        // overtime adds nothing for time.
        assertEquals(9 + 10 + 20, number(text(game, R.id.result_text1)));
    }

    @Test
    public void bannerOnMenusAndInterstitialAfterAGame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen is a menu, so its advert place holds one banner.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.layout_advert)).getChildCount());
        GameActivity game = start(0, 0).get();
        assertEquals(View.GONE, visibility(game, R.id.loader));
        finishUntilResultOrLoader(game);
        // The loader covers the screen while the ad is asked for; the stand-in fills none.
        assertEquals(View.VISIBLE, visibility(game, R.id.loader));
        assertEquals(View.INVISIBLE, visibility(game, R.id.game_result_toast));
        // After 100 ms the request has failed, the loader goes and the result shows.
        idle(100);
        assertEquals(View.GONE, visibility(game, R.id.loader));
        assertEquals(View.VISIBLE, visibility(game, R.id.game_result_toast));
    }

    @Test
    public void adFreeShowsNoAds() throws Exception {
        SharedPreferences prefs = AppSettings.getPreferences(Robolectric.buildActivity(MainActivity.class).get());
        // AD_FREE is the key AppSettings.isAdFree reads; set before any screen is set up.
        prefs.edit().putBoolean("AD_FREE", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_advert)).getChildCount());
        assertEquals(View.GONE, visibility(main, R.id.layout_advert));
        GameActivity game = start(0, 0).get();
        finishUntilResultOrLoader(game);
        // With no interstitial asked for, the game shows its result straight away, never the
        // loader.
        assertEquals(View.GONE, visibility(game, R.id.loader));
        assertEquals(View.VISIBLE, visibility(game, R.id.game_result_toast));
    }

    private static void finishUntilResultOrLoader(GameActivity game) throws ReflectiveOperationException {
        turnAllPairs(game);
        // Runs main-looper tasks one at a time and stops at the first after which the loader or
        // the result is visible, so the state in between can be checked.
        while (visibility(game, R.id.loader) == View.GONE && visibility(game, R.id.game_result_toast) != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
