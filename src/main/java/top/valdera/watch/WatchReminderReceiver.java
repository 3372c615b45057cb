/*
 * Delivers scheduled reminder notifications off the main thread: onReceive keeps the broadcast
 * alive with goAsync and hands context, intent and pending result to a BackgroundTask on one
 * shared executor. deliverReminder checks the marker and scheduled time, requires a stored
 * session, notification permission, enabled notifications and an unblocked channel, skips markers
 * already listed as delivered, then posts and passes the marker to ReminderQueueUpdater. Outcomes
 * go to the reminder-health preferences: deliveryError for blocked permission or channel or any
 * exception, lastNotificationAt on success, deliveryWarning for low channel importance.
 */
package top.valdera.watch;

import app.reader.BackgroundTask;
import app.reader.NotificationHelper;
import app.reader.ReminderQueueUpdater;
import app.reader.SecureStore;
import app.util.math.AppUtilsKt;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchReminderReceiver extends BroadcastReceiver {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final PendingResult result = goAsync();
        executor.execute(new BackgroundTask(this, context, intent, result));
    }

    /**
     * A return inside the try leaves the method at once, so neither the error record nor the
     * closing health update runs for those cases.
     */
    public static void deliverReminder(Context context, Intent intent) {
        boolean delivered = false;
        Throwable error = null;
        try {
            String marker = intent.getStringExtra("marker");
            if (marker == null) return;
            long scheduledAt = intent.getLongExtra("scheduledAt", 0L);
            long now = System.currentTimeMillis();
            // Only accepts 5 seconds before to 10 minutes after the scheduled time: scheduled at
            // 12:00:00 works from 11:59:55 through 12:10:00; a missing extra reads as 0 and is
            // rejected.
            if (scheduledAt <= 0L || now < scheduledAt - 5_000L
                    || now - scheduledAt > 10L * 60L * 1000L) {
                return;
            }

            SecureStore store = new SecureStore(context, "watch-v1");
            if (store.getSession() == null) return;
            // POST_NOTIFICATIONS is a runtime permission from API 33; without it the failure is
            // recorded and nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                context.getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                        .edit()
                        .putString("deliveryError", "系统通知权限已关闭")
                        .apply();
                return;
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // From API 24 this also catches the user turning off all notifications for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !manager.areNotificationsEnabled()) {
                context.getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                        .edit()
                        .putString("deliveryError", "系统通知权限已关闭")
                        .apply();
                return;
            }
            // A marker already in the stored delivered array is not posted again; a missing array
            // counts as empty.
            JSONArray delivered2 = store.getData().optJSONArray("delivered");
            if (delivered2 == null) delivered2 = new JSONArray();
            boolean duplicate = false;
            for (int i = 0; i < delivered2.length(); i++) {
                if (marker.equals(delivered2.optString(i))) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) return;

            // Re-creating an existing channel does not override the importance the user set, so
            // the lookup below reports what the user chose.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.prepareChannels();
                NotificationChannel channel = NotificationHelper.createWatchRemindersChannel();
                NotificationHelper.enableVibration(channel);
                notificationManager.createNotificationChannel(channel);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel existing = NotificationHelper.getWatchRemindersChannel(notificationManager);
                if (existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    context.getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                            .edit()
                            .putString("deliveryError", "上下课通知通道已在系统中关闭")
                            .apply();
                    return;
                }
            }
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? NotificationHelper.createWatchRemindersBuilder(context)
                    : new Notification.Builder(context);
            PendingIntent notificationIntent = PendingIntent.getActivity(context,
                    0, new Intent(context, WatchActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Before channels, PRIORITY_HIGH is what lets the notification pop up; from API 26 the
            // channel importance decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            // marker.hashCode() is the notification id, so re-posting one marker replaces its
            // notification; the vibration pattern waits 0 ms, buzzes 200, pauses 100, buzzes 200.
            notificationManager.notify(marker.hashCode(), builder
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setContentIntent(notificationIntent)
                    .setVibrate(new long[]{0L, 200L, 100L, 200L})
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
            // delivered is set right after posting, so an exception in the queue update or later
            // steps still reaches the closing block, which keeps that error.
            delivered = true;
            store.updateData(new ReminderQueueUpdater(marker, 0));
            context.getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("lastNotificationAt", System.currentTimeMillis())
                    .apply();
            // Only class: markers start the guard service, and only when settings are absent or
            // reminderGuard is missing or true; failures there are swallowed so delivery still
            // counts as clean.
            if (marker.startsWith("class:")) {
                JSONObject settings = store.getData().optJSONObject("settings");
                if (settings == null || settings.optBoolean("reminderGuard", true)) {
                    try { AppUtilsKt.setGuardServiceRunning(context, true); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            error = t;
        }
        if (error != null) {
            context.getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                    .edit()
                    .putString("deliveryError", error.getMessage() == null
                            ? error.getClass().getSimpleName() : error.getMessage())
                    .apply();
        }
        if (!delivered) return;

        NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.getWatchRemindersChannel(
                        context.getSystemService(NotificationManager.class))
                : null;
        // Without a channel, including before API 26, importance defaults to 3,
        // IMPORTANCE_DEFAULT, which counts as not silent.
        int importance = channel != null ? channel.getImportance() : 3;
        SharedPreferences.Editor editor = context
                .getSharedPreferences("reminder-health", Context.MODE_PRIVATE)
                .edit();
        // A delivery clears the previous error, unless a later step recorded one above. A channel
        // below importance 3 leaves a warning instead.
        if (error == null) editor.remove("deliveryError");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && importance < 3) {
            editor.putString("deliveryWarning", "系统通知通道为静默级别，可能不振动或弹出")
                    .apply();
        } else {
            editor.remove("deliveryWarning").apply();
        }
    }
}
