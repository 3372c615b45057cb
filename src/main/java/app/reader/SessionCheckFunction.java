/*
 * Updates a records object only while its session still belongs to the expected device id. invoke
 * receives the current records. Mode 0 stores the payload under readerBooks, and any other mode
 * replaces session with the payload's own session object. If the session is missing or its
 * deviceId differs, an IllegalStateException is thrown before any write, and the records are left
 * unchanged.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class SessionCheckFunction implements Function1 {
    public final int mode;
    public final String deviceId;
    public final JSONObject payload;

    public SessionCheckFunction(String s, JSONObject object, int i) {
        this.mode = i;
        this.deviceId = s;
        this.payload = object;
    }

    @Override public final Object invoke(Object o) {
        try {
            Unit unit = Unit.INSTANCE;
            JSONObject payload = this.payload;
            String profile = this.deviceId;
            // The argument must be a JSONObject, or this cast fails before the check.
            JSONObject localRecords = (JSONObject) o;
            switch (mode) {
                case 0: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    JSONObject session = localRecords.optJSONObject("session");
                    String s = session != null ? session.optString("deviceId") : null;
                    // areEqual treats two nulls as equal, so a null expected id matches records
                    // that have no session.
                    if (!Intrinsics.areEqual(s, profile)) {
                        throw new IllegalStateException("\u8d26\u53f7\u5df2\u6539\u53d8");
                    }
                    localRecords.put("readerBooks", payload);
                    return unit;
                }
                default: {
                    JSONObject session = localRecords.optJSONObject("session");
                    String s = session != null ? session.optString("deviceId") : null;
                    if (!Intrinsics.areEqual(s, profile)) {
                        throw new IllegalStateException("\u8d26\u53f7\u5df2\u6539\u53d8\uff0c\u672c\u6b21\u8bf7\u6c42\u5df2\u505c\u6b62");
                    }
                    // getJSONObject throws when the payload has no session, and that error escapes
                    // after the device check has already passed.
                    localRecords.put("session", payload.getJSONObject("session"));
                    return unit;
                }
            }
        } catch (Throwable error) {
            // Any error, including a checked JSONException from put, reaches the caller as the
            // same object, without being wrapped.
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
