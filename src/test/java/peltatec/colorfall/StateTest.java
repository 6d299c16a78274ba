/*
 * Covers saving and restoring GameState through a pause and a new activity, how RecordTable keeps,
 * orders and marks scores, the sound player's tones and volume steps, and GameState.load on a
 * missing or broken file. Tones are counted through Robolectric's ShadowToneGenerator before and
 * after each call. The After method resets the language so a language switched in one test does
 * not carry into the next.
 */
package peltatec.colorfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    @After
    public void backToEnglish() {
        Strings.setLanguage(0);
    }

    /**
     * Fixed speed 3 and colours 4, so entries differ only in score and time.
     */
    private static Record record(int score, int time) {
        Record r = new Record();
        r.score = score;
        r.time = time;
        r.speed = 3;
        r.colors = 4;
        return r;
    }

    @Test
    public void leavingSavesAndANewActivityRestores() {
        Play p = Play.start();
        // In the menu: volume down a step, level 1, thick grid, language and background changed;
        // then about a second of a round runs before the pause.
        p.tapPart(7, Direction.LEFT).tapPart(1, Direction.RIGHT).tapPart(1, Direction.CENTER)
                .tapPart(2, Direction.RIGHT).tapPart(10, Direction.RIGHT);
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3).frames(20, 0.05f);
        // A score of 70 in level 1's table must come back in the restored table.
        GameView.gameState.records[1].add(record(70, 30));
        GameState before = GameView.gameState;
        float time = p.game.board.info.time;
        assertTrue(time > 0.5f);
        p.controller.pause();
        // The language is reset here so the restored value can only come from the saved state.
        Strings.setLanguage(0);

        Play q = Play.start();
        GameState after = GameView.gameState;
        // Play.start builds a new GameState rather than keeping the old object.
        assertTrue(after != before);
        assertEquals(0.9f, after.volume, 1e-6f);
        assertEquals(9, after.count());
        assertEquals(1, after.level);
        assertEquals(1, after.thickGrid);
        assertEquals(1, after.background);
        assertEquals(before.language, after.language);
        assertEquals(after.language, Strings.currentLanguage());
        assertTrue(after.language != 0);
        assertEquals(time, q.game.board.info.time, 1e-3f);
        assertEquals(70, q.game.scoreBoard.table.entries.get(0).score);
        assertEquals(GameMode.MENU, q.game.screenState);
        // Part 0 shows arrow 1 after a paused round, where a finished round gives 2.
        assertEquals(1, q.game.buttonSet.partAt(0).getArrow());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRoundWithAScoreEntersItsTableAndPartSixShowsItMarked() {
        Play p = Play.start();
        // A 500 already sits in level 0's table, so this round's entry must come second.
        p.game.scoreBoard.table.add(record(500, 60));
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3);
        p.game.board.info.score = 120;
        // Up to 300 seconds of frames until the game returns to MENU, and the round must be over
        // by then.
        p.until(GameMode.MENU, 300);
        assertTrue(p.game.board.info.gameOver);
        RecordTable table = GameView.gameState.records[0];
        assertEquals(2, table.entries.size());
        // The expected score is read from board.info after the round, since points scored while
        // playing add to the 120.
        assertEquals(p.game.board.info.score, table.entries.get(1).score);
        assertTrue(GameView.gameState.totalTime > 0);

        p.tapPart(6, Direction.CENTER).frames(1, 0.02f);
        assertEquals(GameMode.RECORDS, p.game.screenState);
        assertSame(table.entries.get(1), table.marked);
        // the marked second entry alone is in the shadow colour, on its row (title, then rows from 2.5)
        float row = Play.HEIGHT / 13f;
        int marked = 0;
        Bitmap b = p.bitmap();
        for (int y = 0; y < Play.HEIGHT; y++) {
            for (int x = 0; x < Play.WIDTH; x++) {
                if (b.getPixel(x, y) == 0xFF800000) {
                    marked++;
                    assertTrue(y > row * 2.6f && y < row * 3.8f);
                }
            }
        }
        // Over 20 matching pixels shows the entry is really drawn in that colour.
        assertTrue(marked > 20);
        assertEquals(0xFFB0D0E0, b.getPixel(2, Play.HEIGHT - 2));
        p.touch(Play.WIDTH / 2, Play.HEIGHT / 2);
        assertEquals(GameMode.MENU, p.game.screenState);
    }

    @Test
    public void aPlayPlaysATone() {
        Play p = Play.start();
        SoundPlayer s = p.game.soundPlayer;
        int n = ShadowToneGenerator.getPlayedTones().size();
        // Two calls, two tones; once part 7 turns sound off, a play adds none.
        s.play(3);
        s.playWithVolume(5, 0.5f);
        assertEquals(n + 2, ShadowToneGenerator.getPlayedTones().size());
        p.tapPart(7, Direction.CENTER);
        assertEquals(0, GameView.gameState.soundOn);
        assertEquals(Strings.get(28), GameView.gameState.soundLabel());
        n = ShadowToneGenerator.getPlayedTones().size();
        s.play(1);
        assertEquals(n, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void theTableKeepsTenCopiesInScoreOrderAndMarksAnEqualOne() {
        // Eleven scores in an empty table keep the top ten, 100 down to 10, and drop the 5.
        RecordTable t = new RecordTable();
        int[] scores = {30, 90, 10, 50, 70, 20, 80, 40, 60, 100, 5};
        for (int s : scores) {
            t.add(record(s, s));
        }
        assertEquals(10, t.entries.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(100 - 10 * i, t.entries.get(i).score);
        }
        Record r = record(55, 7);
        // 55 goes between 60 and 50 at index 5 and pushes 10 out, so the last entry is 20.
        t.add(r);
        assertEquals(10, t.entries.size());
        assertEquals(20, t.entries.get(9).score);
        assertEquals(55, t.entries.get(5).score);
        // highlight marks the stored entry equal to r; the table holds a copy, so changing r's
        // time leaves the entry at 7, r no longer matches, and marked becomes null.
        t.highlight(r);
        assertSame(t.entries.get(5), t.marked);
        r.time = 8;
        assertEquals(7, t.entries.get(5).time);
        t.highlight(r);
        assertNull(t.marked);
    }

    @Test
    public void aZeroScoreIsNotEntered() {
        Play p = Play.start();
        Record current = p.game.scoreBoard.table.current;
        // A current record with a zero score and 40 seconds: addScore enters nothing and adds no
        // time.
        current.score = 0;
        current.time = 40;
        p.game.addScore();
        assertTrue(p.game.scoreBoard.table.entries.isEmpty());
        assertEquals(0, GameView.gameState.totalTime);
    }

    @Test
    public void loadAnswersFalseWithNoFileOrAnUnreadableOne() throws Exception {
        Play.start();
        GameState s = new GameState();
        // load answers false here, before any state file is written.
        assertFalse(s.load());
        try (FileOutputStream out = new FileOutputStream(new File(GameView.appContext.getFilesDir(), "colorfall.state"))) {
            // Three bytes cannot be read as a state, so load answers false and keeps the fields:
            // level 2, set just before, and volume 1.
            out.write(new byte[] {1, 2, 3});
        }
        s.level = 2;
        assertFalse(s.load());
        assertEquals(2, s.level);
        assertEquals(1f, s.volume, 0f);
    }

    @Test
    public void theVolumeStopsAtZeroAndOneAndZeroSilences() {
        Play p = Play.start();
        GameState s = GameView.gameState;
        // Eleven left arrows from count 10 reach 0 and stay there; at 0 sound turns off, and even
        // with soundOn forced back to 1 a play makes no tone.
        for (int i = 9; i >= -1; i--) {
            p.tapPart(7, Direction.LEFT);
            assertEquals(Math.max(i, 0), s.count());
        }
        assertEquals(0f, s.volume, 0f);
        assertEquals(0, s.soundOn);
        s.soundOn = 1;
        int n = ShadowToneGenerator.getPlayedTones().size();
        p.game.soundPlayer.play(2);
        assertEquals(n, ShadowToneGenerator.getPlayedTones().size());
        // Eleven right arrows stop at count 10 and volume 1, and the sound label reads string 25.
        for (int i = 1; i <= 11; i++) {
            p.tapPart(7, Direction.RIGHT);
            assertEquals(Math.min(i, 10), s.count());
        }
        assertEquals(1f, s.volume, 0f);
        assertEquals(Strings.get(25), s.soundLabel());
    }
}
