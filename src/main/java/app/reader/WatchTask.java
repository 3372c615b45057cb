/*
 * Runnable for WatchActivity work, chosen by kind. Kinds 0 and 2 read the auth store's data, and
 * kind 2 first reloads and reschedules reminders. Both wrap the data or the failure and pass it
 * through runOnUiThread to ServiceCallback, tagged 2 or 1 so the callback can tell the two apart.
 * Kind 1 and any other kind scroll the main ScrollView to its bottom.
 */
package app.reader;

import android.widget.ScrollView;

import top.valdera.watch.WatchActivity;

import kotlin.Result;

public final class WatchTask implements Runnable {
    public final int kind;
    public final WatchActivity activity;

    public WatchTask(WatchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        WatchActivity target = this.activity;
        switch (this.kind) {
            case 0: {
                int n = WatchActivity.DEFAULT_INDEX;
                Object e;
                try {
                    // A throwable is caught and wrapped as Result.Failure, so the callback always
                    // runs and gets either the data or the failure.
                    e = target.getAuthStore().getData();
                } catch (Throwable throwable) {
                    e = new Result.Failure(throwable);
                }
                target.runOnUiThread(new ServiceCallback(target, e, 2));
                return;
            }
            case 1: {
                ScrollView scroll = target.scroll;
                // 130 is View.FOCUS_DOWN, so fullScroll jumps to the bottom of the content.
                scroll.fullScroll(130);
                return;
            }
            case 2: {
                int n = WatchActivity.DEFAULT_INDEX;
                Object e;
                try {
                    // A failure in any of these three steps skips the rest, and the callback gets
                    // Result.Failure instead of data.
                    ReminderPlanner.reloadReminders(target);
                    ReminderPlanner.scheduleReminders(target);
                    e = target.getAuthStore().getData();
                } catch (Throwable throwable) {
                    e = new Result.Failure(throwable);
                }
                target.runOnUiThread(new ServiceCallback(target, e, 1));
                return;
            }
            default: {
                ScrollView scroll = target.scroll;
                scroll.fullScroll(130);
                return;
            }
        }
    }
}
