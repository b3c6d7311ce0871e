/*
 * Gathers the fields of one notification, mostly public ones set directly by callers, then build
 * copies them into a platform Notification.Builder. build adds the channel from API 26, the style
 * if one is set and the actions in list order, and ORs the collected flags into the result. Of the
 * notification field, build reads only the icon and the flags.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Builds one notification from its fields. notification collects the icon and flags; the rest
 * are the title, text, tap intent and so on.
 */
public final class NotificationBuilder {
    /** Longer texts are cut, so one huge field can't blow up the notification. */
    private static final int MAX_LENGTH = 5 * 1024;

    private final Context context;
    private final String channel;
    private Notification.Style style;
    public final Notification notification = new Notification();
    public CharSequence title;
    public CharSequence text;
    public PendingIntent contentIntent;
    public int priority;
    public String group;
    public boolean groupSummary;
    public String category;
    public int visibility;
    public Notification publicVersion;
    public final ArrayList<Notification.Action> actions = new ArrayList<>();

    public NotificationBuilder(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    /**
     * Null, and any text of at most MAX_LENGTH chars, come back as the same object; e.g. a
     * 6000-char text becomes its first 5120 chars.
     */
    public static CharSequence limit(CharSequence text) {
        if (text == null || text.length() <= MAX_LENGTH) {
            return text;
        }
        return text.subSequence(0, MAX_LENGTH);
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    public void setStyle(Notification.Style style) {
        this.style = style;
    }

    public Notification build() {
        // The builder is made without a channel; the channel id is added only on API 26 and up.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(notification.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setGroup(group)
                .setGroupSummary(groupSummary)
                .setCategory(category)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion);
        // Channel ids exist from API O (26); below it the channel passed to the constructor is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel);
        }
        // With no style set, the builder keeps its default layout.
        if (style != null) {
            builder.setStyle(style);
        }
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        Notification built = builder.build();
        // The builder sets flags of its own, such as the group summary flag, so the collected
        // flags are ORed in rather than assigned.
        built.flags |= notification.flags;
        return built;
    }
}
