/*
 * Keeps a palette and the shape settings, and draws one tile at a time. addColor fills the palette
 * in the order that draw's color index uses. configure must run before rounded squares are drawn,
 * and setClip takes effect only for draws with clip set.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import java.util.ArrayList;

/**
 * Draws one tile as a solid shape in its colour, inset by the tile set's scale: style 0 a square,
 * 1 a rounded square, 2 a circle, 3 a diamond. Clipped draws stay inside the setClip rectangle.
 */
class TileRenderer {
    private final ArrayList<Color> colors = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private int left;
    private int top;
    private int right;
    private int bottom;
    private float radius;
    private int style;

    void addColor(Color color) {
        colors.add(color);
    }

    /**
     * The clip's right and bottom are bounds, not sizes.
     */
    void setClip(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    void configure(int cellWidth, int cellHeight, int scale, int style) {
        // e.g. 53 px cells with inset 2 give a corner radius of (53 - 4) / 4 = 12.25.
        this.style = style;
        // the rounded square's corner: a quarter of the inset cell
        radius = (MathUtil.min(cellWidth, cellHeight) - 2 * scale) / 4f;
    }

    void draw(Canvas canvas, int color, int x, int y, int width, int height, int scale, boolean clip) {
        if (clip) {
            // save and restore bracket the clip, so it never reaches later draws on the canvas.
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
        }
        // The tile's own Paint, so the shared Color keeps its style.
        paint.setColor(colors.get(color).getPaint().getColor());
        // Anti-aliasing is off only for the plain square, whose edges are axis-aligned.
        paint.setAntiAlias(style != 0);
        // The inset applies on every side, so a 53 px cell with scale 2 draws a 49 px shape.
        float l = x + scale;
        float t = y + scale;
        float r = x + width - scale;
        float b = y + height - scale;
        if (style == 0) {
            canvas.drawRect(l, t, r, b, paint);
        } else if (style == 1) {
            canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
        } else if (style == 2) {
            canvas.drawOval(l, t, r, b, paint);
        } else {
            // Any style past 2 draws the diamond through the midpoints of the inset rectangle's
            // sides.
            path.rewind();
            path.moveTo((l + r) / 2, t);
            path.lineTo(r, (t + b) / 2);
            path.lineTo((l + r) / 2, b);
            path.lineTo(l, (t + b) / 2);
            path.close();
            canvas.drawPath(path, paint);
        }
        if (clip) {
            canvas.restore();
        }
    }
}
