/*
 * Checks drawn pixels of the menu, its eight animated backgrounds, the records screen and a level
 * 4 round, all drawn with native graphics into Play's 480 x 800 bitmap. GameView's private
 * backBuffer is read by reflection, so what a background draws can be compared with what reaches
 * the screen. Pausing the round then lets every tile set be drawn over a board that stays still,
 * and each one must look different. A second test checks MathUtil's clamp and round at their
 * edges.
 */
package peltatec.colorfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {
    /**
     * The menu's plain background colour, expected below the footer and just outside a tile's
     * inset.
     */
    private static final int MENU_BLUE = 0xFF28B0E0;

    /**
     * Returns the back buffer's own bitmap, so a caller that needs an older frame must copy it
     * before the next frame draws again.
     */
    private static Bitmap backBuffer(GameView game) throws Exception {
        Field field = GameView.class.getDeclaredField("backBuffer");
        field.setAccessible(true);
        return ((BackBuffer) field.get(game)).bitmap;
    }

    private static Bitmap crop(Bitmap b, int x, int y, int w, int h) {
        // Cuts out one area so that sameAs compares only that region.
        return Bitmap.createBitmap(b, x, y, w, h);
    }

    @Test
    public void drawsEachScreenAndBackground() throws Exception {
        Play p = Play.start().frames(2, 0.02f);
        GameView game = p.game;
        // background 0: the plain menu colour below the footer
        assertEquals(MENU_BLUE, p.bitmap().getPixel(240, 790));

        // 1..4 fireworks, 5, 6 confetti, 7, 8 sparks: drawn into the back buffer, shown, moving
        for (int background = 1; background <= 8; background++) {
            // Each right arrow on part 10 steps the background by one; 12 frames of 50 ms give it
            // time to start drawing.
            p.tapPart(10, Direction.RIGHT).frames(12, 0.05f);
            assertEquals(background, GameView.gameState.background);
            // Copied because backBuffer hands back the bitmap that the next frame redraws.
            Bitmap before = backBuffer(game).copy(Bitmap.Config.ARGB_8888, false);
            p.frames(1, 0.05f);
            assertFalse("background " + background + " moves", before.sameAs(backBuffer(game)));
            // The screen pixel must equal the back buffer's, so the background reaches the view
            // unchanged at that point.
            assertEquals(backBuffer(game).getPixel(240, 790), p.bitmap().getPixel(240, 790));
        }
        // frozen: the last frame stays
        p.tapPart(10, Direction.CENTER);
        // Part 10's middle freezes the background, so three further frames leave the screen
        // identical to the first frozen one.
        Bitmap frozen = p.frames(1, 0.05f).bitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(frozen.sameAs(p.frames(3, 0.05f).bitmap()));
        // One more right arrow wraps the background from 8 back to 0.
        p.tapPart(10, Direction.RIGHT).frames(1, 0.05f);
        assertEquals(0, GameView.gameState.background);
        assertEquals(MENU_BLUE, p.bitmap().getPixel(240, 790));

        p.tapPart(6, Direction.CENTER).frames(2, 0.05f);
        assertEquals(GameMode.RECORDS, game.screenState);
        // Any touch leaves the records screen.
        p.touch(240, 400).frames(1, 0.05f);

        // play on the 8 x 12 board, where every column starts at least two rows high: a tile of the
        // lowest visible row shows its colour at its cell
        for (int i = 0; i < 4; i++) {
            // Four right arrows on part 1 go from level 0 to level 4.
            p.tapPart(1, Direction.RIGHT);
        }
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3).frames(2, 0.05f);
        assertEquals(GameMode.GAME, game.screenState);
        assertEquals(4, GameView.gameState.level);
        Board board = game.board;
        // rows - 2 is the second row from the bottom, filled because every column starts at least
        // two rows high.
        int row = board.info.rows - 2;
        int column = 0;
        assertTrue(board.isFilled(column, row));
        int x = game.cellX(column, true);
        int y = game.cellY(row, true);
        int w = game.cellWidth;
        // The footer line lies half the row padding below the board's bottom; frameLeft + 3 is
        // inside its frame and frameLeft itself is on the outline.
        int footer = game.boardBottom + game.rowPadding / 2;
        assertEquals(GameView.TILE_COLORS[board.colorAt(column, row)].getPaint().getColor(),
                p.bitmap().getPixel(x + w / 2, y + w / 2));
        // the footer's frame: light grey inside a darker outline
        assertEquals(0xFFE0E0E0, p.bitmap().getPixel(game.frameLeft + 3, footer));
        assertEquals(0xFFA8A8A8, p.bitmap().getPixel(game.frameLeft, footer));
        // A 20-pixel band centred on the footer, kept to show that the pause message replaces the
        // score.
        Bitmap score = crop(p.bitmap(), 0, footer - 10, 480, 20);

        // paused: the message replaces the score; the board stands still, so each tile set shows
        p.controller.pause();
        p.frames(1, 0.05f);
        assertFalse(score.sameAs(crop(p.bitmap(), 0, footer - 10, 480, 20)));
        // One crop per tile set, 0 to LevelTable.maxIndex, each compared with every earlier one.
        Bitmap[] sets = new Bitmap[LevelTable.maxIndex + 1];
        for (int set = 0; set <= LevelTable.maxIndex; set++) {
            game.setTileSet(set);
            p.frames(1, 0.05f);
            int color = GameView.TILE_COLORS[board.colorAt(column, row)].getPaint().getColor();
            assertEquals(color, p.bitmap().getPixel(x + w / 2, y + w / 2));
            sets[set] = crop(p.bitmap(), x, y, w, w);
            for (int other = 0; other < set; other++) {
                assertFalse(set + " differs from " + other, sets[set].sameAs(sets[other]));
            }
            if (set == 0) {
                // the square fills its cell but for the inset on each side: {in x, y, out x, y}
                int in = game.tileScale;
                int m = w / 2;
                assertTrue(in >= 1);
                // Each entry pairs the pixel just inside the inset, which shows the tile's colour,
                // with the pixel one step further out, which shows the menu colour; e.g. with
                // tileScale 2, x + 2 is tile and x + 1 is background on the left edge.
                int[][] edges = {{x + in, y + m, x + in - 1, y + m}, {x + w - in - 1, y + m, x + w - in, y + m},
                        {x + m, y + in, x + m, y + in - 1}, {x + m, y + w - in - 1, x + m, y + w - in}};
                for (int[] e : edges) {
                    assertEquals(color, p.bitmap().getPixel(e[0], e[1]));
                    assertEquals(MENU_BLUE, p.bitmap().getPixel(e[2], e[3]));
                }
            }
        }
    }

    @Test
    public void clampAndRoundEdges() {
        // clamp takes (low, value, high): values below or above the range are pinned to its bound,
        // and values inside it, including the top bound, are kept.
        assertEquals(0, MathUtil.clamp(0, -1, 5));
        assertEquals(5, MathUtil.clamp(0, 6, 5));
        assertEquals(5, MathUtil.clamp(0, 5, 5));
        assertEquals(3, MathUtil.clamp(0, 3, 5));
        assertEquals(1.99f, MathUtil.clampValue(0f, 2.5f, 1.99f), 0f);
        assertEquals(0f, MathUtil.clampValue(0f, -0.1f, 1f), 0f);
        // Halves round upward: 2.5 becomes 3 and -2.5 becomes -2, as Math.round does.
        assertEquals(3, MathUtil.round(2.5f));
        assertEquals(-2, MathUtil.round(-2.5f));
        assertEquals(0, MathUtil.round(0.49f));
    }
}
