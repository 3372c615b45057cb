/*
 * Sizes the reader's text box, header and footer whenever the observed view changes size. It
 * reserves an inset at the top and the bottom. On a round screen it fits the text box as a
 * rectangle inside the circle; on a square screen it uses fixed fractions of the view. It then
 * writes FrameLayout.LayoutParams into the activity's root, header and footer views, each of which
 * must already be set.
 */
package app.reader;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import top.valdera.watch.ReaderActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;


public final class ReaderLayoutListener implements android.view.View.OnLayoutChangeListener {
    public final ReaderActivity reader;

    public ReaderLayoutListener(final ReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public final void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {

        ReaderActivity rd = this.reader;
        int i = ReaderActivity.DEFAULT_FLAG;
        int vw = right - left;
        int vh = bottom - top;
        // Skips zero-sized layouts and passes where width and height are unchanged, so a move that
        // keeps the same size does nothing.
        if (vw<=0 || vh<=0 || (vw == (oldRight - oldLeft) && vh == (oldBottom - oldTop))) {
            return;
        }

        Resources resources = rd.getResources();
        Pair size;

        boolean round = resources.getConfiguration().isScreenRound();

        // Larger of the footer and header insets
        int inset = Math.max(rd.dp(44) + (round ? (int) (vh * 0.04f) : 0), rd.dp(24) + (round ? (int) (vh * 0.07f) : rd.dp(8)));
        kotlin.text.Regex CHAPTER_PATTERN = ChapterPattern.CHAPTER_PATTERN;
        int margin = rd.dp(3);

        // Height left between the two insets, floored at 1 so a small view never yields a zero or
        // negative height.
        int textHeight = Math.max(1, vh - inset*2);
        if (round) {
            // Fit the text box inside the round screen's circle
            double min = Math.min(vw, vh);
            // Radius of the usable circle, pulled in by the 3dp margin and floored at 1 below.
            double radius = min / 2.0d - margin;
            if (radius < 1.0d) {
                radius = 1.0d;
            }

            // Width starts at 72% of the shorter side, capped at the diameter; a shorter side of
            // 200 with radius 97 gives min(144, 194) = 144.
            int boxWidth = Math.min((int) (min * 0.72d), (int) (radius * 2d));
            if (boxWidth < 1) {
                boxWidth = 1;
            }

            // Chord height for width boxWidth is 2*sqrt(radius² - (boxWidth/2)²); with radius 100 and
            // boxWidth 144 it is 138.
            double halfHeightSquared = radius * radius - (boxWidth * boxWidth) / 4d;

            // The floor at 1 keeps sqrt defined when the box is as wide as the circle.
            if (halfHeightSquared < 1.0d) {
                halfHeightSquared = 1.0d;
            }
            int chordHeight = (int) (2d * Math.sqrt(halfHeightSquared));

            int boxHeight = Math.min(chordHeight, textHeight);
            // When the inset limit makes the box shorter than the chord, the width is recomputed
            // as the chord width at that height, which is wider. With radius 100 and boxHeight 120
            // this is 2*sqrt(10000-3600) = 160.
            if (boxHeight < chordHeight) {
                double halfWidthSquared = (radius * radius) - ((boxHeight * boxHeight) / 4d);

                if (halfWidthSquared < 1.0d) {
                    halfWidthSquared = 1.0d;
                }
                boxWidth = (int) (2d * Math.sqrt(halfWidthSquared));
            }
            size = new Pair(boxWidth, boxHeight);
        } else {
            // Square screens use 94% of the width, and 78% of the height capped by the
            // inset-limited height.
            Integer boxWidth = (int) (vw * 0.94f);
            Integer boxHeight = Math.min((int) (vh * 0.78f), textHeight);
            size = new Pair(boxWidth, boxHeight);
        }
        View root = rd.rootLayout;
        // Kotlin lateinit check: an unset root, header or footer view throws
        // UninitializedPropertyAccessException rather than a NullPointerException.
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // The text box is centred; the header sits at the top and the footer at the bottom.
        root.setLayoutParams(new FrameLayout.LayoutParams(((Number) size.getFirst()).intValue(), ((Number) size.getSecond()).intValue(), Gravity.CENTER));


        // Header and footer width is half the shorter side on round screens, and otherwise the
        // view width less 24dp.
        int width = (!round) ? vw - rd.dp(24) : (int) (Math.min(vw, vh) * 0.5f);

        FrameLayout.LayoutParams b3 = new FrameLayout.LayoutParams(width, rd.dp(24), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams params = b3;
        // Top margin equals the header term of the inset computed above, so the 24dp header fills
        // the band reserved at the top.
        params.topMargin = round ? (int) (vh * 0.07f) : rd.dp(8);

        View header = rd.headerView;
        if (header == null) {
            Intrinsics.throwUninitializedPropertyAccessException("header");
            throw null;
        }
        header.setLayoutParams(params);
        FrameLayout.LayoutParams b4 = new FrameLayout.LayoutParams(width, rd.dp(44), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params = b4;
        // Bottom margin matches the footer term of the inset: 4% of the height on round screens
        // and none otherwise.
        params.bottomMargin = round ? (int) (vh * 0.04f) : 0;

        View footer = rd.footerView;
        if (footer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("footer");
            throw null;
        } else {
            footer.setLayoutParams(params);
        }
    }
}
