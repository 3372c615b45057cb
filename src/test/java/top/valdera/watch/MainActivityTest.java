/*
 * Drives the compatibility probe under Robolectric: each test finds the probe's buttons by their
 * label, clicks them and reads back the status line. Every test builds the activity fresh after
 * TestEnv.start() and turns to the page it needs with the next-page button. It then checks the
 * shadowed system services (posted notifications, scheduled alarms, started intents, permission
 * requests) and the reminder records kept in ReminderPlanner's preferences. Background work is
 * awaited by draining the executor first and idling the main looper second, so results posted back
 * to the UI thread are in place before asserting.
 */
package top.valdera.watch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.reader.ReminderPlanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The compatibility probe, driven through its own buttons, swipes and status line. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The status text shown after a successful action; several tests compare clicks against it.
     */
    private static final String OK = "操作成功，请继续实际观察";
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test so every test starts from the same environment; the HTTPS test
        // calls it again to undo its override of the API base.
        TestEnv.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its view tree and status
        // line exist when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search for the first Button whose text equals the label exactly; returns null
     * when nothing matches, which click() turns into a failure naming the current page.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * performClick runs the handler synchronously, so the returned status is what the handler set
     * before any background work finishes.
     */
    private static String click(MainActivity activity, String text) {
        Button button = button(activity.getWindow().getDecorView(), text);
        assertNotNull("no button " + text + " on page " + activity.page, button);
        button.performClick();
        return status(activity);
    }

    private static String status(MainActivity activity) {
        return activity.statusView.getText().toString();
    }

    /**
     * Page 0 is the first page; page n is reached with n forward clicks. The pages test shows that
     * back from page 0 lands on page 2 and forward from page 2 returns to 0.
     */
    private static MainActivity onPage(int page) {
        MainActivity activity = start();
        for (int i = 0; i < page; i++) click(activity, "下一页");
        return activity;
    }

    /**
     * The empty task works as a barrier for tasks queued ahead of it when the executor runs them
     * in order. Idling the main looper afterwards applies whatever that work posted back. The
     * 30-second bound turns a hang into a TimeoutException instead of a stuck test.
     */
    private static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the application's AlarmManager, used to list, peek at and fire scheduled
        // alarms.
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private SharedPreferences records() {
        // The reminder records (alarmAt, alarmFiredAt, notificationPosted, bootAt) live in these
        // preferences, which both the probe and the receivers use.
        return ReminderPlanner.alarmPrefs(app);
    }

    /** A reboot drops every alarm, then the system sends BOOT_COMPLETED. */
    private void reboot() throws Exception {
        // Cancelling each alarm's PendingIntent empties the shadow's list. The check after the
        // loop makes sure any alarm seen later was set again by the boot handling.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // setPackage limits the broadcast to this app's receivers. Idling delivers it to
        // BootReceiver, and draining BootReceiver.executor waits for the rescheduling work it
        // starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        drain(BootReceiver.executor);
    }

    /**
     * Sends a DOWN at (fromX, 100) and then an UP at (toX, 100 + dy) 10 ms later, with no MOVE
     * events between them. Returns whether the activity consumed the UP.
     */
    private static boolean swipe(MainActivity activity, float fromX, float toX, float dy) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        return activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100 + dy, 0));
    }

    @Test
    public void confirmInputShowsLengthOrAsksForText() {
        MainActivity activity = start();
        assertEquals("尚未运行测试", status(activity));
        assertEquals("请先输入测试文字", click(activity, "确认输入"));
        EditText input = findInput(activity.getWindow().getDecorView());
        input.setText("手表 ok");
        // "手表 ok" counts as 5: two Chinese characters, a space and two Latin letters.
        assertEquals("输入成功，长度 5", click(activity, "确认输入"));
    }

    /**
     * Same depth-first search as button(), but it stops at the first EditText.
     */
    private static EditText findInput(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findInput(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void httpsTestReachesTheApiServerAndReportsFailures() throws Exception {
        MainActivity activity = start();
        assertEquals("正在测试 HTTPS…", click(activity, "测试 HTTPS 联网"));
        drain(activity.executor);
        // The first run goes to the API base that TestEnv set up, so the status reports success.
        assertTrue(status(activity), status(activity).startsWith("HTTPS 正常，HTTP "));

        // A port nobody listens on: the failure comes back to the status line.
        int port;
        // Port 0 asks the OS for a free port. The socket is closed before use, so nothing listens
        // there and the connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The watch.api.base system property redirects the API base URL. The finally block
        // restores the environment even when an assertion fails.
        System.setProperty("watch.api.base", "https://localhost:" + port + "/api/watch/v1/");
        try {
            click(activity, "测试 HTTPS 联网");
            drain(activity.executor);
            assertTrue(status(activity), status(activity).startsWith("未通过："));
        } finally {
            TestEnv.start();
        }
    }

    @Test
    public void notificationPermissionIsRequestedThenNotifyAndVibrate() {
        MainActivity activity = onPage(1);
        // With the permission not yet granted, the notify button reports failure instead of
        // posting anything.
        assertEquals("未通过：请先开启通知", click(activity, "立即通知与振动"));

        assertEquals(OK, click(activity, "申请通知权限"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // The request alone grants nothing; granting through the application shadow is what makes
        // the next permission check pass.
        grantNotifications();
        assertEquals(OK, click(activity, "立即通知与振动"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, posted on the "compatibility" channel, and that
        // channel must have vibration enabled.
        assertEquals(1, posted.size());
        assertEquals("compatibility", posted.get(0).getChannelId());
        assertTrue(manager.getNotificationChannel("compatibility").shouldVibrate());
    }

    @Test
    public void exactAlarmSettingsOpenForThisApp() {
        MainActivity activity = onPage(1);
        assertEquals(OK, click(activity, "允许精确提醒"));
        // getNextStartedActivity pops the intent the click started. Its "package:" data scopes the
        // settings screen to this app.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }

    @Test
    public void alarmIn60SecondsFiresAndCanBeCancelled() {
        MainActivity activity = onPage(1);
        assertEquals("未通过：请先开启通知", click(activity, "60 秒后锁屏提醒"));
        // Refused for lack of permission, so no alarm may have been scheduled.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        grantNotifications();
        long before = System.currentTimeMillis();
        assertEquals(OK, click(activity, "60 秒后锁屏提醒"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger must land 60 to 62 s after before; the 2 s slack covers the time between
        // reading the clock and scheduling. For example, before = 1,000,000 allows 1,060,000 up to
        // 1,061,999.
        assertTrue(alarm.triggerAtTime - before >= 60000L && alarm.triggerAtTime - before < 62000L);
        // The stored alarmAt must equal the time actually handed to AlarmManager.
        assertEquals(alarm.triggerAtTime, records().getLong("alarmAt", 0L));

        // The alarm reaches ReminderReceiver, which posts the notification and records the firing.
        alarms().fireAlarm(alarm);
        // Idling delivers the fired PendingIntent's broadcast to the receiver before its records
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(records().contains("alarmAt"));
        assertTrue(records().getLong("alarmFiredAt", 0L) >= before);
        assertTrue(records().getBoolean("notificationPosted", false));

        // Schedules a new alarm so that the cancel button has one to remove; afterwards neither
        // the alarm nor its record may remain.
        click(activity, "60 秒后锁屏提醒");
        assertEquals(OK, click(activity, "取消测试提醒"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(records().contains("alarmAt"));
    }

    @Test
    public void alarmIn5MinutesSurvivesRebootAndRecordsShowIt() throws Exception {
        MainActivity activity = onPage(2);
        // With no records at all, each of the three lines of the readout shows "无".
        assertEquals("待触发：无\n已触发：无\n重启：无", click(activity, "读取提醒与重启记录"));

        grantNotifications();
        // The five-minute reminder button sits on page 1, one back from page 2.
        click(activity, "上一页");
        long before = System.currentTimeMillis();
        assertEquals(OK, click(activity, "5 分钟后提醒并重启测试"));
        long alarmAt = records().getLong("alarmAt", 0L);
        // Same bound as the 60 s case, widened to 300 to 302 s.
        assertTrue(alarmAt - before >= 300000L && alarmAt - before < 302000L);

        // BOOT_COMPLETED sets the stored alarm again.
        reboot();
        // The boot handling reschedules the stored alarmAt unchanged, and does not compute a new
        // time from the boot moment.
        assertEquals(alarmAt, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(records().getLong("bootAt", 0L) >= before);

        // The activity is still on page 1, so it turns forward to reach the readout button on page
        // 2.
        click(activity, "下一页");
        String shown = click(activity, "读取提醒与重启记录");
        assertTrue(shown, shown.startsWith("待触发：") && !shown.startsWith("待触发：无"));
        assertFalse(shown, shown.contains("重启：无"));

        // An alarm time that passed while the device was off is recorded as missed.
        records().edit().putLong("alarmAt", System.currentTimeMillis() - 1000L).commit();
        // commit() writes synchronously, so the boot handling reads the past time. That time is
        // not rescheduled, and the readout ends with the missed note.
        reboot();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        shown = click(activity, "读取提醒与重启记录");
        assertTrue(shown, shown.startsWith("待触发：无") && shown.endsWith("关机期间错过提醒"));
    }

    @Test
    public void encryptedTextIsReadAfterARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        click(activity, "上一页");
        assertEquals("未通过：尚未写入测试文本", click(activity, "重启后读取加密文本"));
        assertEquals(OK, click(activity, "测试加密存储"));
        // Destroying the first activity and reading through a newly built one shows that the text
        // comes back from storage.
        first.pause().stop().destroy();

        String shown = click(onPage(2), "重启后读取加密文本");
        // The read-back value must be exactly eight lowercase hex characters after the prefix.
        assertTrue(shown, shown.matches("读取成功：[0-9a-f]{8}"));
        // The probe never touches the account store.
        assertFalse(new java.io.File(app.getFilesDir(), "watch-v1.store").exists());
    }

    @Test
    public void pagesTurnByButtonAndBySwipe() {
        MainActivity activity = start();
        // From page 0, back goes to page 2 and forward from 2 returns to 0, so the three pages
        // wrap around.
        click(activity, "上一页");
        assertEquals(2, activity.page);
        assertNotNull(button(activity.getWindow().getDecorView(), "测试加密存储"));
        click(activity, "下一页");
        assertEquals(0, activity.page);

        float width = app.getResources().getDisplayMetrics().widthPixels;
        // The swipe starts 30 dp in from the right edge and travels 100 dp. Right to left turns
        // forward, left to right turns back, and the activity consumes both.
        float right = width - activity.dp(30);
        float left = right - activity.dp(100);
        assertTrue(swipe(activity, right, left, 0));
        assertEquals(1, activity.page);
        assertNotNull(button(activity.getWindow().getDecorView(), "申请通知权限"));
        assertTrue(swipe(activity, left, right, 0));
        assertEquals(0, activity.page);
        // Too short, too steep, or starting at the edge: no page change.
        swipe(activity, right, right - activity.dp(60), 0);
        swipe(activity, right, left, activity.dp(60));
        swipe(activity, activity.dp(10), activity.dp(150), 0);
        assertEquals(0, activity.page);
    }
}
