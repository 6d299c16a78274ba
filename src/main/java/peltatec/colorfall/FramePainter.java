/*
 * Paints a bordered cell. The constructor derives a darker outline paint from the colour, and fill
 * draws the whole rectangle in it and then the inside in the plain colour, so only a ring of
 * border pixels stays dark.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Fills a rectangle with one colour inside an outline of `border` pixels in a darker shade of it.
 */
class FramePainter {
    private final Paint fill = new Paint();
    private final Paint outline = new Paint();
    private final int border;

    FramePainter(Color color, int border) {
        // Only the colour int is copied from the shared paint, so these two paints never change
        // it; e.g. rgb(200, 100, 40) gives an opaque outline of rgb(150, 75, 30).
        int c = color.getPaint().getColor();
        fill.setColor(c);
        // three quarters of each channel
        outline.setColor(android.graphics.Color.rgb(
                android.graphics.Color.red(c) * 3 / 4,
                android.graphics.Color.green(c) * 3 / 4,
                android.graphics.Color.blue(c) * 3 / 4));
        this.border = border;
    }

    void fill(Canvas canvas, int x, int y, int width, int height) {
        canvas.drawRect(x, y, x + width, y + height, outline);
        canvas.drawRect(x + border, y + border, x + width - border, y + height - border, fill);
    }
}
