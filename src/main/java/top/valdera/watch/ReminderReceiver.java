/*
 * Handles the test alarm by posting a fixed lock-screen notification through ReminderPlanner, then
 * clearing the pending alarm time and recording when it fired and whether posting succeeded.
 */
package top.valdera.watch;

import app.reader.ReminderPlanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean posted = ReminderPlanner.postNotification(context,
                "锁屏提醒测试：请确认是否按时振动");
        // commit writes synchronously, so the record is stored before onReceive returns.
        ReminderPlanner.alarmPrefs(context).edit()
                .remove("alarmAt")
                .putLong("alarmFiredAt", System.currentTimeMillis())
                .putBoolean("notificationPosted", posted)
                .commit();
    }
}
