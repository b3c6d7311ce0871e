/*
 * Keeps a plan of dated reminder notes, arms one alarm per future note, and posts a due note as
 * notifications: one for a single line, or one per line plus a group summary. A page drives it
 * through call, where "schedule" replaces the plan, "permission", "ask" and "settings" handle the
 * notification permission, and "take" hands over the place a tapped notification asked to open,
 * which opened recorded. The plan and the sets of armed and posted keys are saved together in one
 * file, and schedule, restart and fire each load that state, act on it and save it back. These
 * three are synchronized on the single instance, so their load-and-save cycles never interleave.
 * attach must run before call can do anything beyond answering "" or "denied".
 */
package com.ixnerel.wayfarer;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Helpers;
import unnamed.NotificationBuilder;

/**
 * Reminders delivered as Android notifications, each armed as an alarm for
 * the moment it's due.
 *
 * What the plan looks like to this file: a JSON object
 * {"notes": [{"key","date","time",
 * "lines": [{"kind","key","title","text","open","action":{"label","open"}}]}],
 * "hide","quietFrom","quietTo"}.
 */
public final class Reminders {
    /** Where the intent's extra names the thing to open ("" for the app itself). */
    public static final String EXTRA_OPEN = "com.ixnerel.wayfarer.OPEN";

    private static final String TAG = "WayfarerReminders";

    /** Where the plan and the armed and posted keys are saved. */
    private static final String FILE = "reminders.bin";
    /** Channel ids and the names the user sees for them. */
    private static final Map<String, String> channels;
    static {
        // A LinkedHashMap keeps insertion order, so channels() creates the channels in this order,
        // all with low importance.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("cancel", "Free cancellation ends");
        map.put("todo", "To-do due");
        map.put("tobook", "Still to book");
        map.put("pack", "Pack");
        map.put("tomorrow", "Travel tomorrow");
        map.put("today", "Today on the trip");
        map.put("wrapup", "Wrap-up");
        map.put("backup", "Backup");
        channels = map;
    }

    /** Request code of the notification permission prompt. */
    private static final int REQUEST = 4782;
    /** How far Android may move an alarm. */
    private static final long WINDOW_MS = 15 * 60 * 1000L;
    /** How long a permission prompt counts as still being answered. */
    private static final long ASK_MS = 60 * 1000L;
    /** One process, one manager. */
    public static final Reminders INSTANCE = new Reminders();

    /**
     * Every alarm broadcast uses this action and request code 0, so only the data URI set in
     * alarmIntent tells one note's PendingIntent from another's; extras don't count when
     * PendingIntents are matched.
     */
    private static final String ACTION_NOTE = "com.ixnerel.wayfarer.NOTE";
    /**
     * A notification is identified by its tag and id: a line uses its own key as tag with ID_LINE,
     * and a summary uses SUMMARY plus the note key with ID_SUMMARY, so refreshShowing can sort
     * showing notifications by id.
     */
    private static final int ID_LINE = 1;
    private static final int ID_SUMMARY = 2;
    /**
     * refreshShowing strips this prefix from a summary's tag to get back the note key.
     */
    private static final String SUMMARY = "note:";

    /**
     * Holds the application context from attach; while it is null, call treats the manager as not
     * ready.
     */
    private static volatile Context context;
    /**
     * The activity that can show the permission prompt, held weakly so it
     * isn't kept alive after it's gone.
     */
    private static volatile WeakReference<Activity> activity;
    /**
     * Wall-clock time in milliseconds of the last permission prompt, or 0 when none is pending;
     * "permission" answers "asking" within ASK_MS of it, and answered resets it.
     */
    private static volatile long askedAt;
    /**
     * Set by opened and handed out once through "take", which clears it back to "".
     */
    private static volatile String pendingOpen = "";

    /**
     * Only INSTANCE exists; the static fields are shared by every call regardless.
     */
    private Reminders() { }

