/*
 * Kotlin Function1 that edits the JSONObject it is given in place, with the mode fixed at
 * construction. Mode 0 writes a paused or resumed copy of the held session under focus. Any other
 * mode strips a fixed set of keys and stores the held session under session. Neither mode modifies
 * the held session, because mode 0 builds its copy from the session's string form.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class SessionUpdater implements Function1 {
    public final int mode;
    public final JSONObject session;


    public SessionUpdater(JSONObject session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke(Object data) {
        try {
            JSONObject jp = (JSONObject) data;
            switch (this.mode) {
                default:
                    Intrinsics.checkNotNullParameter(jp, "it");
                    // remove ignores absent keys, so the same list works on any state object.
                    jp.remove("snapshot");
                    jp.remove("queue");
                    jp.remove("focus");
                    jp.remove("pair");
                    jp.remove("mfa");
                    jp.remove("delivered");
                    jp.remove("syncedAt");
                    jp.remove("aiAnswer");
                    jp.remove("aiQuestion");
                    jp.remove("aiElapsed");
                    jp.remove("aiStatus");
                    jp.remove("aiRequestId");
                    jp.remove("readerBooks");
                    jp.put("session", this.session);
                    return Unit.INSTANCE;
                case 0:
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    Intrinsics.checkNotNullParameter(jp, "it");
                    boolean paused = this.session.optBoolean("paused");
                    long now = System.currentTimeMillis();
                    // A paused session resumes with endsAt = now + remaining and paused false. A
                    // running one gets remaining = endsAt - now, floored at 0, and paused true;
                    // endsAt 10000 at now 7000 stores remaining 3000. Missing keys read as 0.
                    JSONObject focus = paused ? new JSONObject(this.session.toString()).put("endsAt", now + this.session.optLong("remaining")).put("paused", false) : new JSONObject(this.session.toString()).put("remaining", this.session.optBoolean("paused") ? this.session.optLong("remaining") : Math.max(0, this.session.optLong("endsAt") - now)).put("paused", true);
                    Intrinsics.checkNotNullExpressionValue(focus, "put(...)");
                    jp.put("focus", focus);
                    return Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
