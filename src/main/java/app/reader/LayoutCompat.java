/*
 * Static helper that turns on line spacing from fallback fonts for a StaticLayout.Builder; that
 * builder method exists only from API 28.
 */
package app.reader;

import android.text.StaticLayout;

public abstract class LayoutCompat {

    public static void enableFallbackSpacing(StaticLayout.Builder builder) {
        builder.setUseLineSpacingFromFallbacks(true);
    }
}
