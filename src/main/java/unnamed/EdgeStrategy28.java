/*
 * Replaces the no-op configure with one that lets content draw into display cutouts on the short
 * edges; enable is inherited unchanged from EdgeStrategy26.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

/**
 * API 28 adds display cutouts: the page may reach into the short edges.
 */
public class EdgeStrategy28 extends EdgeStrategy26 {
    @Override
    public void configure(Window window) {
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
