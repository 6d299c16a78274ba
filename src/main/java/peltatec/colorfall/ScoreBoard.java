/*
 * Draws one level's RecordTable as a full-screen list. setStyle must run before draw, since it
 * sets the sky paint and the sizes both use, and setRecords chooses the table. The height is split
 * into MAX_ENTRIES + 3 rows: the title sits on the first row and the entries start at row 2.5.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The records screen: one level's table over the whole view, one row per entry (rank, score,
 * tiles removed, match length, colours, time), the marked entry in the shadow colour.
 */
class ScoreBoard {
    /** Right edges of the columns, as parts of the width. */
    private static final float[] COLUMNS = {0.12f, 0.4f, 0.54f, 0.65f, 0.76f, 0.95f};
    RecordTable table;
    boolean editing;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marked = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint sky;
    private int width;
    private int height;

    void setRecords(RecordTable table) {
        this.table = table;
    }

    /**
     * Takes the colours of border (text), shadow (the marked entry) and sky (background), and
     * sizes the text from the screen: a title and MAX_ENTRIES rows fit its height.
     */
    void setStyle(ColorSet shadow, ColorSet border, Color sky, int width, int height) {
        this.sky = sky.getPaint();
        this.width = width;
        this.height = height;
        // Text is 55% of a row but at most a sixteenth of the width; e.g. 1300 px high and 720 px
        // wide gives min(55, 45) = 45.
        float size = MathUtil.min(0.55f * height / (RecordTable.MAX_ENTRIES + 3), width / 16f);
        text.setColor(border.getPaint().getColor());
        marked.setColor(shadow.getPaint().getColor());
        for (Paint p : new Paint[] {text, marked}) {
            p.setTextSize(size);
            p.setTextAlign(Paint.Align.RIGHT);
        }
        marked.setFakeBoldText(true);
    }

    /**
     * Draws level's table; the title names the board size, size (part 1's rows) x columns.
     */
    void draw(int level, Canvas canvas, int size) {
        canvas.drawRect(0, 0, width, height, sky);
        float row = (float) height / (RecordTable.MAX_ENTRIES + 3);
        // The alignment switches to centre for the title and back to right, since every cell is
        // drawn at its column's right edge.
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Strings.get(11) + " " + size + "x" + GameView.LEVEL_SIZES[level][1], width / 2f, row, text);
        text.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < table.entries.size(); i++) {
            Record r = table.entries.get(i);
            // Compared by identity with marked, so only the very entry that highlight chose is
            // drawn apart.
            Paint p = r == table.marked ? marked : text;
            String[] cells = {(i + 1) + ".", "" + r.score, "" + r.removed, "" + r.speed, "" + r.colors,
                r.time / 60 + ":" + (r.time % 60 < 10 ? "0" : "") + r.time % 60};
            for (int c = 0; c < cells.length; c++) {
                canvas.drawText(cells[c], COLUMNS[c] * width, row * (i + 2.5f), p);
            }
        }
    }
}
