/*
 * A plain serializable value kept inside RecordTable. copy gives the table its own instance, and
 * sameAs compares all six fields, which is how the records screen finds a round again.
 */
package peltatec.colorfall;

import java.io.Serializable;

/**
 * One round's result as the records screen lists it: match length, colours, score, tiles removed,
 * play time in seconds and the pace reached.
 */
class Record implements Serializable {
    /**
     * A fixed id lets saved state keep reading while the class stays serial-compatible.
     */
    private static final long serialVersionUID = 1L;
    int speed;
    int colors;
    int score;
    int removed;
    int time;
    int barValue;

    Record copy() {
        Record r = new Record();
        r.speed = speed;
        r.colors = colors;
        r.score = score;
        r.removed = removed;
        r.time = time;
        r.barValue = barValue;
        return r;
    }

    boolean sameAs(Record r) {
        return speed == r.speed && colors == r.colors && score == r.score && removed == r.removed
                && time == r.time && barValue == r.barValue;
    }
}
