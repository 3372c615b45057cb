/*
 * Kotlin Function0 whose invoke runs one of two steps on a WatchActivity, chosen by mode. Mode 0
 * hands a new DeferredTask in mode 1 to saveDraftThenRun, so the second step runs through that
 * call. Any other mode builds a FocusTask from the current time and the shared IntRef, passes it
 * to the auth store's updateData, and then calls ReminderPlanner.scheduleReminders. Both paths
 * return Unit.
 */
package app.reader;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class DeferredTask implements Function0 {
    public final int mode;
    public final WatchActivity activity;
    /**
     * This same IntRef goes unchanged into the follow-up task and then into FocusTask, so both
     * steps share one holder.
     */
    public final kotlin.jvm.internal.Ref.IntRef callback;

    public DeferredTask(final WatchActivity activity, final kotlin.jvm.internal.Ref.IntRef callback, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {

        Object b1 = Unit.INSTANCE;
        kotlin.jvm.internal.Ref.IntRef func = this.callback;
        WatchActivity watchActivity = this.activity;
        switch (this.mode) {
            default: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                WatchActivity watchActivity2 = watchActivity;
                long nowMillis = System.currentTimeMillis();
                kotlin.jvm.internal.Ref.IntRef b = func;
                FocusTask first = new FocusTask(nowMillis, b);
                watchActivity2.getAuthStore().updateData(first);
                ReminderPlanner.scheduleReminders(watchActivity2);
                return b1;
            }
            case 0:
                int DEFAULT_INDEX = WatchActivity.DEFAULT_INDEX;
                WatchActivity activity = watchActivity;
                activity.saveDraftThenRun(new DeferredTask(activity, func, 1));
        }


        return b1;
    }
}
