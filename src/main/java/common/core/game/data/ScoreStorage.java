/*
 * Keeps one best score per slot in a private preferences file, under keys built from the slot
 * number; every instance reads and writes the same file.
 */
package common.core.game.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The best scores, kept across launches: slot 0 holds the challenge's, slots 1 to 10 the levels'
 * (GameBoard.getLevel()).
 */
public class ScoreStorage {
    private static final int SLOTS = 11;
    private final SharedPreferences preferences;

    private ScoreStorage(Context context) {
        preferences = context.getSharedPreferences("best_scores", Context.MODE_PRIVATE);
    }

    /** The scores live in the preferences, so every instance of the app sees the same ones. */
    public static ScoreStorage getInstance(Context context) {
        return new ScoreStorage(context);
    }

    public int getBestScore(int slot) {
        // A slot never written reads 0.
        return preferences.getInt("best_score_" + slot, 0);
    }

    public void setBestScore(int slot, int points) {
        // Writes unconditionally; the caller decides whether the points beat the stored best.
        preferences.edit().putInt("best_score_" + slot, points).apply();
    }

    public int[] getHighScores() {
        int[] highScores = new int[SLOTS];
        for (int slot = 0; slot < SLOTS; slot++) {
            highScores[slot] = getBestScore(slot);
        }
        return highScores;
    }
}
