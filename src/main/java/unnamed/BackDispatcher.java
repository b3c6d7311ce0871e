/*
 * Keeps back callbacks in the order they were added. On a back press it runs at most one of them:
 * the most recently added enabled callback, or else the fallback Runnable.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the newest enabled back callback, or the activity's default back when none is enabled.
 */
public final class BackDispatcher {
    private final List<BackCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public BackDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * The owner holds this dispatcher, so its callbacks go with it when the owner is destroyed.
     */
    public void addCallback(Activity owner, BackCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        // Walks from the end, so the latest added wins; e.g. with [a enabled, b disabled], b is
        // skipped and a runs. The fallback runs only when the list is empty or nothing in it is
        // enabled.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackCallback callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
