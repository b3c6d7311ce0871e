/*
 * Runs the API 26 setup, then turns off the system's contrast enforcement for both the status bar
 * and the navigation bar.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 29 adds the system's own contrast scrim, which would cover the transparent status bar.
 */
public class EdgeStrategy29 extends EdgeStrategy28 {
    @Override
    public void enable(BarStyle statusStyle, BarStyle navStyle, Window window, View view,
            boolean statusDark, boolean navDark) {
        super.enable(statusStyle, navStyle, window, view, statusDark, navDark);
        // Done after super, so the colours chosen there show as they were set and are not covered
        // by a system scrim.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
