/*
 * Holds, in one lazily created instance, the game chosen on the menus and what a challenge carries
 * between levels, plus the board sizes that GameBoard reads by level index. GameBoard.newGame
 * reads mode, level, points and time saved; replay, nextLevel, saveTimeLeft and release on the
 * board write them back, and reset zeroes all four.
 */
package common.core.game.logic;

/**
 * The game chosen on the menus: its mode and level, and what a challenge carries from one level to
 * the next (the points, and the time saved).
 */
public class GameManager {
    /** Columns and rows of each level's board; the last is the 10x10 level of large screens. */
    public static final int[] COLUMNS = {2, 3, 4, 4, 5, 6, 6, 7, 8, 10};
    /**
     * Both arrays are read with the same index, so they must stay the same length; every product
     * is even, e.g. 2x3 gives 6 cards, three pairs.
     */
    public static final int[] ROWS = {3, 4, 4, 5, 6, 6, 7, 8, 8, 10};
    /** The levels of the level grid; the 10x10 level has a button of its own. */
    private static final int GRID_LEVELS = 9;

    private static GameManager instance;

    private byte mode; /* 0-topTime,1-pvp,2-progress*/
    private int level;
    private int points;
    private int timeSaved;

    public static synchronized GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    public void reset() {
        mode = 0;
        level = 0;
        points = 0;
        timeSaved = 0;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /** The level's index: 0 to 8 in the grid, 9 the 10x10 level */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    /** Time in ms that the next board adds to its time limit */
    public int getTimeSaved() {
        return timeSaved;
    }

    public void setTimeSaved(int timeSaved) {
        this.timeSaved = timeSaved;
    }

    /** Names of the grid's levels, columns x rows, e.g. "2x3" */
    public String[] getLevelNames() {
        String[] names = new String[GRID_LEVELS];
        // Only the first nine sizes are named, e.g. index 8 gives "8x8"; the 10x10 entry is left
        // out.
        for (int i = 0; i < GRID_LEVELS; i++) {
            names[i] = COLUMNS[i] + "x" + ROWS[i];
        }
        return names;
    }
}
