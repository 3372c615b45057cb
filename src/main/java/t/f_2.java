package t;

import java.util.List;

import kotlin.text.StringsKt;

/** String helpers handing on to kotlin.text.StringsKt. */
public final class f_2 {
    private f_2() {
    }

    public static boolean Y(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean a0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String b0(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static String d0(String text, int n) {
        return StringsKt.take(text, n);
    }

    public static CharSequence e0(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static List g0(CharSequence text, CharSequence other) {
        return StringsKt.zip(text, other);
    }
}
