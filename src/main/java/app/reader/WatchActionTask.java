/*
 * Runs one watch-screen action chosen by kind when invoked with no argument. When invoked with one
 * argument, it instead sets the plans page and redraws the agenda. Most kinds switch pages or
 * redraw on the WatchActivity; others call the sync server, edit the stored state, or schedule a
 * test reminder. Edits to stored state read the data, change it and write it back while holding
 * SecureStore.LOCK. Results are Unit or a short status string, and any thrown exception leaves
 * unchanged through sneakyThrow, so callers must handle failed server calls and permission checks.
 */
package app.reader;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.math.AppUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import top.valdera.watch.MainActivity;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;
import top.valdera.watch.WatchReminderReceiver;

public final class WatchActionTask implements Function0, Function1 {

    public final int kind;
    public final WatchActivity watch;
    public WatchActionTask(WatchActivity watch, int kind) { this.kind = kind; this.watch = watch; }

    /**
     * Ignores kind; page must be a boxed Integer, or the unboxing cast throws.
     */
    @Override public Object invoke(Object page) { int value = (int) page; watch.plansPage=value; watch.showAgenda(); return Unit.INSTANCE; }

    @Override public Object invoke() { try { switch (kind) {
        // Passing a boxed Integer removes the value 2 itself; on a List, an int argument would
        // instead remove by position.
        case 0: case 1: case 2: case 3: watch.currentPage="settings"; watch.renderedSections.remove(Integer.valueOf(2)); watch.showSettings(); return Unit.INSTANCE;
        case 4: {
            // The session is read first; with no session, the device id passed on is null.
            JSONObject session=watch.getAuthStore().getSession(), data=watch.getSyncEngine().callWithAuthRetry("reader/list",new JSONObject(),null);
            String cachedDevice=session!=null?session.optString("deviceId"):null;
            watch.getAuthStore().updateData(new SessionCheckFunction(cachedDevice, data, 0));
            return "\u4e66\u67b6\u5df2\u66f4\u65b0";
        }
        case 5: watch.openPage("agenda"); return Unit.INSTANCE;
        case 6: watch.currentPage=null; watch.renderPage(false); return Unit.INSTANCE;
        case 7: {
            JSONObject p = watch.getSyncEngine().request("pair/create",new JSONObject().put("name",Build.MODEL).put("platform","android"),null,false);
            SecureStore store = watch.getAuthStore();
            // Holding the shared lock across the read and the write keeps another locked update
            // from landing between them and being overwritten.
            synchronized (SecureStore.LOCK) {
                JSONObject data = store.getData();
                data.put("pair", p);
                store.writeState(data);
            }
            return "\u4e8c\u7ef4\u7801\u5df2\u521b\u5efa";
        }
        case 8: watch.getAuthStore().updateData(new RecordTransform(14)); return Unit.INSTANCE;
        // Cycles the filter 0, 1, 2, 0 and restarts the list at page 0.
        case 9: watch.agendaFilter = (watch.agendaFilter + 1) % 3; watch.plansPage = 0; watch.showAgenda(); return Unit.INSTANCE;
        case 10: watch.switchTab(1); return Unit.INSTANCE;
        case 11: watch.showPlans(); return Unit.INSTANCE;
        case 12: watch.getAuthStore().updateData(new RecordTransform(16)); return Unit.INSTANCE;
        case 13: watch.currentPage=null; watch.renderPage(false); return Unit.INSTANCE;
        case 14: return saveStopwatch();
        case 16: watch.syncIfSignedIn(); return Unit.INSTANCE;
        case 17: watch.getAuthStore().updateData(new RecordTransform(15)); return Unit.INSTANCE;
        case 18: {
            // schedules a test reminder 15 seconds from now
            Context context = watch;
            // Three checks run in turn: the helper's overall notification check, the runtime
            // permission on API 33 and later, and the app-level switch on API 24 and later.
            // Failing any of them throws with a message for the user.
            if (!AppUtilsKt.systemNotificationsEnabled(context)) {
                throw new IllegalStateException("\u8bf7\u5148\u542f\u7528\u7cfb\u7edf\u901a\u77e5");
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (sdk < 24 || notificationManager.areNotificationsEnabled()) {
                    long triggerAt = System.currentTimeMillis() + 15000;
                    // Fixed request codes with FLAG_UPDATE_CURRENT make a repeated test reuse the
                    // same PendingIntents. Scheduling again therefore replaces the earlier pending
                    // test alarm instead of adding a second one.
                    PendingIntent showIntent = PendingIntent.getActivity(context, 3011,
                            new Intent(context, WatchActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                    // For example, a current time of 5000 gives triggerAt 20000 and the marker
                    // "test:20000".
                    String marker = "test:" + triggerAt;
                    PendingIntent broadcast = PendingIntent.getBroadcast(context, 3998,
                            new Intent(context, WatchReminderReceiver.class)
                            .putExtra("title", "\u540e\u53f0\u901a\u77e5\u6d4b\u8bd5\u6210\u529f")
                            .putExtra("body", "\u5e94\u7528\u5173\u95ed\u540e\u7cfb\u7edf\u4ecd\u80fd\u5524\u9192\u63d0\u9192")
                            .putExtra("marker", marker).putExtra("scheduledAt", triggerAt), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Without the exact-alarm permission on API 31 and later, this falls back to
                    // an inexact wake-up alarm (type 0 is RTC_WAKEUP) that the system may delay.
                    // Otherwise, an alarm clock fires at the exact time, and tapping its indicator
                    // opens WatchActivity.
                    if (sdk >= 31 && !alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setAndAllowWhileIdle(0, triggerAt, broadcast);
                    } else {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showIntent), broadcast);
                    }
                    return Unit.INSTANCE;
                }
            }
            throw new IllegalStateException("\u8bf7\u5148\u5141\u8bb8\u5e94\u7528\u53d1\u9001\u901a\u77e5");
        }
        case 19: return clearFocus();
        // Server logout errors are ignored, so signing out still cancels reminders and clears the
        // local store when offline.
        case 20: WatchActivity act=watch; try { act.getSyncEngine().callWithAuthRetry("logout",new JSONObject(),null); }catch(Throwable ignored){} ReminderPlanner.cancelReminders(act);act.getAuthStore().clear();return "\u5df2\u9000\u51fa";
        case 21: watch.syncIfSignedIn();  return Unit.INSTANCE;
        case 22: watch.showCue(); return Unit.INSTANCE;
        case 23: watch.showCountdowns(); return Unit.INSTANCE;
        case 24: watch.showSettings(); return Unit.INSTANCE;
        case 25: watch.showOperations(); return Unit.INSTANCE;
        // The pending count is 0 when the state has no queue array.
        case 26: AlertDialog.Builder builder = new AlertDialog.Builder((Context)watch).setTitle("\u6027\u80fd\u4e0e\u540c\u6b65\u72b6\u6001");int renderCount=watch.renderCount;int updateCount=watch.updateCount;long lastRenderMillis=watch.lastRenderMillis;JSONArray array=watch.state.optJSONArray("queue");builder.setMessage("页面构建 "+renderCount+" 次"+"\n"+"缓存切换 "+updateCount+" 次"+"\n"+"最近构建 "+lastRenderMillis+"ms"+"\n"+"长列表每页 12 条"+"\n"+"待同步 "+(array!=null?array.length():0)+" 条"+"\n"+"同步不阻止切换。构建时间不代表实际帧率。").setPositiveButton("\u5173\u95ed", null).show();return Unit.INSTANCE;
        case 27: watch.startActivity(new Intent((Context)watch, MainActivity.class));return Unit.INSTANCE;
        // Confirming runs WatchDialogListener kind 2, which runs kind 20 of this class through
        // runSync.
        case 28: AlertDialog.Builder builder2 = new AlertDialog.Builder((Context)watch).setMessage("\u6e05\u9664\u672c\u673a\u8d26\u53f7\u6570\u636e\uff1f\u672a\u540c\u6b65\u64cd\u4f5c\u5c06\u4e22\u5931\u3002\u79bb\u7ebf\u9000\u51fa\u540e\u8bf7\u5728\u7f51\u9875\u64a4\u9500\u8bbe\u5907\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u9000\u51fa", new WatchDialogListener(watch,2));builder2.show();return Unit.INSTANCE;
        // Any kind not matched above opens the reader with the local book.
        default: watch.startActivity(new Intent((Context)watch, ReaderActivity.class).putExtra("bookId", "local")); return Unit.INSTANCE;
     } } catch (Throwable thrown) { throw sneakyThrow(thrown); }
    }

    /**
     * Stores the elapsed time and start time under "stopwatch", replacing any earlier value.
     */
    private Object saveStopwatch() throws JSONException {
        SecureStore store = watch.getAuthStore();
        synchronized (SecureStore.LOCK) {
            JSONObject data = store.getData();
            data.put("stopwatch", new JSONObject().put("elapsed", watch.stopwatchElapsed).put("startedAt", watch.stopwatchStartedAt));
            store.writeState(data);
        }
        return Unit.INSTANCE;
    }

    private Object clearFocus() {
        SecureStore store = watch.getAuthStore();
        synchronized (SecureStore.LOCK) {
            JSONObject data = store.getData();
            data.remove("focus");
            store.writeState(data);
        }
        // Runs after the lock is released and the state without focus has been written.
        ReminderPlanner.scheduleReminders(watch);
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
