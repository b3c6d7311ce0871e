/*
 * Receives the result of the back-press script evaluated in the page and decides whether the back
 * press stops at this callback or goes on past it.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.ixnerel.wayfarer.MainActivity;

/**
 * The page's answer to a back press. Anything but "true" lets the default back run.
 */
public final class JsResultHandler implements ValueCallback<String> {
    private final BackCallback callback;
    private final MainActivity activity;

    public JsResultHandler(BackCallback callback, MainActivity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // evaluateJavascript delivers the result JSON-encoded, so only a script value of exactly
        // true arrives as the string true; anything else falls through.
        if ("true".equals(value)) {
            return;
        }
        // Stepping aside for one dispatch lets the next callback, or the default back, take it.
        callback.setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Re-enabled straight away, so the next back press asks the page again.
        callback.setEnabled(true);
    }
}
