package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Builds one notification from its fields. q collects the icon and flags; the rest are the
 * title, text, tap intent and so on.
 */
public final class jv {
    /** Longer texts are cut, so one huge field can't blow up the notification. */
    private static final int MAX_LENGTH = 5 * 1024;

    private final Context context;
    private final String channel;
    private iv style;
    public final Notification q = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int h;
    public String j;
    public boolean k;
    public String l;
    public int n;
    public Notification o;
    public final ArrayList<hv> b = new ArrayList<>();

    public jv(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    public static CharSequence b(CharSequence text) {
        if (text == null || text.length() <= MAX_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_LENGTH);
    }

    public void c(int flag) {
        q.flags |= flag;
    }

    public void d(iv style) {
        this.style = style;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(q.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setPriority(h)
                .setGroup(j)
                .setGroupSummary(k)
                .setCategory(l)
                .setVisibility(n)
                .setPublicVersion(o);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }
        if (style != null) {
            builder.setStyle(style.build());
        }
        for (hv action : b) {
            builder.addAction(new Notification.Action.Builder(null, action.label, action.intent).build());
        }
        Notification notification = builder.build();
        notification.flags |= q.flags;
        return notification;
    }
}
