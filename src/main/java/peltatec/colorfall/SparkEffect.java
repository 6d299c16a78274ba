/*
 * Reuses ConfettiEffect's pieces and motion, changing only the fall direction and how one piece is
 * drawn.
 */
package peltatec.colorfall;

import android.graphics.Canvas;

/**
 * Menu sparks: the confetti's motion turned upwards, each piece a dot that sways sideways as its
 * angle turns, so the trails are thin wavy lines.
 */
class SparkEffect extends ConfettiEffect {
    SparkEffect(int width, int height, float minSize, float maxSize, boolean scattered, float speed, float spread,
            Color color, int r, int g, int b, int count, float fade, float spin) {
        super(width, height, minSize, maxSize, scattered, speed, spread, color, r, g, b, count, fade, spin);
    }

    @Override
    float fall() {
        return -1;
    }

    @Override
    void drawPiece(Canvas canvas, int i) {
        // cos swings between 1 and -1 as the angle turns, so a dot shifts up to half its size
        // either way; its radius is an eighth of the size.
        float sway = size[i] / 2 * (float) Math.cos(Math.toRadians(angle[i]));
        canvas.drawCircle(x[i] + sway, y[i], size[i] / 8, paint);
    }
}
