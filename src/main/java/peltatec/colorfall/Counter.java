/*
 * Holds an integer kept within min..max and draws it centred in a box at the right of the header
 * row, using positions read from GameView. width reserves room for the widest value, max, plus
 * half the ascent as padding.
 */
package peltatec.colorfall;

import android.graphics.Canvas;

/**
 * The header's number at the right end of the header row, kept within min..max. Its box is as
 * wide as the largest number; a hidden counter takes no width and draws nothing.
 */
class Counter {
    private final GameView game;
    private ColorSet paint;
    private int min;
    private int max;
    private int value;
    private boolean visible = true;

    Counter(GameView game, ColorSet paint, int min, int max, int value) {
        this.game = game;
        init(paint, min, max, value);
    }

    void init(ColorSet paint, int min, int max, int value) {
        this.paint = paint;
        this.min = min;
        this.max = max;
        setValue(value);
    }

    int value() {
        return value;
    }

    void setValue(int value) {
        // Values outside min..max are clamped, and init clamps the value again against the new
        // bounds.
        this.value = MathUtil.clamp(min, value, max);
    }

    int width() {
        return visible ? paint.measureText(Integer.toString(max)) + paint.ascent() / 2 : 0;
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
        String s = Integer.toString(value);
        int right = game.frameLeft + game.frameWidth;
        // Centres the text in the box: with right at 500, box width 60 and text width 30, x is
        // 455.
        float x = right - (width() + paint.measureText(s)) / 2f;
        float y = game.topY + (game.rowPadding + paint.ascent() - paint.getPaint().descent()) / 2f;
        canvas.drawText(s, x, y, paint.getPaint());
    }
}
