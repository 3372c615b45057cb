/*
 * Exercises WatchActivity end to end under Robolectric. Each test resets the local server's data,
 * launches the activity and drives it as a user would: it finds views by their shown text, clicks
 * them, answers dialogs and switches tabs. It then checks the screen, the activity's state fields,
 * the stored "watch-v1" data and the server's request log. Sync and saving finish asynchronously,
 * so every step that starts such work is followed by waitFor. waitFor alternates main-looper
 * idling with short real sleeps until a condition on fields such as syncing, saving or hasSession
 * holds. Tests that aim "watch.api.base" at an unused port rely on TestEnv.start to point it back.
 */
package top.valdera.watch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import app.reader.ChapterTimelineView;
import app.reader.SecureStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import server.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every job of the launcher, started from WatchActivity and driven by its buttons against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {
    /**
     * Set by launch. The helpers and assertions read its fields directly, such as body, tabBar,
     * state, syncing, saving and statusView.
     */
    private WatchActivity a;
    private Context app;

    @Before
    public void setUp() {
        // Puts the server back to its first data, so completed tasks, read notices or pairings
        // from one test are not seen by the next. It also re-points "watch.api.base" at the local
        // server.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        // "watch.api.base" is a JVM-wide property. Some tests aim it at port 1, so it is set back
        // to the local server after every test.
        TestEnv.start();
    }

    // ---- helpers ----

    private void waitFor(BooleanSupplier condition, long stepMillis) {
        // Up to 600 rounds. Each round idles the main looper, advancing its clock by stepMillis (0
        // runs only what is due), tests the condition, then sleeps 25 ms so worker threads can
        // progress. With a 1000 ms step, the looper clock can advance by up to ten minutes, and at
        // least 15 s of real time are allowed.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message carries every visible text, which shows the page the activity was
        // stuck on.
        throw new AssertionError("timed out; screen:\n" + text());
    }

    private void waitFor(BooleanSupplier condition) {
        waitFor(condition, 0);
    }

    private void launch() {
        a = Robolectric.buildActivity(WatchActivity.class).setup().get();
        // The first page is ready once the body has children and the launch sync has finished.
        waitFor(() -> a.body.getChildCount() > 0 && !a.syncing);
    }

    private void signIn() {
        launch();
        click("账号密码登录");
        // The login page's first EditText is taken as the identifier and the second as the
        // password.
        List<EditText> fields = views(EditText.class);
        fields.get(0).setText(WatchServer.DEMO_ID);
        fields.get(1).setText(WatchServer.DEMO_PASSWORD);
        click("登录");
        // Sign-in is complete only when the session and snapshot exist and both sync and save have
        // finished, so later clicks see the signed-in tabs.
        waitFor(() -> a.hasSession && a.snapshot != null && !a.syncing && !a.saving);
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Hidden subtrees are skipped, so views of pages not on screen are never found or clicked.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private String text() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Clicks the view showing exactly label, or else the first containing it, or its clickable parent. */
    private View find(String label) {
        TextView hit = null;
        // An exact match stops the search at once. Otherwise the first partial match in tree order
        // is kept. For example, "设置" picks a view showing exactly "设置" even if "设置与同步" comes
        // earlier.
        for (TextView view : views(TextView.class)) {
            String shown = view.getText().toString();
            if (shown.equals(label)) {
                hit = view;
                break;
            }
            if (hit == null && shown.contains(label)) hit = view;
        }
        assertNotNull("no view with " + label + " in\n" + text(), hit);
        View target = hit;
        while (!target.isClickable()) target = (View) target.getParent();
        return target;
    }

    private void click(String label) {
        // performClick returns true only when a click listener handled it. The idle then runs
        // whatever the click posted.
        assertTrue(find(label).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tab(int index) {
        // Clicks the tab button by position in tabBar without idling; the caller's next click or
        // waitFor idles.
        a.tabBar.getChildAt(index).performClick();
    }

    private AlertDialog dialog() {
        // Idles first so that a dialog posted by the last click exists before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pickItem(int index) {
        shadowOf(dialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setTime(int hour, int minute) {
        // Only valid when the latest dialog is a time picker. Setting the time and pressing the
        // positive button delivers it as a user's pick would.
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject stored() {
        // A fresh SecureStore reads what has been persisted, not the activity's in-memory state.
        // That lets tests check that saves really reached storage.
        return new SecureStore(app, "watch-v1").getData();
    }

    private Intent nextStarted() {
        // Each call takes one intent off the started-activity queue, so a call returns the oldest
        // start not yet consumed.
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- jobs ----

    @Test
    public void opensFromCacheOfflineWithHomeAgendaCountdownsCueAndStatistics() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray agenda = new JSONArray();
        // Fifteen agenda items, one second apart, fill two pages, so paging and the page counter
        // can be checked.
        for (int i = 0; i < 15; i++) {
            agenda.put(new JSONObject().put("title", "日程" + i).put("detail", "地点" + i).put("startsAt", now + i * 1_000L));
        }
        // The lesson started a second ago and ends in 30 minutes, so the home shows it as running
        // with time left until its end. The countdown lies 3 days ahead. The activity and learning
        // records are 1800 s and 1500 s, shown as 30 and 25 minutes.
        JSONObject snapshot = new JSONObject()
                .put("lessons", new JSONArray().put(new JSONObject().put("title", "数学").put("teacher", "李老师")
                        .put("location", "302 教室").put("startsAt", now - 1000).put("endsAt", now + 1_800_000)))
                .put("agenda", agenda)
                .put("countdowns", new JSONArray().put(new JSONObject().put("title", "期中考试").put("at", now + 3 * 86_400_000L)))
                .put("cue", new JSONObject().put("title", "今日提示").put("text", "带好作业本"))
                .put("activity", new JSONArray().put(new JSONObject().put("name", "阅读").put("seconds", 1800)))
                .put("learningRecords", new JSONArray().put(new JSONObject().put("name", "专注").put("seconds", 1500)));
        // Written before launch, so the activity opens from this cached state even though its sync
        // then fails.
        new SecureStore(app, "watch-v1").writeState(new JSONObject().put("snapshot", snapshot).put("session",
                new JSONObject().put("deviceId", "d1").put("deviceSecret", "s").put("refreshToken", "r").put("accessToken", "t")));
        // Nothing listens on port 1: the sync fails and the cached data stays on screen.
        System.setProperty("watch.api.base", "https://localhost:1/api/watch/v1/");
        launch();
        // The status suffix "本机内容保留" marks a failed sync that kept the local data.
        waitFor(() -> a.statusMessage.endsWith("本机内容保留"));
        assertTrue(a.clockView.getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(a.lessonView.getText().toString().startsWith("数学\n"));
        assertTrue(a.lessonView.getText().toString().contains("302 教室\n距下课 "));

        click("数学");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("教师：李老师"));
        dialog().dismiss();

        click("日程");
        assertTrue(text().contains("1 / 2 页"));
        click("下一页");
        // Page two must hold the last item, 日程14, and no longer show the first.
        assertTrue(text().contains("2 / 2 页") && text().contains("日程14") && !text().contains("日程0\n"));
        click("筛选 · 全部");
        assertTrue(text().contains("筛选 · 今天") && text().contains("1 / 2 页"));
        click("日程0");
        assertEquals("地点0", shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        click("返回");
        assertTrue(text().contains("今日课程 · 全部"));

        click("倒计时");
        assertTrue(text().contains("期中考试\n还有 3 天"));
        click("返回");
        click("今日提示");
        assertTrue(text().contains("带好作业本") && text().contains("每日 19:00 提醒"));
        click("返回");

        tab(4);
        click("活动与学习统计");
        // The statistics chart describes each bar in its content description, here 1800 s as
        // "阅读，30 分钟".
        assertEquals("阅读，30 分钟", views(ChapterTimelineView.class).get(0).getContentDescription().toString());
        assertTrue(text().contains("专注，25 分钟"));
        click("返回");
        click("设置");
        click("性能与同步状态");
        String message = shadowOf(dialog()).getMessage().toString();
        assertTrue(message.contains("页面构建 ") && message.contains("缓存切换 ") && message.contains("待同步 0 条"));
    }

    @Test
    public void logsInWithPasswordAndMfaSyncsAndLogsOut() throws Exception {
        // With MFA required, a correct password leads to the verification page instead of a
        // session.
        TestEnv.server().setMfaRequired(true);
        launch();
        assertTrue(text().contains("连接账号"));
        click("账号密码登录");
        assertTrue(text().contains("账号密码登录"));
        // An empty form is sent first; it fails with the same message as a wrong password.
        click("登录");
        waitFor(() -> !a.syncing);
        assertEquals("账号或密码错误；本机内容保留", a.statusView.getText().toString());
        List<EditText> fields = views(EditText.class);
        fields.get(0).setText(WatchServer.DEMO_EMAIL);
        fields.get(1).setText("wrong-password");
        click("登录");
        waitFor(() -> !a.syncing);
        // The login page stays with the identifier for a retry.
        assertEquals("账号或密码错误；本机内容保留", a.statusView.getText().toString());
        assertEquals(WatchServer.DEMO_EMAIL, views(EditText.class).get(0).getText().toString());
        // The list from before is still valid because the failed login left the same page and
        // fields in place.
        fields.get(1).setText(WatchServer.DEMO_PASSWORD);
        click("登录");
        waitFor(() -> text().contains("账号验证"));
        // Moving on to verification clears the password field.
        assertTrue(fields.get(1).getText().toString().isEmpty());
        views(EditText.class).get(0).setText("000000");
        click("验证");
        // A wrong code sends the user back to the start page with an error status.
        waitFor(() -> !a.syncing && text().contains("连接账号"));
        assertEquals("验证码错误；本机内容保留", a.statusView.getText().toString());
        click("账号密码登录");
        views(EditText.class).get(0).setText(WatchServer.DEMO_ID);
        views(EditText.class).get(1).setText(WatchServer.DEMO_PASSWORD);
        click("登录");
        waitFor(() -> text().contains("账号验证"));
        // The code comes from the server, which plays the user's second factor.
        views(EditText.class).get(0).setText(WatchServer.mfaCode());
        click("验证");
        waitFor(() -> a.hasSession && a.snapshot != null && !a.syncing);
        assertEquals("已同步", a.statusView.getText().toString());
        // A successful verification leaves no "mfa" entry in storage.
        assertFalse(stored().has("mfa"));
        assertTrue(text().contains("今日课程 · 全部") && text().matches("(?s).*\\d\\d:\\d\\d.*"));

        // Counts the requests so far, so only those made by the manual sync are searched for "GET
        // snapshot".
        int snapshots = TestEnv.server().requests().size();
        tab(2);
        click("立即同步");
        waitFor(() -> !a.syncing);
        assertEquals("已同步", a.statusView.getText().toString());
        assertTrue(TestEnv.server().requests().subList(snapshots, TestEnv.server().requests().size()).contains("GET snapshot"));

        tab(4);
        click("设置");
        click("退出登录");
        // Logging out asks for confirmation; the positive button confirms.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !a.hasSession && !a.syncing);
        assertEquals("已退出", a.statusView.getText().toString());
        assertTrue(text().contains("连接账号"));
        assertFalse(stored().has("session"));
    }

    @Test
    public void pairsByQrCodeAndCancelsPairing() throws Exception {
        launch();
        click("扫码配对");
        waitFor(() -> text().contains("取消配对"));
        // The first visible ImageView holds the pairing QR code, which must have been rendered
        // into a bitmap.
        ImageView qr = views(ImageView.class).get(0);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(stored().has("pair"));
        click("取消配对");
        waitFor(() -> text().contains("连接账号") && !a.syncing);
        assertEquals("已取消", a.statusView.getText().toString());
        assertFalse(stored().has("pair"));

        click("扫码配对");
        waitFor(() -> text().contains("取消配对"));
        // Approves the pairing code kept in the activity's state, as the account holder's side
        // would.
        assertTrue(TestEnv.server().approvePairing(a.state.optJSONObject("pair").optString("code")));
        // A 1000 ms step advances the looper clock so that delayed checks for the approval can
        // come due.
        waitFor(() -> a.hasSession && a.snapshot != null && !a.syncing, 1000);
        assertFalse(stored().has("pair"));
        assertTrue(text().contains("今日课程"));
    }

    @Test
    public void togglesTasksShowsPlansMarksNotificationsAndDiscardsConflicts() throws Exception {
        signIn();
        tab(1);
        // The row is clicked twice directly, with no idle in between, so both taps leave before
        // any sync refreshes its version.
        View task = find("○ 数学错题整理");
        // Two taps on the same row before any sync: the second carries the old version and conflicts.
        task.performClick();
        task.performClick();
        // The queue must settle at one entry: the first toggle reached the server, and the
        // conflicting second one stays queued.
        waitFor(() -> !a.saving && !a.syncing && a.state.optJSONArray("queue") != null
                && a.state.optJSONArray("queue").length() == 1);
        assertTrue(TestEnv.server().task("t1").getBoolean("completed"));
        assertEquals("已同步；1 项需处理", a.statusView.getText().toString());
        assertTrue(text().contains("✓ 数学错题整理"));

        click("学习计划");
        click("期末复习");
        assertTrue(text().contains("已完成 1/2 · 仅同步范围内任务") && text().contains("物理公式默写\n待完成"));
        click("返回计划");
        assertTrue(text().contains("英语阅读"));
        click("返回");

        tab(2);
        click("设置与同步");
        click("待同步操作");
        // Clicking the conflicting operation discards it, which empties the queue.
        click("任务已在别处修改");
        waitFor(() -> text().contains("没有待同步操作"));
        assertEquals(0, stored().getJSONArray("queue").length());

        tab(2);
        // Offline, the queued read shows at once.
        System.setProperty("watch.api.base", "https://localhost:1/api/watch/v1/");
        click("• 班级通知");
        assertEquals("明天上午九点前交回执。", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !a.saving && !a.syncing && a.statusMessage.endsWith("本机内容保留"));
        // The bullet that marks an unread notice is gone even though the sync failed.
        assertTrue(text().contains("班级通知") && !text().contains("• 班级通知"));
        // Points the API back at the server, so the queued read can now be uploaded.
        TestEnv.start();
        click("立即同步");
        waitFor(() -> !a.syncing);
        assertTrue(TestEnv.server().snapshot().getJSONArray("notifications").getJSONObject(0).getBoolean("read"));
    }

    @Test
    public void runsFocusStopwatchCalculatorAndSleepPlanner() throws Exception {
        signIn();
        tab(3);
        click("选择专注时长");
        // The first duration item is 15 minutes.
        pickItem(0);
        assertTrue(text().contains("15 分钟"));
        click("开始专注");
        waitFor(() -> a.timer != null && !a.saving);
        assertTrue(text().contains("专注中 · 计划 15 分钟"));
        // The display shows 14 or 15 minutes, since a second may already have passed.
        assertTrue(a.timerView.getText().toString().matches("1[45]:\\d\\d"));
        click("暂停专注");
        waitFor(() -> a.timer.optBoolean("paused") && !a.saving);
        assertTrue(text().contains("已暂停"));
        click("继续专注");
        waitFor(() -> !a.timer.optBoolean("paused") && !a.saving);
        click("结束专注");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.timer == null && !a.saving);
        assertTrue(text().contains("开始专注"));

        tab(4);
        click("工具");
        click("开始");
        waitFor(() -> !a.saving && text().contains("停止"));
        assertTrue(stored().getJSONObject("stopwatch").getLong("startedAt") > 0);
        click("停止");
        waitFor(() -> !a.saving && text().contains("开始"));
        click("重置");
        // Resetting removes the stopwatch entry from storage and brings the display back to 00:00.
        waitFor(() -> !a.saving && !stored().has("stopwatch"));
        assertEquals("00:00", a.stopwatchText.getText().toString());

        List<EditText> numbers = views(EditText.class);
        numbers.get(0).setText("6");
        numbers.get(1).setText("7");
        // The third operation applied to 6 and 7 must give 42.0.
        click("选择运算");
        pickItem(2);
        assertTrue(text().contains("42.0"));

        click("返回");
        click("睡眠计划");
        click("起床时间 · 07:00");
        setTime(6, 30);
        waitFor(() -> !a.saving && text().contains("起床时间 · 06:30"));
        // Waking at 06:30 after six 90-minute cycles means sleep at 21:30, since 540 minutes back
        // from 06:30 is 21:30. With 15 minutes to fall asleep, bedtime is 21:15.
        assertTrue(text().contains("6 个周期 · 21:15 上床\n21:30 入睡"));
        click("入睡用时 · 15 分钟");
        // The third item sets 30 minutes to fall asleep, which moves bedtime to 21:00.
        pickItem(2);
        waitFor(() -> !a.saving && text().contains("入睡用时 · 30 分钟"));
        assertTrue(text().contains("6 个周期 · 21:00 上床"));
    }

    @Test
    public void changesSettingsAndOpensSystemScreens() throws Exception {
        signIn();
        tab(4);
        click("设置");
        // A slow network: the sync started here is still running when the setting changes.
        CountDownLatch network = new CountDownLatch(1);
        // A task that blocks on the latch occupies the I/O executor, so the sync requested next is
        // held back until countDown.
        a.ioExecutor.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        click("立即同步");
        click("上课提醒 · 提前 5 分钟");
        // The third item sets the class reminder lead to 10 minutes while the sync is still held
        // back.
        pickItem(2);
        assertTrue(text().contains("上课提醒 · 提前 10 分钟"));
        network.countDown();
        waitFor(() -> !a.syncing && !a.saving);
        // After the held sync completes, the setting changed during it must still show 10 minutes.
        assertTrue(text().contains("上课提醒 · 提前 10 分钟"));
        click("每日提示 · 19:00");
        setTime(20, 15);
        click("免打扰开始 · 22:00");
        setTime(23, 0);
        click("免打扰结束 · 07:00");
        setTime(6, 0);
        // One tap moves the font size from standard to the next step, which is stored as font 3.
        click("字号 · 标准");
        assertTrue(text().contains("每日提示 · 20:15") && text().contains("免打扰开始 · 23:00")
                && text().contains("免打扰结束 · 06:00") && text().contains("字号 · 较大"));
        for (Switch toggle : views(Switch.class)) {
            if (toggle.getText().toString().equals("下课提醒")) toggle.performClick();
        }
        // Settings are saved asynchronously, so the test waits until storage shows classEnd turned
        // off before reading the other values.
        waitFor(() -> {
            JSONObject settings = stored().optJSONObject("settings");
            return settings != null && !settings.optBoolean("classEnd", true);
        });
        JSONObject settings = stored().optJSONObject("settings");
        assertEquals(10, settings.optInt("classMinutes"));
        assertEquals(20, settings.optInt("cueHour"));
        assertEquals(15, settings.optInt("cueMinute"));
        assertEquals(23, settings.optInt("quietStart"));
        assertEquals(6, settings.optInt("quietEnd"));
        assertEquals(3, settings.optInt("font"));

        // The test reminder must be recorded locally and leave an alarm with the shadow
        // AlarmManager.
        click("测试提醒（15 秒后）");
        waitFor(() -> !a.saving);
        assertEquals("本机已记录", a.statusView.getText().toString());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        click("重新安排系统闹钟");
        assertEquals("正在重新安排系统闹钟", a.statusView.getText().toString());
        waitFor(() -> !a.syncQueued);

        // Drains every queued started activity, so each check below sees only the intent from its
        // own click.
        while (nextStarted() != null) { }
        click("系统通知设置");
        assertNotNull(nextStarted());
        click("允许准时提醒");
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStarted().getAction());
        click("电池优化设置");
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void homeShowsTheRunningLessonsProgressThenTheNextLesson() throws Exception {
        // The first lesson is running and ends in 10 s. The second starts in 60 s, so the home
        // must move from progress to the next-lesson line.
        signIn();
        long now = System.currentTimeMillis();
        TestEnv.server().setLessons(new JSONArray()
                .put(new JSONObject().put("id", "l1").put("title", "数学").put("teacher", "李老师").put("location", "302 教室")
                        .put("startsAt", now - 2_000L).put("endsAt", now + 10_000L))
                .put(new JSONObject().put("id", "l2").put("title", "英语").put("teacher", "王老师").put("location", "201 教室")
                        .put("startsAt", now + 60_000L).put("endsAt", now + 120_000L)));
        tab(2);
        click("立即同步");
        waitFor(() -> !a.syncing);
        tab(0);
        assertTrue(a.lessonView.getText().toString().startsWith("数学\n"));
        ProgressBar progress = a.home.lessonProgress;
        int first = progress.getProgress();
        assertTrue(first > 0 && progress.isShown());
        // With a one-second looper step per round, the progress bar must grow, then give way to
        // the next-lesson line once the running lesson is over.
        waitFor(() -> progress.getProgress() > first, 1000);
        waitFor(() -> a.home.nextLesson.isShown(), 1000);
        assertTrue(a.home.nextLesson.getText().toString().startsWith("英语 · "));
        assertFalse(progress.isShown() || a.lessonView.isShown());
    }

    @Test
    public void settingsShowTheRemindersLastDeliveryAndError() throws Exception {
        signIn();
        tab(4);
        click("设置");
        click("测试提醒（15 秒后）");
        waitFor(() -> !a.saving);
        // Notification permission is taken away after the reminder is scheduled, so the failure
        // happens at delivery time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fireTestReminder();
        click("返回");
        click("设置");
        // Returning to settings rebuilds the page, which then shows the stored delivery error.
        assertTrue(text().contains("提醒未送达：系统通知权限已关闭"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click("测试提醒（15 秒后）");
        waitFor(() -> !a.saving);
        fireTestReminder();
        click("返回");
        click("设置");
        // A later successful delivery replaces the error with the last delivery time.
        assertFalse(text().contains("提醒未送达"));
        assertTrue(text().contains("上次提醒送达 "));
    }

    /** Waits until the test reminder's alarm is due, then lets it fire. */
    private void fireTestReminder() throws Exception {
        ScheduledAlarm alarm = null;
        // Keeps the last alarm whose marker starts with "test:". String.valueOf turns a missing
        // marker into "null", which simply does not match.
        for (ScheduledAlarm each : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (String.valueOf(shadowOf(each.operation).getSavedIntent().getStringExtra("marker")).startsWith("test:")) alarm = each;
        }
        // Sleeps until 4 s before the trigger time, then sends the alarm. For a trigger at now +
        // 15000 ms, that is about 11000 ms. max keeps the sleep at zero when less than 4 s remain.
        Thread.sleep(Math.max(0L, alarm.getTriggerAtMs() - 4_000L - System.currentTimeMillis()));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the receiver's worker, so the delivery result is stored before the settings
        // page is reopened.
        WatchReminderReceiver.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void asksAiAndDictionaryCopiesAndClears() throws Exception {
        signIn();
        tab(4);
        click("AI 问答");
        click("发送问题");
        // An empty question is rejected before any request, with the allowed length in the status.
        assertEquals("请输入 1–2000 字", a.statusView.getText().toString());
        views(EditText.class).get(0).setText("什么是光合作用");
        // The counter shows the question's seven characters against the 2000 limit.
        assertTrue(text().contains("7 / 2000"));
        click("发送问题");
        waitFor(() -> !a.aiBusy);
        assertEquals("回答已保存", a.statusView.getText().toString());
        assertFalse(a.aiAnswerText.isEmpty());
        assertEquals("complete", a.state.optString("aiStatus"));
        assertTrue(text().contains("问：什么是光合作用"));
        // The answer is rendered in exactly one WebView.
        assertEquals(1, views(WebView.class).size());

        click("复制回答");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the stored answer text, which the status says keeps the
        // raw LaTeX.
        assertEquals(a.aiAnswerText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制（含原始 LaTeX）", a.statusView.getText().toString());

        click("切换到词典");
        click("清除对话");
        waitFor(() -> !a.saving);
        // Clearing removes the question from both the screen and storage.
        assertFalse(text().contains("问：") || stored().has("aiQuestion"));
        assertTrue(text().contains("词典\n") && text().contains("查词"));
        views(EditText.class).get(0).setText("photosynthesis");
        click("查词");
        waitFor(() -> !a.aiBusy);
        // Switching mode persists aiMode as "dictionary", and the lookup returns a non-empty
        // answer.
        assertEquals("dictionary", stored().optString("aiMode"));
        assertFalse(a.aiAnswerText.isEmpty());
    }

    @Test
    public void opensShelfBooksLocalTextBrowserAndProbe() throws Exception {
        signIn();
        tab(4);
        click("阅读书架");
        click("刷新书架");
        waitFor(() -> !a.syncing && text().contains("星河夜读"));
        assertEquals("书架已更新", a.statusView.getText().toString());
        // Drains earlier starts, so the next intent checked is the book opened by the click.
        while (nextStarted() != null) { }
        click("星河夜读");
        Intent book = nextStarted();
        assertEquals(ReaderActivity.class.getName(), book.getComponent().getClassName());
        // The shelf's book opens ReaderActivity with its id, while the local TXT entry passes
        // bookId "local".
        assertEquals("b1", book.getStringExtra("bookId"));
        click("本机 TXT");
        assertEquals("local", nextStarted().getStringExtra("bookId"));
        click("返回");
        click("浏览器");
        assertEquals(BrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
        click("设置");
        click("兼容性测试");
        // The compatibility test entry opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
