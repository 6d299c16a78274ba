/*
 * Holds the tile grid for a round and answers questions about it: counts, free columns, where a
 * dropped piece lands and whether it completes a line. A piece's moves are planned with mark,
 * which floods the reach layer, and then commit or slide, which write the chosen way into the
 * trail. settle places the tile, and scoreMatch removes lines and lets the tiles above fall,
 * filling animCells for the transition when asked. The arrays are sized once and reused for every
 * level, so load must run before any method that reads info.
 */
package peltatec.colorfall;

import java.util.Arrays;
import java.util.Random;

/**
 * The tiles of the current level's board and its rules. Methods take (x = column, y = row) and the
 * arrays are [row][column]; only info.rows x info.columns of them are in use. A cell's colour is
 * -1 when it is empty. Two layers help the falling piece: the reach layer holds the step at which
 * each free cell can be reached from the piece (sideways and down), and the trail layer holds the
 * way the piece took, drawn once and then resolved.
 */
class Board {
    /** One cell of the board or of the transition animation. */
    static class Cell {
        int color = -1;
        boolean visible;
        float x;
        float y;
        boolean falling;
        boolean moving;
        float speedX;
        float speedY;
        int column;
        int row;
        float targetX;
        float targetY;
    }

    /** Picks piece colours; a roll of the colour just given stands only with odds `repeat`. */
    static class ColorPicker {
        private final Random random;
        private int count = 1;
        private float repeat;
        private int last = -1;

        ColorPicker(Random random) {
            this.random = random;
        }

        /**
         * Clearing last means the first colour after a reset is never rerolled.
         */
        void reset(int count, float repeat) {
            this.count = count;
            this.repeat = repeat;
            last = -1;
        }

        /**
         * A roll equal to the last colour is kept only if a second roll falls below repeat, so
         * repeat 0 always changes it and repeat 1 never does; the count > 1 guard keeps
         * nextInt(count - 1) from getting zero.
         */
        int next() {
            int color = random.nextInt(count);
            // The reroll adds 1 plus a number in 0..count-2, so it can reach every other colour
            // but never the same one: with count 4 and color 2, a draw of 1 gives (2 + 2) % 4 = 0.
            if (color == last && count > 1 && random.nextFloat() >= repeat) {
                // any other colour, each as likely
                color = (color + 1 + random.nextInt(count - 1)) % count;
            }
            last = color;
            return color;
        }
    }

    BoardFrame info;
    final Cell[][] cells;
    final Cell[][] animCells;
    final Random random = new Random();
    final ColorPicker colorPicker = new ColorPicker(random);
    private final int[][] reach;
    private final int[][] trail;
    private final boolean[][] removed;
    /**
     * Scratch space with one slot per cell, used both by the flood for packed cell indices and by
     * pickFree for its list of columns, so the two uses must not overlap.
     */
    private final int[] queue;
    /** The flood's start column. */
    private int startX;

