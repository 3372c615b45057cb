/*
 * Keeps a foreground service running with an ongoing notification that opens WatchActivity, and
 * posts a TickRunner to the main-thread handler. Each start command rebuilds the channel and
 * notification, re-enters the foreground state, records the start time and re-posts guardTask.
 * Removing the app's task hands a GuardTask to the service's executor, and onDestroy removes
 * pending ticks and shuts the executor down.
 */
package top.valdera.watch;

import app.reader.ForegroundServiceHelper;
import app.reader.GuardTask;
import app.reader.NotificationHelper;
import app.reader.ServiceNotifier;
import app.reader.TickRunner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReminderGuardService extends Service {
    public static final int DEFAULT_FLAGS = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TickRunner guardTask = new TickRunner(this, 1);

    public long lastSyncAt;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from API 26; older versions skip channel creation and use a plain
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.prepareChannels();
            manager.createNotificationChannel(NotificationHelper.createReminderGuardChannel());
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.createReminderGuardBuilder(this)
                : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundServiceHelper.applyForegroundBehavior(builder);
        }
        // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31; FLAG_UPDATE_CURRENT reuses
        // the one PendingIntent for request code 0.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent(this, WatchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("上下课通知守护中")
                .setContentText("关闭界面仍会提醒 · 点击查看权限和测试")
                .setContentIntent(activity)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceNotifier.startForeground(this, notification);
        } else {
            startForeground(3010, notification);
        }
        // Same reminder-health preferences file that WatchReminderReceiver writes delivery errors
        // and times to.
        getSharedPreferences("reminder-health", MODE_PRIVATE)
                .edit()
                .putLong("guardStartedAt", System.currentTimeMillis())
                .apply();
        // Removing first means a repeated start leaves one pending post of guardTask, not two.
        handler.removeCallbacks(guardTask);
        handler.post(guardTask);
        // START_STICKY makes the system recreate a killed service and call onStartCommand again,
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        executor.execute(new GuardTask(this));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(guardTask);
        // shutdown still runs an already queued GuardTask but refuses new tasks.
        executor.shutdown();
        super.onDestroy();
    }
}
