/*
 * Holds a dark colour palette and builds rounded backgrounds scaled by screen density. styleButton
 * sets fixed sizing, font and padding on a Button. It then wraps a background from
 * createCardBackground, which delegates to createBackground, in a ripple.
 */
package app.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

import kotlin.jvm.internal.Intrinsics;


public final class ButtonStyles {
    public static final int BACKGROUND = Color.rgb(7, 11, 17);
    public static final int SURFACE = Color.rgb(21, 29, 40);
    public static final int TEXT_PRIMARY = Color.rgb(236, 241, 248);
    public static final int TEXT_SECONDARY = Color.rgb(151, 166, 186);
    public static final int ACCENT = Color.rgb(147, 190, 255);

    public static GradientDrawable createBackground(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is given in dp and converted to pixels; at density 2.0 a 20 dp radius becomes
        // 40 px.
        drawable.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
        // The border is one dp wide, truncated to whole pixels: density 2.75 gives 2 px, and
        // density 0.75 truncates to 0 and is raised to 1 px.
        int strokeWidth = (int)context.getResources().getDisplayMetrics().density;
        if (strokeWidth < 1) strokeWidth = 1;
        drawable.setStroke(strokeWidth, Color.rgb(36, 47, 62));
        return drawable;
    }

    public static GradientDrawable createCardBackground(Context context, int color, int flags) {
        // Bit 2 of flags overrides the caller's colour with SURFACE. The corner radius here is
        // always 20 dp.
        if ((flags & 2) != 0) color = SURFACE;
        return createBackground(context, color, 20);
    }

    public static void styleButton(Button button, boolean primary) {
        float dp = button.getResources().getDisplayMetrics().density;
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Sizes are in dp converted with the button's own density, so a 48 dp minimum height is 96
        // px at density 2.0.
        button.setMinHeight((int)(48 * dp));
        button.setTextSize(14.0f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? Color.rgb(12, 25, 44) : TEXT_PRIMARY);
        int horizontal = (int)(16 * dp);
        int vertical = (int)(10 * dp);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        // Clearing the tint list keeps a theme tint from recolouring the custom background set
        // below.
        button.setBackgroundTintList(null);
        android.content.res.ColorStateList rippleColor = android.content.res.ColorStateList.valueOf(Color.argb(45, 180, 205, 255));
        Context context = button.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // Flags 4 leave bit 2 clear (4 & 2 == 0), so the ACCENT or SURFACE colour chosen by
        // primary is kept.
        android.graphics.drawable.GradientDrawable background = createCardBackground(context, primary ? ACCENT : SURFACE, 4);
        button.setBackground(new android.graphics.drawable.RippleDrawable(rippleColor, background, null));
        // Removing the state list animator leaves the ripple as the only press feedback.
        button.setStateListAnimator(null);
    }
}