    Board(int rows, int columns) {
        cells = new Cell[rows][columns];
        animCells = new Cell[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cells[r][c] = new Cell();
                animCells[r][c] = new Cell();
            }
        }
        reach = new int[rows][columns];
        trail = new int[rows][columns];
        removed = new boolean[rows][columns];
        queue = new int[rows * columns];
    }

    /** Takes the frame as the current level; false, changing nothing, when it does not fit. */
    boolean load(BoardFrame frame) {
        // Only the size is checked against the arrays built in the constructor.
        if (frame.rows > cells.length || frame.columns > cells[0].length) {
            return false;
        }
        info = frame;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[0].length; c++) {
                // Cells outside the frame are set to -1, so a smaller level keeps no tiles from a
                // bigger one.
                cells[r][c].color = r < frame.rows && c < frame.columns ? frame.tiles[r][c] : -1;
            }
        }
        clearPreview();
        resolve();
        return true;
    }

    /**
     * Copies the board back into the frame's tiles, the reverse of load, so that the frame can be
     * saved.
     */
    void store() {
        for (int r = 0; r < info.rows; r++) {
            for (int c = 0; c < info.columns; c++) {
                info.tiles[r][c] = cells[r][c].color;
            }
        }
    }

    /** Readies a resumed round: no layers, no animation left over. */
    void prepare() {
        clearPreview();
        resolve();
        for (Cell[] row : animCells) {
            for (Cell cell : row) {
                cell.visible = false;
            }
        }
    }

    /** A new random board: each column stacked from the bottom, minRows..maxRows high. */
    void fill(int maxRows, int minRows) {
        // Needs maxRows >= minRows, or nextInt gets a bound that is not positive. A height above
        // info.rows fills the whole column; with 10 rows and height 3, rows 7..9 get a colour in
        // 0..colors-1.
        prepare();
        for (int c = 0; c < info.columns; c++) {
            int height = minRows + random.nextInt(maxRows - minRows + 1);
            for (int r = 0; r < info.rows; r++) {
                cells[r][c].color = r >= info.rows - height ? random.nextInt(info.colors) : -1;
            }
        }
    }

    /** Pushes a random row in at the bottom; false when the top row is taken. */
    boolean addRow() {
        // The top row must be empty, since every row moves up one and tiles in the top row would
        // be lost.
        for (int c = 0; c < info.columns; c++) {
            if (isFilled(c, 0)) {
                return false;
            }
        }
        for (int r = 0; r < info.rows; r++) {
            for (int c = 0; c < info.columns; c++) {
                // Rows are rewritten from top to bottom, so each row reads the row below before
                // that row changes; the bottom row gets new random colours.
                cells[r][c].color = r + 1 < info.rows ? cells[r + 1][c].color : random.nextInt(info.colors);
            }
        }
        return true;
    }

    int freeCount() {
        return info.rows * info.columns - filledCount();
    }

    int freeRows() {
        int free = 0;
        for (int r = 0; r < info.rows; r++) {
            int c = 0;
            while (c < info.columns && !isFilled(c, r)) {
                c++;
            }
            if (c == info.columns) {
                free++;
            }
        }
        return free;
    }

    int filledCount() {
        int count = 0;
        for (int r = 0; r < info.rows; r++) {
            for (int c = 0; c < info.columns; c++) {
                if (isFilled(c, r)) {
                    count++;
                }
            }
        }
        return count;
    }

    int occupiedColumns() {
        int count = 0;
        for (int c = 0; c < info.columns; c++) {
            int r = 0;
            while (r < info.rows && !isFilled(c, r)) {
                r++;
            }
            if (r < info.rows) {
                count++;
            }
        }
        return count;
    }

    /** A random column whose top `depth` cells are free, else one whose top cell is, else 0. */
    int pickColumn(int depth) {
        // With no column that has depth free cells, it takes any column with a free top cell. With
        // none at all it returns 0 rather than -1, so callers always get a column on the board.
        int column = pickFree(depth);
        return column >= 0 ? column : MathUtil.max(pickFree(1), 0);
    }

    /** A random column whose top `depth` cells are free, or -1. */
    private int pickFree(int depth) {
        // Matching columns are gathered in queue and one of them is chosen with equal odds; depth
        // 0 accepts every column.
        int found = 0;
        for (int c = 0; c < info.columns; c++) {
            int r = 0;
            while (r < depth && !isFilled(c, r)) {
                r++;
            }
            if (r == depth) {
                queue[found++] = c;
            }
        }
        return found > 0 ? queue[random.nextInt(found)] : -1;
    }

    /**
     * Off-board cells count as not filled, so callers may probe past the edges.
     */
    boolean isFilled(int x, int y) {
        return isSupported(x, y) && cells[y][x].color >= 0;
    }

    boolean isOccupied(int x, int y) {
        return isFilled(x, y);
    }

    boolean isBlocked(int x, int y) {
        return isFilled(x, y);
    }

    /** Whether the cell is on the board. */
    boolean isSupported(int x, int y) {
        return x >= 0 && y >= 0 && x < info.columns && y < info.rows;
    }

    /**
     * There is no bounds check here, unlike isFilled, so x and y must be on the board.
     */
    int colorAt(int x, int y) {
        return cells[y][x].color;
    }

    int typeAt(int x, int y) {
        return colorAt(x, y);
    }

    /** The column beside x in direction dx, around the edge when the board wraps. */
    private int side(int x, int dx) {
        // Without wrap the result can be -1 or info.columns, which isSupported then rejects; with
        // wrap, stepping left from 0 gives columns - 1.
        x += dx;
        if (info.wrap) {
            x = (x + info.columns) % info.columns;
        }
        return x;
    }

    /** Floods the reach layer from (x, y) over free cells, sideways and down, breadth first. */
    void mark(int x, int y, int step) {
        // step must be at least 1, because 0 marks an unreached cell. Each free cell gets step
        // plus its fewest moves from (x, y), and blocked cells stay 0. startX is kept for slide
        // even when the start is blocked.
        clearPreview();
        startX = x;
        if (!isSupported(x, y) || isBlocked(x, y)) {
            return;
        }
        reach[y][x] = step;
        int head = 0;
        int tail = 0;
        // Cells are queued as y * columns + x. Each cell goes in once, because its reach is set
        // when it is queued, so rows * columns slots are enough.
        queue[tail++] = y * info.columns + x;
        while (head < tail) {
            int cx = queue[head] % info.columns;
            int cy = queue[head++] / info.columns;
            int next = reach[cy][cx] + 1;
            // d 0 is left, 1 is right and 2 is down; with no upward move, rows above the start are
            // never reached.
            for (int d = 0; d < 3; d++) {
                int nx = d == 2 ? cx : side(cx, d == 0 ? -1 : 1);
                int ny = d == 2 ? cy + 1 : cy;
                if (isSupported(nx, ny) && !isBlocked(nx, ny) && reach[ny][nx] == 0) {
                    reach[ny][nx] = next;
                    queue[tail++] = ny * info.columns + nx;
                }
            }
        }
    }

    /**
     * True when some free cell lies exactly step minus the start's step moves away.
     */
    boolean hasSlot(int step) {
        for (int r = 0; r < info.rows; r++) {
            for (int c = 0; c < info.columns; c++) {
                if (reach[r][c] == step) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Off-board cells read 0, the same as unreached cells, which lets commit probe past the edge.
     */
    int fillAt(int x, int y) {
        return isSupported(x, y) ? reach[y][x] : 0;
    }

    void clearPreview() {
        for (int[] row : reach) {
            Arrays.fill(row, 0);
        }
    }

    /** Writes the way from the flood's start to (x, y) into the trail, walking back the steps. */
    void commit(int x, int y) {
        // Each cell with value s has a neighbour with value s - 1 above it or beside it, since the
        // flood moves only sideways and down; the walk tries above first, then left, then right.
        // From start (1, 0) at step 1, with (1, 1) = 2 and (1, 2) = 3, commit(1, 2) writes 3, 2, 1
        // up the column; an unreached cell writes nothing.
        int step = fillAt(x, y);
        while (step > 0) {
            trail[y][x] = step;
            if (--step == 0) {
                break;
            }
            // the cell before came from above or from either side
            if (fillAt(x, y - 1) == step) {
                y--;
            } else if (fillAt(side(x, -1), y) == step) {
                x = side(x, -1);
            } else {
                x = side(x, 1);
            }
        }
    }

    /**
     * Walks row y from the flood's start column to x, rightward or leftward; true when every cell
     * on the way is on the board and free. With apply it also writes the way into the trail.
     */
    boolean slide(int x, int y, boolean rightward, boolean apply) {
        int cx = startX;
        // The walk takes at most info.columns steps, so on a wrapped row it ends even if x is
        // never met. Trail numbers start at 1 on startX.
        for (int step = 1; step <= info.columns; step++) {
            if (!isSupported(cx, y) || isBlocked(cx, y)) {
                return false;
            }
            if (apply) {
                trail[y][cx] = step;
            }
            if (cx == x) {
                return true;
            }
            cx = side(cx, rightward ? 1 : -1);
        }
        return false;
    }

    int valueAt(int x, int y) {
        return trail[y][x];
    }

    void resolve() {
        for (int[] row : trail) {
            Arrays.fill(row, 0);
        }
    }

    /** The number of tiles of that colour next to (x, y) going in direction (dx, dy). */
    private int run(int x, int y, int color, int dx, int dy) {
        // limit is one less than the line's width, so on a wrapped row the run cannot come back to
        // the start cell or go around forever; vertical runs end at the edge through isFilled.
        int limit = (dx != 0 ? info.columns : info.rows) - 1;
        int n = 0;
        while (n < limit) {
            x = dx != 0 ? side(x, dx) : x;
            y += dy;
            if (!isFilled(x, y) || colorAt(x, y) != color) {
                break;
            }
            n++;
        }
        return n;
    }

    /**
     * Puts in out the cell where a piece in column x at row y lands going straight down, and tells
     * whether a tile of that colour there would make a line of info.speed or more.
     */
    boolean hasMatch(int x, int y, int color, CellPoint out) {
        // The piece goes down while the cell below is on the board and free; (x, y) itself must be
        // on the board.
        while (y + 1 < info.rows && !isBlocked(x, y + 1)) {
            y++;
        }
        out.x = x;
        out.y = y;
        // On a wrapped row the runs to the left and right can overlap, so the length is capped at
        // the row width: 6 columns all of one colour give 1 + 5 + 5 = 11, capped to 6.
        int across = MathUtil.min(1 + run(x, y, color, -1, 0) + run(x, y, color, 1, 0), info.columns);
        int down = 1 + run(x, y, color, 0, -1) + run(x, y, color, 0, 1);
        return MathUtil.max(across, down) >= info.speed;
    }

    /** Puts a tile on the board; drop means the piece has come to rest, so the layers go. */
    void settle(int x, int y, boolean drop, int color) {
        // An off-board position places no tile, but drop still clears both layers.
        if (isSupported(x, y)) {
            cells[y][x].color = color;
        }
        if (drop) {
            clearPreview();
            resolve();
        }
    }

    /**
     * Removes every line of at least `length` tiles of one colour through (x, y), across and down,
     * and lets the tiles above fall to rest. With animate, animCells (at each tile's old cell) get
     * the transition: removed tiles fly off, the others fall to their new cell. Returns the points.
     */
    int scoreMatch(int x, int y, int length, boolean animate) {
        // Returns 0 and changes nothing when (x, y) is empty or neither line reaches length; a
        // cell in both lines is marked once, so it scores one point.
        if (!isFilled(x, y)) {
            return 0;
        }
        int color = colorAt(x, y);
        int left = run(x, y, color, -1, 0);
        int right = run(x, y, color, 1, 0);
        int up = run(x, y, color, 0, -1);
        int down = run(x, y, color, 0, 1);
        boolean across = MathUtil.min(1 + left + right, info.columns) >= length;
        boolean column = 1 + up + down >= length;
        if (!across && !column) {
            return 0;
        }
        // removed is cleared on each call; the row line is marked through side, so a wrapped line
        // crosses the edge.
        for (boolean[] row : removed) {
            Arrays.fill(row, false);
        }
        for (int i = -left; across && i <= right; i++) {
            removed[y][side(x, i)] = true;
        }
        // The column line needs no wrap, because run never leaves the board vertically, so y + i
        // stays in range.
        for (int i = -up; column && i <= down; i++) {
            removed[y + i][x] = true;
        }
        int points = 0;
        for (int c = 0; c < info.columns; c++) {
            // the lowest removed cell; every tile above it falls to rest
            int free = info.rows - 1;
            while (free >= 0 && !removed[free][c]) {
                free--;
            }
            // Rows go from bottom to top, so a tile only moves into a cell already handled and
            // never over a tile still to be read. With 5 rows, tiles in rows 2..4 and row 4
            // removed: free starts at 4, row 4 is cleared, row 3 moves to 4 and free becomes 3,
            // then row 2 moves to 3.
            for (int r = info.rows - 1; r >= 0; r--) {
                Cell cell = cells[r][c];
                boolean gone = removed[r][c];
                // Only kept, filled tiles at or above free move, and free then steps up one; empty
                // cells and tiles below the lowest removed cell keep their row.
                int to = r <= free && !gone && cell.color >= 0 ? free-- : r;
                if (animate) {
                    Cell a = animCells[r][c];
                    // animCells is indexed by the old cell, while row holds the destination.
                    a.visible = cell.color >= 0;
                    a.color = cell.color;
                    a.falling = !gone;
                    a.moving = gone || to != r;
                    a.column = c;
                    a.row = to;
                }
                if (gone) {
                    points++;
                    cell.color = -1;
                } else if (to != r) {
                    cells[to][c].color = cell.color;
                    cell.color = -1;
                }
            }
        }
        info.removed += points;
        return points;
    }
}
