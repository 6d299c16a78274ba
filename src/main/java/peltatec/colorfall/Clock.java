/*
 * Measured with System.nanoTime; tick should run once a frame, so that delta is the seconds since
 * the previous tick.
 */
package peltatec.colorfall;

/**
 * Game time in seconds since the last reset, and the step of the last tick.
 */
class Clock {
    float time;
    float delta;
    private long start = System.nanoTime();

    void reset() {
        start = System.nanoTime();
        time = 0f;
        delta = 0f;
    }

    void tick() {
        float now = (System.nanoTime() - start) / 1e9f;
        delta = now - time;
        time = now;
    }
}
