/*
 * Runs one memory game: newGame deals half a board's count of random flags twice and shuffles
 * them, while restoreGame brings back a saved game's scores and takes its cards through setCards.
 * Each tap goes to selectCard, which holds the first card open, then removes and scores a matching
 * pair or keeps a miss face up until the next tap. Every change goes out through the Listener,
 * which must be set before the first move or addPoints. What the next board needs is written to
 * GameManager by replay, nextLevel, saveTimeLeft and release.
 */
package lib.core.game.board;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.memoryflags.R;

import common.core.game.logic.GameManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A board of cards, each flag on two of them, and the rules of turning them two at a time. The
 * board is built from the game that GameManager keeps, and hands on to it what the next board
 * takes.
 */
public class GameBoard {
    /** Flags in a pack; flags_names holds one pack, all of which the 10x10 board needs. */
    public static final int PACK_SIZE = 50;
    /**
     * Base points for a pair, multiplied by the combo: three pairs in a row give 10, 20 and 30.
     */
    private static final int PAIR_POINTS = 10;
    /** Time limit for each card of the board, in ms */
    private static final int TIME_PER_CARD = 3000;
    /** Time that a combo adds in the challenge, in ms */
    private static final int COMBO_TIME_BONUS = 3000;
    private static final int NO_RESULT = -1;
    private static final int NONE = -1;

    public interface Listener {
        void onPairMatched(int first, int second);
        void onCombo(int timeBonus);
        void onCardShown(int cardIndex);
        void onGameOver();
        void onCardState(int cardIndex, boolean goodState);
        /** isPlayer1 is false while player 1 is to move. */
        void onScoreChanged(int first, int second, boolean isPlayer1, int cardsLeft);
        void onFlagFound(int iconId, int posId);
    }

    public class Card {
        public ImageView view;
        private final int cardId;
        private boolean removed;

        public Card(int cardId, boolean inPlay) {
            this.cardId = cardId;
            removed = !inPlay;
        }

        public int getCardId() {
            return cardId;
        }

        public boolean isRemoved() {
            return removed;
        }

        public void remove() {
            removed = true;
            // INVISIBLE keeps the card's place in the grid.
            view.setVisibility(View.INVISIBLE);
        }

        /** Puts the card's flag on it */
        public void show() {
            view.setImageResource(getIconId());
        }

        public void setGoodState(boolean good) {
            view.setBackgroundColor(good ? Color.GREEN : Color.RED);
        }

        private void turnBack() {
            view.setImageDrawable(null);
            view.setBackgroundResource(R.drawable.card);
        }

        /** The flag's place in flags_names */
        private int getPosId() {
            // With pack 0, which newGame always uses, the position equals the flag id: card 7 is
            // flag_7, and in pack 1 it would be 57.
            return packIndex * PACK_SIZE + cardId;
        }

        private int getIconId() {
            // Looked up by name at run time, so each position needs a drawable named flag_
            // followed by it; getIdentifier returns 0 when there is none.
            return view.getResources().getIdentifier("flag_" + getPosId(), "drawable",
                    view.getContext().getPackageName());
        }
    }

    private final byte mode;
    private final int levelIndex;
    private final int packIndex;
    private Card[] cards;
    private int cardsLeft;
    private int player1Points;
    private int player2Points;
    private boolean player1Turn = true;
    /** Pairs found in a row */
    private int combo;
    /** The first of the two cards being turned */
    private int openCard = NONE;
    /** A missed pair, turned back when the next card is chosen */
    private int missedFirst = NONE;
    private int missedSecond = NONE;
    /**
     * Stays NO_RESULT while play goes on; selectCard ignores taps once a result is set.
     */
    private int result = NO_RESULT;
    private Listener listener;

    private GameBoard(byte mode, int levelIndex, int packIndex) {
        this.mode = mode;
        this.levelIndex = levelIndex;
        this.packIndex = packIndex;
    }

    /** A shuffled board of the game that GameManager keeps, with the points a challenge carries */
    public static GameBoard newGame() {
        GameManager manager = GameManager.getInstance();
        GameBoard board = new GameBoard(manager.getMode(), manager.getLevel(), 0);
        List<Integer> flags = new ArrayList<>();
        for (int i = 0; i < PACK_SIZE; i++) {
            flags.add(i);
        }
        Collections.shuffle(flags);
        // Every board has an even count of at most 100 cards, so count/2 flags fit in the pack of
        // 50; 3x4 takes 12 cards from 6 flags.
        int count = board.getRows() * board.getColumns();
        List<Integer> deck = new ArrayList<>(flags.subList(0, count / 2));
        // Doubling puts each flag on two cards; the second shuffle mixes the pairs.
        deck.addAll(deck);
        Collections.shuffle(deck);
        Card[] cards = new Card[count];
        for (int i = 0; i < count; i++) {
            cards[i] = board.new Card(deck.get(i), true);
        }
        board.setCards(cards, count);
        // Player 1 starts with the points GameManager carries, 0 after reset.
        board.player1Points = manager.getPoints();
        return board;
    }

