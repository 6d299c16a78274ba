/*
 * Serialized with GameState. add keeps the list sorted by score and capped, and highlight points
 * marked at one of the entries so the screen can show it.
 */
package peltatec.colorfall;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One level's best rounds, highest score first, at most MAX_ENTRIES, and the round in play.
 */
class RecordTable implements Serializable {
    private static final long serialVersionUID = 1L;
    static final int MAX_ENTRIES = 10;
    final Record current = new Record();
    final ArrayList<Record> entries = new ArrayList<>();
    /** The entry the records screen marks, or null. */
    Record marked;

    /**
     * Keeps a copy of record after the entries that score at least as much; a copy that would
     * rank below a full table is dropped.
     */
    void add(Record record) {
        int i = 0;
        // Stopping only at a lower score puts ties after older entries: with 90, 70, 70 a new 70
        // goes to index 3.
        while (i < entries.size() && entries.get(i).score >= record.score) {
            i++;
        }
        if (i < MAX_ENTRIES) {
            entries.add(i, record.copy());
            // A full table grows to eleven for a moment, and then the last, lowest entry goes.
            if (entries.size() > MAX_ENTRIES) {
                entries.remove(MAX_ENTRIES);
            }
        }
    }

    /**
     * Marks the first entry with the same values as record, or none.
     */
    void highlight(Record record) {
        marked = null;
        for (Record r : entries) {
            if (r.sameAs(record)) {
                marked = r;
                break;
            }
        }
    }
}
