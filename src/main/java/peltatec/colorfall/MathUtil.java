/*
 * Static helpers used across the game: int and float min, max and clamp, float wrappers over
 * Math.pow and sqrt, one log tag for errors, and a view intent for a link that fails quietly when
 * no app handles it.
 */
package peltatec.colorfall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Small arithmetic helpers, error logging and opening a link in whatever app the device has.
 */
final class MathUtil {
    private MathUtil() {
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static float max(float a, float b) {
        return a > b ? a : b;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static float min(float a, float b) {
        return a < b ? a : b;
    }

    static float minFloat(float a, float b) {
        return min(a, b);
    }

    static float maxFloat(float a, float b) {
        return max(a, b);
    }

    /**
     * Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
     */
    static int round(float value) {
        return Math.round(value);
    }

    /**
     * Clamps value to lo..hi; the bounds come first and last.
     */
    static int clamp(int lo, int value, int hi) {
        // With lo 0 and hi 3, 5 gives 3 and -1 gives 0.
        return value < lo ? lo : (value > hi ? hi : value);
    }

    static <T extends Comparable<T>> T clampValue(T lo, T value, T hi) {
        return value.compareTo(lo) < 0 ? lo : (value.compareTo(hi) > 0 ? hi : value);
    }

    static float pow(float base, float exponent) {
        return (float) Math.pow(base, exponent);
    }

    static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    static void logError(String message) {
        Log.e("colorfall", message);
    }

    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The flag lets a non-activity context, such as the application context, start an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            logError("No app opens " + url);
        }
    }
}
