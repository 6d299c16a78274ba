/*
 * Holds every setting and each level's board and records, and writes them to one serialized file.
 * save and load must keep the same order (boards, records, an eight-int array, then the volume
 * float) and the same slot order inside the array. load checks the counts before touching any
 * field, and on success also switches Strings to the stored language.
 */
package peltatec.colorfall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The settings, every level's board and record table, and the total play time, kept in one file
 * under the app's files.
 */
class GameState {
    private static final String FILE = "colorfall.state";
    final BoardFrame[] boards = new BoardFrame[GameView.LEVEL_COUNT];
    final RecordTable[] records = new RecordTable[GameView.LEVEL_COUNT];
    int level;
    int tileSet;
    int thickGrid;
    int boldText;
    int background;
    int language;
    /** 0..1 */
    float volume = 1f;
    int soundOn = 1;
    /** Seconds played in rounds that entered a table. */
    int totalTime;

    GameState() {
        for (int i = 0; i < GameView.LEVEL_COUNT; i++) {
            boards[i] = new BoardFrame(i);
            records[i] = new RecordTable();
        }
    }

    /**
     * The volume in tenths, 0..10.
     */
    int count() {
        // Math.round rounds halves up, so e.g. volume 0.37 gives 3.7, shown as 4.
        return MathUtil.round(volume * 10f);
    }

    String soundLabel() {
        // Text 25 ("Sound") while on, 28 ("Sound off") while off.
        return Strings.get(soundOn != 0 ? 25 : 28);
    }

    private static File file() {
        return new File(GameView.appContext.getFilesDir(), FILE);
    }

    void save() {
        // Failures are only logged and play goes on with what is in memory; try-with-resources
        // closes the stream either way.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(boards);
            out.writeObject(records);
            out.writeObject(new int[] {level, tileSet, thickGrid, boldText, background, language, soundOn, totalTime});
            out.writeFloat(volume);
        } catch (Exception e) {
            MathUtil.logError("Cannot save the game: " + e);
        }
    }

    /**
     * Restores everything save() wrote; false, with the fields untouched, when there is no file
     * or it cannot be read.
     */
    boolean load() {
        File f = file();
        if (!f.exists()) {
            return false;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            BoardFrame[] b = (BoardFrame[]) in.readObject();
            RecordTable[] r = (RecordTable[]) in.readObject();
            int[] v = (int[]) in.readObject();
            float vol = in.readFloat();
            // A file written with another LEVEL_COUNT is refused here, after all four reads but
            // before any field changes, so the current values stay.
            if (b.length != boards.length || r.length != records.length || v.length != 8) {
                throw new InvalidObjectException("another level count");
            }
            System.arraycopy(b, 0, boards, 0, b.length);
            System.arraycopy(r, 0, records, 0, r.length);
            level = v[0];
            tileSet = v[1];
            thickGrid = v[2];
            boldText = v[3];
            background = v[4];
            language = v[5];
            soundOn = v[6];
            totalTime = v[7];
            volume = vol;
        } catch (Exception e) {
            MathUtil.logError("Cannot load the game: " + e);
            return false;
        }
        // The language moves only on success; a failed load leaves Strings as it was.
        Strings.setLanguage(language);
        return true;
    }
}
