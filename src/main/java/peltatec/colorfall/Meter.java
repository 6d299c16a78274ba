/*
 * Holds a pace value set from outside and derives two things from it: the fall scale and a header
 * bar. init can swap the paint and step later, and the bar fills a quarter per step up to FULL.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The pace: a value in steps that scales the piece's fall by 1 + step x value, drawn as a bar in
 * the header left of the menu button.
 */
class Meter {
    /** Steps that fill the bar. */
    private static final int FULL = 4;

    private final GameView game;
    private ColorSet paint;
    private float step;
    private int value;
    private boolean visible = true;

    Meter(GameView game, ColorSet paint, float step) {
        this.game = game;
        init(paint, step);
    }

    void init(ColorSet paint, float step) {
        this.paint = paint;
        this.step = step;
    }

    int value() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }

    float scale() {
        // e.g. step 0.25 and value 2 give 1.5, and value 0 always gives 1.
        return 1f + step * value;
    }

    boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        // The bar takes the left third of the frame in the header row, which is rowPadding high,
        // inset by a quarter of that on every side.
        int inset = game.rowPadding / 4;
        float left = game.frameLeft + inset;
        float right = game.frameLeft + game.frameWidth / 3f - inset;
        float top = game.topY + inset;
        float bottom = game.topY + game.rowPadding - inset;
        Paint p = paint.getPaint();
        // The paint is shared, so its style is saved and put back after the outline and the fill.
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, p);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, left + (right - left) * MathUtil.min(value, FULL) / FULL, bottom, p);
        p.setStyle(style);
    }
}
