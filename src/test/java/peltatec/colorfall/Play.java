/*
 * Runs MainActivity under Robolectric so tests can play it frame by frame and tap it like a user.
 * Each Play sets up the activity and lays its screen view out at 480 x 800; frames then moves the
 * main looper's clock and draws the view into one shared bitmap, so the game's update and draw run
 * as on a device. Touches go through dispatchTouchEvent as down and up pairs. Menu parts are found
 * by scanning for the points each part answers, so taps follow the current layout rather than
 * fixed coordinates. Methods return this so a test can chain taps, frames and waits in the order
 * the game needs them.
 */
package peltatec.colorfall;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs MainActivity under Robolectric the way a device does: a 480 x 800 view, frames drawn one
 * after another with the clock moved between them, and touches sent through the view.
 */
final class Play {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GameView game;
    final View view;
    /**
     * One bitmap reused by every frame, so a caller must copy it to keep an older frame.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    private Play() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        view = activity.screen;
        // An exact measure and layout fix the view at 480 x 800, so test coordinates are screen
        // pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, HEIGHT);
    }

    /** A new MainActivity, run until its game is started and shows the menu. */
    static Play start() {
        Play play = new Play();
        // At most ten 20 ms frames; if the menu never appears, start still returns and the test's
        // own asserts fail.
        for (int i = 0; i < 10 && !(play.game.started && play.game.screenState == GameMode.MENU); i++) {
            play.frames(1, 0.02f);
        }
        return play;
    }

    /** n frames, each moving the clock by the given seconds before update() and draw(). */
    Play frames(int n, float seconds) {
        for (int i = 0; i < n; i++) {
            // idleFor moves the paused main looper's clock by the given time and runs whatever has
            // become due, so the game sees that much time pass; e.g. 0.02f becomes 20,000,000 ns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos((long) (seconds * 1e9)));
            view.draw(new Canvas(bitmap));
        }
        return this;
    }

    /** Frames of 20 ms until the game shows the given mode, at most the given seconds. */
    Play until(GameMode mode, float seconds) {
        // seconds * 50 frames of 20 ms, e.g. 150 tries for 3 seconds; it returns without failing
        // if the mode never shows.
        for (int i = 0; i < seconds * 50 && game.screenState != mode; i++) {
            frames(1, 0.02f);
        }
        return this;
    }

    Bitmap bitmap() {
        return bitmap;
    }

    /** Taps a menu part (0..11) on its left arrow, right arrow or middle, turning the page first. */
    Play tapPart(int part, Direction where) {
        // At most three header taps, one for each page, to reach the part's page.
        for (int i = 0; i < 3 && game.buttonSet.activeColumn() != game.buttonSet.columnOf(part); i++) {
            header();
        }
        int[] box = box(part);
        // 2 pixels inside the left or right edge lands in an arrow zone, and the midpoint lands in
        // the centre.
        int x = where == Direction.LEFT ? box[0] + 2 : where == Direction.RIGHT ? box[2] - 2 : (box[0] + box[2]) / 2;
        return touch(x, (box[1] + box[3]) / 2);
    }

    /** Taps the header's menu button. */
    Play header() {
        int[] box = box(-1);
        return touch((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
    }

    /** The rectangle {left, top, right, bottom} of a part as it answers touches; -1 is the header button. */
    int[] box(int part) {
        // Starts inverted so the first hit sets all four sides; right and bottom are the last
        // points hit, not one past them.
        int[] box = {WIDTH, HEIGHT, -1, -1};
        // Sampling every second pixel in both directions quarters the work and is fine enough for
        // parts many pixels wide.
        for (int y = 0; y < HEIGHT; y += 2) {
            for (int x = 0; x < WIDTH; x += 2) {
                if (part < 0 ? game.buttonSet.scene.contains(x, y) : game.buttonSet.isCellAt(part, x, y)) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        // No hit means the part is not on the page or screen now shown.
        if (box[2] < 0) {
            throw new AssertionError("part " + part + " is not shown");
        }
        return box;
    }

    Play touch(int x, int y) {
        send(MotionEvent.ACTION_DOWN, x, y);
        send(MotionEvent.ACTION_UP, x, y);
        return this;
    }

    /** A drag in ten moves from (x0, y0) to (x1, y1). */
    Play drag(int x0, int y0, int x1, int y1) {
        send(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        send(MotionEvent.ACTION_UP, x1, y1);
        return this;
    }

    private void send(int action, int x, int y) {
        // Down time and event time are both the current uptime.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to Android's pool once it has been dispatched.
        event.recycle();
    }
}
