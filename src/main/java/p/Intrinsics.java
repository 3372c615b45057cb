package p;

/** Null and equality checks handing on to kotlin.jvm.internal.Intrinsics: d_2's, and b. */
public final class Intrinsics extends d_2 {
    private Intrinsics() {
    }

    public static void b(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }
}
