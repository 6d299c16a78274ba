/*
 * Drives two header displays from the round's elapsed time on each update, only while the screen
 * is GAME. The counter gets the seconds within the current step, and the meter gets the whole
 * steps done.
 */
package peltatec.colorfall;

/**
 * The round's pace over its play time: the Counter shows the seconds played in the current step
 * and the Meter the steps done, so a new round starts at pace 0 and a resumed one goes on.
 */
class GameTimer {
    /** Seconds a step lasts: the Counter's range as Scene builds it. */
    static final int STEP_SECONDS = 80;

    private final GameView game;

    GameTimer(GameView game) {
        this.game = game;
    }

    void update() {
        if (game.screenState == GameMode.GAME) {
            int seconds = (int) game.board.info.time;
            // Time is truncated to whole seconds; e.g. 200 s shows 40 on the counter and pace 2.
            game.buttonSet.nextPanel.setValue(seconds % STEP_SECONDS);
            game.buttonSet.scoreBar.setValue(seconds / STEP_SECONDS);
        }
    }

    /** Back to 0 until the next update. */
    void reset() {
        game.buttonSet.nextPanel.setValue(0);
        game.buttonSet.scoreBar.setValue(0);
    }
}
