/*
 * Callbacks for a focus timer that share one millis value whose meaning changes by use. With
 * variant 1 the one-argument invoke writes a new "focus" object to the stored JSON; with other
 * variants it turns a running focus into a "focus" operation in the queue and removes the "focus"
 * entry, so the start must have happened first. The no-argument invoke schedules a reminder millis
 * from now after checking that notifications are allowed. JSON checked exceptions leave through
 * rethrow.
 */
package app.reader;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import top.valdera.watch.MainActivity;
import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


/**
 * In invoke(Object), variant 1 starts a focus session and other variants save it to the queue. invoke() ignores
 * variant and schedules a reminder.
 */
public final class FocusTask implements Function0, Function1 {
    public final int variant;
    /**
     * Start time in variant 1, completion time when saving, and delay from now when scheduling the
     * reminder.
     */
    public final long millis;
    public final Object target;

    /**
     * The IntRef holds the planned length in minutes.
     */
    public FocusTask(long millis, kotlin.jvm.internal.Ref.IntRef target) {
        this.variant = 1;
        this.millis = millis;
        this.target = target;
    }

    public FocusTask(Object target, long millis, int variant) {
        this.variant = variant;
        this.target = target;
        this.millis = millis;
    }

    @Override
    public final Object invoke() {
        int ignored = MainActivity.DEFAULT_PAGE;
        MainActivity mainActivity = (MainActivity) target;
        // Throws instead of scheduling when notifications cannot be shown.
        if (!ReminderPlanner.canNotify(mainActivity)) {
            throw new IllegalStateException("请先开启通知");
        }
        ReminderPlanner.scheduleAt(mainActivity, System.currentTimeMillis() + millis);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Unit unit = Unit.INSTANCE;
            switch (variant) {
                case 1: {
                    JSONObject json = (JSONObject) obj;
                    int ignored = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(json, "it");
                    JSONObject focus = new JSONObject().put("id", UUID.randomUUID().toString()).put("startedAt", millis);
                    kotlin.jvm.internal.Ref.IntRef minutes = (kotlin.jvm.internal.Ref.IntRef) target;
                    // Multiplying by 60000L keeps the sum in long; 25 minutes from a start of
                    // 1,000,000 gives planned 1,500,000 and endsAt 2,500,000.
                    json.put("focus", focus.put("planned", minutes.element * 60000L).put("endsAt", minutes.element * 60000L + millis).put("paused", false));
                    return unit;
                }
                default: {
                    JSONObject json = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(json, "data");
                    JSONObject focus = json.optJSONObject("focus");
                    String focusId = focus != null ? focus.optString("id") : null;
                    JSONObject started = (JSONObject) target;
                    // A missing focus or one with another id is refused; since a successful save
                    // removes "focus", a second save of the same session fails here.
                    if (!Intrinsics.areEqual(focusId, started.optString("id"))) {
                        throw new IllegalStateException("本次专注已保存");
                    }
                    JSONArray queue = json.optJSONArray("queue");
                    if (queue == null) {
                        queue = new JSONArray();
                    }
                    // The queue is capped at 200 entries; reaching the cap throws before anything
                    // is added.
                    if (queue.length() >= 200) {
                        throw new IllegalStateException("请先同步待提交记录");
                    }
                    // The focus id doubles as the operation id; targetId and version are left
                    // empty for this kind.
                    JSONObject operation = new JSONObject().put("operationId", started.getString("id")).put("kind", "focus").put("targetId", "").put("version", "").put("createdAt", millis);
                    JSONObject details = new JSONObject();
                    long planned = started.optLong("planned");
                    long remaining;
                    // A paused session keeps its stored remaining time; a running one computes
                    // endsAt minus completion time, never below zero.
                    if (started.optBoolean("paused")) {
                        remaining = started.optLong("remaining");
                    } else {
                        remaining = started.optLong("endsAt") - millis;
                        if (remaining < 0L) {
                            remaining = 0L;
                        }
                    }
                    long millisPerSecond = 1000;
                    // Planned minus remaining gives seconds actually spent: 1,500,000 planned with
                    // 300,000 remaining gives 1200; a negative result is stored as 0.
                    int durationSeconds = (int) ((planned - remaining) / millisPerSecond);
                    queue.put(operation.put("details", details.put("durationSeconds", durationSeconds < 0 ? 0 : durationSeconds).put("startedAt", started.optLong("startedAt")).put("completedAt", millis).put("plannedSeconds", started.optLong("planned") / millisPerSecond)));
                    json.put("queue", queue);
                    // Removing "focus" ends the session so the id check above refuses any repeat.
                    json.remove("focus");
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
