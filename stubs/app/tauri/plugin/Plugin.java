/*
 * Only the activity is kept; the framework's Plugin also has hooks such as load.
 */
package app.tauri.plugin;

import android.app.Activity;

/** Stand-in for the app framework's plug-in base class, which no registry here serves. */
public abstract class Plugin {
    protected final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }
}
