/*
 * Checks the reminder path end to end. A plan JSON of notes, each with a key, a date, a time and
 * lines, goes in through Reminders.call("schedule"). Future notes are armed as alarms keyed by
 * note key, and the whole plan is saved sealed in reminders.bin. Firing an alarm posts one
 * notification per line, grouped under a summary when there are several. It also covers quiet
 * hours, restarts after boot or a package replacement, the permission, settings and take calls,
 * and KeyGuard. The default time zone is moved so that local time reads a chosen hour, and it is
 * restored after each test.
 */
package com.ixnerel.wayfarer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class RemindersTest {
    /**
     * JUnit builds these fields again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Shadow of the real AlarmManager, used to list and fire the armed alarms.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private TimeZone zone;
    /** Minutes east of UTC at which it is about noon now. */
    private int noon;

    /** Local time reads about noon, so "today 23:59" is ahead and "today 00:01" past at any hour. */
    @Before
    public void noon() {
        zone = TimeZone.getDefault();
        // Minutes since UTC midnight, subtracted from 720 (noon); e.g. at 15:00 UTC that is 900
        // minutes, so noon is -180, and at UTC-03:00 local time reads 12:00. The value ranges from
        // -719 to 720.
        noon = (int) (720 - System.currentTimeMillis() / 60000 % 1440);
        // Every test starts at about local noon, within the current minute.
        clock(12);
    }

    @After
    public void restoreZone() {
        // clock changes the JVM-wide default zone, so the zone saved before the test is put back.
        TimeZone.setDefault(zone);
    }

    @Test
    public void scheduleArmsFutureNotesSealsThePlanAndReplacesOldAlarms() throws Exception {
        Apps.launch();
        // Dates come from the default zone, which is already set to noon, so "today" is the date
        // in that zone.
        String tomorrow = day(1);
        // x is tomorrow at 09:30, y is today at 23:59 and still ahead, and p is today at 00:01 and
        // already past.
        schedule(plan(note("x", tomorrow, "09:30", line("x1")),
                note("y", day(0), "23:59", line("y1")), note("p", day(0), "00:01", line("p1"))));

        Map<String, ScheduledAlarm> armed = armed();
        // Only future notes are armed, so p gets no alarm; the TreeMap sorts the keys, so the
        // string compares in order.
        assertEquals("[x, y]", armed.keySet().toString());
        // The trigger is the note's local date and time, taken in the default zone, in epoch ms.
        assertEquals(at(tomorrow, "09:30"), armed.get("x").getTriggerAtMs());
        // The alarm is a window alarm 15 minutes (900000 ms) long, starting at the note time.
        assertEquals(15 * 60 * 1000L, armed.get("x").getWindowLengthMs());
        // Scheduling alone posts nothing.
        assertEquals(0, nm.getActiveNotifications().length);
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "reminders.bin").toPath());
        // Decoding as ISO-8859-1 maps every byte to one char, so a plain-text "notes" key would
        // show up; it must not.
        assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("notes"));
        // KeyGuard.unwrap opens the file back into UTF-8 JSON; the saved plan keeps past notes
        // too, with p at index 2.
        JSONObject state = new JSONObject(new String(KeyGuard.unwrap(saved), StandardCharsets.UTF_8));
        assertEquals("p", state.getJSONObject("plan").getJSONArray("notes").getJSONObject(2).getString("key"));

        schedule(plan(note("z", tomorrow, "10:00", line("z1"))));
        // The new plan replaces every earlier alarm: x and y are gone and only z is armed.
        assertEquals("[z]", armed().keySet().toString());
    }

    @Test
    public void scheduleRetitlesShowingLinesAndCancelsDroppedOnes() throws Exception {
        Apps.launch();
        schedule(plan(note("n", day(0), "23:59", line("a"), line("b"), line("c"))));
        // Firing shows all three lines before the plan changes.
        fireAlarm("n");
        // The same note again, with line a retitled and line c dropped.
        schedule(plan(note("n", day(0), "23:59", line("a").put("title", "A2"), line("b"))));
        Map<String, Notification> showing = showing();
        // Line a is retitled in place, line c is cancelled, and the summary stays; each line is
        // tagged by its key and the summary by "note:" and the note key.
        assertEquals("[a, b, note:n]", showing.keySet().toString());
        assertEquals("A2", title(showing.get("a")));
        assertEquals("2 notifications", title(showing.get("note:n")));
        // The summary text joins the line titles with " · " (U+00B7), so the new title A2 shows
        // there too.
        assertEquals("A2 \u00b7 B", text(showing.get("note:n")));
    }

    @Test
    public void fireShowsOneLineAloneWithItsActionAndOnlyOnce() throws Exception {
        Apps.launch();
        // The line carries an action whose label and open target become a notification button.
        JSONObject line = line("a").put("action", new JSONObject().put("label", "Check in").put("open", "trip/in"));
        // hide set to false makes the line public, with no separate public version.
        schedule(plan(note("n", day(0), "23:59", line)).put("hide", false));
        fireAlarm("n");

        StatusBarNotification[] active = nm.getActiveNotifications();
        assertEquals(1, active.length);
        // A single line posts alone, tagged by its key with id 1, and with no group.
        assertEquals("a:1", active[0].getTag() + ":" + active[0].getId());
        Notification n = active[0].getNotification();
        assertNull(n.getGroup());
        assertEquals("A", title(n));
        assertEquals("A text", text(n));
        // Tapping the line sends its own open target in EXTRA_OPEN; the action button carries the
        // action's own target.
        assertEquals("open/a", opens(n.contentIntent));
        assertEquals("Check in", n.actions[0].title.toString());
        assertEquals("trip/in", opens(n.actions[0].actionIntent));
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
        assertNull(n.publicVersion);

        nm.cancelAll();
        receive("n");
        // Even after the line is dismissed, receiving the same key again posts nothing: each note
        // fires only once.
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void fireGroupsSeveralLinesUnderAPrivateSummary() throws Exception {
        Apps.launch();
        schedule(plan(note("n", day(0), "23:59", line("a"), line("b"))));
        fireAlarm("n");

        Map<String, Notification> showing = showing();
        assertEquals("[a, b, note:n]", showing.keySet().toString());
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            // Lines use id 1 and the summary uses id 2; all of them share the note key as their
            // group and are private.
            assertEquals(posted.getTag().startsWith("note:") ? 2 : 1, posted.getId());
            assertEquals("n", posted.getNotification().getGroup());
            assertEquals(Notification.VISIBILITY_PRIVATE, posted.getNotification().visibility);
        }
        // A line's public version shows only a count, "1 notification".
        assertEquals("1 notification", title(showing.get("a").publicVersion));
        Notification summary = showing.get("note:n");
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("2 notifications", title(summary));
        assertEquals("A \u00b7 B", text(summary));
        // The summary's expanded lines are each line's text, in plan order.
        assertArrayEquals(new CharSequence[] {"A text", "B text"},
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // The summary's public version shows the count only.
        assertEquals("2 notifications", title(summary.publicVersion));
    }

    @Test
    public void fireKeepsQuietHoursAndIgnoresUnplannedKeys() throws Exception {
        Apps.launch();
        // Quiet hours from 00:00 to 23:59 cover any firing time, so nothing is shown.
        JSONObject plan = plan(note("n", day(0), "23:59", line("a"))).put("quietFrom", "00:00").put("quietTo", "23:59");
        schedule(plan);
        fireAlarm("n");
        assertEquals(0, nm.getActiveNotifications().length);

        File file = new File(app.getFilesDir(), "reminders.bin");
        byte[] before = Files.readAllBytes(file.toPath());
        // An unknown key posts nothing and leaves the sealed file exactly as it was, byte for
        // byte.
        receive("gone");
        assertEquals(0, nm.getActiveNotifications().length);
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fireShowsANoteDueBeforeMidnightWhoseAlarmCameJustAfter() throws Exception {
        Apps.launch();
        // Moves local time to just after midnight. ZoneOffset allows at most ±18:00, so when hour
        // 0 would need more than -18:00 (noon below -360), hour 24 gives the same clock reading
        // one day later; e.g. noon -400 at hour 0 needs -18:40, while hour 24 needs +05:20.
        clock(noon >= -360 ? 0 : 24);
        // Due yesterday at 23:55, five minutes before now, so it is past and nothing is armed;
        // receive delivers its alarm directly.
        schedule(plan(note("n", day(-1), "23:55", line("a"))));
        receive("n");
        // Still shown: a note due just before midnight counts when its alarm arrives just after.
        assertEquals("[a]", showing().keySet().toString());
    }

    @Test
    public void restartArmsFutureNotesAndPostsTodaysMissedOneOnce() throws Exception {
        Apps.launch();
        schedule(plan(note("t", day(1), "08:00", line("t1")),
                note("m", day(0), "13:00", line("m1")), note("o", day(0), "00:01", line("o1"))));
        // "o" came overdue, never armed; "m" is missed: the phone is off from 12 to 14 and loses its alarms.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Cancelling every alarm mimics the phone losing them while off.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        // Now about 14:00: m at 13:00 was missed today, o at 00:01 was already past when
        // scheduled, and t is tomorrow.
        clock(14);
        // A boot broadcast to this package starts the restart path; idling lets it finish.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[t]", armed().keySet().toString());
        // The restart arms t again and posts the missed m once; o, which was never armed, is not
        // posted.
        assertEquals("[m1]", showing().keySet().toString());

        nm.cancelAll();
        new ReminderRestart().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A package-replaced restart right after posts nothing, even though m was dismissed, so a
        // missed note is posted only once.
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void permissionAsksUntilTheAnswerComes() throws Exception {
        MainActivity activity = Apps.launch();
        // With notifications enabled the answer is granted; once they are disabled it is denied.
        assertEquals("granted", Reminders.call("permission", null));
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("denied", Reminders.call("permission", null));

        // ask requests POST_NOTIFICATIONS with request code 4782 and answers asking.
        assertEquals("asking", Reminders.call("ask", null));
        assertEquals(4782, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result for another request code leaves the state at asking.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("asking", Reminders.call("permission", null));
        // Only a result for 4782 ends the asking; with notifications still off, the answer is then
        // denied.
        activity.onRequestPermissionsResult(4782, new String[0], new int[0]);
        assertEquals("denied", Reminders.call("permission", null));
    }

    @Test
    public void settingsOpensTheAppsNotificationSettings() throws Exception {
        MainActivity activity = Apps.launch();
        // settings returns an empty string and opens this package's notification settings screen.
        assertEquals("", Reminders.call("settings", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void takeHandsOverTheTappedTargetOnce() throws Exception {
        MainActivity activity = Apps.launch(open("trip/1"));
        // The launch intent's EXTRA_OPEN target goes to the first take only; a second take gets an
        // empty string.
        assertEquals("trip/1", Reminders.call("take", null));
        assertEquals("", Reminders.call("take", null));
        // A new intent to the running activity brings a new target for take.
        activity.onNewIntent(open("trip/2"));
        assertEquals("trip/2", Reminders.call("take", null));

        // A launch from recents history carries an old intent, so its target is ignored.
        Apps.launch(open("trip/3").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("", Reminders.call("take", null));
    }

    @Test
    public void callsWithoutAnActivityOrOfAnUnknownMethod() throws Exception {
        // With no context, schedule returns an empty string, and permission and ask answer denied.
        ReflectionHelpers.setStaticField(Reminders.class, "context", null);
        assertEquals("", Reminders.call("schedule", "{}"));
        assertEquals("denied", Reminders.call("permission", null));
        assertEquals("denied", Reminders.call("ask", null));

        Apps.launch();
        // An unknown method returns null and logs a warning naming it.
        assertNull(Reminders.call("snooze", null));
        assertTrue(logged(Log.WARN, "Unknown reminders call: snooze"));
    }

    @Test
    public void keyGuardWrapsAndRefusesShortKeylessOrAlteredData() throws Exception {
        // Installs the test keystore without launching an activity.
        AndroidKeyStoreProvider.install();
        byte[] key = "thirty-two bytes of a data key!!".getBytes(StandardCharsets.UTF_8);
        byte[] wrapped = KeyGuard.wrap(key);
        // A 32-byte key wraps to 60 bytes, 28 more than the key, and unwraps to the same bytes.
        assertEquals(60, wrapped.length);
        assertArrayEquals(key, KeyGuard.unwrap(wrapped));

        // Twelve bytes are too short to unwrap: the result is null and a warning is logged.
        assertNull(KeyGuard.unwrap(new byte[12]));
        assertTrue(logged(Log.WARN, "The key file is too short."));
        // Flipping one bit at byte 20 fails the authentication check, which throws rather than
        // returning null.
        wrapped[20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> KeyGuard.unwrap(wrapped));

        byte[] other = KeyGuard.wrap(key);
        // A second install leaves no key for data wrapped before it, so unwrap gives null and logs
        // an error.
        AndroidKeyStoreProvider.install();
        assertNull(KeyGuard.unwrap(other));
        assertTrue(logged(Log.ERROR, "This phone has no key for this file."));
    }

    private static boolean logged(int type, String message) {
        // Matches the log level and the exact text across every log line of the test.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == type && l.msg.equals(message));
    }

    private void clock(int hour) {
        // The offset in minutes is noon + hour * 60 - 720; e.g. noon -180 and hour 14 give -60,
        // UTC-01:00, where 15:00 UTC reads 14:00.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((noon + hour * 60 - 720) * 60)));
    }

    private static String day(int fromToday) {
        // LocalDate.now uses the default zone, so the date follows the last clock setting.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private static long at(String date, String time) {
        // Parses a local date-time and converts it through the default zone to epoch ms, the way
        // an alarm trigger is compared.
        return LocalDateTime.parse(date + "T" + time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static JSONObject line(String key) throws Exception {
        // Every value of a line is derived from its key; e.g. key a gives title A, text "A text"
        // and open target "open/a".
        String title = key.toUpperCase();
        return new JSONObject().put("kind", "todo").put("key", key).put("title", title)
                .put("text", title + " text").put("open", "open/" + key);
    }

    private static JSONObject note(String key, String date, String time, JSONObject... lines) throws Exception {
        return new JSONObject().put("key", key).put("date", date).put("time", time)
                .put("lines", new JSONArray(Arrays.asList(lines)));
    }

    private static JSONObject plan(JSONObject... notes) throws Exception {
        return new JSONObject().put("notes", new JSONArray(Arrays.asList(notes)));
    }

    private static Intent open(String target) {
        // A launch intent that asks the app to open the given target.
        return new Intent(Intent.ACTION_MAIN).putExtra(Reminders.EXTRA_OPEN, target);
    }

    private static String opens(android.app.PendingIntent intent) {
        // Reads the target from the intent that the PendingIntent's shadow saved.
        return shadowOf(intent).getSavedIntent().getStringExtra(Reminders.EXTRA_OPEN);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Alarms by note key. */
    private Map<String, ScheduledAlarm> armed() {
        Map<String, ScheduledAlarm> out = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Keyed by the key extra of each alarm's intent; the TreeMap keeps keys sorted for
            // string comparison.
            out.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"), alarm);
        }
        return out;
    }

    /** Notifications by tag. */
    private Map<String, Notification> showing() {
        Map<String, Notification> out = new TreeMap<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // Keyed by tag and sorted; a tag posted twice would keep the later notification.
            out.put(n.getTag(), n.getNotification());
        }
        return out;
    }

    private void fireAlarm(String key) {
        alarms.fireAlarm(armed().get(key));
        // Idling runs the work that the fired alarm posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void schedule(JSONObject plan) throws Exception {
        // The call's return value is not needed here.
        Reminders.call("schedule", plan.toString());
    }

    private void receive(String key) {
        // Calls the receiver directly with only the key extra, without any alarm being armed.
        new ReminderReceiver().onReceive(app, new Intent().putExtra("key", key));
    }
}
