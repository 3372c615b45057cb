/*
 * Splits a chapter's text into pages. It lays out the whole string once with StaticLayout and
 * records the character offset at which each page begins. A page ends when a line's bottom passes
 * the usable height measured from the current page's top. The list or any failure is wrapped and
 * posted to the UI thread as a PageApplier, carrying the generation, offset and limit through
 * unchanged.
 */
package app.reader;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


public final class PageLayouter
implements Runnable {
    public final ReaderActivity activity;
    public final String text;
    public final TextPaint paint;
    public final int width;
    public final float lineSpacing;
    public final int viewHeight;
    public final int generation;
    public final int offset;
    public final int limit;

    public PageLayouter(ReaderActivity readerActivity, String string, TextPaint textPaint, int n, float spacing, int n2, int n3, int n4, int n5) {
        this.activity = readerActivity;
        this.text = string;
        this.paint = textPaint;
        this.width = n;
        this.lineSpacing = spacing;
        this.viewHeight = n2;
        this.generation = n3;
        this.offset = n4;
        this.limit = n5;
    }

    @Override
    public final void run() {
        Serializable result;
        int pageTop;
        int n;
        StaticLayout.Builder builder;
        StaticLayout staticLayout;
        ArrayList list;
        ReaderActivity readerActivity = this.activity;
        String string = this.text;
        TextPaint textPaint = this.paint;
        int n2 = this.width;
        float spacing = this.lineSpacing;
        int n3 = this.viewHeight;
        n = ReaderActivity.DEFAULT_FLAG;
        try {
            // The first page always starts at offset 0, so the list is never empty.
            java.util.List initial = kotlin.collections.CollectionsKt.listOf(new Integer[]{0});
            list = new ArrayList<>(initial);
            result = list;
            // Break strategy 0 is Layout.BREAK_STRATEGY_SIMPLE. spacing is added per line with a
            // multiplier of 1.
            builder = StaticLayout.Builder.obtain(string, 0, string.length(), textPaint, n2).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setBreakStrategy(0).setLineSpacing(spacing, 1.0f);
            Intrinsics.checkNotNullExpressionValue(builder, "setLineSpacing(...)");
            if (Build.VERSION.SDK_INT >= 28) {
                LayoutCompat.enableFallbackSpacing(builder);
            }
            staticLayout = builder.build();
            Intrinsics.checkNotNullExpressionValue(staticLayout, "build(...)");
            // Usable page height, leaving room for roughly one more line
            n = (int)((float)n3 - 1.25f * textPaint.getFontSpacing());
            // The usable height never drops below 24 dp, even on a very short view or a large
            // font.
            int n4 = readerActivity.dp(24);
            if (n < n4) {
                n = n4;
            }
            n4 = staticLayout.getLineCount();
            pageTop = 0;
            n2 = 0;
            while (n2 < n4) {
                if (staticLayout.getLineBottom(n2) - pageTop > n) {
                    int lineStart = staticLayout.getLineStart(n2);
                    // Not reachable, since the list starts with one entry and only grows.
                    if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
                    // A start is added only past the last one. A line taller than the page
                    // therefore cannot add a second start at the same offset. None is added at
                    // the text's end, the empty line after a final line break.
                    if (lineStart > ((Number)list.get(kotlin.collections.CollectionsKt.getLastIndex(list))).intValue() && lineStart < string.length()) {
                        list.add(Integer.valueOf(staticLayout.getLineStart(n2)));
                        pageTop = staticLayout.getLineTop(n2);
                    }
                }
                ++n2;
            }
        }
        catch (Throwable e) {
            // Any throwable, including one from StaticLayout, becomes a Failure, so PageApplier
            // always receives a result and can report it.
            result = new kotlin.Result.Failure(e);
        }
        int offset = this.offset;
        int limit = this.limit;
        int generation = this.generation;
        // Posting to the UI thread lets PageApplier touch the activity's views and fields.
        readerActivity.runOnUiThread(new PageApplier(readerActivity, generation, result, offset, limit));
    }
}
