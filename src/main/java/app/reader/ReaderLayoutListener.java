package app.reader;

import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.view.Gravity;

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
        // Ignores empty sizes and changes that keep the same width and height, so layout params
        // are not reset on every pass.
        if (vw<=0 || vh<=0 || (vw == (oldRight - oldLeft) && vh == (oldBottom - oldTop))) {
            return;
        }

        Resources resources = rd.getResources();
        Pair size;

        boolean l = resources.getConfiguration().isScreenRound();

        // Larger of the footer and header insets
        int hg = Math.max(rd.dp(44) + (l ? (int) (vh * 0.04f) : 0), rd.dp(24) + (l ? (int) (vh * 0.07f) : rd.dp(8)));
        kotlin.text.Regex CHAPTER_PATTERN = ChapterPattern.CHAPTER_PATTERN;
        int r = rd.dp(3);

        // Text height left after both insets, at least 1.
        int i6 = Math.max(1, vh - hg*2);
        if (l) {
            // Fit the text box inside the round screen's circle
            double min = Math.min(vw, vh);
            // Circle radius minus a 3dp margin, at least 1.
            double v10 = min / 2.0d - r;
            if (v10 < 1.0d) {
                v10 = 1.0d;
            }

            double v16 = 2d;

            // Width is the lesser of 72% of the short side and the diameter, at least 1.
            int dif = Math.min((int) (min * 0.72d), (int) (v10 * v16));
            if (dif < 1) {
                dif = 1;
            }

            // Chord height for width dif is 2*sqrt(r² - (dif/2)²); with r 100 and dif 144 it is
            // 138.
            double y2 = v10 * v10 - (dif * dif) / 4d;

            if (y2 < 1.0d) {
                y2 = 1.0d;
            }
            int p4 = (int) (v16 * Math.sqrt(y2));

            int dif2 = Math.min(p4, i6);
            // When the inset limit is shorter, the box widens to the chord at that height.
            if (dif2 < p4) {
                double y3 = (v10 * v10) - ((dif2 * dif2) / 4d);

                if (y3 < 1.0d) {
                    y3 = 1.0d;
                }
                dif = (int) (v16 * Math.sqrt(y3));
            }
            size = new Pair(dif, dif2);
        } else {
            // Rectangular screens use 94% of the width and 78% of the height, capped by the inset
            // height.
            Integer valueOf = (int) (vw * 0.94f);
            Integer valueOf2 = Math.min((int) (vh * 0.78f), i6);
            size = new Pair(valueOf, valueOf2);
        }
        View root = rd.rootLayout;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // Gravity 17 centers the text box; the header uses 49 (top, centered) and the footer 81
        // (bottom, centered).
        root.setLayoutParams(new FrameLayout.LayoutParams(((Number) size.getFirst()).intValue(), ((Number) size.getSecond()).intValue(), Gravity.CENTER));


        int width = (!l) ? vw - rd.dp(24) : (int) (Math.min(vw, vh) * 0.5f);

        FrameLayout.LayoutParams b3 = new FrameLayout.LayoutParams(width, rd.dp(24), 49);
        FrameLayout.LayoutParams params = b3;
        params.topMargin = l ? (int) (vh * 0.07f) : rd.dp(8);

        View header = rd.headerView;
        if (header == null) {
            Intrinsics.throwUninitializedPropertyAccessException("header");
            throw null;
        }
        header.setLayoutParams(params);
        FrameLayout.LayoutParams b4 = new FrameLayout.LayoutParams(width, rd.dp(44), 81);
        params = b4;
        params.bottomMargin = l ? (int) (vh * 0.04f) : 0;

        View footer = rd.footerView;
        if (footer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("footer");
            throw null;
        } else {
            footer.setLayoutParams(params);
        }
    }
}
