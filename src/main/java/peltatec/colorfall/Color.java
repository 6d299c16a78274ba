/*
 * Wraps an opaque Android Paint for one colour, with setters for fill or stroke, stroke width and
 * anti-aliasing. getPaint and asPaint return the same live Paint, so a change made through either
 * shows in both.
 */
package peltatec.colorfall;

import android.graphics.Paint;

/**
 * A colour and the Paint that draws it. reset() saves the paint's style and restore() puts it back.
 */
class Color {
    private final Paint paint = new Paint();
    private final Paint saved = new Paint();

    Color(int r, int g, int b) {
        paint.setARGB(255, r, g, b);
        paint.setStyle(Paint.Style.FILL);
    }

    Paint getPaint() {
        return paint;
    }

    Paint asPaint() {
        return paint;
    }

    void setFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    void setAntiAlias(boolean on) {
        paint.setAntiAlias(on);
    }

    void reset() {
        // Only one state is kept; a second reset overwrites it.
        saved.set(paint);
    }

    void restore() {
        paint.set(saved);
    }
}
