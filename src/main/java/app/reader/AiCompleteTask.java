/*
 * Marks a streamed AI request as finished inside a stored JSONObject. It first checks that the
 * session's deviceId and the stored aiRequestId still match the captured values and throws
 * IllegalStateException otherwise, so a late completion cannot overwrite another account's data or
 * a newer request.
 */
package app.reader;

import android.os.SystemClock;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class AiCompleteTask implements Function1 {
    public final String deviceId;
    public final String requestId;
    public final String answer;
    public final String question;
    public final String mode;
    /**
     * Compared against SystemClock.elapsedRealtime, so it must be read from that same clock.
     */
    public final long startedAt;

    public AiCompleteTask(String deviceId, String requestId, String answer, String question, String mode, long startedAt) {
        this.deviceId = deviceId;
        this.requestId = requestId;
        this.answer = answer;
        this.question = question;
        this.mode = mode;
        this.startedAt = startedAt;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject json = (JSONObject) obj;
            int ignored = WatchActivity.DEFAULT_INDEX;
            Intrinsics.checkNotNullParameter(json, "it");
            JSONObject session = json.optJSONObject("session");
            // A missing session gives null, which never equals a non-null deviceId, so the update
            // is refused.
            if (!Intrinsics.areEqual(session != null ? session.optString("deviceId") : null, this.deviceId)) {
                throw new IllegalStateException("账号已改变");
            }
            if (!Intrinsics.areEqual(json.optString("aiRequestId"), this.requestId)) {
                throw new IllegalStateException("AI 请求已被新问题替换");
            }
            // Elapsed time is stored in whole seconds, truncated: a start 12,500 ms earlier gives
            // 12.
            json.put("aiAnswer", this.answer).put("aiQuestion", this.question).put("aiMode", this.mode).put("aiStatus", "complete").put("aiElapsed", (SystemClock.elapsedRealtime() - this.startedAt) / 1000);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
