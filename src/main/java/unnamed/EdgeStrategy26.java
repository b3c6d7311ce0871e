/*
 * Adds the light-navigation-bar flag on top of the base setup whenever the navigation bar is not
 * dark.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 26 adds dark navigation-bar icons on a light theme.
 */
public class EdgeStrategy26 extends EdgeStrategyBase {
    @Override
    public void enable(BarStyle statusStyle, BarStyle navStyle, Window window, View view,
            boolean statusDark, boolean navDark) {
        super.enable(statusStyle, navStyle, window, view, statusDark, navDark);
        if (!navDark) {
            // ORs into the flags that the base call has just set, so those flags stay; this flag
            // asks for dark icons over a light scrim.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
