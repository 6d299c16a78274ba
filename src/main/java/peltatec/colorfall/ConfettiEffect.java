/*
 * Animates a fixed set of falling, spinning rectangles on a canvas that is never cleared, only
 * veiled with a translucent base colour at a fixed rate. setup builds the arrays for each piece
 * and must run again when matches reports a new size; setColor can change the tint without moving
 * the pieces. draw moves the pieces by the frame's dt and wraps them around the edges. drawPiece
 * and fall can be overridden, and x, y, size and angle are visible within the package.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.Random;

/**
 * Menu confetti: rectangles in one tint that fall and turn, drawn over the previous frame, which
 * fades a step towards the base colour every STEP seconds, so each piece leaves a soft trail.
 * Speed, fade and spin are given per step.
 */
class ConfettiEffect {
    private static final float STEP = 0.05F;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadePaint = new Paint();
    private final Random random = new Random();
    private int width;
    private int height;
    private float fade;
    private float fadeTime;
    float[] x;
    float[] y;
    float[] size;
    float[] angle;
    private float[] vx;
    private float[] vy;
    private float[] turn;

    ConfettiEffect(int width, int height, float minSize, float maxSize, boolean scattered, float speed, float spread,
            Color color, int r, int g, int b, int count, float fade, float spin) {
        setup(width, height, minSize, maxSize, scattered, speed, spread, color, r, g, b, count, fade, spin);
    }

    /**
     * count pieces of minSize..maxSize; scattered places them all over the screen, otherwise they
     * come in from the edge; speed in px a step, varied 0.5..1.5 times, up to spread degrees off
     * the vertical; fade the share of the base colour laid over each step; spin up to that many
     * turns a step. setColor takes color, r, g, b.
     */
    void setup(int width, int height, float minSize, float maxSize, boolean scattered, float speed, float spread,
            Color color, int r, int g, int b, int count, float fade, float spin) {
        this.width = width;
        this.height = height;
        this.fade = fade;
        x = new float[count];
        y = new float[count];
        size = new float[count];
        angle = new float[count];
        vx = new float[count];
        vy = new float[count];
        turn = new float[count];
        for (int i = 0; i < count; i++) {
            size[i] = minSize + (maxSize - minSize) * random.nextFloat();
            // The direction is up to spread degrees to either side of straight down, so sin gives
            // the sideways part and cos the fall.
            double a = Math.toRadians(spread * (2 * random.nextFloat() - 1));
            // Dividing by STEP turns px per step into px per second: speed 2 gives 40 px/s, varied
            // to 20..60.
            float v = speed / STEP * (0.5F + random.nextFloat());
            vx[i] = v * (float) Math.sin(a);
            vy[i] = v * (float) Math.cos(a) * fall();
            x[i] = width * random.nextFloat();
            // Unscattered pieces start one size beyond the edge they come from, just off screen.
            y[i] = scattered ? height * random.nextFloat() : (fall() > 0 ? -size[i] : height + size[i]);
            angle[i] = 360 * random.nextFloat();
            // Spin in turns per step becomes degrees per second: spin 0.1 gives up to 720 degrees
            // a second either way.
            turn[i] = 360 * spin / STEP * (2 * random.nextFloat() - 1);
        }
        setColor(color, r, g, b);
    }

    boolean matches(int width, int height) {
        return this.width == width && this.height == height;
    }

    /**
     * The pieces take color lightened by r, g, b levels; the trails fade to color itself.
     */
    void setColor(Color color, int r, int g, int b) {
        int c = color.getPaint().getColor();
        fadePaint.setColor(c);
        // fade sets the veil's alpha: 0.2 gives 51, so each step covers about a fifth of what was
        // drawn before.
        fadePaint.setAlpha(MathUtil.round(255 * fade));
        paint.setColor(android.graphics.Color.rgb(MathUtil.min(255, android.graphics.Color.red(c) + r),
                MathUtil.min(255, android.graphics.Color.green(c) + g),
                MathUtil.min(255, android.graphics.Color.blue(c) + b)));
    }

    void draw(Canvas canvas, float dt) {
        // fadeTime carries the leftover time, so the veil is laid once per elapsed STEP whatever
        // the frame rate; a 0.12 s frame lays two veils and keeps 0.02 s.
        for (fadeTime += dt; fadeTime >= STEP; fadeTime -= STEP) {
            canvas.drawPaint(fadePaint);
        }
        for (int i = 0; i < x.length; i++) {
            angle[i] += turn[i] * dt;
            x[i] = wrap(x[i] + vx[i] * dt, width, size[i]);
            y[i] = wrap(y[i] + vy[i] * dt, height, size[i]);
            drawPiece(canvas, i);
        }
    }

    /**
     * A piece that left the screen by a size comes back on the other side.
     */
    private static float wrap(float v, int limit, float size) {
        // A piece wraps once it is a full size past an edge and lands a size beyond the other
        // edge: with limit 100 and size 10, 111 becomes -9.
        return v > limit + size ? v - limit - 2 * size : (v < -size ? v + limit + 2 * size : v);
    }

    /**
     * 1 when the pieces fall, -1 when they rise.
     */
    float fall() {
        return 1;
    }

    /**
     * A rectangle half the piece's size long that turns and, narrowing with the angle's cosine,
     * seems to flutter.
     */
    void drawPiece(Canvas canvas, int i) {
        // half is a quarter of size, so the piece is size / 2 long; its half-width swings between
        // 0.3 and 1.3 times half / 3 at three times the angle.
        float half = size[i] / 4;
        float wide = half / 3 * (0.3F + Math.abs((float) Math.cos(Math.toRadians(angle[i] * 3))));
        // save and restore keep this piece's rotation from reaching the next one.
        canvas.save();
        canvas.rotate(angle[i], x[i], y[i]);
        canvas.drawRect(x[i] - half, y[i] - wide, x[i] + half, y[i] + wide, paint);
        canvas.restore();
    }
}
