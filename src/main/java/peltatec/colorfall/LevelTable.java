/*
 * Keeps the chosen tile set index, clamped to the table, and turns it into a drawing style and a
 * pixel inset for a given cell width.
 */
package peltatec.colorfall;

/**
 * The tile sets. Set i draws TileRenderer style i (square, rounded square, circle, diamond) inset
 * by its share of the cell width.
 */
class LevelTable {
    private static final float[] INSETS = {0.04F, 0.08F, 0.06F, 0.03F};
    static final int maxIndex = INSETS.length - 1;
    private int index;

    void select(int index) {
        this.index = MathUtil.clamp(0, index, maxIndex);
    }

    int index() {
        return index;
    }

    /**
     * The inset in pixels, at least 1: 53 px cells give 2 for set 0.
     */
    int scaleFor(int cellWidth) {
        // Small cells can round to 0, hence the floor of 1: a 10 px cell in set 3 gives 0.3, so 1.
        return MathUtil.max(1, MathUtil.round(INSETS[index] * cellWidth));
    }

    int style() {
        return index;
    }
}
