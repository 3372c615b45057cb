/*
 * Drives the app's background reminder entry points under Robolectric, all from one seeded store.
 * The seeded state holds a session, reminder settings and a single lesson. Each test triggers one
 * entry: a fired alarm PendingIntent, a system broadcast, a service start or a job start. It then
 * checks scheduled alarms, posted notifications, stored state or server requests. The receivers,
 * the guard service and the sync job hand their work to an executor, so every trigger is followed
 * by settle before anything is asserted. The alarms and hasAlarmAt helpers read the shadow
 * AlarmManager, where each scheduled alarm keeps its trigger time and PendingIntent.
 */
package top.valdera.watch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import app.reader.ReminderPlanner;
import app.reader.SecureStore;
import app.reader.WatchApiClient;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs, each from its own entry: the reminder alarm's broadcast, boot / update /
 * time-change broadcasts, the guard service start and the sync job start.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    private Application app;
    private SecureStore store;
    /**
     * Lesson start in epoch milliseconds. The start reminder lands at lessonStart minus 10 minutes
     * and the end alarm at lessonStart plus 45 minutes; the tests look up both exact values.
     */
    private long lessonStart;

    @Before
    public void seed() throws Exception {
        // Comes first so the key store provider and the "watch.api.base" property are in place
        // before SecureStore or any API client is built.
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
        // Notification posting is allowed here; the activity tests show that a denied permission
        // turns a due reminder into an error instead of a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed, and the tests compare trigger times to the millisecond.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        store = new SecureStore(app, "watch-v1");
        // The start reminder (10 minutes before) falls due 4 s from now; no quiet hours.
        lessonStart = System.currentTimeMillis() + 10 * 60000L + 4000L;
        JSONObject lesson = new JSONObject().put("title", "高等数学").put("location", "A101")
                .put("startsAt", lessonStart).put("endsAt", lessonStart + 45 * 60000L);
        // The session holds fixed strings, which is enough for planning and posting. The sync test
        // swaps in a session from a real login before the server is called. classMinutes 10 is
        // what puts the start reminder 10 minutes ahead.
        store.writeState(new JSONObject()
                .put("session", new JSONObject().put("deviceId", "d1").put("deviceSecret", "s")
                        .put("accessToken", "a").put("refreshToken", "r"))
                .put("settings", new JSONObject().put("classMinutes", 10).put("quietStart", 0).put("quietEnd", 0))
                .put("snapshot", new JSONObject().put("lessons", new JSONArray().put(lesson))));
    }

    @Test
    public void lessonReminderFiresAtItsTimeOnce() throws Exception {
        // The planner can schedule several alarms, here at least the start and end reminders, so
        // the loop below picks the earliest one.
        ReminderPlanner.scheduleReminders(app);
        ScheduledAlarm first = alarms().get(0);
        for (ScheduledAlarm alarm : alarms()) {
            if (alarm.getTriggerAtMs() < first.getTriggerAtMs()) first = alarm;
        }
        // With lessonStart = now + 604000 ms, the expected trigger is now + 4000 ms.
        assertEquals(lessonStart - 10 * 60000L, first.getTriggerAtMs());
        Intent sent = shadowOf(first.operation).getSavedIntent();
        // The PendingIntent carries its own scheduled time and a "class:"-prefixed marker. The
        // receiver gets these when the alarm is sent by hand below.
        assertEquals(first.getTriggerAtMs(), sent.getLongExtra("scheduledAt", 0));
        assertTrue(sent.getStringExtra("marker").startsWith("class:"));

        // The same alarm is sent twice, with settle after each, to show that a repeated delivery
        // posts nothing new.
        first.operation.send();
        settle(WatchReminderReceiver.executor);
        first.operation.send();
        settle(WatchReminderReceiver.executor);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("高等数学", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("10 分钟后上课"));
        assertEquals("watch-reminders", posted.get(0).getChannelId());
        // One entry in the stored "delivered" array is what lets the second send and the later
        // re-plan skip this reminder.
        assertEquals(1, store.getData().getJSONArray("delivered").length());
        // Planned again, the delivered reminder gets no new alarm.
        ReminderPlanner.scheduleReminders(app);
        // Every alarm left must be later than the delivered one, for example the end reminder at
        // lessonStart + 45 min.
        for (ScheduledAlarm alarm : alarms()) assertTrue(alarm.getTriggerAtMs() > first.getTriggerAtMs());
    }

    @Test
    public void bootRestoresRemindersAndTheProbeAlarm() throws Exception {
        long probeAt = System.currentTimeMillis() + 60000L;
        // alarmAt is set one minute ahead, so the boot restore must re-arm it as a future probe.
        ReminderPlanner.alarmPrefs(app).edit().putLong("alarmAt", probeAt).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(BootReceiver.executor);

        assertTrue(hasAlarmAt(lessonStart - 10 * 60000L));
        assertTrue(hasAlarmAt(probeAt));
        // bootAt is written by the boot handling, and any positive time passes.
        assertTrue(ReminderPlanner.alarmPrefs(app).getLong("bootAt", 0) > 0);

        // A probe alarm that passed while the device was off is recorded as missed.
        ReminderPlanner.alarmPrefs(app).edit().putLong("alarmAt", 1000L).commit();
        // 1000 ms after the epoch is long past, which stands for a probe alarm whose time went by
        // while the device was off.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(BootReceiver.executor);
        assertTrue(ReminderPlanner.alarmPrefs(app).getBoolean("alarmMissed", false));
        assertFalse(ReminderPlanner.alarmPrefs(app).contains("alarmAt"));
    }

    @Test
    public void updateAndTimeChangeRestoreReminders() throws Exception {
        for (String action : new String[] {Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            // Alarms are cleared first, so an alarm found after the broadcast can only come from
            // the restore.
            ReminderPlanner.cancelReminders(app);
            assertTrue(alarms().isEmpty());
            app.sendBroadcast(new Intent(action));
            settle(ReminderRestoreReceiver.executor);
            // Checks the end alarm at lessonStart + 45 min. The action name is the failure
            // message, so a failing case names itself.
            assertTrue(action, hasAlarmAt(lessonStart + 45 * 60000L));
        }
    }

    @Test
    public void guardRunsInForegroundWithHeartbeatAndStopsWhenOff() throws Exception {
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        ReminderGuardService service = Robolectric.buildService(ReminderGuardService.class)
                .create().startCommand(0, 1).get();
        // The service must call startForeground with notification id 3010 on a low-importance
        // channel.
        assertEquals(3010, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("上下课通知守护中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());

        // settle waits for the worker run that writes the heartbeat and plans reminders.
        settle(service.executor);
        assertTrue(app.getSharedPreferences("reminder-health", 0).getLong("lastHeartbeatAt", 0) > 0);
        assertTrue(hasAlarmAt(lessonStart - 10 * 60000L));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Replaces the whole settings object with one that only turns reminderGuard off.
        store.writeState(store.getData().put("settings", new JSONObject().put("reminderGuard", false)));
        // Advances the main looper's clock by a minute so that a delayed task posted there can
        // come due and read the new setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle(service.executor);
        assertTrue(shadowOf(service).isStoppedBySelf());

        store.clearSession();
        // A fresh service started with no session must also stop itself once its worker has run.
        ReminderGuardService signedOut = Robolectric.buildService(ReminderGuardService.class)
                .create().startCommand(0, 1).get();
        settle(signedOut.executor);
        assertTrue(shadowOf(signedOut).isStoppedBySelf());
    }

    @Test
    public void syncJobIsScheduledUploadsAndFinishes() throws Exception {
        // A real login against the local server with the demo account. Its session is needed
        // because the job's upload is checked on the server side.
        JSONObject login = new WatchApiClient(app).request("login", new JSONObject().put("identifier", "demo")
                .put("password", "watch-demo").put("name", "job-test"), null, false);
        long t = System.currentTimeMillis();
        // A finished focus session: 600 s long, started 600000 ms before createdAt, matching its
        // planned 600 s.
        JSONObject focusDone = new JSONObject().put("operationId", "op-job").put("kind", "focus")
                .put("targetId", "").put("version", "").put("createdAt", t)
                .put("details", new JSONObject().put("durationSeconds", 600).put("startedAt", t - 600000L)
                        .put("completedAt", t).put("plannedSeconds", 600));
        store.writeState(store.getData().put("session", login.getJSONObject("session"))
                .put("queue", new JSONArray().put(focusDone)));
        // Planning also schedules the periodic sync job under SYNC_JOB_ID, backed by WatchSyncJob.
        ReminderPlanner.scheduleReminders(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ReminderPlanner.SYNC_JOB_ID);
        assertNotNull(job);
        assertEquals(WatchSyncJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        // The request count taken now lets the check below look only at requests made by the job.
        int before = TestEnv.server().requests().size();
        WatchSyncJob service = Robolectric.buildService(WatchSyncJob.class).create().get();
        // onStartJob is called with null parameters. Returning true means the work continues on
        // the job's executor, which settle then waits for.
        assertTrue(service.onStartJob(null));
        settle(service.executor);
        assertTrue(shadowOf(service).getIsJobFinished());
        // The job must finish without asking for a reschedule, and the upload must empty the local
        // queue.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        List<String> requests = TestEnv.server().requests();
        requests = requests.subList(before, requests.size());
        assertTrue(requests.toString(), requests.contains("POST operations"));
        assertEquals(0, store.getData().getJSONArray("queue").length());
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private boolean hasAlarmAt(long at) {
        for (ScheduledAlarm alarm : alarms()) if (alarm.getTriggerAtMs() == at) return true;
        return false;
    }

    /** Runs the broadcasts queued on the main thread, then waits for the worker's queue. */
    private static void settle(ExecutorService executor) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // An empty task is submitted behind the queued work and waited on for up to 20 s. With a
        // single worker, that means the earlier tasks have finished.
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // A second idle runs anything the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
