package unnamed;

import android.app.Notification;

import java.util.List;

/**
 * A notification style: kind 0 shows e, a CharSequence, as big text; kind 1 shows e, a list of
 * CharSequences, as inbox lines.
 */
public final class iv {
    private final int kind;
    public Object e;

    public iv(int kind) {
        this.kind = kind;
    }

    Notification.Style build() {
        if (kind == 0) {
            return new Notification.BigTextStyle().bigText((CharSequence) e);
        }
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        for (Object line : (List<?>) e) {
            inbox.addLine((CharSequence) line);
        }
        return inbox;
    }
}
