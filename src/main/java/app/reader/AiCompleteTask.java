package app.reader;

import android.os.SystemClock;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

/**
 * Writes the final AI answer and marks it complete.
 */
public final class AiCompleteTask implements o.l_2 {
    public final String deviceId;
    public final String requestId;
    public final String answer;
    public final String question;
    public final String mode;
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
    public final Object a(Object obj) {
        try {
            JSONObject json = (JSONObject) obj;
            int ignored = WatchActivity.DEFAULT_INDEX;
            p.d_2.e(json, "it");
            JSONObject session = json.optJSONObject("session");
            // Throws instead of writing when the account changed since the request began.
            if (!p.d_2.a(session != null ? session.optString("deviceId") : null, this.deviceId)) {
                throw new IllegalStateException("账号已改变");
            }
            // A newer question has taken over, so this stale answer is discarded.
            if (!p.d_2.a(json.optString("aiRequestId"), this.requestId)) {
                throw new IllegalStateException("AI 请求已被新问题替换");
            }
            // startedAt must come from elapsedRealtime. The elapsed time is truncated to whole
            // seconds, so 12,900 ms is stored as 12.
            json.put("aiAnswer", this.answer).put("aiQuestion", this.question).put("aiMode", this.mode).put("aiStatus", "complete").put("aiElapsed", (SystemClock.elapsedRealtime() - this.startedAt) / 1000);
            return f.h_2.a;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
