/*
 * Keeps one ARGB bitmap that is rebuilt only when the screen size changes, as matches reports, and
 * is cleared to a single colour by create and fill.
 */
package peltatec.colorfall;

import android.graphics.Bitmap;

/**
 * A screen-sized bitmap the menu background effects draw into.
 */
class BackBuffer {
    Bitmap bitmap;

    boolean matches(int width, int height) {
        return bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

    void create(int width, int height, Color color) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fill(color);
    }

    void fill(Color color) {
        bitmap.eraseColor(color.getPaint().getColor());
    }
}
