/*
 * Creates the app's three notification channels and the builders for them, keyed by the channel
 * ids compatibility, reminder-guard and watch-reminders. Each builder factory repeats the id
 * string used by its channel factory, so renaming one id means changing both places. The
 * reminder-guard channel has low importance and the other two have high importance.
 */
package app.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import top.valdera.watch.ReminderGuardService;

public abstract class NotificationHelper {
    public static Notification.Builder createCompatibilityBuilder(Context context) {
        return new Notification.Builder(context, "compatibility");
    }

    public static Notification.Builder createReminderGuardBuilder(ReminderGuardService service) {
        return new Notification.Builder(service, "reminder-guard");
    }

    public static NotificationChannel createCompatibilityChannel() {
        return new NotificationChannel("compatibility", "兼容性验证", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getWatchRemindersChannel(NotificationManager nm) {
        // NotificationManager returns null here when the watch-reminders channel has not been
        // created yet.
        return nm.getNotificationChannel("watch-reminders");
    }

    public static void prepareChannels() {
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the
        // platform stops it.
        context.startForegroundService(intent);
    }

    public static Notification.Builder createWatchRemindersBuilder(Context context) {
        return new Notification.Builder(context, "watch-reminders");
    }

    public static NotificationChannel createReminderGuardChannel() {
        return new NotificationChannel("reminder-guard", "后台提醒守护", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createWatchRemindersChannel() {
        return new NotificationChannel("watch-reminders", "课表与学习提醒", NotificationManager.IMPORTANCE_HIGH);
    }
}
