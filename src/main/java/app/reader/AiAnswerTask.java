/*
 * Runs one AI request on a background thread and then reports its outcome on the UI thread, using
 * one Runnable class in two modes. The mode-0 instance records the request in the activity's auth
 * store and makes a streaming "ai" call through the sync engine. The call's listener shares the
 * aiAnswer builder, and on success the final text is stored. On any failure the stored answer is
 * marked interrupted, keeping what the builder holds. Mode 0 then posts a mode-1 instance with the
 * outcome, the re-read state and the builder, which clears the busy flag, updates state and status
 * text, shows the answer and re-enables the send button.
 */
package app.reader;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import app.util.math.AppUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class AiAnswerTask implements Runnable {
    /**
     * 0 selects the request step, which the first constructor builds; the second constructor sets
     * 1, and run treats every value other than 0 as the UI step.
     */
    public final int mode;
    public final WatchActivity activity;
    /**
     * Mode 0: sent as the request's "prompt" value and passed to both store updates. Mode 1: this
     * request's id, compared with the stored aiRequestId.
     */
    public final String requestId;
    /**
     * Mode 0: the string sent as "mode". Mode 1: the outcome, either the stored state JSONObject
     * or a kotlin.Result.Failure.
     */
    public final Object prompt;
    /**
     * Mode 0: a key passed to the store updates. Mode 1: the state read after the request, or null
     * if that read failed.
     */
    public final Object previousRecord;
    /**
     * Mode 0: the request id string matched against the stored aiRequestId and handed to the
     * listener. Mode 1: the StringBuilder with the answer received so far.
     */
    public final Object answerBuffer;

    /**
     * recordId, cacheKey and imageUrl are stored in requestId, previousRecord and answerBuffer, so
     * the field names do not describe them in this mode.
     */
    public AiAnswerTask(WatchActivity activity, String recordId, String prompt, String cacheKey, String imageUrl) {
        this.mode = 0;
        this.activity = activity;
        this.requestId = recordId;
        this.prompt = prompt;
        this.previousRecord = cacheKey;
        this.answerBuffer = imageUrl;
    }

    /**
     * Only the request step creates this, passing the outcome, the re-read state, the request id
     * and the partial-answer builder.
     */
    public AiAnswerTask(WatchActivity activity, Object serverChallenge, JSONObject fallbackRecord, String response, StringBuilder aiAnswer) {
        this.mode = 1;
        this.activity = activity;
        this.prompt = serverChallenge;
        this.previousRecord = fallbackRecord;
        this.requestId = response;
        this.answerBuffer = aiAnswer;
    }

    @Override
    public final void run() {
        // JSON calls declare checked exceptions; they are rethrown unchanged.
        try {
            switch (this.mode) {
                case 0: {
                    final WatchActivity activity = this.activity;
                    final String recordId = this.requestId;
                    final String prompt = (String) this.prompt;
                    final String cacheKey = (String) this.previousRecord;
                    final String imageUrl = (String) this.answerBuffer;
                    int i = WatchActivity.DEFAULT_INDEX;
                    // startTime comes from the monotonic elapsed-realtime clock, so wall-clock
                    // changes do not affect it; it is also recorded through AiCompleteTask.
                    final long startTime = SystemClock.elapsedRealtime();
                    // Mutable holders shared with the listener: cacheSavedAt starts at 0 and
                    // aiLastSavedAt at the start time.
                    kotlin.jvm.internal.Ref.LongRef cacheSavedAt = new kotlin.jvm.internal.Ref.LongRef();
                    final kotlin.jvm.internal.Ref.LongRef aiLastSavedAt = new kotlin.jvm.internal.Ref.LongRef();
                    aiLastSavedAt.element = startTime;
                    StringBuilder aiAnswer = new StringBuilder();
                    Object obj;
                    // Any throwable from here to the final read becomes a Result.Failure instead
                    // of leaving run: a failed store update, a call error, or a reply without
                    // "text".
                    try {
                        activity.getAuthStore().updateData(new AiRequestHandler(cacheKey, recordId, prompt, imageUrl));
                        WatchApiClient syncEngine = activity.getSyncEngine();
                        // requestId goes in under "prompt" and the prompt field under "mode"; the
                        // stream and math_format values are the same for every request.
                        JSONObject requestBody = new JSONObject().put("prompt", recordId).put("mode", prompt).put("stream", true).put("math_format", "latex-v1");
                        Intrinsics.checkNotNullExpressionValue(requestBody, "put(...)");
                        // The listener gets the same aiAnswer builder and both timestamp holders,
                        // so on failure the builder holds whatever the listener has put there.
                        OperationEnqueuer listener = new OperationEnqueuer(aiAnswer, cacheSavedAt, activity, aiLastSavedAt, imageUrl);
                        // The call returns only when finished; getString throws if "text" is
                        // absent, which sends control to the failure path.
                        String aiAnswerText = syncEngine.callWithAuthRetry("ai", requestBody, listener).getString("text");
                        Intrinsics.checkNotNullExpressionValue(aiAnswerText, "getString(...)");
                        // On success the final text is stored and obj becomes the whole stored
                        // state, from which mode 1 reads "aiAnswer".
                        activity.getAuthStore().updateData(new AiCompleteTask(cacheKey, imageUrl, aiAnswerText, recordId, prompt, startTime));
                        obj = activity.getAuthStore().getData();
                    } catch (Throwable th) {
                        obj = new kotlin.Result.Failure(th);
                    }
                    if (obj instanceof kotlin.Result.Failure) {
                        // Keep the partial answer in the stored state; failures here are ignored.
                        try {
                            SecureStore authStore = activity.getAuthStore();
                            // Read, change and write happen under SecureStore.LOCK so no other
                            // holder of that lock can write in between. The state is written back
                            // even when the ids differ, unchanged in that case.
                            synchronized (SecureStore.LOCK) {
                                JSONObject currentState = authStore.getData();
                                int cachedRequest = WatchActivity.DEFAULT_INDEX;
                                // Only a stored entry whose aiRequestId matches this request is
                                // overwritten; another request's stored answer is left as it is.
                                if (Intrinsics.areEqual(currentState.optString("aiRequestId"), imageUrl)) {
                                    currentState.put("aiAnswer", aiAnswer.toString()).put("aiStatus", "interrupted");
                                }
                                authStore.writeState(currentState);
                            }
                        } catch (Throwable unused) {
                        }
                    }
                    Object latest;
                    // The state is re-read even after success; on failure mode 1 uses it to decide
                    // whether the saved partial answer belongs to this request.
                    try {
                        latest = activity.getAuthStore().getData();
                    } catch (Throwable th) {
                        latest = new kotlin.Result.Failure(th);
                    }
                    JSONObject jSONObject2;
                    if (!(latest instanceof kotlin.Result.Failure)) {
                        jSONObject2 = (JSONObject) latest;
                    } else {
                        jSONObject2 = null;
                    }

                    // All view work is handed to the UI thread, and this step ends here.
                    activity.runOnUiThread(new AiAnswerTask(activity, obj, jSONObject2, imageUrl, aiAnswer));
                    return;
                }
                default: {
                    WatchActivity activity2 = this.activity;
                    // aiBusy is cleared before the destroyed check, so the flag resets even when
                    // no view is updated.
                    activity2.aiBusy = false;
                    if (activity2.isDestroyed()) {
                        return;
                    }
                    Object obj2 = this.prompt;
                    // On success the returned state becomes pendingState, and its "aiAnswer" is
                    // shown both as the text and as the raw answer.
                    if (!(obj2 instanceof kotlin.Result.Failure)) {
                        JSONObject jSONObject3 = activity2.pendingState = (JSONObject) obj2;
                        activity2.aiStreamText = "";
                        activity2.statusMessage = "回答已保存";
                        String string = jSONObject3.optString("aiAnswer");
                        Intrinsics.checkNotNullExpressionValue(string, "optString(...)");
                        activity2.showAiAnswer(string, string, activity2.isNearBottom());
                    }
                    Throwable a3 = AppUtilsKt.exceptionOrNull(obj2);
                    if (a3 != null) {
                        JSONObject jSONObject4 = (JSONObject) this.previousRecord;
                        String optString = jSONObject4 != null ? jSONObject4.optString("aiRequestId") : null;
                        String str = this.requestId;
                        String str2;
                        // If the re-read state still belongs to this request, its stored answer is
                        // shown and that state is adopted. Otherwise the builder's text goes into
                        // the activity's own state, and pendingState gets a separate copy through
                        // a toString and parse round trip. A null re-read state gives a null id,
                        // so it takes the builder branch.
                        if (Intrinsics.areEqual(optString, str)) {
                            str2 = jSONObject4.optString("aiAnswer");
                        } else {
                            str2 = ((StringBuilder) this.answerBuffer).toString();
                        }
                        if (Intrinsics.areEqual(jSONObject4 != null ? jSONObject4.optString("aiRequestId") : null, str)) {
                            activity2.pendingState = jSONObject4;
                        } else {
                            activity2.state.put("aiAnswer", str2).put("aiStatus", "interrupted");
                            activity2.pendingState = new JSONObject(activity2.state.toString());
                        }
                        activity2.aiStreamText = "";
                        activity2.statusMessage = "AI 未完成，已保留收到的内容：" + a3.getMessage();
                        // The displayed text gets a fixed interruption note after two newlines,
                        // while the second argument stays the plain received answer.
                        String str3 = str2 + "\n\n回复已中断，已保留收到的内容。";
                        Intrinsics.checkNotNull(str2);
                        activity2.showAiAnswer(str3, str2, activity2.isNearBottom());
                    }
                    // Both checks read the same sendButton field: it is re-enabled and relabelled
                    // by aiMode, with "dictionary" choosing the first label.
                    View view = activity2.sendButton;
                    if (view != null) {
                        view.setEnabled(true);
                    }
                    TextView textView = activity2.sendButton;
                    if (textView != null) {
                        textView.setText(Intrinsics.areEqual(activity2.aiMode, "dictionary") ? "查词" : "发送问题");
                    }
                    activity2.refreshStatus();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it: the cast to T is
     * unchecked and erased, so the same object is thrown. It never returns; the caller's throw
     * only satisfies the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
