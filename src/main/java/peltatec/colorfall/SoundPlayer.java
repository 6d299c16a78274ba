/*
 * Plays short tones at the saved volume times a factor. One ToneGenerator is reused until that
 * volume changes, because a ToneGenerator takes its volume only when it is built.
 */
package peltatec.colorfall;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Five short tones from android.media.ToneGenerator, at GameState.volume; silent while sound is
 * off or the volume is 0.
 */
class SoundPlayer {
    private static final int[] TONES = {
        ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_PROMPT,
        ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_NACK
    };
    private static final int[] DURATIONS = {120, 150, 100, 120, 150};
    private ToneGenerator generator;
    private int generatorVolume = -1;

    /**
     * Sounds tone n (1..5).
     */
    void play(int sound) {
        playWithVolume(sound, 1f);
    }

    /**
     * Sounds tone n at the chosen volume times volume.
     */
    void playWithVolume(int sound, float volume) {
        GameState state = GameView.gameState;
        // Scaled to ToneGenerator's 0..100 range: volume 0.6 at factor 1 gives 60, and products
        // past 1 are capped at 100.
        int v = MathUtil.clamp(0, MathUtil.round(100f * state.volume * volume), 100);
        if (state.soundOn == 0 || v == 0) {
            return;
        }
        try {
            if (v != generatorVolume) {
                if (generator != null) {
                    generator.release();
                    generator = null;
                }
                generator = new ToneGenerator(AudioManager.STREAM_MUSIC, v);
                generatorVolume = v;
            }
            // sound is 1-based; a number outside 1..5 fails the index and, like a failed creation,
            // is only logged.
            generator.startTone(TONES[sound - 1], DURATIONS[sound - 1]);
        } catch (RuntimeException e) {
            // -1 matches no volume, so the next call builds a new generator.
            generatorVolume = -1;
            MathUtil.logError("No tone: " + e);
        }
    }
}
