/*
 * Checks that a fresh activity reaches the menu at Play's screen width and can draw frames, and
 * that pausing during a round freezes the round's time until a touch resumes it.
 */
package peltatec.colorfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startsInTheMenuAndDraws() {
        Play play = Play.start();
        assertTrue(play.game.started);
        assertEquals(GameMode.MENU, play.game.screenState);
        assertEquals(Play.WIDTH, GameView.screenWidth);
        // Three frames must draw without throwing; no pixel is checked.
        play.frames(3, 0.02f);
    }

    @Test
    public void leavingDuringARoundPausesItUntilTheNextTouch() {
        Play play = Play.start();
        play.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3);
        assertEquals(GameMode.GAME, play.game.screenState);
        play.controller.pause();
        assertTrue(play.game.board.info.paused);
        float time = play.game.board.info.time;
        play.frames(20, 0.05f);
        // A second of frames while paused must leave time exactly unchanged, with zero tolerance.
        assertEquals(time, play.game.board.info.time, 0f);
        // A touch anywhere resumes the round, and the frames that follow advance its time again.
        play.touch(Play.WIDTH / 2, Play.HEIGHT / 2);
        assertFalse(play.game.board.info.paused);
        assertEquals(GameMode.GAME, play.game.screenState);
        play.frames(5, 0.05f);
        assertTrue(play.game.board.info.time > time);
    }
}
