/*
 * Static form of View.setOnApplyWindowInsetsListener; a new listener replaces the view's previous
 * one.
 */
package unnamed;

import android.view.View;

public final class ViewHelper {
    private ViewHelper() {}

    public static void setOnApplyWindowInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
