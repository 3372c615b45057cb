/*
 * Does broadcast follow-up work on an executor thread, then releases the broadcast with
 * pendingResult.finish(). Kind 0, for boot, reschedules all reminders and records any failure in
 * "reminder-health". It then stamps bootAt and checks the stored alarmAt: a future time is
 * re-armed, and a past one is cleared and marked alarmMissed. Kind 1, for reminder restore, only
 * reschedules reminders and ignores errors. Both branches work through the application context.
 */
package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;

import top.valdera.watch.BootReceiver;
import top.valdera.watch.ReminderRestoreReceiver;

import kotlin.Result;
import kotlin.Unit;

import app.util.math.AppUtilsKt;


public final class ReceiverWork implements Runnable {
    public final int kind;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    /**
     * Boot variant (kind 0). The receiver argument only selects the overload and is not stored.
     */
    public ReceiverWork(Context context, BootReceiver receiver, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 0;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    /**
     * Restore variant (kind 1). The receiver argument only selects the overload and is not stored.
     */
    public ReceiverWork(ReminderRestoreReceiver receiver, BroadcastReceiver.PendingResult pendingResult, Context context) {
        this.kind = 1;
        this.pendingResult = pendingResult;
        this.context = context;
    }

    @Override
    public final void run() {
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        Context context = this.context;
        switch (this.kind) {
            case 0: {
                ExecutorService executor = BootReceiver.executor;
                // outcome starts as Unit and stays Unit on success. Only a failure in the alarm
                // step below replaces it, and the reschedule check also uses the Unit value as its
                // success marker.
                Object outcome = Unit.INSTANCE;
                try {
                    Context applicationContext = context.getApplicationContext();
                    Object restored;
                    try {
                        ReminderPlanner.scheduleReminders(applicationContext);
                        restored = outcome;
                    } catch (Throwable throwable) {
                        restored = new Result.Failure(throwable);
                    }
                    Throwable error = AppUtilsKt.exceptionOrNull(restored);
                    if (error != null) {
                        SharedPreferences.Editor editor = applicationContext.getSharedPreferences("reminder-health", 0).edit().putBoolean("guardError", true);
                        String message = error.getMessage();
                        // The stored message gets a fixed prefix in front of the error text or
                        // class name.
                        editor.putString("lastError", "\u91cd\u542f\u540e\u6062\u590d\u63d0\u9192\u5931\u8d25\uff1a".concat(message == null ? error.getClass().getSimpleName() : message)).apply();
                    }
                    // commit() writes synchronously, so bootAt is saved before finish() releases
                    // the broadcast.
                    ReminderPlanner.alarmPrefs(applicationContext).edit().putLong("bootAt", System.currentTimeMillis()).commit();
                    // A missing alarmAt reads as 0, which matches neither branch below.
                    long alarmAt = ReminderPlanner.alarmPrefs(applicationContext).getLong("alarmAt", 0L);
                    // Example with now = 1000: an alarmAt of 5000 is re-armed, an alarmAt of 500
                    // is cleared and marked missed, and 0 does nothing.
                    if (alarmAt > System.currentTimeMillis()) {
                        try {
                            ReminderPlanner.scheduleAlarm(applicationContext, alarmAt);
                        } catch (Throwable throwable) {
                            outcome = new Result.Failure(throwable);
                        }
                        if (AppUtilsKt.exceptionOrNull(outcome) != null) {
                            // A failed re-arm is flagged in the separate "probe" preferences, not
                            // in reminder-health.
                            applicationContext.getSharedPreferences("probe", 0).edit().putBoolean("bootRescheduleFailed", true).commit();
                        }
                    } else if (alarmAt > 0L) {
                        // The alarm time passed while the device was off
                        ReminderPlanner.alarmPrefs(applicationContext).edit().remove("alarmAt").putBoolean("alarmMissed", true).commit();
                    }
                } finally {
                    // The finally ensures the broadcast is released even if scheduling or a
                    // preference write throws. Without it the broadcast would stay pending.
                    pendingResult.finish();
                }
                return;
            }
            default: {
                ExecutorService executor = ReminderRestoreReceiver.executor;
                try {
                    Context applicationContext = context.getApplicationContext();
                    ReminderPlanner.scheduleReminders(applicationContext);
                } catch (Throwable throwable) {
                    // Best effort; errors are ignored
                }
                // This is not inside a finally, but the catch above absorbs every throwable from
                // the try, so finish is still reached.
                pendingResult.finish();
                return;
            }
        }
    }
}
