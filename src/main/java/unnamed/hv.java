package unnamed;

import android.app.PendingIntent;

/** A notification's action button. */
public final class hv {
    public final CharSequence label;
    public final PendingIntent intent;

    public hv(CharSequence label, PendingIntent intent) {
        this.label = label;
        this.intent = intent;
    }
}
