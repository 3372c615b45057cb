package o;

import kotlin.jvm.functions.Function1;

/** A Function1 whose call is named a(x); invoke(x) hands on to it. */
public interface l_2 extends Function1 {
    Object a(Object value);

    @Override
    default Object invoke(Object value) {
        return a(value);
    }
}
