package unnamed;

import android.app.NotificationManager;

/** Notification permission. */
public final class sv {
    private sv() {}

    /** Whether the app may post notifications. */
    public static boolean a(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
