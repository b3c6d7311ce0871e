/*
 * Extends the API 29 setup: enable also stops the decor view from fitting system windows, and
 * configure widens cutout use from the short edges to every edge.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * API 30 adds setDecorFitsSystemWindows beside the layout flags and lets cutouts take every
 * edge.
 */
public class EdgeStrategy30 extends EdgeStrategy29 {
    @Override
    public void enable(BarStyle statusStyle, BarStyle navStyle, Window window, View view,
            boolean statusDark, boolean navDark) {
        super.enable(statusStyle, navStyle, window, view, statusDark, navDark);
        // With this and the layout flags, content runs under both bars; the launch test reads
        // mDecorFitsSystemWindows as false.
        window.setDecorFitsSystemWindows(false);
    }

    @Override
    public void configure(Window window) {
        // Overrides the API 28 configure without calling it, so this is the only cutout mode that
        // gets set.
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
