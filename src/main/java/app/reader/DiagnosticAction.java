package app.reader;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.util.math.AppUtilsKt;
import top.valdera.watch.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The buttons of MainActivity, the compatibility probe, picked by code. A check with a pass or fail
 * outcome goes through MainActivity.runTest; codes 13 to 17 are those checks' bodies and throw on
 * failure. Code 4 is the HTTPS check, which runs on the activity's executor and posts its result
 * back through TaskRunnable 0.
 */
public final class DiagnosticAction implements Function0, Runnable {
    /** The probe's own store; it only ever holds random test text, never account data. */
    private static final String STORE_NAME = "probe-v1";

    public final int code;
    public final MainActivity activity;

    public DiagnosticAction(MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void run() {
        invoke();
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity main = this.activity;
        try {
            switch (code) {
                case 0:
                    // Schedules the alarm 5 minutes ahead; a reboot in between is re-armed by
                    // BootReceiver from the stored alarmAt.
                    main.runTest(new FocusTask(main, 5 * 60000L, 0));
                    return unit;
                case 1:
                    main.runTest(new DiagnosticAction(main, 13));
                    return unit;
                case 2:
                    main.runTest(new DiagnosticAction(main, 17));
                    return unit;
                case 3: {
                    // Shows the stored text itself, so it sets the status rather than using runTest.
                    String result;
                    try {
                        String text = new SecureStore(main, STORE_NAME).getData().optString("text");
                        result = text.isEmpty() ? "未通过：尚未写入测试文本" : "读取成功：" + text;
                    } catch (Throwable error) {
                        result = failure(error);
                    }
                    main.statusView.setText(result);
                    return unit;
                }
                case 4: {
                    // Background thread: any HTTP status means the TLS connection itself worked.
                    String result;
                    HttpsURLConnection connection = null;
                    try {
                        connection = (HttpsURLConnection) new URL(WatchApiClient.baseUrl()).openConnection();
                        connection.setConnectTimeout(12000);
                        connection.setReadTimeout(20000);
                        connection.setInstanceFollowRedirects(false);
                        result = "HTTPS 正常，HTTP " + connection.getResponseCode();
                    } catch (Throwable error) {
                        result = failure(error);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    main.runOnUiThread(new TaskRunnable(main, result, 0));
                    return unit;
                }
                case 5: {
                    SharedPreferences prefs = ReminderPlanner.alarmPrefs(main);
                    main.statusView.setText("待触发：" + time(prefs, "alarmAt")
                            + "\n已触发：" + time(prefs, "alarmFiredAt")
                            + (prefs.contains("notificationPosted")
                            ? (prefs.getBoolean("notificationPosted", false) ? "（已通知）" : "（通知未发出）") : "")
                            + "\n重启：" + time(prefs, "bootAt")
                            + (prefs.getBoolean("alarmMissed", false) ? "\n关机期间错过提醒" : "")
                            + (main.getSharedPreferences("probe", 0).getBoolean("bootRescheduleFailed", false)
                            ? "\n重启后重新安排失败" : ""));
                    return unit;
                }
                case 6:
                    // Adding 2 steps back one page in the three-page cycle.
                    main.page = (main.page + 2) % 3;
                    main.renderPage();
                    return unit;
                case 7:
                    main.page = (main.page + 1) % 3;
                    main.renderPage();
                    return unit;
                case 8:
                    main.statusView.setText("正在测试 HTTPS…");
                    main.executor.execute(new DiagnosticAction(main, 4));
                    return unit;
                case 9:
                    main.runTest(new DiagnosticAction(main, 14));
                    return unit;
                case 10:
                    main.runTest(new DiagnosticAction(main, 15));
                    return unit;
                case 11:
                    main.runTest(new DiagnosticAction(main, 16));
                    return unit;
                case 12:
                    main.runTest(new FocusTask(main, 60000L, 0));
                    return unit;
                case 13:
                    // alarmAt goes too, or a reboot would arm the cancelled alarm again.
                    main.getSystemService(AlarmManager.class).cancel(ReminderPlanner.probeIntent(main));
                    ReminderPlanner.alarmPrefs(main).edit().remove("alarmAt").commit();
                    return unit;
                case 14:
                    // On API 33+ without the permission this asks for it; otherwise it opens the
                    // notification settings.
                    AppUtilsKt.openNotificationSettings(main);
                    return unit;
                case 15:
                    if (!ReminderPlanner.postNotification(main, "立即通知测试：请确认是否振动")) {
                        throw new IllegalStateException("请先开启通知");
                    }
                    return unit;
                case 16:
                    // Only API 31 and later need the exact-alarm permission.
                    if (Build.VERSION.SDK_INT >= 31) {
                        main.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + main.getPackageName())));
                    }
                    return unit;
                default: {
                    // Writes random text and reads it back; a restart can then read it with code 3.
                    SecureStore store = new SecureStore(main, STORE_NAME);
                    String text = UUID.randomUUID().toString().substring(0, 8);
                    store.writeState(new JSONObject().put("text", text));
                    if (!text.equals(new SecureStore(main, STORE_NAME).getData().optString("text"))) {
                        throw new IllegalStateException("读回的文本不一致");
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // Checked org.json exceptions pass through unwrapped.
            throw rethrow(thrown);
        }
    }

    private static String failure(Throwable error) {
        String message = error.getMessage();
        return "未通过：" + (message == null ? error.getClass().getSimpleName() : message);
    }

    private static String time(SharedPreferences prefs, String key) {
        long at = prefs.getLong(key, 0L);
        return at <= 0L ? "无" : new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(at));
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
