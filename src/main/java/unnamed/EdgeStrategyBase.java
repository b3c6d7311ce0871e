/*
 * Base setup for every API level: lays the content out behind the status and navigation bars, asks
 * for dark status-bar icons on a light theme, and colours each bar from its style.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Below API 26: the layout flags, the bar colours and dark status-bar icons on a light theme.
 */
public class EdgeStrategyBase implements EdgeStrategy {
    @Override
    public void enable(BarStyle statusStyle, BarStyle navStyle, Window window, View view,
            boolean statusDark, boolean navDark) {
        // Assigned rather than ORed, so any system UI flags the view had before are replaced.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (!statusDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        view.setSystemUiVisibility(flags);
        // scrim picks the colour by the flag; e.g. statusDark false gives the status style's
        // lightScrim.
        window.setStatusBarColor(statusStyle.scrim(statusDark));
        window.setNavigationBarColor(navStyle.scrim(navDark));
    }

    @Override
    public void configure(Window window) {}
}
