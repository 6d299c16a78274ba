/*
 * Anti-aliased text paint whose size and bold face are set together, with ascent and text width
 * rounded to whole pixels.
 */
package peltatec.colorfall;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A text paint in one colour. ascent() is the height above the baseline, as a positive number.
 */
class ColorSet {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ColorSet(int r, int g, int b) {
        paint.setARGB(255, r, g, b);
    }

    void setTextSize(float size, boolean bold) {
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    int ascent() {
        // Paint.ascent is negative above the baseline, hence the change of sign.
        return MathUtil.round(-paint.ascent());
    }

    int measureText(String text) {
        // A null text measures 0.
        return text == null ? 0 : MathUtil.round(paint.measureText(text));
    }

    Paint getPaint() {
        return paint;
    }
}
