package g;

import java.util.Map;

import f.a_2;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Map helpers handing on to kotlin.collections.MapsKt. */
public final class t_2 {
    private t_2() {
    }

    public static int V(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static Map W(a_2... pairs) {
        Pair[] converted = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            converted[i] = new Pair(pairs[i].b, pairs[i].c);
        }
        return MapsKt.mapOf(converted);
    }

    public static Map X(Iterable pairs) {
        return MapsKt.toMap(pairs);
    }
}
