package app.reader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.math.AppUtilsKt;
import top.valdera.watch.MainActivity;
import top.valdera.watch.ReminderReceiver;
import top.valdera.watch.WatchActivity;
import top.valdera.watch.WatchReminderReceiver;
import top.valdera.watch.WatchSyncJob;

/**
 * Turns the "watch-v1" snapshot and settings into AlarmManager alarms for WatchReminderReceiver:
 * lesson start (classMinutes before) and end, the evening cue at cueHour:cueMinute and the end of
 * a running focus session. Quiet hours (quietStart..quietEnd, whole hours, may wrap midnight)
 * drop every reminder but the focus end. The armed reminders are kept in the "reminder-alarms"
 * prefs, so cancelling finds every alarm set here even after the session is gone. Also holds the
 * compatibility probe's test alarm to ReminderReceiver.
 */
public final class ReminderPlanner {
    public static final long HORIZON = 7L * 24L * 60L * 60000L;
    public static final int MAX_ALARMS = 100;
    public static final int SYNC_JOB_ID = 3012;
    private static final Object LOCK = new Object();
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    private ReminderPlanner() {
    }

    // ---- the planning rules ----

    /** The reminders due after now and within HORIZON, ordered by time. */
    public static List<ReminderEvent> plan(JSONObject data, long now, ZoneId zone) {
        List<ReminderEvent> events = new ArrayList<>();
        if (data.optJSONObject("session") == null) return events;
        JSONObject settings = data.optJSONObject("settings");
        if (settings == null) settings = new JSONObject();
        JSONObject snapshot = data.optJSONObject("snapshot");
        JSONArray lessons = snapshot == null ? null : snapshot.optJSONArray("lessons");
        int minutes = settings.optInt("classMinutes", 5);
        for (int i = 0; lessons != null && i < lessons.length(); i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            if (lesson == null) continue;
            long startsAt = lesson.optLong("startsAt");
            long endsAt = lesson.optLong("endsAt");
            String title = lesson.optString("title");
            String location = lesson.optString("location");
            String span = hm(startsAt, zone) + "–" + hm(endsAt, zone)
                    + (location.isEmpty() ? "" : " · " + location);
            if (startsAt > 0 && settings.optBoolean("classes", true)) {
                events.add(new ReminderEvent(startsAt - minutes * 60000L, title,
                        (minutes > 0 ? minutes + " 分钟后上课 · " : "上课 · ") + span,
                        "class:" + startsAt + ":start:" + title, false));
            }
            if (endsAt > 0 && settings.optBoolean("classEnd", true)) {
                events.add(new ReminderEvent(endsAt, title, "下课 · " + span,
                        "class:" + endsAt + ":end:" + title, false));
            }
        }
        LocalTime cueTime = LocalTime.of(settings.optInt("cueHour", 19), settings.optInt("cueMinute", 0));
        String cue = cueText(snapshot == null ? null : snapshot.opt("cue"));
        for (LocalDate day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate(); ; day = day.plusDays(1)) {
            long at = ZonedDateTime.of(day, cueTime, zone).toInstant().toEpochMilli();
            if (at > now + HORIZON) break;
            events.add(new ReminderEvent(at, "今日学习提示",
                    cue.isEmpty() ? "打开手表查看今天的学习提示" : cue, "cue:" + day, false));
        }
        JSONObject focus = data.optJSONObject("focus");
        if (focus != null && !focus.optBoolean("paused")) {
            events.add(new ReminderEvent(focus.optLong("endsAt"), "专注结束",
                    "本次专注 " + focus.optLong("planned") / 60000L + " 分钟已完成",
                    "focus:" + focus.optString("id"), true));
        }

        Set<String> delivered = new HashSet<>();
        JSONArray done = data.optJSONArray("delivered");
        for (int i = 0; done != null && i < done.length(); i++) delivered.add(done.optString(i));
        int quietStart = settings.optInt("quietStart", 22);
        int quietEnd = settings.optInt("quietEnd", 7);
        List<ReminderEvent> due = new ArrayList<>();
        for (ReminderEvent event : events) {
            if (event.atMillis <= now || event.atMillis > now + HORIZON) continue;
            if (delivered.contains(event.marker)) continue;
            int hour = Instant.ofEpochMilli(event.atMillis).atZone(zone).getHour();
            boolean quiet = quietStart < quietEnd
                    ? hour >= quietStart && hour < quietEnd
                    : quietStart > quietEnd && (hour >= quietStart || hour < quietEnd);
            if (quiet && !event.focus) continue;
            due.add(event);
        }
        due.sort(new StartTimeComparator(0));
        return due.size() > MAX_ALARMS ? new ArrayList<>(due.subList(0, MAX_ALARMS)) : due;
    }

    private static String hm(long at, ZoneId zone) {
        return Instant.ofEpochMilli(at).atZone(zone).format(HM);
    }

    /** The cue module's text: a plain string, or the text/title of an object. */
    private static String cueText(Object cue) {
        if (cue instanceof String) return (String) cue;
        if (cue instanceof JSONObject) {
            JSONObject o = (JSONObject) cue;
            return o.optString("text", o.optString("title"));
        }
        return "";
    }

    /** Plans again from the stored state and drops the alarms no longer planned. */
    public static void scheduleReminders(Context context) {
        apply(context, false);
    }

    /** Drops every armed alarm and plans again from the stored state. */
    public static void reloadReminders(Context context) {
        apply(context, true);
    }

