/*
 * Kotlin Function1 that stores one of five sleep latency values into the settings object of the
 * JSONObject it receives, chosen by the index given at construction.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


public final class SleepLatencySetter implements Function1 {
    public final int index;

    public SleepLatencySetter(int index) {
        this.index = index;

    }

    @Override
    public final Object invoke(final Object data) {
        try {
            int[] temp;
            final JSONObject jp = (JSONObject) data;

            int defaultIndex = WatchActivity.DEFAULT_INDEX;


            // Index 0 to 4 maps to 0, 15, 30, 45 or 60, so index 2 stores 30; any other index
            // throws ArrayIndexOutOfBoundsException.
            temp = new int[]{0, 15, 30, 45, 60};
            Intrinsics.checkNotNullParameter(jp, "data");
            JSONObject s = jp.optJSONObject("settings");
            // A missing settings object is created and attached by the put below; an existing one
            // keeps its other keys.
            if (s == null) {
                s = new JSONObject();
            }
            s.put("sleepLatency", temp[this.index]);
            jp.put("settings", s);
            return Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
