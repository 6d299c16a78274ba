/*
 * Taps the twelve menu parts through Play and checks what each one changes: the round, board size
 * and grid mark, language and bold text, speed and colours, records, sound, store links, tile set
 * and background. Crops of a part taken before and after a change show that its drawing follows
 * the change. Panel, Scene, Strings and GameLogic are also tested on their own. The After method
 * puts the language back to 0 so a test that switched language does not leave it set for the next
 * one.
 */
package peltatec.colorfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private static final Direction L = Direction.LEFT, R = Direction.RIGHT, C = Direction.CENTER;

    @After
    public void english() {
        Strings.setLanguage(0);
    }

    /**
     * Reads a private GameView field by reflection, for flags this code reaches no other way.
     */
    private static Object field(GameView game, String name) throws Exception {
        java.lang.reflect.Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    private static Bitmap shot(Play p, int part) {
        // Crops the part's touch rectangle from the next frame, so a comparison covers only that
        // part.
        int[] b = p.box(part);
        return Bitmap.createBitmap(p.frames(1, 0.02f).bitmap(), b[0], b[1], b[2] - b[0], b[3] - b[1]);
    }

    @Test
    public void part0StartsContinuesAndTogglesFps() throws Exception {
        Play p = Play.start();
        Panel part = p.game.buttonSet.partAt(0);
        // A right arrow on part 0 switches its label to string 19, and a second one flips showFps.
        p.tapPart(0, R);
        assertEquals(Strings.get(19), part.text());
        boolean fps = (Boolean) field(p.game, "showFps");
        p.tapPart(0, R);
        assertEquals(!fps, field(p.game, "showFps"));
        p.tapPart(0, C).until(GameMode.GAME, 3);
        assertEquals(GameMode.GAME, p.game.screenState);
        // The header leaves the round; part 0 then reads string 16, and its middle continues the
        // round at once without passing through PREGAME1.
        p.header();
        assertEquals(GameMode.MENU, p.game.screenState);
        assertEquals(Strings.get(16), part.text());
        p.tapPart(0, C);
        assertEquals(GameMode.GAME, p.game.screenState);
    }

    @Test
    public void headerTurnsPagesAndAMissResumes() {
        Play p = Play.start();
        p.tapPart(0, R).tapPart(0, C).until(GameMode.GAME, 3);
        p.header();
        assertEquals(GameMode.MENU, p.game.screenState);
        // From the menu each header tap turns to the next page, 1, 2 and back to 0, and the scene
        // title shows the page number counted from 1.
        for (int page : new int[] {1, 2, 0}) {
            p.header();
            assertEquals(page, p.game.buttonSet.activeColumn());
            assertEquals(Strings.get(8) + " " + (page + 1), p.game.buttonSet.scene.text());
        }
        // Part 3 sits on page 0, and tapping its middle turns to page 1.
        p.tapPart(3, C);
        assertEquals(1, p.game.buttonSet.activeColumn());
        // A touch left of the board, outside every part, resumes the round.
        p.touch(p.game.boardLeft / 2, Play.HEIGHT / 2);
        assertEquals(GameMode.GAME, p.game.screenState);
    }

    @Test
    public void part1ChangesBoardSizeAndKeepsTheMark() {
        Play p = Play.start();
        // Eight right arrows stop at level 6; one left arrow gives level 5, whose frame and record
        // table the game then uses.
        for (int i = 0; i < 8; i++) {
            p.tapPart(1, R);
        }
        assertEquals(6, GameView.gameState.level);
        p.tapPart(1, L);
        assertSame(GameView.gameState.boards[5], p.game.board.info);
        assertSame(GameView.gameState.records[5], p.game.scoreBoard.table);
        assertEquals(Strings.get(24) + " 9x14", p.game.buttonSet.partAt(1).text());
        Bitmap plain = shot(p, 1);
        // The middle sets thickGrid; three header taps go round to page 0, where the label carries
        // the '* ' mark and the part draws differently.
        p.tapPart(1, C);
        assertEquals(1, GameView.gameState.thickGrid);
        p.header().header().header();
        assertEquals("* " + Strings.get(24) + " 9x14", p.game.buttonSet.partAt(1).text());
        assertFalse(plain.sameAs(shot(p, 1)));
    }

    @Test
    public void part2ChangesLanguageAndBold() {
        Play p = Play.start();
        Bitmap english = shot(p, 0);
        // Two right arrows on part 2 leave language 1, which renames part 2 and the scene title;
        // the left arrow goes back to English, and the middle sets bold text with the '* ' mark.
        p.tapPart(2, R).tapPart(2, R);
        assertEquals(1, GameView.gameState.language);
        assertEquals("Deutsch", p.game.buttonSet.partAt(2).text());
        assertEquals("Menü 1", p.game.buttonSet.scene.text());
        assertFalse(english.sameAs(shot(p, 0)));
        p.tapPart(2, L);
        assertEquals("English", p.game.buttonSet.partAt(2).text());
        p.tapPart(2, C);
        assertEquals(1, GameView.gameState.boldText);
        assertEquals("* English", p.game.buttonSet.partAt(2).text());
    }

    @Test
    public void parts4And5StopTheRoundUntilSetBack() {
        Play p = Play.start();
        p.tapPart(0, R).tapPart(0, C).until(GameMode.GAME, 3);
        p.header();
        // Part 4's right arrow stops the round and its left arrow undoes that; seven more left
        // arrows end at speed 2.
        p.tapPart(4, R);
        assertTrue(p.game.board.info.stopped);
        p.tapPart(4, L);
        assertFalse(p.game.board.info.stopped);
        for (int i = 0; i < 7; i++) {
            p.tapPart(4, L);
        }
        assertEquals(2, p.game.board.info.speed);
        for (int i = 0; i < 10; i++) {
            // Ten right arrows on part 5 leave 6 colours.
            p.tapPart(5, R);
        }
        assertEquals(6, p.game.board.info.colors);
        assertEquals(Strings.get(14) + " 6", p.game.buttonSet.partAt(5).text());
        // After these changes, resuming starts over in PREGAME1 instead of continuing the round.
        p.touch(p.game.boardLeft / 2, Play.HEIGHT / 2);
        assertEquals(GameMode.PREGAME1, p.game.screenState);
    }

    @Test
    public void parts6To11() throws Exception {
        Play p = Play.start();
        p.tapPart(6, C);
        assertEquals(GameMode.RECORDS, p.game.screenState);
        p.touch(10, 10);
        // Part 7's left arrow lowers the volume by a tenth, from 1 to 0.9, and the part's first
        // value shows the volume count.
        p.tapPart(7, L);
        assertEquals(0.9f, GameView.gameState.volume, 1e-4f);
        assertEquals(GameView.gameState.count(), p.game.buttonSet.partAt(7).valueAt(0));
        // The middle turns sound off; after part 2 switches language, part 7 reads string 28
        // followed by the count.
        p.tapPart(7, C);
        assertEquals(0, GameView.gameState.soundOn);
        p.tapPart(2, R);
        assertEquals(Strings.get(28) + " " + GameView.gameState.count(), p.game.buttonSet.partAt(7).text());
        Application app = RuntimeEnvironment.getApplication();
        // Parts 8 and 11 start activities; Robolectric's shadow application keeps each started
        // intent so its data string's prefix can be checked.
        p.tapPart(8, C);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://"));
        p.tapPart(11, C);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("http://"));
        // Part 9's left arrow wraps from tile set 0 to the last one and its right arrow wraps
        // back; part 10 wraps the background between 0 and 8 the same way.
        p.tapPart(9, L);
        assertEquals(LevelTable.maxIndex, GameView.gameState.tileSet);
        p.tapPart(9, R);
        assertEquals(0, GameView.gameState.tileSet);
        p.tapPart(10, L);
        assertEquals(8, GameView.gameState.background);
        assertEquals(Strings.get(27) + " 4-2", p.game.buttonSet.partAt(10).text());
        p.tapPart(10, R);
        assertEquals(0, GameView.gameState.background);
        // The middle of part 10 sets animationOn to 0.
        p.tapPart(10, C);
        assertEquals(0, field(p.game, "animationOn"));
    }

    @Test
    public void panelArrowZones() {
        // A single 100 x 20 panel at (100, 10); with no scale set, the whole panel answers CENTER.
        Panel panel = new Panel(new int[] {24}, new ColorSet(0, 0, 0), Background.BG3D, GameView.gridColor);
        panel.place(100, 10, 100, 20);
        assertEquals(C, panel.directionAt(100, 15));
        // A scale of 0.25 gives each arrow a quarter of the width: x 100 to 124 is LEFT with delta
        // -1, 125 to 174 CENTER with 0, and 175 to 199 RIGHT with 1.
        panel.setScale(0.25f, 0.25f);
        StringBuilder zones = new StringBuilder();
        for (int x : new int[] {100, 124, 125, 174, 175, 199}) {
            zones.append(panel.directionAt(x, 15)).append(panel.deltaAt(x, 15)).append(' ');
        }
        assertEquals("LEFT-1 LEFT-1 CENTER0 CENTER0 RIGHT1 RIGHT1 ", zones.toString());
        // The right and bottom edges are exclusive: (199, 29) is inside, while x 200 and y 30 are
        // not.
        assertTrue(panel.contains(199, 29));
        assertFalse(panel.contains(200, 15) || panel.contains(99, 15) || panel.contains(150, 30));
    }

    @Test
    public void partIndexesAcrossPages() {
        Scene s = Play.start().game.buttonSet;
        StringBuilder at = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            // Twelve parts at four per page: part i lies on page i / 4 at offset i % 4.
            at.append(s.columnOf(i)).append(s.offsetInColumn(i)).append(' ');
        }
        assertEquals("00 01 02 03 10 11 12 13 20 21 22 23 ", at.toString());
    }

    @Test
    public void stringsStopAtTheEnds() {
        // changeLanguage refuses to go below 0 or past 1 and keeps the current language; string 3
        // has no text in language 1, so get answers null.
        assertFalse(Strings.changeLanguage(-1));
        assertEquals(0, Strings.currentLanguage());
        String english = Strings.get(19);
        assertTrue(Strings.changeLanguage(1));
        assertNotEquals(english, Strings.get(19));
        assertFalse(Strings.changeLanguage(1));
        assertEquals(1, Strings.currentLanguage());
        assertNull(Strings.get(3));
    }

    @Test
    public void gameLogicRefusesAndStops() {
        Play p = Play.start();
        Record played = GameView.gameState.records[0].current;
        BoardFrame info = p.game.board.info;
        // Speed 3 and colours 4 are set in both the current record and the board frame, so the
        // later changes are measured against these values.
        played.speed = info.speed = 3;
        played.colors = info.colors = 4;
        GameLogic logic = new GameLogic(p.game);
        // Level 0 refuses 7 colours; moving colours to 6 or speed to 5 marks the round stopped,
        // and returning to the record's values clears the mark, while level 2 accepts 7 colours.
        assertFalse(logic.setColors(0, 7));
        assertFalse(info.stopped);
        assertTrue(logic.setColors(0, 6));
        assertTrue(info.stopped);
        logic.setColors(0, 4);
        assertFalse(info.stopped);
        logic.setSpeed(0, 5);
        assertTrue(info.stopped);
        logic.setSpeed(0, 3);
        assertFalse(info.stopped);
        assertTrue(logic.setColors(2, 7));
    }
}
