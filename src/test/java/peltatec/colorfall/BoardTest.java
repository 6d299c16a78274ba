/*
 * Tests Board's rules on level 0's 4 x 6 board, both inside a live round driven by Play and on a
 * bare Board. Helpers lay known tiles from digit strings, start a round whose piece has colour A
 * and sits at a chosen cell, force that piece to land, and read every tile back as one string.
 * Round tests go through Play's frames so the game's update and draw run as on a device. Rule
 * tests call scoring, row adding and loading straight on the board, and reuse one board because
 * each lay call overwrites all 24 cells.
 */
package peltatec.colorfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The round on level 0's board (4 rows x 6 columns, match length 3), then Board's rules. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Colour indices written as the digits 1 and 2 in the row strings, so lay's t - '0' yields
     * exactly these values.
     */
    private static final int A = 1;
    private static final int B = 2;

    /** Lays the rows on the board: a digit is a colour, '.' empty. */
    private static Board lay(Board board, String... rows) {
        // Walks the 24 cells row by row: i / 6 picks the string (row) and i % 6 the character
        // (column), e.g. i = 15 reads rows[2].charAt(3) into cells[2][3]; it needs four strings of
        // at least six characters, or the array index or charAt throws.
        for (int i = 0; i < 24; i++) {
            char t = rows[i / 6].charAt(i % 6);
            // '.' becomes -1, the value this class also writes to empty a cell; any other
            // character is stored as its digit value.
            board.cells[i / 6][i % 6].color = t == '.' ? -1 : t - '0';
        }
        return board;
    }

    /**
     * A bare board with level 0's frame loaded before the tiles are laid, so rule tests need no
     * activity or game loop.
     */
    private static Board board(String... rows) {
        Board board = new Board(4, 6);
        board.load(new BoardFrame(0));
        return lay(board, rows);
    }

    /** A new round in GAME on the given board, its piece of colour A at (2, row). */
    private static Play round(int row, String... rows) {
        return round(Play.start(), row, rows);
    }

    private static Play round(Play p, int row, String... rows) {
        // Part 0's middle starts the round, and up to 3 seconds of 20 ms frames wait for GAME; the
        // randomly dealt board is then overwritten with a known layout.
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3);
        // nextColor fixes the piece's colour to A, and setCell runs after laying so the piece
        // starts in column 2 at the requested row.
        lay(p.game.board, rows).info.nextColor = A;
        p.game.animator.setCell(2, row);
        return p;
    }

    /** The colour at (x, y) after the piece comes to rest where it is. */
    private static int settle(Play p, int x, int y) {
        // With landed forced, one 20 ms frame lets the game treat the piece as resting in its
        // current cell, so the colour read back shows where it stopped.
        p.game.animator.landed = true;
        p.frames(1, 0.02f);
        return p.game.board.colorAt(x, y);
    }

    private static String tiles(Board board) {
        StringBuilder s = new StringBuilder();
        // Reads column first, then row (x = i % 6, y = i / 6), with a comma after each value,
        // giving a string that compares two states of the board.
        for (int i = 0; i < 24; i++) {
            s.append(board.colorAt(i % 6, i / 6)).append(',');
        }
        return s.toString();
    }

    @Test
    public void newRoundLaysARandomBoardAndSpawnsAPiece() {
        // The middle of part 0 first leads to PREGAME1; GAME comes only after frames run.
        Play p = Play.start().tapPart(0, Direction.CENTER);
        assertEquals(GameMode.PREGAME1, p.game.screenState);
        p.until(GameMode.GAME, 3);
        BoardFrame info = p.game.board.info;
        assertEquals(GameMode.GAME, p.game.screenState);
        assertFalse(info.gameOver);
        assertTrue(info.nextColor >= 0 && info.nextColor < info.colors);
        for (int c = 0; c < 6; c++) {
            // stacked from the bottom, round(0.2 * 4) to round(0.6 * 4) high
            int top = 4;
            // Counts filled cells upward from row 3 and checks each one's colour; the walk stops
            // at the first gap, so top ends on the lowest empty row.
            while (top > 0 && p.game.board.isFilled(c, top - 1)) {
                assertTrue(p.game.board.colorAt(c, --top) < info.colors);
            }
            // With 4 rows, round(0.8) = 1 and round(2.4) = 2 tiles high, so the stack's top is row
            // 3 or row 2 and rows 0 and 1 stay empty.
            assertTrue(top == 2 || top == 3);
            assertFalse(p.game.board.isFilled(c, 0) || p.game.board.isFilled(c, 1));
        }
    }

    @Test
    public void thePieceFallsLandsScoresAndANewOneSpawns() {
        // Tiles of colour 1 in columns 1 and 3 of the bottom row leave column 2 open, so the piece
        // falling there completes three across.
        Play p = round(0, "......", "......", "......", ".1.1..");
        Board board = p.game.board;
        // At most 250 frames of 20 ms, or 5 seconds of game time; the loop stops on the first
        // frame with a score so the state right after scoring can be checked.
        for (int i = 0; i < 250 && board.info.score == 0; i++) {
            p.frames(1, 0.02f);
        }
        assertEquals(3, board.info.score);
        assertEquals(3, board.info.removed);
        assertEquals(0, board.filledCount());
        // The cell where the piece landed, row 3 and column 2, is still drawn moving in animCells
        // while the game transitions.
        assertTrue(p.game.transitioning && board.animCells[3][2].visible && board.animCells[3][2].moving);
        // spawn() marks a new piece
        assertTrue(p.game.animator.blocked);
    }

    @Test
    public void rowsRiseUntilThereIsNoRoomAndTheRoundEnds() {
        Play p = round(0, "......", "......", "......", "1.....");
        Board board = p.game.board;
        // Half a row of rise should shift the drawn offset by half a cell height, within one
        // pixel.
        board.info.rise = 0.5f;
        p.frames(1, 0.02f);
        assertEquals(p.game.cellHeight / 2f, board.info.offset, 1f);
        // Past a whole row, a new row comes in at the bottom: the tile at (0, 3) moves up to (0,
        // 2), row 3 fills, and rise drops back below 1.
        board.info.rise = 1.2f;
        p.frames(1, 0.02f);
        assertTrue(board.colorAt(0, 2) == A && board.isFilled(5, 3) && board.info.rise < 1f);
        // A tile in the top row leaves no room for another row, so the next rise ends the round,
        // returns to the menu and enters the score of 7 first in level 0's table.
        board.cells[0][5].color = B;
        board.info.score = 7;
        p.game.board.info.rise = 1.5f;
        p.frames(1, 0.02f);
        assertEquals(GameMode.MENU, p.game.screenState);
        assertTrue(p.game.board.info.gameOver);
        assertEquals(2, p.game.buttonSet.partAt(0).getArrow());
        assertEquals(7, GameView.gameState.records[0].entries.get(0).score);
    }

    @Test
    public void aRoundLeftForTheMenuContinues() {
        Play p = Play.start();
        // One second of frames lets the round run before score, tiles and time are captured and
        // the header leaves for the menu.
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3).frames(20, 0.05f);
        Board board = p.game.board;
        board.info.score = 5;
        String tiles = tiles(board);
        float time = board.info.time;
        assertEquals(GameMode.MENU, p.header().game.screenState);
        // Two seconds pass in the menu, then part 0's middle resumes the same round instead of
        // dealing a new board.
        p.frames(20, 0.1f).tapPart(0, Direction.CENTER);
        assertEquals(GameMode.GAME, p.game.screenState);
        assertEquals(5, board.info.score);
        assertEquals(tiles, tiles(board));
        // the time in the menu does not count
        p.frames(2, 0.02f);
        // A tolerance of 0.2 seconds admits the two 20 ms frames but would not admit the two
        // seconds spent in the menu.
        assertEquals(time, board.info.time, 0.2f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHintOutlinesWhereThePieceWouldMatch() {
        // part 1's mark on
        Play p = Play.start().tapPart(1, Direction.CENTER);
        // Colour 1 at columns 0 and 1 of row 2, above the full colour-2 row, means the piece in
        // column 2 would complete three across by landing at (2, 2).
        round(p, 0, "......", "......", "11....", "222222");
        // Samples just inside the hint's outline on cell (2, 2): past an inset of max(1, round(5%
        // of the cell width)) pixels plus one, halfway down the cell.
        int x = p.game.cellX(2, true) + MathUtil.max(1, MathUtil.round(0.05f * p.game.cellWidth)) + 1;
        int y = p.game.cellY(2, true) + p.game.cellHeight / 2;
        int outline = GameView.TILE_COLORS[A].getPaint().getColor();
        // the piece's paint follows its colour from the next frame on
        p.frames(2, 0.01f);
        assertEquals(outline, p.bitmap().getPixel(x, y));
        // Colour B at (1, 2) breaks the three across, so that pixel must stop showing colour A.
        p.game.board.cells[2][1].color = B;
        p.frames(1, 0.01f);
        assertNotEquals(outline, p.bitmap().getPixel(x, y));
    }

    @Test
    public void onlyLinesOfTheMatchLengthGoAndTheTilesAboveFall() {
        // Two tiles across and two down are one short of three, so neither call removes anything
        // and all four tiles remain.
        Board board = board("......", "......", "....1.", "11..1.");
        assertEquals(0, board.scoreMatch(1, 3, 3, true));
        assertEquals(0, board.scoreMatch(4, 3, 3, true));
        assertEquals(4, board.filledCount());
        // three across the edge (columns 5, 0, 1)
        lay(board, "......", "2.....", "2..2..", "11.2.1");
        // Scoring from (0, 3) removes the 1s in columns 5, 0 and 1 of row 3; column 0's two 2s
        // drop one row each, and column 3's 2s stay where they are.
        assertEquals(3, board.scoreMatch(0, 3, 3, true));
        assertEquals(3, board.info.removed);
        assertTrue(board.colorAt(0, 3) == B && board.colorAt(0, 2) == B && board.colorAt(3, 2) == B);
        assertFalse(board.isFilled(0, 1) || board.isFilled(1, 3) || board.isFilled(5, 3));
        // animCells holds what is drawn: the entry at [2][0] falls to row 3 and moves, the removed
        // tile at [3][5] still shows A while it goes, column 3's bottom tile is marked falling but
        // does not move, and [0][4] draws nothing.
        Board.Cell fell = board.animCells[2][0];
        assertTrue(fell.visible && fell.falling && fell.moving && fell.row == 3 && fell.column == 0);
        Board.Cell gone = board.animCells[3][5];
        assertTrue(gone.visible && gone.moving && !gone.falling && gone.color == A);
        Board.Cell still = board.animCells[3][3];
        assertTrue(still.visible && still.falling && !still.moving && still.row == 3);
        assertFalse(board.animCells[0][4].visible);
        // three down; a piece in column 2 would land on them
        assertEquals(3, lay(board, "......", "..1...", "..1...", "..1...").scoreMatch(2, 1, 3, false));
        assertEquals(0, board.filledCount());
        CellPoint out = new CellPoint(0, 0);
        // hasMatch reports through out the row where the piece would land; with 1s at rows 2 and 3
        // of column 2 that is row 1.
        assertTrue(lay(board, "......", "......", "..1...", "..1...").hasMatch(2, 0, A, out));
        assertEquals(1, out.y);
        // The same layout is no longer a match once speed is 4, so hasMatch also depends on the
        // board's speed.
        board.info.speed = 4;
        assertFalse(board.hasMatch(2, 0, A, out));
    }

    @Test
    public void thePieceNeverMovesThroughATile() {
        // sideways: tiles on both sides in its row, blocked or not
        Play p = round(1, "......", ".2.2..", "222222", "......");
        // Aiming the piece in row 1 at column 4: with a 2 at column 3 the call answers true and
        // the piece stays at column 2, while with column 3 free it answers false and reaches
        // column 4.
        assertTrue(p.game.animator.tryMove(p.game.cellX(4, true) + 1, 0, true, false));
        assertEquals(A, settle(p, 2, 1));
        p = round(1, "......", ".2....", "222222", "......");
        assertFalse(p.game.animator.tryMove(p.game.cellX(4, true) + 1, 0, true, false));
        assertEquals(A, settle(p, 4, 1));
        // downward: to the row past a full one, or before it
        p = round(0, "......", "......", "222222", "......");
        int x = p.game.cellX(2, true) + 1;
        // A target below the full row 2 answers true and leaves the piece in row 0; a target in
        // row 1 answers false and moves it there.
        assertTrue(p.game.animator.tryMove(x, p.game.cellY(3, true) + 2, false, true));
        assertEquals(A, settle(p, 2, 0));
        p = round(0, "......", "......", "222222", "......");
        assertFalse(p.game.animator.tryMove(x, p.game.cellY(1, true) + 2, false, true));
        assertEquals(A, settle(p, 2, 1));
    }

    @Test
    public void theBoardRefusesWhatDoesNotFit() {
        // A tile in row 0 leaves no room, so addRow refuses and changes nothing; once that tile is
        // cleared, every tile moves up one row and row 3 fills with valid colours.
        Board board = board(".....2", "......", "......", "1.....");
        assertFalse(board.addRow());
        assertTrue(board.colorAt(0, 3) == A && !board.isFilled(0, 2));
        board.cells[0][5].color = -1;
        assertTrue(board.addRow());
        assertEquals(A, board.colorAt(0, 2));
        for (int c = 0; c < 6; c++) {
            assertTrue(board.isFilled(c, 3) && board.colorAt(c, 3) < board.info.colors);
        }
        BoardFrame small = board.info;
        // A BoardFrame(1) does not fit this board, so load answers false and info stays the very
        // same object.
        assertFalse(board.load(new BoardFrame(1)));
        assertSame(small, board.info);
    }

    @Test
    public void thePaceStartsAtZeroForANewRoundAndGoesOnWhenResumed() {
        // a round of 170 seconds, left for the menu and saved
        Play p = Play.start();
        // After the header leaves the round, 170 seconds is set and pause saves it, and the next
        // Play.start reads that state back.
        p.tapPart(0, Direction.CENTER).until(GameMode.GAME, 3).header();
        p.game.board.info.time = 170f;
        p.controller.pause();
        // resumed, it goes on at pace 2 (a step each 80 seconds)
        p = Play.start().tapPart(0, Direction.CENTER).frames(2, 0.02f);
        assertEquals(GameMode.GAME, p.game.screenState);
        // 170 / 80 rounds down to pace 2, and a scale of 1.5 goes with that pace.
        assertEquals(2, p.game.buttonSet.scoreBar.value());
        assertEquals(1.5f, p.game.buttonSet.scoreBar.scale(), 1e-6f);
        // a new round starts at 0
        p.header().tapPart(0, Direction.RIGHT).tapPart(0, Direction.CENTER);
        assertEquals(GameMode.PREGAME1, p.game.screenState);
        assertEquals(0, p.game.buttonSet.scoreBar.value());
        p.until(GameMode.GAME, 3).frames(2, 0.02f);
        assertEquals(0, p.game.buttonSet.scoreBar.value());
    }
}