    /**
     * A saved board of the given level (getLevel()) and pack, with its scores; its cards are set
     * with setCards. The board's shape does not depend on the screen.
     */
    public static GameBoard restoreGame(int level, int packIndex, boolean solo, boolean largeScreen,
            int player1Points, int player2Points) {
        // level is the score slot from getLevel, so one is taken off for the index; the mode is 0
        // for solo and 1 for two players.
        GameBoard board = new GameBoard((byte) (solo ? 0 : 1), level - 1, packIndex);
        board.player1Points = player1Points;
        board.player2Points = player2Points;
        return board;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCards(Card[] cards, int cardsLeft) {
        this.cards = cards;
        this.cardsLeft = cardsLeft;
    }

    public Card[] getCards() {
        return cards;
    }

    public byte getMode() {
        return mode;
    }

    public boolean isSolo() {
        return mode != 1;
    }

    /** The level's score slot: its index + 1 */
    public int getLevel() {
        return levelIndex + 1;
    }

    public int getPackIndex() {
        return packIndex;
    }

    public int getRows() {
        return GameManager.ROWS[levelIndex];
    }

    public int getColumns() {
        return GameManager.COLUMNS[levelIndex];
    }

    public int getPlayer1Points() {
        return player1Points;
    }

    public int getPlayer2Points() {
        return player2Points;
    }

    public int getCardsLeft() {
        return cardsLeft;
    }

    /** In ms: more for a larger board, and in the challenge with the time saved before */
    public int getTimeLimit() {
        // E.g. 2x3 gives 6 × 3000 = 18000 ms; a 3x4 challenge board after 5 s saved gets 36000 +
        // 5000 = 41000 ms.
        return getRows() * getColumns() * TIME_PER_CARD + GameManager.getInstance().getTimeSaved();
    }

    /** The 10x10 level is started from its own button, not as the next of the grid. */
    public boolean hasNextLevel() {
        // getLevel is index + 1, so indices 0 to 7 have a next level and index 8, the last of the
        // grid, does not.
        return getLevel() < 9;
    }

    /** 0 marks a won game, 1 a lost one; a game with a result takes no more moves. */
    public void setResult(int result) {
        this.result = result;
    }

    public void addPoints(int points) {
        // Always to player 1, whoever is to move, and the listener hears the new total at once.
        player1Points += points;
        notifyScore();
    }

    public void saveTimeLeft(int timeLeft) {
        GameManager.getInstance().setTimeSaved(timeLeft);
    }

    /** The next new game is this one again. */
    public void replay() {
        GameManager manager = GameManager.getInstance();
        manager.setMode(mode);
        manager.setLevel(levelIndex);
    }

    /** The next new game is the next level, with this game's points unless they are reset. */
    public void nextLevel(boolean resetPoints) {
        replay();
        GameManager manager = GameManager.getInstance();
        manager.setLevel(levelIndex + 1);
        manager.setPoints(resetPoints ? 0 : player1Points);
    }

    public void release() {
        // Zeroes mode, level, points and time saved, so a later board starts at index 0 with
        // nothing carried.
        GameManager.getInstance().reset();
    }

    public void selectCard(int index) {
        Card card = cards[index];
        // Taps on a finished game, a removed card or the card already open are ignored, so a card
        // can't be paired with itself.
        if (result != NO_RESULT || card.removed || index == openCard) {
            return;
        }
        // A missed pair stays face up until the next accepted tap, which turns both back before
        // handling it.
        if (missedFirst != NONE) {
            cards[missedFirst].turnBack();
            cards[missedSecond].turnBack();
            missedFirst = missedSecond = NONE;
        }
        if (openCard == NONE) {
            openCard = index;
            listener.onCardShown(index);
            return;
        }
        int first = openCard;
        openCard = NONE;
        // Cards match on flag id; both are marked removed without touching their views, which is
        // left to the listener.
        if (cards[first].cardId == card.cardId) {
            cards[first].removed = true;
            card.removed = true;
            cardsLeft -= 2;
            // Only a miss resets combo, and in two-player mode a miss also passes the turn, so it
            // always counts the current player's run; the third pair in a row scores 10 × 3 = 30.
            combo++;
            if (player1Turn) {
                player1Points += PAIR_POINTS * combo;
            } else {
                player2Points += PAIR_POINTS * combo;
            }
            listener.onCardState(first, true);
            listener.onCardState(index, true);
            listener.onPairMatched(first, index);
            listener.onFlagFound(card.getIconId(), card.getPosId());
            // From the second pair in a row on, each match offers 3000 ms of bonus time.
            if (combo > 1) {
                listener.onCombo(COMBO_TIME_BONUS);
            }
        } else {
            combo = 0;
            listener.onCardShown(index);
            listener.onCardState(first, false);
            listener.onCardState(index, false);
            missedFirst = first;
            missedSecond = index;
            // In two-player mode a miss passes the turn; a pair lets its finder go on.
            if (!isSolo()) {
                player1Turn = !player1Turn;
            }
        }
        notifyScore();
        // Only a full clear sets a result here; a loss comes from outside through setResult.
        if (cardsLeft == 0) {
            result = 0;
            listener.onGameOver();
        }
    }

    private void notifyScore() {
        listener.onScoreChanged(player1Points, player2Points, !player1Turn, cardsLeft);
    }
}
