/*
 * Holds an alignment, a paint, a box and a text; reset can swap alignment and paint later, and
 * draw places the text in the box from the paint's measurements.
 */
package peltatec.colorfall;

import android.graphics.Canvas;

/**
 * One line of text in a box: vertically centred, and horizontally centred for align 0, against
 * the left edge for a negative align and against the right edge for a positive one.
 */
class SpriteRenderer {
    private int align;
    private ColorSet paint;
    private int x;
    private int y;
    private int width;
    private int height;
    private String text;

    SpriteRenderer(int align, ColorSet paint) {
        reset(align, paint);
    }

    void reset(int align, ColorSet paint) {
        this.align = align;
        this.paint = paint;
    }

    void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    void setText(String text) {
        this.text = text;
    }

    void draw(Canvas canvas) {
        if (text == null) {
            return;
        }
        // The shared paint keeps its own alignment, so the left edge is computed here.
        int spare = width - paint.measureText(text);
        // e.g. a box 100 wide and a text 60 wide leave 40: align 0 starts at x + 20, negative at
        // x, positive at x + 40. A text wider than the box overflows both sides when centred.
        int left = x + (align == 0 ? spare / 2 : (align < 0 ? 0 : spare));
        float baseline = y + (height + paint.ascent() - paint.getPaint().descent()) / 2;
        canvas.drawText(text, left, baseline, paint.getPaint());
    }
}
