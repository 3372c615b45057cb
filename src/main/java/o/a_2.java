package o;

import kotlin.jvm.functions.Function0;

/** A Function0 whose call is named b(); invoke() hands on to it. */
public interface a_2 extends Function0 {
    Object b();

    @Override
    default Object invoke() {
        return b();
    }
}
