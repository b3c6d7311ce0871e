/*
 * An insets listener that pads a view by the system window insets, plus static logging of warnings
 * and errors under one shared tag.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

/**
 * The content's insets listener, and the app's warnings and errors, which go to the log.
 */
public final class Helpers implements View.OnApplyWindowInsetsListener {
    private static final String TAG = "Wayfarer";

    /**
     * Kind 13, the only one the app uses, pads the view by the system bars.
     */
    public Helpers(int kind) {}

    /** The page is laid out behind the bars, so padding keeps it from being drawn under them. */
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Each side takes its own inset, replacing any earlier padding; e.g. insets of top 24 and
        // bottom 48 give padding top 24 and bottom 48.
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returned unconsumed, so the children of the view still receive the same insets.
        return insets;
    }

    public static void showWarning(String message) {
        Log.w(TAG, message);
    }

    public static void showError(String message) {
        Log.e(TAG, message);
    }
}
