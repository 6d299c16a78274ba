/*
 * Builds one Panel for each label row from first to last, each with the state at the same index,
 * and lays them out from top to bottom inside one rectangle. init must run before draw, since it
 * sets the rectangle, the backdrop's alpha and each part's place. When the page is active, a
 * translucent black backdrop is drawn first so the parts show on top of it.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One menu page: parts first..last of the label table, stacked in one rectangle with a small gap,
 * over a dimmed backdrop.
 */
class Column {
    private final Panel[] panels;
    private final int[][] labels;
    private final int first;
    private final Paint backdrop = new Paint();
    private int left, top, right, bottom;

    Column(int[][] labels, int first, int last, ColorSet paint, Color background, int[] states, ColorSet textPaint) {
        this.labels = labels;
        this.first = first;
        panels = new Panel[last - first + 1];
        for (int i = 0; i < panels.length; i++) {
            panels[i] = new Panel(labels[first + i], paint, Background.BG3D, background);
            panels[i].setState(states[first + i]);
        }
    }

    /** Lays the parts out, one row each; target is the backdrop's darkness (0..1). */
    void init(int x, int y, int width, int height, float brightness, float speed, float threshold, float target) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
        backdrop.setARGB(MathUtil.round(255 * target), 0, 0, 0);
        // The gap grows with height but is at least 2 px, and the parts share the rest equally:
        // height 600 with 4 parts gives gap 10 and h = (600 - 50) / 4 = 137, with the leftover
        // pixels at the bottom.
        int gap = MathUtil.max(2, height / 60);
        int h = (height - gap * (panels.length + 1)) / panels.length;
        for (int i = 0; i < panels.length; i++) {
            panels[i].place(x, y + gap + i * (h + gap), width, h);
        }
    }

    Panel panelAt(int offset) {
        return panels[offset];
    }

    /** Takes the paints again and re-reads the labels, so a language change shows. */
    void reset(ColorSet paint, Color background, ColorSet textPaint) {
        for (int i = 0; i < panels.length; i++) {
            panels[i].init(labels[first + i], paint, Background.BG3D, background);
        }
    }

    void draw(Canvas canvas, boolean active) {
        if (active) {
            canvas.drawRect(left, top, right, bottom, backdrop);
        }
        for (Panel panel : panels) {
            panel.draw(canvas);
        }
    }
}
