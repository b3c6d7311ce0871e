package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts notifications. */
public final class xv {
    public final NotificationManager b;

    public xv(Context context) {
        this.b = context.getSystemService(NotificationManager.class);
    }

    public void a(String tag, int id, Notification notification) {
        b.notify(tag, id, notification);
    }
}
