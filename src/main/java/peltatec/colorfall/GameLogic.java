/*
 * Decides whether the round may go on while settings change. Each setter compares the proposed
 * match length and colour count with the level's current record and stores the result in the
 * board's stopped flag.
 */
package peltatec.colorfall;

/**
 * Keeps a round fair: the round is played with the match length and colours saved in the level's
 * current record when the menu opened. Any other setting stops the round (it restarts through the
 * pregame); going back to those settings clears the stop.
 */
class GameLogic {
    private final GameView game;

    GameLogic(GameView game) {
        this.game = game;
    }

    void setSpeed(int level, int speed) {
        stop(level, speed, game.board.info.colors);
    }

    /** Refuses, changing nothing, more colours than the level's board has columns. */
    boolean setColors(int level, int colors) {
        // LEVEL_SIZES[level][1] is the column count, so 6 colours on a 5-column board return false
        // and leave stopped as it was.
        if (colors > GameView.LEVEL_SIZES[level][1]) {
            return false;
        }
        stop(level, game.board.info.speed, colors);
        return true;
    }

    private void stop(int level, int speed, int colors) {
        Record played = GameView.gameState.records[level].current;
        game.board.info.stopped = speed != played.speed || colors != played.colors;
    }
}
