/*
 * Background work for ReminderGuardService. Kind 0, from the one-argument constructor, re-arms the
 * alarm and reschedules reminders once and ignores any failure. Kind 1 is the heartbeat that
 * TickRunner hands to the service executor every minute. While a session exists and the
 * reminderGuard setting is on, it keeps the alarm armed, fully resyncs reminders at most every
 * five minutes, and records its health in "reminder-health" preferences. Otherwise it stops the
 * service.
 */
package app.reader;

import android.content.SharedPreferences;

import org.json.JSONObject;

import top.valdera.watch.ReminderGuardService;

import kotlin.Result;
import kotlin.Unit;

import app.util.math.AppUtilsKt;


public final class GuardTask implements Runnable {
    public final int kind;
    public final ReminderGuardService service;

    /**
     * This overload selects the heartbeat branch, kind 1. The runner argument is not kept.
     */
    public GuardTask(TickRunner runner, ReminderGuardService service) {
        this.kind = 1;
        this.service = service;
    }

    public GuardTask(ReminderGuardService service) {
        this.kind = 0;
        this.service = service;
    }

    @Override
    public final void run() {
        ReminderGuardService target = this.service;
        switch (this.kind) {
            case 0: {
                int n = ReminderGuardService.DEFAULT_FLAGS;
                try {
                    ReminderPlanner.ensureAlarm(target);
                    ReminderPlanner.scheduleReminders(target);
                } catch (Throwable throwable) {
                    // Best effort; errors are ignored
                }
                return;
            }
            default: {
                Object outcome;
                try {
                    // A new store is opened on every heartbeat, so a changed session or setting
                    // takes effect on the next run.
                    SecureStore store = new SecureStore(target, "watch-v1");
                    if (store.getSession() != null) {
                        JSONObject settings = store.getData().optJSONObject("settings");
                        // A missing settings object counts as enabled, and so does a missing
                        // reminderGuard key, which defaults to true.
                        if (settings == null || settings.optBoolean("reminderGuard", true)) {
                            long l = System.currentTimeMillis();
                            ReminderPlanner.ensureAlarm(target);
                            // Full resync at most every five minutes
                            if (l - target.lastSyncAt > 300000L) {
                                ReminderPlanner.scheduleReminders(target);
                                target.lastSyncAt = l;
                            }
                            // A successful heartbeat clears the error flag and message that the
                            // failure path below writes.
                            target.getSharedPreferences("reminder-health", 0).edit().putLong("lastHeartbeatAt", l).putBoolean("guardError", false).remove("lastError").apply();
                        } else {
                            target.stopSelf();
                        }
                    } else {
                        target.stopSelf();
                    }
                    outcome = Unit.INSTANCE;
                } catch (Throwable throwable) {
                    outcome = new Result.Failure(throwable);
                }
                // A throwable from any step in the try, including stopSelf or the store, is
                // recorded as guardError. Its message is stored, or the exception's simple class
                // name when the message is null.
                Throwable throwable = AppUtilsKt.exceptionOrNull(outcome);
                if (throwable != null) {
                    SharedPreferences.Editor editor = target.getSharedPreferences("reminder-health", 0).edit().putBoolean("guardError", true);
                    String message = throwable.getMessage();
                    editor.putString("lastError", message == null ? throwable.getClass().getSimpleName() : message).apply();
                }
                return;
            }
        }
    }
}
