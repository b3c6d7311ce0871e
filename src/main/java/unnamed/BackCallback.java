/*
 * A back-press handler with a mutable enabled flag, set at construction and changed through
 * setEnabled; the dispatcher reads the flag before each press.
 */
package unnamed;

/**
 * One handler of the back press. Only an enabled callback is run by the dispatcher.
 */
public abstract class BackCallback {
    private boolean enabled;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