    /** Handles one call from the page and returns its answer. */
    public static String call(String method, String argument) throws IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The volatile field is read once, so the null check and the later uses see the same
        // context.
        Context context = Reminders.context;
        if (context == null) {
            // Before attach, the two permission queries answer "denied" and every other method
            // answers "".
            if (!method.equals("permission") && !method.equals("ask")) {
                return "";
            }
            return "denied";
        }
        switch (method) {
            case "schedule":
                // The argument must parse as a JSON object; otherwise JSONException reaches the
                // caller and nothing is saved.
                INSTANCE.schedule(context, new JSONObject(argument));
                return "";
            case "permission":
                // Example: ask runs at t, so "permission" at t + 30000 answers "asking", but at t
                // + 61000 it falls through to the real check even if answered was never called.
                if (askedAt != 0L && System.currentTimeMillis() - askedAt < ASK_MS) {
                    return "asking";
                }
                if (INSTANCE.granted(context)) {
                    return "granted";
                }
                return "denied";
            case "ask":
                return INSTANCE.ask(context);
            case "take": {
                // Read then cleared, so the same place is handed to the page only once.
                String opened = pendingOpen;
                pendingOpen = "";
                return opened;
            }
            case "settings":
                INSTANCE.openSettings(context);
                return "";
            default:
                break;
        }
        // An unknown method logs a warning and returns null, which the page can tell apart from
        // the "" of a known call.
        Helpers.showWarning("Unknown reminders call: ".concat(method));
        return null;
    }

    /** Re-arms the saved plan's alarms and posts any that are due now. */
    public synchronized void restart(Context context) throws IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // load gives an empty plan when the file is missing or unreadable, so restart then does
        // nothing and writes nothing.
        State state = load(context);
        if (notes(state.plan).isEmpty()) {
            return;
        }
        // On Android 8 and newer the channels must exist before post can show anything on them.
        channels(context);
        long now = System.currentTimeMillis();
        String today = today();
        // Rebuilt from scratch, so the keys of notes now in the past drop out of the saved armed
        // set.
        Set<String> armed = new LinkedHashSet<>();
        for (JSONObject note : notes(state.plan)) {
            String key = note.getString("key");
            disarm(context, key);
            // Every alarm is cancelled and only future notes are armed again. A past note is
            // posted only if it was still armed, meaning its alarm never fired, and it is dated
            // today (or due within the alarm window) and not yet posted.
            if (at(note) > now) {
                arm(context, note);
                armed.add(key);
            } else if (current(note, today, now)
                    && state.armed.contains(key) && !state.posted.contains(key) && !quiet(state.plan)) {
                post(context, state.plan, note);
                state.posted.add(key);
            }
        }
        // The posted set is carried over as it was, with any keys posted just now added.
        save(context, new State(state.plan, armed, state.posted));
    }

    /** Brings what's on screen in line with the plan, reposting only what changed. */
    private void refreshShowing(Context context, JSONObject plan) throws JSONException {
        if (!granted(context)) {
            return;
        }
        // nm.getActiveNotifications below lists only this app's notifications.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // Maps each line key to its line across all notes; if two notes share a line key, the
        // later note's line wins.
        Map<String, JSONObject> planned = new HashMap<>();
        for (JSONObject note : notes(plan)) {
            for (JSONObject line : lines(note)) {
                planned.put(line.getString("key"), line);
            }
        }
        List<StatusBarNotification> showing = new ArrayList<>();
        // Each notification this code posts carries a tag, so untagged ones are skipped.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getTag() != null) {
                showing.add(n);
            }
        }
        // Line keys that are still showing and still planned, whether or not they were reposted;
        // the summary pass needs it, so the line pass must run first.
        Set<String> reposted = new LinkedHashSet<>();
        try {
            for (StatusBarNotification n : showing) {
                if (n.getId() != ID_LINE) {
                    continue;
                }
                // A showing line whose key left the plan is taken down.
                JSONObject found = planned.get(n.getTag());
                if (found == null) {
                    nm.cancel(n.getTag(), ID_LINE);
                    continue;
                }
                // The line keeps the group it showed with, so it stays bundled under its note's
                // summary.
                Notification fresh = lineNotification(context, plan, found, n.getNotification().getGroup());
                if (changed(n.getNotification(), fresh)) {
                    nm.notify(n.getTag(), ID_LINE, fresh);
                }
                reposted.add(n.getTag());
            }
            for (StatusBarNotification n : showing) {
                if (n.getId() != ID_SUMMARY || !n.getTag().startsWith(SUMMARY)) {
                    continue;
                }
                // Example: a tag "note:k1" gives the note key "k1", whose lines are then looked up
                // in the plan.
                String day = n.getTag().substring(SUMMARY.length());
                // Only lines of that note that are still showing are kept, so a summary never
                // grows to list lines that aren't on screen.
                List<JSONObject> kept = new ArrayList<>();
                for (JSONObject note : notes(plan)) {
                    if (note.getString("key").equals(day)) {
                        for (JSONObject line : lines(note)) {
                            if (reposted.contains(line.getString("key"))) {
                                kept.add(line);
                            }
                        }
                        break;
                    }
                }
                // summary throws on an empty list, so a note with no showing lines loses its
                // summary here instead.
                if (kept.isEmpty()) {
                    nm.cancel(n.getTag(), ID_SUMMARY);
                } else {
                    Notification fresh = summary(context, plan, day, kept);
                    if (changed(n.getNotification(), fresh)) {
                        nm.notify(n.getTag(), ID_SUMMARY, fresh);
                    }
                }
            }
        } catch (SecurityException e) {
            // notify and cancel throw SecurityException when posting isn't allowed; this is only
            // logged, and whatever was done before it stays.
            Log.w(TAG, "Notifications aren't allowed.", e);
        }
    }

    /** Whether reposting under the same key is worth doing: only if what shows has changed. */
    private boolean changed(Notification old, Notification fresh) {
        // Only title, text, big text, inbox lines and visibility are compared, so a change limited
        // to actions or tap targets doesn't repost.
        return !Objects.equals(words(old, Notification.EXTRA_TITLE), words(fresh, Notification.EXTRA_TITLE))
                || !Objects.equals(words(old, Notification.EXTRA_TEXT), words(fresh, Notification.EXTRA_TEXT))
                || !Objects.equals(words(old, Notification.EXTRA_BIG_TEXT), words(fresh, Notification.EXTRA_BIG_TEXT))
                || !Objects.equals(lines(old), lines(fresh))
                || old.visibility != fresh.visibility;
    }

    /** The inbox lines a notification shows, if any. */
    private static List<String> lines(Notification n) {
        // Null when the notification has no inbox lines; Objects.equals treats two nulls as equal.
        CharSequence[] raw = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (raw == null) {
            return null;
        }
        List<String> out = new ArrayList<>(raw.length);
        for (CharSequence s : raw) {
            out.add(s.toString());
        }
        return out;
    }

    private static String words(Notification n, String key) {
        // Converted to String so styled text is compared by its characters alone.
        CharSequence c = n.extras.getCharSequence(key);
        return c == null ? null : c.toString();
    }

    /** Creates the notification channels, on Android 8 and newer. */
    private void channels(Context context) {
        // Channels only exist from Android 8 on; older versions post without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        for (Map.Entry<String, String> channel : channels.entrySet()) {
            // Creating a channel whose id already exists updates its name, but Android keeps the
            // importance it was first created with.
            nm.createNotificationChannel(new NotificationChannel(channel.getKey(), channel.getValue(), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** The lines of one note. */
    private List<JSONObject> lines(JSONObject note) throws JSONException {
        // getJSONArray throws JSONException when a note has no "lines" array.
        JSONArray items = note.getJSONArray("lines");
        List<JSONObject> out = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            out.add(items.getJSONObject(i));
        }
        return out;
    }

    /** Hours and minutes, which is how a reminder time and the quiet hours're both written. */
    private String nowHhmm() {
        Calendar cal = new GregorianCalendar();
        // Zero-padded 24-hour text sorts in time order as a string, e.g. "09:05" before "21:30",
        // which quiet relies on.
        return String.format(Locale.ROOT, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    private synchronized State load(Context context) throws JSONException {
        // An empty plan with no armed or posted keys, used when nothing can be read.
        State fresh = new State(new JSONObject().put("notes", new JSONArray()), new LinkedHashSet<>(), new LinkedHashSet<>());
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) {
            return fresh;
        }
        try {
            // The whole file is read, unwrapped by KeyGuard and decoded as UTF-8 JSON.
            JSONObject saved = new JSONObject(new String(KeyGuard.unwrap(Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8));
            return new State(
                    saved.getJSONObject("plan"),
                    strings(saved.optJSONArray("armed")),
                    strings(saved.optJSONArray("posted")));
        } catch (Exception e) {
            Log.w(TAG, "The saved reminders couldn't be read; starting afresh.", e);
            return fresh;
        }
    }

    private List<JSONObject> notes(JSONObject plan) throws JSONException {
        // A plan without "notes" counts as having none.
        JSONArray notes = plan.optJSONArray("notes");
        if (notes == null) {
            return Collections.emptyList();
        }
        List<JSONObject> out = new ArrayList<>(notes.length());
        for (int i = 0; i < notes.length(); i++) {
            out.add(notes.getJSONObject(i));
        }
        return out;
    }

    /** The moment a note is due, from its local "yyyy-MM-dd" date and "HH:mm" time. */
    private long at(JSONObject note) throws JSONException {
        // The parts must be numbers: a missing part throws IndexOutOfBoundsException, and
        // non-digits throw NumberFormatException.
        List<Integer> date = new ArrayList<>();
        for (String part : note.getString("date").split("-", -1)) {
            date.add(Integer.parseInt(part));
        }
        List<Integer> time = new ArrayList<>();
        for (String part : note.getString("time").split(":", -1)) {
            time.add(Integer.parseInt(part));
        }
        // clear drops the current milliseconds and fields, so the result is a whole minute in the
        // device's default time zone.
        Calendar cal = new GregorianCalendar();
        cal.clear();
        // Calendar months start at 0, so a date part "03" becomes month 2, and a time "07:30" sets
        // hour 7 and minute 30.
        cal.set(date.get(0), date.get(1) - 1, date.get(2), time.get(0), time.get(1), 0);
        return cal.getTimeInMillis();
    }

    /** Whether a due note still counts: dated today, or late by no more than its alarm window. */
    private boolean current(JSONObject note, String today, long now) throws JSONException {
        // Example: a note due at 23:55 yesterday and fired at 00:05 isn't dated today, but it is
        // 10 minutes late, which is within the 15-minute window, so it counts; a note due at noon
        // yesterday doesn't.
        return note.getString("date").equals(today) || now - at(note) <= WINDOW_MS;
    }

    /** The broadcast that fires one note's alarm; the data URI keeps each note's intent distinct. */
    private PendingIntent alarmIntent(Context context, String key, int flags) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(ACTION_NOTE)
                .setData(Uri.parse("wayfarer-note:" + Uri.encode(key)))
                .putExtra("key", key);
        // FLAG_IMMUTABLE is combined with whatever the caller passes, either FLAG_UPDATE_CURRENT
        // or FLAG_NO_CREATE.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | flags);
    }

    /**
     * Called with the request code of a permission result; only this prompt's answer ends the
     * "asking" window early.
     */
    public void answered(int request) {
        if (request == REQUEST) {
            askedAt = 0L;
        }
    }

    /** Hands in the activity that can show the permission prompt. */
    public void attach(Activity activity) {
        // The application context is kept instead of the activity, so it outlives the activity
        // that attached it.
        Reminders.activity = new WeakReference<>(activity);
        context = activity.getApplicationContext();
    }

    private void arm(Context context, JSONObject note) throws JSONException {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) {
            return;
        }
        // FLAG_UPDATE_CURRENT reuses the note's existing PendingIntent, so arming again replaces
        // its alarm instead of adding a second one.
        PendingIntent pi = alarmIntent(context, note.getString("key"), PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi == null) {
            return;
        }
        // A wall-clock alarm that wakes the device and may go off anywhere from the due time to 15
        // minutes after it, which is why current accepts that much lateness.
        am.setWindow(AlarmManager.RTC_WAKEUP, at(note), WINDOW_MS, pi);
    }

    /**
     * Builds one line's notification; group is null for a note with a single line.
     */
    private Notification lineNotification(Context context, JSONObject plan, JSONObject line, String group) throws JSONException {
        String kind = line.getString("kind");
        String key = line.getString("key");
        NotificationBuilder builder = new NotificationBuilder(context, kind);
        builder.notification.icon = R.drawable.ic_stat_wayfarer;
        builder.title = NotificationBuilder.limit(line.getString("title"));
        builder.text = NotificationBuilder.limit(line.getString("text"));
        Notification.BigTextStyle bigText = new Notification.BigTextStyle();
        // The big text repeats the text, so the expanded view shows it in full.
        bigText.bigText(NotificationBuilder.limit(line.getString("text")));
        builder.setStyle(bigText);
        // Lines of kind "today" or "tomorrow" are filed as events; every other kind is filed as a
        // reminder.
        builder.category = kind.equals("today") || kind.equals("tomorrow")
                ? Notification.CATEGORY_EVENT
                : Notification.CATEGORY_REMINDER;
        builder.priority = Notification.PRIORITY_LOW;
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.addFlag(Notification.FLAG_AUTO_CANCEL);
        // The tap target is the line's "open" place, with the line key picking the request code.
        builder.contentIntent = openIntent(context, key, line.getString("open"));
        if (group != null) {
            builder.group = group;
        }
        JSONObject action = line.optJSONObject("action");
        if (action != null) {
            // The action's request code comes from key + "#action"; with the line key it would
            // match the content intent and overwrite its extra.
            builder.actions.add(new Notification.Action.Builder(null, action.getString("label"),
                    openIntent(context, key + "#action", action.getString("open"))).build());
        }
        // With a count of 1, the lock screen version reads "1 notification".
        privacy(context, plan, builder, kind, 1);
        return builder.build();
    }

    /** Whether this moment falls inside hours the user asked to hear nothing in. */
    private boolean quiet(JSONObject plan) {
        // optString gives "" for a missing field.
        String from = plan.optString("quietFrom");
        String to = plan.optString("quietTo");
        // No quiet hours are set when "quietFrom" is empty or equals "quietTo".
        if (from.isEmpty() || from.equals(to)) {
            return false;
        }
        String now = nowHhmm();
        // Example: 13:00 to 15:00 is quiet only in between, but 22:00 to 07:00 wraps past
        // midnight, so 23:10 and 06:59 are quiet and 12:00 isn't.
        if (from.compareTo(to) < 0) {
            return now.compareTo(from) >= 0 && now.compareTo(to) < 0;
        }
        return now.compareTo(from) >= 0 || now.compareTo(to) < 0;
    }

    /**
     * Replaces the saved plan: re-arms every future note, posts what's due now
     * and updates what's already showing.
     */
    private synchronized void schedule(Context context, JSONObject plan) throws IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        channels(context);
        State prior = load(context);
        // Every alarm the old plan armed is cancelled, so notes dropped from the new plan never
        // fire.
        for (String key : prior.armed) {
            disarm(context, key);
        }
        long now = System.currentTimeMillis();
        String today = today();
        Set<String> armed = new LinkedHashSet<>();
        Set<String> planned = new LinkedHashSet<>();
        // This is the loaded set itself, so posts made below are added to it directly.
        Set<String> posted = prior.posted;
        // Runs before anything new is posted, so it only updates notifications that were already
        // showing against the new plan.
        refreshShowing(context, plan);
        for (JSONObject note : notes(plan)) {
            String key = note.getString("key");
            planned.add(key);
            // Only a note that was armed before this call and not yet posted is posted here once
            // its time has passed, and only if it's dated today or due within the alarm window. A
            // note that arrives already overdue is never posted, so replacing the plan can't
            // replay reminders that were already seen.
            if (at(note) > now) {
                arm(context, note);
                armed.add(key);
            } else if (prior.armed.contains(key)
                    && !posted.contains(key)
                    && current(note, today, now)
                    && !quiet(plan)) {
                post(context, plan, note);
                posted.add(key);
            }
        }
        // Only notes still in the plan stay remembered as posted.
        Set<String> kept = new LinkedHashSet<>();
        for (String key : posted) {
            if (planned.contains(key)) {
                kept.add(key);
            }
        }
        // The new plan replaces the old one, and only notes armed just now count as armed.
        save(context, new State(plan, armed, kept));
    }

    private synchronized void save(Context context, State state) throws IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The saved layout is {"plan", "armed", "posted"}, which load reads back.
        JSONObject saved = new JSONObject()
                .put("plan", state.plan)
                .put("armed", new JSONArray(state.armed))
                .put("posted", new JSONArray(state.posted));
        File file = new File(context.getFilesDir(), FILE);
        // Write beside the real file and rename over it: a process killed
        // mid-write must not leave the saved reminders torn.
        File temporary = new File(context.getFilesDir(), FILE + ".tmp");
        // The JSON is encoded as UTF-8 and wrapped by KeyGuard before it touches the disk.
        byte[] wrapped = KeyGuard.wrap(saved.toString().getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(wrapped);
        }
        // If the rename fails, the old file stays as it was and save throws.
        if (!temporary.renameTo(file)) {
            throw new IllegalStateException("Couldn't save the reminders.");
        }
    }

    /**
     * Builds the group summary for a note's lines; group is the note key.
     */
    private Notification summary(Context context, JSONObject plan, String group, List<? extends JSONObject> posted) throws JSONException {
        if (posted.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        // The first line's kind is passed to NotificationBuilder for the whole summary.
        String kind = posted.get(0).getString("kind");
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (JSONObject line : posted) {
            String text = line.getString("text");
            if (text != null) {
                style.addLine(NotificationBuilder.limit(text));
            }
        }
        NotificationBuilder builder = new NotificationBuilder(context, kind);
        builder.notification.icon = R.drawable.ic_stat_wayfarer;
        // Example: three lines give the title "3 notifications" and the text "A · B · C" from
        // their titles.
        builder.title = NotificationBuilder.limit(count(posted.size()));
        builder.text = NotificationBuilder.limit(posted.stream().map(Reminders::titleOf).collect(Collectors.joining(" \u00b7 ")));
        builder.setStyle(style);
        builder.category = Notification.CATEGORY_REMINDER;
        builder.priority = Notification.PRIORITY_LOW;
        builder.group = group;
        // The summary carries the same group as its lines, which Android bundles beneath it.
        builder.groupSummary = true;
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
        builder.addFlag(Notification.FLAG_AUTO_CANCEL);
        // The request code comes from "note:" plus the note key, and the empty place opens the app
        // itself.
        builder.contentIntent = openIntent(context, SUMMARY + group, "");
        privacy(context, plan, builder, kind, posted.size());
        return builder.build();
    }

    /** The title of one line. */
    public static CharSequence titleOf(JSONObject line) {
        // Used in a stream map, which can't throw a checked JSONException, so the exception is
        // rethrown unchanged through sneakyThrow.
        try {
            return line.getString("title");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private String today() {
        Calendar cal = new GregorianCalendar();
        // Formats the date like a note's "yyyy-MM-dd" date, so current can compare them as
        // strings; MONTH is 0-based, hence + 1.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Opens the app at the given place when a notification is tapped. */
    private PendingIntent openIntent(Context context, String key, String open) {
        // SINGLE_TOP reuses the activity when it's on top, and NEW_TASK is needed because the
        // intent may start from outside an activity.
        Intent i = new Intent(context, MainActivity.class)
                .putExtra(EXTRA_OPEN, open)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Different request codes keep taps on different notifications from sharing one
        // PendingIntent, since their intents differ only in an extra.
        return PendingIntent.getActivity(context, key.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String count(int n) {
        return n == 1 ? "1 notification" : n + " notifications";
    }

    /** Unless the plan says otherwise, the lock screen shows only a count. */
    private void privacy(Context context, JSONObject plan, NotificationBuilder builder, String kind, int n) {
        // A plan without "hide" hides details, because the default here is true.
        if (plan.optBoolean("hide", true)) {
            builder.visibility = Notification.VISIBILITY_PRIVATE;
            // The lock screen version has only the icon and the count as its title.
            NotificationBuilder publicVersion = new NotificationBuilder(context, kind);
            publicVersion.notification.icon = R.drawable.ic_stat_wayfarer;
            publicVersion.title = NotificationBuilder.limit(count(n));
            builder.publicVersion = publicVersion.build();
        } else {
            builder.visibility = Notification.VISIBILITY_PUBLIC;
        }
    }

    /** The saved plan, the keys with alarms armed, and the keys already posted. */
    public static final class State {
        /**
         * The sets are mutable and shared: fire changes state.armed in place before saving.
         */
        public final JSONObject plan;
        public final Set<String> armed;
        public final Set<String> posted;

        public State(JSONObject plan, Set<String> armed, Set<String> posted) {
            this.plan = plan;
            this.armed = armed;
            this.posted = posted;
        }
    }

    /** Fires one reminder whose alarm came, then forgets it. */
    public synchronized void fire(Context context, String key) throws IOException, IllegalAccessException, java.lang.reflect.InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A key no longer in the plan returns without saving, so a leftover alarm does nothing.
        State state = load(context);
        JSONObject target = null;
        for (JSONObject note : notes(state.plan)) {
            if (note.getString("key").equals(key)) {
                target = note;
                break;
            }
        }
        if (target == null) {
            return;
        }
        // The key leaves the armed set whether or not the note is posted.
        state.armed.remove(key);
        // Only a reminder for today is posted, or one whose alarm window slipped past midnight.
        if (current(target, today(), System.currentTimeMillis()) && !quiet(state.plan) && !state.posted.contains(key)) {
            post(context, state.plan, target);
            state.posted.add(key);
        }
        save(context, state);
    }

    /** Cancels the alarm for one note, if there is one. */
    private void disarm(Context context, String key) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) {
            return;
        }
        // NO_CREATE finds the one that's there, or nothing.
        PendingIntent pending = alarmIntent(context, key, PendingIntent.FLAG_NO_CREATE);
        if (pending == null) {
            return;
        }
        // The alarm is cancelled and so is the PendingIntent itself, so a later FLAG_NO_CREATE
        // lookup finds nothing.
        am.cancel(pending);
        pending.cancel();
    }

    /**
     * Posts every line of a note; nothing is posted without permission or when the note has no
     * lines.
     */
    private void post(Context context, JSONObject plan, JSONObject note) throws JSONException {
        if (!granted(context)) {
            return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The note key becomes the group that ties its lines to their summary.
        String date = note.getString("key");
        List<JSONObject> selected = lines(note);
        try {
            // A single line is posted on its own, with no group and no summary.
            if (selected.size() == 1) {
                notifications.notify(selected.get(0).getString("key"), ID_LINE, lineNotification(context, plan, selected.get(0), null));
            } else if (selected.size() > 1) {
                for (JSONObject line : selected) {
                    notifications.notify(line.getString("key"), ID_LINE, lineNotification(context, plan, line, date));
                }
                // The summary is posted after its lines, and it lists all of them.
                notifications.notify(SUMMARY + date, ID_SUMMARY, summary(context, plan, date, selected));
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Notifications aren't allowed.", e);
        }
    }

    /**
     * A missing array gives an empty set; duplicate strings collapse into one.
     */
    private Set<String> strings(JSONArray array) throws JSONException {
        Set<String> out = new LinkedHashSet<>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }

    /** Keeps the place a tapped notification asked to open, for the page to take. */
    public void opened(Intent intent) {
        if (intent == null) {
            return;
        }
        String target = intent.getStringExtra(EXTRA_OPEN);
        // A relaunch from recents carries the old intent with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY,
        // and that doesn't reopen a place the user has already seen.
        if (target != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            pendingOpen = target;
            // Opened once.
            intent.removeExtra(EXTRA_OPEN);
        }
    }

    /** Whether the user lets the app post notifications. */
    public boolean granted(Context context) {
        // areNotificationsEnabled is false both when the user turned notifications off and, on
        // Android 13 and newer, when the permission isn't granted.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Asks for the notification permission when there's an activity to ask
     * from; without one the answer is "denied".
     */
    private String ask(Context context) {
        if (granted(context)) {
            return "granted";
        }
        // The runtime permission only exists on Android 13 and newer; below that there is nothing
        // to prompt for, so the answer is "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Activity a = activity == null ? null : activity.get();
            if (a != null) {
                askedAt = System.currentTimeMillis();
                // requestPermissions has to run on the activity's UI thread, while call may come
                // from another thread.
                a.runOnUiThread(() -> a.requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST));
                return "asking";
            }
        }
        return "denied";
    }

    /** Opens the system's notification settings for this app. */
    private void openSettings(Context context) {
        Intent intent;
        // Android 8 added a screen for just this app's notifications; older versions open the
        // app's details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        Activity a = activity == null ? null : activity.get();
        if (a != null) {
            a.runOnUiThread(() -> startSettings(a, intent));
        } else {
            // Without an activity, starting from the application context needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void startSettings(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased at run time, so the original exception propagates as it
        // is; the return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
