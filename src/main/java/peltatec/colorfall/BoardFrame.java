/*
 * Serializable record of one level's round, sized from GameView.LEVEL_SIZES when it is built and
 * written and read by Board's load and store.
 */
package peltatec.colorfall;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One level's round as it is saved: the tiles ([row][column], a colour or -1 for empty), the
 * settings it is played with and its progress. A new frame has an empty board and no round yet.
 */
class BoardFrame implements Serializable {
    private static final long serialVersionUID = 1L;

    int rows;
    int columns;
    int[][] tiles;
    boolean paused;
    /** Seconds played. */
    float time;
    /** How far the rows have risen towards the next row, 0..1.99. */
    float rise;
    int offset;
    boolean gameOver = true;
    boolean stopped;
    /** The match length. */
    int speed = 3;
    int colors = 4;
    int removed;
    int nextColor;
    int score;
    int perMinute;
    int barValue;
    int panelValue;
    /** The board is a cylinder: the edge columns are neighbours. */
    boolean wrap = true;

    BoardFrame(int level) {
        // Each level's size entry gives rows at index 0 and columns at index 1.
        rows = GameView.LEVEL_SIZES[level][0];
        columns = GameView.LEVEL_SIZES[level][1];
        tiles = new int[rows][columns];
        for (int[] row : tiles) {
            Arrays.fill(row, -1);
        }
    }

    /** Sets offset, in pixels, from the part of a row the board has risen. */
    void updateOffset(int cellHeight) {
        // Only the fractional part of rise counts: rise 1.25 with cellHeight 40 gives 10 pixels,
        // clamped into 0..cellHeight.
        offset = MathUtil.clamp(0, MathUtil.round((rise - (int) rise) * cellHeight), cellHeight);
    }
}
