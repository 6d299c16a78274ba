/*
 * Looks texts up by number in the current language, one static index shared by all callers.
 * changeLanguage steps it with end checks, setLanguage clamps a saved index, and both languages
 * use the same numbering.
 */
package peltatec.colorfall;

/**
 * The texts by number in English and German. A number without a text gives null.
 */
final class Strings {
    private static final String[][] TEXTS = {
        {
            null, "English", "Score ", null, "Paused", null, "Tap to go on", "Game paused", "Menu",
            null, null, "Records", null, null, "Colours", null, "Continue", null, "Round over",
            "New round", "More games", null, null, null, "Board", "Sound", "Tiles", "Background",
            "Sound off", "More", "Web page", null, null, "Match"
        },
        {
            null, "Deutsch", "Punkte ", null, "Pause", null, "Weiter: tippen", "Spiel pausiert", "Menü",
            null, null, "Rekorde", null, null, "Farben", null, "Weiter", null, "Runde vorbei",
            "Neue Runde", "Mehr Spiele", null, null, null, "Brett", "Ton", "Steine", "Hintergrund",
            "Ton aus", "Mehr", "Webseite", null, null, "Reihe"
        }
    };
    private static int language;

    private Strings() {
    }

    static String get(int id) {
        // Out-of-range numbers and the null slots both give null, so callers must accept it; Panel
        // shows null as an empty label.
        return id >= 0 && id < TEXTS[language].length ? TEXTS[language][id] : null;
    }

    /** Moves to the next or previous language; false at the ends. */
    static boolean changeLanguage(int delta) {
        int next = language + delta;
        if (next < 0 || next >= TEXTS.length) {
            return false;
        }
        language = next;
        return true;
    }

    static int currentLanguage() {
        return language;
    }

    /** The saved language, as GameState.load reads it. */
    static void setLanguage(int index) {
        // A stored index out of range is pulled in: with two languages, 5 becomes 1 and -1 becomes
        // 0.
        language = MathUtil.clamp(0, index, TEXTS.length - 1);
    }
}
