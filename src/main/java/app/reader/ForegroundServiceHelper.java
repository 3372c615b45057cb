/*
 * Marks a notification builder so its foreground-service notification is shown at once instead of
 * being deferred.
 */
package app.reader;

import android.app.Notification;

public abstract class ForegroundServiceHelper {
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
