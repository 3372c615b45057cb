package t;

import kotlin.text.StringsKt;

/** String replace handing on to kotlin.text.StringsKt. */
public final class n {
    private n() {
    }

    public static String W(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
