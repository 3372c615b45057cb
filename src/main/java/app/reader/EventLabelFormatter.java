/*
 * Turns one schedule entry into a display label that ends with the time left until the entry's
 * endsAt. The entry is a JSONObject with title, startsAt, endsAt and, in the second layout,
 * location. The mode picks the layout, and startMillis is the moment the remaining time is
 * measured from. The activity supplies formatTime for clock times and formatDuration for the gap.
 */
package app.reader;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import top.valdera.watch.WatchActivity;

public final class EventLabelFormatter implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final WatchActivity activity;
    public final long startMillis;

    public EventLabelFormatter(WatchActivity activity, long startMillis, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.startMillis = startMillis;
    }

    @Override
    public final Object invoke(Object obj) {
        long startMillis = this.startMillis;
        WatchActivity activity = this.activity;
        int mode = this.mode;
        JSONObject jSONObject = (JSONObject) obj;
        // Mode 0 gives a compact label with title and times on one line. Every other mode puts the
        // title on its own line and appends the location after the times.
        switch (mode) {
            case 0:
                int i = WatchActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                String optString = jSONObject.optString("title");
                Long valueOf = startMillis;
                String str = "\n距下课 ";

                StringBuilder sb = new StringBuilder();
                sb.append(optString);
                sb.append(" · ");
                sb.append(activity.formatTime(jSONObject.optLong("startsAt")));
                sb.append("–");
                sb.append(activity.formatTime(jSONObject.optLong("endsAt")));
                sb.append(str);
                // Remaining time is endsAt minus startMillis: endsAt 5,400,000 with startMillis
                // 3,600,000 passes 1,800,000 to formatDuration. An entry without endsAt reads as
                // 0, so the gap is negative.
                sb.append(WatchActivity.formatDuration(jSONObject.optLong("endsAt") - valueOf));
                return sb.toString();
            default:
                int j = WatchActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(jSONObject, "it");
                Long valueOf2 = startMillis;
                String str2 = "\n距下课 ";

                StringBuilder sb2 = new StringBuilder();
                sb2.append(jSONObject.optString("title"));
                sb2.append("\n");
                sb2.append(activity.formatTime(jSONObject.optLong("startsAt")));
                sb2.append("–");
                sb2.append(activity.formatTime(jSONObject.optLong("endsAt")));
                sb2.append(" · ");
                sb2.append(jSONObject.optString("location"));
                sb2.append(str2);
                sb2.append(WatchActivity.formatDuration(jSONObject.optLong("endsAt") - valueOf2));
                return sb2.toString();
        }
    }
}
