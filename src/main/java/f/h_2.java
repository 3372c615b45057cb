package f;

import kotlin.Unit;

/** Holds the Unit value under the name a. */
public final class h_2 {
    public static final Unit a = Unit.INSTANCE;

    private h_2() {
    }
}
