package f;

import kotlin.Result;

/** A successful result holding value; a(outcome) gives the failure's exception, or null. */
public final class c_2 {
    public final Object value;

    public c_2(Object value) {
        this.value = value;
    }

    public static Throwable a(Object outcome) {
        return outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
    }
}
