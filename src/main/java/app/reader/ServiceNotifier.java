/*
 * Moves the reminder guard service to the foreground under notification id 3010, with the
 * special-use foreground service type.
 */
package app.reader;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import top.valdera.watch.ReminderGuardService;

public abstract class ServiceNotifier {
    public static void startForeground(ReminderGuardService reminderGuardService, Notification notification) {
        reminderGuardService.startForeground(3010, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
