/*
 * Runnable that applies the result of a background step to a WatchActivity, with mode choosing the
 * handling: 0 after a save, 1 after a sync, and any other mode after a load that then starts
 * networking or pairing. The result is either a JSONObject or a kotlin.Result.Failure, and
 * AppUtilsKt.exceptionOrNull pulls the Throwable out of a failure. Each branch skips its UI work
 * when the activity is destroyed. Exceptions thrown inside run, checked ones included, leave
 * through the generic rethrow helper unchanged.
 */
package app.reader;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

import app.util.math.AppUtilsKt;

import top.valdera.watch.ReminderGuardService;
import top.valdera.watch.WatchActivity;

import kotlin.Unit;


public final class ServiceCallback implements Runnable {

    public final int mode;

    public final WatchActivity activity;

    /**
     * Either a JSONObject or a kotlin.Result.Failure; each branch casts it to JSONObject only when
     * it is not a Failure.
     */
    public final Object result;

    public ServiceCallback(WatchActivity activity, Object result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;

    }


    @Override
    public final void run() {
        try {
            Object r = result;
            WatchActivity watchActivity = activity;
            switch (this.mode) {
                case 0:
                    // saving is cleared before the destroyed check, so the flag resets even when
                    // the activity is gone.
                    watchActivity.saving = false;
                    if (!watchActivity.isDestroyed()) {
                        // Any result that is not a Failure is cast to JSONObject and kept as
                        // pendingState.
                        boolean saved = !(result instanceof kotlin.Result.Failure);
                        if (saved) {
                            watchActivity.pendingState = (JSONObject) result;
                            watchActivity.statusMessage = "\u672c\u673a\u5df2\u8bb0\u5f55";
                        }
                        // A non-null Throwable from AppUtilsKt.exceptionOrNull overrides the status message set
                        // above.
                        Throwable t = AppUtilsKt.exceptionOrNull(r);
                        if (t != null) {
                            watchActivity.statusMessage = "\u672a\u4fdd\u5b58\uff1a" + t.getMessage();
                        }

                        // renderPage(true) runs whether or not the save failed.
                        watchActivity.renderPage(true);
                        // If pendingSyncRefresh is set and no sync is running, the flag is cleared
                        // before syncIfSignedIn, so the follow-up sync starts only once.
                        if (watchActivity.pendingSyncRefresh && !watchActivity.syncing) {
                            watchActivity.pendingSyncRefresh = false;
                            watchActivity.syncIfSignedIn();
                        }
                    }
                    return;
                case 1:
                    // syncQueued is cleared before the destroyed check, as saving is in mode 0.
                    watchActivity.syncQueued = false;
                    if (!watchActivity.isDestroyed()) {
                        // Breaking out of this labelled block skips the rest of the setup but
                        // still reaches the failure check that follows it.
                        settingsApplied:
                        {
                            if (!(result instanceof kotlin.Result.Failure)) {
                                JSONObject last = (JSONObject) result;
                                JSONObject settings = watchActivity.state;
                                // A result without a settings object stores an empty one, so state
                                // always ends up with a settings entry.
                                JSONObject optJSONObject = last.optJSONObject("settings");
                                if (optJSONObject == null) {
                                    optJSONObject = new JSONObject();
                                }
                                settings.put("settings", optJSONObject);
                                Object obj;
                                SharedPreferences setupPrefs;
                                try {
                                    int defaultState = ReminderGuardService.DEFAULT_FLAGS;

                                    JSONObject jp2 = watchActivity.state.optJSONObject("settings");
                                    // The guard service is turned on when settings are missing,
                                    // when reminderGuard is absent, or when it is true. A throw
                                    // here is captured as a Failure and does not leave run.
                                    AppUtilsKt.setGuardServiceRunning(watchActivity, jp2 == null || jp2.optBoolean("reminderGuard", true));
                                    obj = Unit.INSTANCE;
                                } catch (Throwable finalObj) {
                                    obj = new kotlin.Result.Failure(finalObj);
                                }

                                // A guard-service failure only sets a status message; the reminder
                                // setup below still goes ahead.
                                if (AppUtilsKt.exceptionOrNull(obj) != null) {
                                    watchActivity.statusMessage = "\u540e\u53f0\u5b88\u62a4\u672a\u542f\u52a8\uff0c\u8bf7\u6253\u5f00\u63d0\u9192\u8bbe\u7f6e\u68c0\u67e5\u6743\u9650";
                                    watchActivity.refreshStatus();
                                }

                                // Setting pendingRender here makes a later sync result skip these
                                // prompts while the flag stays true.
                                if (!watchActivity.pendingRender && watchActivity.started) {

                                    watchActivity.pendingRender = true;
                                    setupPrefs = watchActivity.getSharedPreferences("reminder-setup", Context.MODE_PRIVATE);
                                    notificationsReady:
                                    {
                                        // Notification readiness is checked only on API 33 and up.
                                        // Inside this block the two inner SDK checks always pass,
                                        // so the break happens exactly when the permission is
                                        // granted and notifications are enabled.
                                        if (Build.VERSION.SDK_INT >= 33) {
                                            if (Build.VERSION.SDK_INT < 33 || watchActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                                NotificationManager manager = watchActivity.getSystemService(NotificationManager.class);
                                                if (Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled()) {
                                                    break notificationsReady;
                                                }
                                            }
                                            // When notifications are not ready, the settings
                                            // screen opens only while notificationAsked is unset
                                            // in the reminder-setup preferences. That path leaves
                                            // the block and skips the exact-alarm prompt for this
                                            // run.
                                            if (!setupPrefs.getBoolean("notificationAsked", false)) {
                                                setupPrefs.edit().putBoolean("notificationAsked", true).apply();
                                                AppUtilsKt.openNotificationSettings(watchActivity);
                                                break settingsApplied;
                                            }
                                        }
                                    }
                                    // The exact-alarm dialog is shown only while exactAsked is
                                    // unset, and that flag is written before the dialog is shown.
                                    if (!AppUtilsKt.canScheduleExactAlarm(watchActivity) && !setupPrefs.getBoolean("exactAsked", false)) {
                                        setupPrefs.edit().putBoolean("exactAsked", true).apply();
                                        AppUtilsKt.showExactAlarmDialog(watchActivity);
                                    }
                                }
                            }
                        }
                        // Checked on the original result, so a failed sync sets this message;
                        // successful results also reach this point, but exceptionOrNull returns
                        // null for them.
                        Throwable obj2 = AppUtilsKt.exceptionOrNull(r);
                        if (obj2 != null) {
                            watchActivity.statusMessage = "\u63d0\u9192\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u6253\u5f00\u63d0\u9192\u8bbe\u7f6e\u91cd\u8bd5";
                            watchActivity.refreshStatus();
                        }
                    }
                    return;
            }

            Object requestFailure = result;
            int i = WatchActivity.DEFAULT_INDEX;
            WatchActivity watchActivity3 = activity;
            if (!watchActivity3.isDestroyed()) {
                if (!(requestFailure instanceof kotlin.Result.Failure)) {
                    watchActivity3.pendingState = (JSONObject) requestFailure;
                }
                Throwable requestFailure1 = AppUtilsKt.exceptionOrNull(requestFailure);

                if (requestFailure1 != null) {
                    watchActivity3.statusMessage = "\u672c\u673a\u7f13\u5b58\u8bfb\u53d6\u5931\u8d25\uff1a" + requestFailure1.getMessage();
                }

                watchActivity3.renderPage(true);
                // With a session, network setup and a sync start; without one, pairing is
                // attempted instead.
                if (watchActivity3.hasSession) {
                    watchActivity3.startNetworkInit();
                    watchActivity3.syncIfSignedIn();
                } else {
                    watchActivity3.maybeStartPairing();
                }
            }
        } catch (Throwable undeclared) {
            // The original Throwable is thrown unchecked, so a checked exception such as
            // JSONException leaves run unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
