/*
 * enable applies the system UI flags and bar colours from two styles and their dark flags;
 * configure sets window attributes.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Lays the window out behind the system bars, in the way the running API level allows.
 */
public interface EdgeStrategy {
    void enable(BarStyle statusStyle, BarStyle navStyle, Window window, View view,
            boolean statusDark, boolean navDark);

    void configure(Window window);
}
