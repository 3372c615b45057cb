/*
 * Serves two unrelated update paths chosen by variant. Variant 0 is called once per streamed AI
 * text fragment: it appends to a shared StringBuilder, posts the text to the UI at most every 350
 * ms and persists it at most every 1400 ms through ActionHandler variant 4, using LongRef fields
 * to remember the last times across calls. Variant 1 is passed to the auth store to append one
 * operation to the stored queue, capped at 200 entries. JSON checked exceptions leave through
 * rethrow.
 */
package app.reader;

import android.os.SystemClock;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class OperationEnqueuer implements Function1 {
    public final int variant;
    public final Object first;
    public final Serializable second;
    public final Object third;
    public final Serializable fourth;
    public final String fifth;

    /**
     * The StringBuilder and both LongRefs are shared with the caller and mutated across calls; the
     * times are elapsedRealtime milliseconds.
     */
    public OperationEnqueuer(StringBuilder answer, kotlin.jvm.internal.Ref.LongRef lastShown, WatchActivity watchActivity, kotlin.jvm.internal.Ref.LongRef lastSaved, String requestId) {
        this.variant = 0;
        this.first = answer;
        this.second = lastShown;
        this.third = watchActivity;
        this.fourth = lastSaved;
        this.fifth = requestId;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            Unit unit = Unit.INSTANCE;
            switch (variant) {
                case 0: {
                    String delta = (String) obj;
                    int ignored = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(delta, "delta");
                    StringBuilder answer = (StringBuilder) first;
                    answer.append(delta);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    kotlin.jvm.internal.Ref.LongRef shown = (kotlin.jvm.internal.Ref.LongRef) second;
                    WatchActivity watchActivity = (WatchActivity) third;
                    // Throttles UI updates: with the last display at 1000, a fragment at 1200 is
                    // only appended, while one at 1400 is shown and resets the mark to 1400.
                    if (elapsedRealtime - shown.element >= 350L) {
                        shown.element = elapsedRealtime;
                        String text = answer.toString();
                        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                        // The full text so far is posted through runOnUiThread, not just the new
                        // fragment.
                        watchActivity.runOnUiThread(new TaskRunnable(watchActivity, text, 6));
                    }
                    kotlin.jvm.internal.Ref.LongRef saved = (kotlin.jvm.internal.Ref.LongRef) fourth;
                    // Persisting is throttled separately; ActionHandler variant 4 rejects the
                    // write when the stored request id no longer matches requestId.
                    if (elapsedRealtime - saved.element >= 1400L) {
                        watchActivity.getAuthStore().updateData(new ActionHandler(fifth, answer, 4));
                        saved.element = elapsedRealtime;
                    }
                    return unit;
                }
                default: {
                    JSONObject json = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(json, "it");
                    JSONArray queue = json.optJSONArray("queue");
                    if (queue == null) {
                        queue = new JSONArray();
                    }
                    // Throws before appending, so a full queue is left unchanged.
                    if (queue.length() >= 200) {
                        throw new IllegalStateException("待同步操作过多，请先同步");
                    }
                    // createdAt uses wall-clock time, unlike the elapsedRealtime values in variant
                    // 0.
                    queue.put(new JSONObject().put("operationId", fifth).put("kind", (String) first).put("targetId", (String) second).put("version", (String) fourth).put("createdAt", System.currentTimeMillis()).put("details", (JSONObject) third));
                    json.put("queue", queue);
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The fields are assigned out of name order: second holds targetId, third the details and
     * fourth the version.
     */
    public OperationEnqueuer(String operationId, String kind, String targetId, String version, JSONObject details) {
        this.variant = 1;
        this.fifth = operationId;
        this.first = kind;
        this.second = targetId;
        this.fourth = version;
        this.third = details;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
