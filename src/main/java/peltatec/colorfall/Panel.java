/*
 * A menu box with an optional arrow chooser. Callers set the texts through init or setLabel, the
 * values and state, and the rectangle through layout or place. contains and directionAt then
 * hit-test touches, and draw paints a bevelled box, the arrows, and the text squeezed to fit. The
 * arrow index picks which label shows when there are several.
 */
package peltatec.colorfall;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One menu part: a raised box with a label from Strings, up to two values joined by a unit, an
 * optional mark and, after setScale, arrow zones at its left and right ends. Several labels are
 * chosen between by the arrow (part 0: new round, continue, round over).
 */
class Panel {
    /**
     * Shared by all panels: fill takes each panel's colour at the start of its draw, and light and
     * dark are translucent white and black for the bevel.
     */
    private static final Paint fill = new Paint();
    private static final Paint light = new Paint();
    private static final Paint dark = new Paint();
    private final Path triangle = new Path();
    private String[] texts;
    private ColorSet paint;
    private Color color;
    private int state;
    private final int[] values = new int[2];
    private String unit = "";
    private String mark;
    private int arrow;
    private float leftShare;
    private float rightShare;
    private int left;
    private int top;
    private int width;
    private int height;

    static {
        light.setARGB(176, 255, 255, 255);
        dark.setARGB(128, 0, 0, 0);
    }

    Panel(int[] labels, ColorSet paint, Background background, Color color) {
        init(labels, paint, background, color);
    }

    /**
     * Re-reads the label texts in the current language and takes the paints; BG3D is the only box.
     */
    void init(int[] labels, ColorSet paint, Background background, Color color) {
        // A label number with no text gives null, which text() shows as nothing.
        texts = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            texts[i] = Strings.get(labels[i]);
        }
        this.paint = paint;
        this.color = color;
    }

    /** 0 shows the label only, 1 one value, 2 two values joined by the unit. */
    void setState(int state) {
        this.state = state;
    }

    void setValue(int index, int value) {
        values[index] = value;
    }

    void setValues(int[] values) {
        // Values beyond two are ignored, and a shorter array leaves the remaining value as it was.
        System.arraycopy(values, 0, this.values, 0, MathUtil.min(values.length, 2));
    }

    int valueAt(int index) {
        return values[index];
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    void setMark(String mark) {
        this.mark = mark;
    }

    /** Replaces label i's text until the labels are read again by init. */
    void setLabel(int index, String text) {
        texts[index] = text;
    }

    void setArrow(int arrow) {
        this.arrow = arrow;
    }

    int getArrow() {
        return arrow;
    }

    /** The left and right shares of the width that answer as arrows. */
    void setScale(float left, float right) {
        leftShare = left;
        rightShare = right;
    }

    /** The header button: a box centred on centerX, wide enough for its text or minChars digits. */
    void layout(int centerX, int minChars, int top, int height) {
        // The box gets half its height extra for margins; e.g. 120 px of text, 3 digits of 20 px
        // and height 40 give 140, so the left edge is centerX - 70.
        int w = MathUtil.max(paint.measureText(text()), minChars * paint.measureText("0")) + height / 2;
        place(centerX - w / 2, top, w, height);
    }

    /** Column's layout: the box's rectangle. */
    void place(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    boolean contains(int x, int y) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    Direction directionAt(int x, int y) {
        // y is not used, so the zones run the full height; e.g. width 200 with shares 0.2 gives
        // LEFT below left + 40 and RIGHT from left + 160.
        if (x < left + width * leftShare) {
            return Direction.LEFT;
        }
        if (x >= left + width - width * rightShare) {
            return Direction.RIGHT;
        }
        return Direction.CENTER;
    }

    int deltaAt(int x, int y) {
        Direction d = directionAt(x, y);
        return d == Direction.LEFT ? -1 : d == Direction.RIGHT ? 1 : 0;
    }

    /** The text shown: mark, label, and the values joined by the unit. */
    String text() {
        // With one label the arrow is ignored; with several it picks the label, so it must stay
        // below their count.
        String label = texts[texts.length > 1 ? arrow : 0];
        String s = (mark == null ? "" : mark + " ") + (label == null ? "" : label);
        if (state == 1) {
            s += " " + values[0];
        } else if (state == 2) {
            s += " " + values[0] + unit + values[1];
        }
        return s;
    }

    void draw(Canvas canvas) {
        int right = left + width;
        int bottom = top + height;
        // The bevel is a twentieth of the height and at least one pixel: light along the top and
        // left, dark along the bottom and right, for a raised look.
        int edge = MathUtil.max(1, height / 20);
        fill.setColor(color.getPaint().getColor());
        canvas.drawRect(left, top, right, bottom, fill);
        canvas.drawRect(left, top, right, top + edge, light);
        canvas.drawRect(left, top, left + edge, bottom, light);
        canvas.drawRect(left, bottom - edge, right, bottom, dark);
        canvas.drawRect(right - edge, top, right, bottom, dark);

        Paint p = paint.getPaint();
        float cy = top + height / 2f;
        // Arrows sit at the ends; the text is squeezed sideways when it would reach them.
        float room = width - 2 * edge;
        // Each triangle points outward, with its tip s inside the edge and its base s further in,
        // where s is a sixth of the height; 6 s comes off the text room, e.g. 60 px for height 60.
        if (leftShare > 0 || rightShare > 0) {
            float s = height / 6f;
            float a = left + edge + s;
            float b = right - edge - s;
            triangle.rewind();
            triangle.moveTo(a, cy);
            triangle.lineTo(a + s, cy - s);
            triangle.lineTo(a + s, cy + s);
            triangle.close();
            triangle.moveTo(b, cy);
            triangle.lineTo(b - s, cy - s);
            triangle.lineTo(b - s, cy + s);
            triangle.close();
            canvas.drawPath(triangle, p);
            room -= 6 * s;
        }
        String s = text();
        float w = paint.measureText(s);
        float baseline = cy + (paint.ascent() - p.descent()) / 2;
        canvas.save();
        // Only x is scaled, about the box centre, so squeezed text stays centred and keeps its
        // height; save and restore keep the scale off later draws.
        if (w > room) {
            canvas.scale(room / w, 1, left + width / 2f, cy);
        }
        canvas.drawText(s, left + (width - w) / 2f, baseline, p);
        canvas.restore();
    }
}
