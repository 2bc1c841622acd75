/*
 * Robolectric tests of GameBoard rules: pair matching, scoring, combos, turn changes with two
 * players, game over, level sizes and what carries into the next level. Boards are made by
 * GameBoard.newGame, which reads mode and level from the GameManager singleton; that singleton is
 * reset before each test. A Recorder listener logs callbacks so tests can assert on events and on
 * the last score report. find searches the dealt cards for a suitable pair, so the tests hold
 * whatever order the cards are in.
 */
package lib.core.game.board;

import static org.junit.Assert.*;

import android.widget.ImageView;

import common.core.game.logic.GameManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    /**
     * GameManager is a shared singleton, so its mode, level and points would leak between tests
     * without the reset in setUp.
     */
    private final GameManager manager = GameManager.getInstance();
    private final Recorder recorder = new Recorder();

    /**
     * Only pair, shown and state events go into the log; score keeps the last report as {player 1,
     * player 2, cards left}.
     */
    static class Recorder implements GameBoard.Listener {
        final List<String> log = new ArrayList<>();
        int[] score;
        boolean isPlayer1;
        int icon, pos, combos, overs;

        public void onPairMatched(int a, int b) { log.add("pair " + a + " " + b); }
        /**
         * The bonus is asserted inside the callback, so a zero or negative bonus fails the test at
         * the moment it is reported.
         */
        public void onCombo(int bonus) { combos++; assertTrue(bonus > 0); }
        public void onCardShown(int i) { log.add("shown " + i); }
        public void onGameOver() { overs++; }
        public void onCardState(int i, boolean good) { log.add("state " + i + " " + good); }
        public void onScoreChanged(int a, int b, boolean p1, int left) {
            score = new int[] {a, b, left};
            isPlayer1 = p1;
        }
        public void onFlagFound(int iconId, int posId) { icon = iconId; pos = posId; }
    }

    @Before
    public void setUp() {
        manager.reset();
    }

    private GameBoard board(int mode, int level) {
        manager.setMode((byte) mode);
        manager.setLevel(level);
        GameBoard b = GameBoard.newGame();
        b.setListener(recorder);
        for (GameBoard.Card c : b.getCards()) {
            // Showing and hiding cards changes these views' drawables, which the combo test reads
            // back.
            c.view = new ImageView(RuntimeEnvironment.getApplication());
        }
        return b;
    }

    /** Two cards in play, of the same flag if same, else of two flags */
    private static int[] find(GameBoard b, boolean same) {
        // Scans every pair i < j of cards still in play. It returns the first pair whose flag ids
        // match when same is true, or differ when it is false, and fails if none exists.
        GameBoard.Card[] cs = b.getCards();
        for (int i = 0; i < cs.length; i++) {
            for (int j = i + 1; j < cs.length; j++) {
                if (!cs[i].isRemoved() && !cs[j].isRemoved()
                        && (cs[i].getCardId() == cs[j].getCardId()) == same) {
                    return new int[] {i, j};
                }
            }
        }
        throw new AssertionError("no cards");
    }

    /**
     * One full turn: the two chosen cards are selected in index order.
     */
    private static int[] play(GameBoard b, boolean same) {
        int[] p = find(b, same);
        b.selectCard(p[0]);
        b.selectCard(p[1]);
        return p;
    }

    private void assertScore(int p1, int p2, int left) {
        assertArrayEquals(new int[] {p1, p2, left}, recorder.score);
    }

    @Test
    public void pairIsScoredRemovedAndIgnoredAfterwards() {
        GameBoard b = board(0, 1);
        int[] p = find(b, true);
        b.selectCard(p[0]);
        // Selecting the already open card again produces no second shown event.
        b.selectCard(p[0]); // the open card again
        assertEquals("[shown " + p[0] + "]", recorder.log.toString());
        b.selectCard(p[1]);
        assertTrue(recorder.log.contains("pair " + p[0] + " " + p[1]));
        assertEquals(b.getCards()[p[0]].getCardId(), recorder.pos);
        assertNotEquals(0, recorder.icon);
        // Level 1 is 3x4, so 12 cards; one match scores 10 and leaves 10 cards.
        assertScore(10, 0, 10);
        assertTrue(b.getCards()[p[0]].isRemoved() && b.getCards()[p[1]].isRemoved());
        int events = recorder.log.size();
        // A removed card ignores selection and emits no events.
        b.selectCard(p[1]);
        assertEquals(events, recorder.log.size());

        // addPoints accepts a negative amount; 10 - 1 = 9 is reported with the cards-left count
        // unchanged.
        b.addPoints(-1);
        assertEquals(9, b.getPlayer1Points());
        assertScore(9, 0, 10);
    }

    @Test
    public void comboAndMiss() {
        GameBoard b = board(0, 1);
        play(b, true);
        play(b, true);
        // Two matches in a row give 30. The first pair gives 10, so the second gives 20: 10 for
        // the pair plus a combo bonus of 10.
        assertScore(30, 0, 8);
        assertEquals(1, recorder.combos);

        // A miss reports both cards as false and leaves the score as it was.
        int[] m = play(b, false);
        assertTrue(recorder.log.contains("state " + m[0] + " false"));
        assertTrue(recorder.log.contains("state " + m[1] + " false"));
        assertScore(30, 0, 8);
        GameBoard.Card[] cs = b.getCards();
        // Both missed cards are shown so they hold drawables; the next selection clears them
        // before the new turn goes on.
        cs[m[0]].show();
        cs[m[1]].show();
        assertNotNull(cs[m[1]].view.getDrawable());

        play(b, true); // no combo after the miss
        assertNull(cs[m[0]].view.getDrawable());
        assertNull(cs[m[1]].view.getDrawable());
        // After the miss the streak is broken: 30 + 10 = 40 with no bonus, and 6 cards left.
        assertScore(40, 0, 6);
        assertEquals(1, recorder.combos);
    }

    @Test
    public void twoPlayersTakeTurnsOnMisses() {
        // Mode 1 is two-player; level 1 again has 12 cards.
        GameBoard b = board(1, 1);
        play(b, false);
        assertScore(0, 0, 12);
        assertTrue(recorder.isPlayer1); // player 2 to move
        // Player 2's match goes to the second score, and matching keeps the turn, so the flag
        // stays the same.
        play(b, true);
        assertScore(0, 10, 10);
        assertTrue(recorder.isPlayer1);
        play(b, false);
        // A second miss passes the turn back, flipping the reported flag.
        assertFalse(recorder.isPlayer1);
        play(b, true);
        // Player 1's match is added to the first score: 10 to 10, with 8 cards left.
        assertScore(10, 10, 8);
        assertFalse(recorder.isPlayer1);
    }

    @Test
    public void gameOverStopsMoves() {
        // Level 0 is 2x3, so six cards in three pairs; game over fires only after the third pair.
        GameBoard b = board(0, 0);
        play(b, true);
        play(b, true);
        assertEquals(0, recorder.overs);
        play(b, true);
        assertEquals(1, recorder.overs);
        assertEquals(0, b.getCardsLeft());
        // cards back in play: only the result stops the moves
        GameBoard.Card[] cs = {b.new Card(0, true), b.new Card(0, true)};
        for (GameBoard.Card c : cs) {
            c.view = new ImageView(RuntimeEnvironment.getApplication());
        }
        // Two matching cards are put back with a count of 2, yet selecting them emits nothing and
        // game over does not fire again.
        b.setCards(cs, 2);
        recorder.log.clear();
        b.selectCard(0);
        b.selectCard(1);
        assertTrue(recorder.log.isEmpty());
        assertEquals(1, recorder.overs);

        GameBoard lost = board(0, 0);
        // Setting a result on a new board blocks moves before any card has been played.
        lost.setResult(1);
        lost.selectCard(0);
        lost.selectCard(1);
        assertTrue(recorder.log.isEmpty());
    }

    @Test
    public void levels() {
        // Expected columns and rows per level index. Each board must hold rows × cols cards, each
        // flag exactly zero or two times, and time limits must rise strictly from level to level.
        int[] cols = {2, 3, 4, 4, 5, 6, 6, 7, 8, 10};
        int[] rows = {3, 4, 4, 5, 6, 6, 7, 8, 8, 10};
        int lastLimit = 0;
        for (int i = 0; i < 10; i++) {
            GameBoard b = board(0, i);
            assertEquals(i + 1, b.getLevel());
            assertEquals(rows[i], b.getRows());
            assertEquals(cols[i], b.getColumns());
            assertEquals(rows[i] * cols[i], b.getCards().length);
            // Card ids are counted as indexes below PACK_SIZE.
            int[] count = new int[GameBoard.PACK_SIZE];
            for (GameBoard.Card c : b.getCards()) {
                count[c.getCardId()]++;
            }
            for (int n : count) {
                assertTrue(n == 0 || n == 2);
            }
            assertTrue(b.getTimeLimit() > lastLimit);
            lastLimit = b.getTimeLimit();
        }
        // Level 7 has a next level; levels 8 and 9 do not, so 9x9 play ends at 8x8 and 10x10
        // stands alone.
        assertTrue(board(0, 7).hasNextLevel());
        assertFalse(board(0, 8).hasNextLevel());
        assertFalse(board(0, 9).hasNextLevel());
        String[] names = manager.getLevelNames();
        // Only nine level names exist, 2x3 first, matching the grid.
        assertEquals(9, names.length);
        assertEquals("2x3", names[0]);
    }

    @Test
    public void nextLevelCarriesTimeAndPoints() {
        // The base time limit of level index 1 in challenge mode, used to check the carried-over
        // time.
        int base = board(2, 1).getTimeLimit();
        GameBoard b = board(2, 0);
        play(b, true);
        // After 5000 ms left are saved, nextLevel(false) gives the next board a time limit of base
        // + 5000 and keeps the 10 points earned.
        b.saveTimeLeft(5000);
        b.nextLevel(false);
        GameBoard next = GameBoard.newGame();
        assertEquals(2, next.getLevel());
        assertEquals(2, next.getMode());
        assertEquals(base + 5000, next.getTimeLimit());
        assertEquals(10, next.getPlayer1Points());

        // With true the level still advances, but the points start again at 0.
        next.nextLevel(true);
        GameBoard third = GameBoard.newGame();
        assertEquals(3, third.getLevel());
        assertEquals(0, third.getPlayer1Points());

        manager.setMode((byte) 0);
        manager.setLevel(5);
        // replay restores the board's own mode 2 and level 3, overriding the mode and level just
        // set on the manager.
        third.replay();
        GameBoard again = GameBoard.newGame();
        assertEquals(2, again.getMode());
        assertEquals(3, again.getLevel());

        // release clears the manager's mode, level and points back to 0.
        again.release();
        assertEquals(0, manager.getMode());
        assertEquals(0, manager.getLevel());
        assertEquals(0, manager.getPoints());
    }
}
