/*
 * Runs BURSTS bursts of sparks on a repeating LIFE-second cycle. update advances each burst's age,
 * relaunches the burst with new sparks when its age crosses zero, and moves the sparks under
 * gravity; draw paints each live burst as short lines that fade with age. A setup sets the size,
 * spark count and speeds and sizes the spark arrays, and matches tells the caller when the size or
 * mode has changed so that setup runs again. palette.setColors fills the colours, and until then
 * every entry is 0.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.Random;

/**
 * Menu fireworks: a few bursts of sparks at a time, each a palette colour that fades out over its
 * life. Mode 0 starts them in the lower part of the screen, mode 1 in the upper part; their speed
 * (up is positive) and the gravity that pulls the sparks down come from setup.
 */
class Fireworks {
    /**
     * The burst colours: the highlight lightened and six bright hues, each moved from the
     * background towards it by the intensity.
     */
    static class Palette {
        final int[] colors = new int[7];

        void setColors(float intensity, Color highlight, Color background) {
            int bg = background.getPaint().getColor();
            // Entry 0 is the highlight moved halfway to white, then mixed from the background by
            // intensity: 0 gives the background and 1 the full colour.
            colors[0] = mix(bg, mix(highlight.getPaint().getColor(), 0xFFFFFFFF, 0.5F), intensity);
            for (int i = 1; i < colors.length; i++) {
                // Hues from 60 to 360 degrees in steps of 60, at saturation 0.8 and full value.
                int hue = android.graphics.Color.HSVToColor(new float[] {60F * i, 0.8F, 1F});
                colors[i] = mix(bg, hue, intensity);
            }
        }

        /**
         * Blends the red, green and blue bytes separately by t and forces full alpha, ignoring the
         * alpha of from and to.
         */
        private static int mix(int from, int to, float t) {
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = from >> shift & 255;
                c |= MathUtil.round(a + ((to >> shift & 255) - a) * t) << shift;
            }
            return c;
        }
    }

    private static final int BURSTS = 6;
    private static final float LIFE = 2F;

    final Palette palette = new Palette();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode;
    private int setupMode = -1;
    private int width;
    private int height;
    private int sparks;
    private float gravity;
    private float minRise;
    private float maxRise;
    private float minBurst;
    private float maxBurst;
    private float trail;
    private int firstColor;
    /**
     * Age of each burst in seconds; a negative age means the burst is still waiting to start.
     */
    private final float[] age = new float[BURSTS];
    private final int[] color = new int[BURSTS];
    /**
     * Counts launches since restart, so each new burst takes the next palette colour.
     */
    private int launched;
    private float[] x;
    private float[] y;
    private float[] vx;
    private float[] vy;

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True when set up for this size and the current mode.
     */
    boolean matches(int width, int height) {
        // setupMode starts at -1, so the starting mode 0 counts as not set up until setupWithMode
        // runs; a later setMode also calls for a new setup.
        return this.width == width && this.height == height && setupMode == mode;
    }

    void setup(int count, int width, int height, float gravity, float size, float minRise, float maxRise,
            float minBurst, float maxBurst, float trail) {
        setupWithMode(count, width, height, gravity, size, minRise, maxRise, minBurst, maxBurst, trail, 0);
    }

    /**
     * count sparks a burst; gravity in px/s^2; size the spark's stroke; minRise..maxRise the
     * bursts' speed upward and minBurst..maxBurst the sparks' speed out of the burst, in px/s;
     * trail the spark's length; firstColor the palette colour the first burst takes.
     */
    void setupWithMode(int count, int width, int height, float gravity, float size, float minRise, float maxRise,
            float minBurst, float maxBurst, float trail, int firstColor) {
        setupMode = mode;
        this.width = width;
        this.height = height;
        sparks = count;
        this.gravity = gravity;
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.minRise = minRise;
        this.maxRise = maxRise;
        this.minBurst = minBurst;
        this.maxBurst = maxBurst;
        this.trail = trail;
        this.firstColor = firstColor;
        // Sparks are stored burst by burst: burst i owns indices i * count to (i + 1) * count - 1.
        x = new float[BURSTS * count];
        y = new float[BURSTS * count];
        vx = new float[BURSTS * count];
        vy = new float[BURSTS * count];
        restart();
    }

    /**
     * The bursts start one after another, LIFE / BURSTS apart, and take the palette colours in turn.
     */
    void restart() {
        launched = 0;
        for (int i = 0; i < BURSTS; i++) {
            // Delays run from LIFE / BURSTS, a third of a second, for burst 0 up to 2 s for burst
            // 5, so the first bursts go off a third of a second apart.
            age[i] = -(i + 1) * LIFE / BURSTS;
        }
    }

    void update(float dt) {
        for (int i = 0; i < BURSTS; i++) {
            float before = age[i];
            age[i] += dt;
            if (age[i] >= LIFE) {
                age[i] -= LIFE;
            }
            if (age[i] < 0) {
                continue;
            }
            // a new burst when the age passed 0 in this step
            if (before < 0 || age[i] < before) {
                // Either the age rose through zero from its delay, or it just wrapped and so fell
                // below its old value.
                launch(i);
            }
            for (int j = i * sparks; j < (i + 1) * sparks; j++) {
                // Velocity changes before position, and gravity is added to vy because screen y
                // grows downward.
                vy[j] += gravity * dt;
                x[j] += vx[j] * dt;
                y[j] += vy[j] * dt;
            }
        }
    }

    private void launch(int burst) {
        color[burst] = (firstColor + launched++) % palette.colors.length;
        float cx = width * random.nextFloat();
        // Mode 0 places the centre between 55% and 90% of the height, and mode 1 between 10% and
        // 45%.
        float cy = height * (mode == 0 ? 0.55F + 0.35F * random.nextFloat() : 0.1F + 0.35F * random.nextFloat());
        float rise = minRise + (maxRise - minRise) * random.nextFloat();
        for (int j = burst * sparks; j < (burst + 1) * sparks; j++) {
            double angle = 2 * Math.PI * random.nextFloat();
            float speed = minBurst + (maxBurst - minBurst) * random.nextFloat();
            x[j] = cx;
            y[j] = cy;
            vx[j] = speed * (float) Math.cos(angle);
            // Subtracting rise sends the whole burst upward at first, since negative y is up.
            vy[j] = speed * (float) Math.sin(angle) - rise;
        }
    }

    void draw(Canvas canvas) {
        for (int i = 0; i < BURSTS; i++) {
            if (age[i] < 0) {
                continue;
            }
            paint.setColor(palette.colors[color[i]]);
            // Alpha falls linearly from 255 at launch to 0 at LIFE; at age 1 s a burst is about
            // half transparent.
            paint.setAlpha(MathUtil.round(255 * (1 - age[i] / LIFE)));
            for (int j = i * sparks; j < (i + 1) * sparks; j++) {
                // a line of length trail behind the spark
                float k = trail / MathUtil.max(1F, MathUtil.sqrt(vx[j] * vx[j] + vy[j] * vy[j]));
                canvas.drawLine(x[j], y[j], x[j] - vx[j] * k, y[j] - vy[j] * k, paint);
            }
        }
    }
}