    /** Removes every reminder alarm this planner set, and the periodic sync job. */
    public static void cancelReminders(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            for (ReminderEvent event : armed(app)) cancelAlarm(app, event.marker);
            armedPrefs(app).edit().remove("armed").commit();
            app.getSystemService(JobScheduler.class).cancel(SYNC_JOB_ID);
        }
    }

    /**
     * Cheap per-minute check of the guard: sets the next armed reminder again, which replaces the
     * alarm when it is still there and restores it when the system dropped it.
     */
    public static void ensureAlarm(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            long now = System.currentTimeMillis();
            for (ReminderEvent event : armed(app)) {
                if (event.atMillis > now) {
                    setAlarm(app, event);
                    return;
                }
            }
        }
    }

    private static void apply(Context context, boolean reload) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            JSONObject data = new SecureStore(app, "watch-v1").getData();
            List<ReminderEvent> events = plan(data, System.currentTimeMillis(), ZoneId.systemDefault());
            Set<String> keep = new HashSet<>();
            for (ReminderEvent event : events) keep.add(event.marker);
            for (ReminderEvent old : armed(app)) {
                if (reload || !keep.contains(old.marker)) cancelAlarm(app, old.marker);
            }
            JSONArray list = new JSONArray();
            for (ReminderEvent event : events) {
                setAlarm(app, event);
                try {
                    list.put(new JSONObject().put("at", event.atMillis).put("title", event.title)
                            .put("body", event.body).put("marker", event.marker).put("focus", event.focus));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            armedPrefs(app).edit().putString("armed", list.toString()).commit();
            if (data.optJSONObject("session") == null) return;
            // The receipts of delivered reminders go up through the periodic sync job.
            JobScheduler jobs = app.getSystemService(JobScheduler.class);
            if (jobs.getPendingJob(SYNC_JOB_ID) == null) {
                jobs.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(app, WatchSyncJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15L * 60000L).setPersisted(true).build());
            }
        }
    }

    private static SharedPreferences armedPrefs(Context context) {
        return context.getSharedPreferences("reminder-alarms", Context.MODE_PRIVATE);
    }

    private static List<ReminderEvent> armed(Context context) {
        List<ReminderEvent> events = new ArrayList<>();
        JSONArray list;
        try {
            list = new JSONArray(armedPrefs(context).getString("armed", "[]"));
        } catch (org.json.JSONException e) {
            return events;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            events.add(new ReminderEvent(o.optLong("at"), o.optString("title"), o.optString("body"),
                    o.optString("marker"), o.optBoolean("focus")));
        }
        return events;
    }

    /** One PendingIntent per marker: the marker in the data URI keeps them apart. */
    private static PendingIntent reminderIntent(Context context, ReminderEvent event, String marker, int flags) {
        Intent intent = new Intent(context, WatchReminderReceiver.class)
                .setData(Uri.fromParts("reminder", marker, null));
        if (event != null) {
            intent.putExtra("title", event.title).putExtra("body", event.body)
                    .putExtra("marker", event.marker).putExtra("scheduledAt", event.atMillis);
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, ReminderEvent event) {
        PendingIntent operation = reminderIntent(context, event, event.marker, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent show = PendingIntent.getActivity(context, 0, new Intent(context, WatchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setExactOrInexact(context, event.atMillis, operation, show);
    }

    private static void cancelAlarm(Context context, String marker) {
        PendingIntent operation = reminderIntent(context, null, marker, PendingIntent.FLAG_NO_CREATE);
        if (operation == null) return;
        context.getSystemService(AlarmManager.class).cancel(operation);
        operation.cancel();
    }

    /** An alarm clock when exact alarms are allowed, otherwise an inexact allow-while-idle alarm. */
    private static void setExactOrInexact(Context context, long at, PendingIntent operation, PendingIntent show) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (AppUtilsKt.canScheduleExactAlarm(context)) {
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), operation);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation);
        }
    }

    // ---- the compatibility probe's test alarm ----

    /** Probe records: alarmAt, alarmFiredAt, notificationPosted, bootAt, alarmMissed. */
    public static SharedPreferences alarmPrefs(Context context) {
        return context.getSharedPreferences("probe-alarm", Context.MODE_PRIVATE);
    }

    public static boolean canNotify(Context context) {
        return AppUtilsKt.systemNotificationsEnabled(context);
    }

    /** Stores alarmAt first, so a reboot before it fires can set it again. */
    public static void scheduleAt(Context context, long at) {
        alarmPrefs(context).edit().putLong("alarmAt", at).remove("alarmMissed").commit();
        scheduleAlarm(context, at);
    }

    /** The probe alarm's broadcast to ReminderReceiver; the same object cancels it. */
    public static PendingIntent probeIntent(Context context) {
        return PendingIntent.getBroadcast(context, 3997, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void scheduleAlarm(Context context, long at) {
        PendingIntent operation = probeIntent(context);
        PendingIntent show = PendingIntent.getActivity(context, 3996, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setExactOrInexact(context, at, operation, show);
    }

    /** Posts the probe text on the "compatibility" channel; false when notifications are off. */
    public static boolean postNotification(Context context, String text) {
        if (!canNotify(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        android.app.NotificationChannel channel = NotificationHelper.createCompatibilityChannel();
        NotificationHelper.enableVibration(channel);
        manager.createNotificationChannel(channel);
        Notification notification = NotificationHelper.createCompatibilityBuilder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("兼容性样机")
                .setContentText(text)
                .setVibrate(new long[]{0L, 200L, 100L, 200L})
                .setAutoCancel(true)
                .build();
        manager.notify(3020, notification);
        return true;
    }
}
