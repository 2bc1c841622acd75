/*
 * Robolectric tests of ModeSelectionActivity. Its ViewFlipper shows the mode list as child 0 and
 * the level grid as child 1, with best scores from ScoreStorage and the chosen mode and level
 * stored in the GameManager singleton before GameActivity starts. Scores are seeded before launch,
 * using a MainActivity that is built but not started as the Context. The tests check the displayed
 * child, the grid adapter's items and labels, and which activity each button or back press starts.
 */
package com.rennenia.memoryflags.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rennenia.memoryflags.R;

import common.core.game.data.ScoreStorage;
import common.core.game.logic.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectionActivityTest {

    private static ModeSelectionActivity launch() {
        return Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static View levelView(ModeSelectionActivity modes, int position) {
        GridView grid = modes.findViewById(R.id.level_select_grid);
        // getView with a null convertView inflates a new cell, so a cell can be read without the
        // grid being laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void singleAndMultiFlipToTheLevelGridWithBestScores() {
        ScoreStorage scores = ScoreStorage.getInstance(Robolectric.buildActivity(MainActivity.class).get());
        // Score index 0 feeds the label on the mode list. Grid cell i shows score index i + 1, so
        // cell 0 reads 42 and cell 8 reads 900.
        scores.setBestScore(0, 70);
        scores.setBestScore(1, 42);
        scores.setBestScore(9, 900);
        ModeSelectionActivity modes = launch();
        assertEquals("HI: 70 ", text(modes, R.id.textScore));
        // Without the large qualifier the separate 10x10 level button is hidden.
        assertEquals(View.GONE, modes.findViewById(R.id.large_level_button).getVisibility());

        modes.findViewById(R.id.layout_mode_list_singleButton).performClick();
        assertEquals(1, ((ViewFlipper) modes.findViewById(R.id.mode_selection_flipper)).getDisplayedChild());
        // Single play sets mode 0, multi sets 1 and challenge sets 2.
        assertEquals(0, GameManager.getInstance().getMode());
        Adapter levels = ((GridView) modes.findViewById(R.id.level_select_grid)).getAdapter();
        // The grid lists nine levels, 2x3 through 8x8; the 10x10 level is offered only by the
        // large-screen button.
        assertEquals(9, levels.getCount());
        assertEquals("2x3", levels.getItem(0));
        assertEquals("8x8", levels.getItem(8));
        assertEquals("HI:42 ", ((TextView) levelView(modes, 0).findViewById(R.id.textSCORE)).getText().toString());
        assertEquals("HI:900 ", ((TextView) levelView(modes, 8).findViewById(R.id.textSCORE)).getText().toString());

        // Back from the grid flips to the mode list, which makes the multi button reachable again.
        modes.onBackPressed();
        modes.findViewById(R.id.layout_mode_list_multiButton).performClick();
        assertEquals(1, ((ViewFlipper) modes.findViewById(R.id.mode_selection_flipper)).getDisplayedChild());
        assertEquals(1, GameManager.getInstance().getMode());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsTheTenByTenLevelWithItsBestScore() {
        // On a large screen the 10x10 level reads score index 10. Clicking it sets level 9,
        // keeping score index equal to level + 1.
        ScoreStorage.getInstance(Robolectric.buildActivity(MainActivity.class).get()).setBestScore(10, 123);
        ModeSelectionActivity modes = launch();
        Button large = modes.findViewById(R.id.large_level_button);
        assertEquals(View.VISIBLE, large.getVisibility());
        assertEquals("10x10", large.getText().toString());
        assertEquals("HI:123 ", text(modes, R.id.large_level_text));
        large.performClick();
        assertEquals(GameActivity.class.getName(), nextStarted(modes));
        assertEquals(9, GameManager.getInstance().getLevel());
    }

    @Test
    public void levelAndChallengeStartTheGame() {
        ModeSelectionActivity modes = launch();
        modes.findViewById(R.id.layout_mode_list_multiButton).performClick();
        // Cell 4 of the grid selects level 4 and starts the game, finishing this activity.
        levelView(modes, 4).findViewById(R.id.levelButton).performClick();
        assertEquals(GameActivity.class.getName(), nextStarted(modes));
        assertTrue(modes.isFinishing());
        assertEquals(1, GameManager.getInstance().getMode());
        assertEquals(4, GameManager.getInstance().getLevel());

        modes = launch();
        // Challenge skips the grid and starts the game at level 0.
        modes.findViewById(R.id.layout_mode_list_challengeButton).performClick();
        assertEquals(GameActivity.class.getName(), nextStarted(modes));
        assertEquals(2, GameManager.getInstance().getMode());
        assertEquals(0, GameManager.getInstance().getLevel());
    }

    @Test
    public void helpAndBackNavigation() {
        ModeSelectionActivity modes = launch();
        modes.findViewById(R.id.button_help).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted(modes));
        // Back from HelpActivity starts mode selection again and finishes the help screen.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.onBackPressed();
        assertEquals(ModeSelectionActivity.class.getName(), nextStarted(help));
        assertTrue(help.isFinishing());

        modes = launch();
        modes.findViewById(R.id.layout_mode_list_singleButton).performClick();
        // The first back from the grid returns the flipper to the mode list; the second leaves for
        // MainActivity and finishes.
        modes.onBackPressed();
        assertEquals(0, ((ViewFlipper) modes.findViewById(R.id.mode_selection_flipper)).getDisplayedChild());
        modes.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(modes));
        assertTrue(modes.isFinishing());
    }
}
