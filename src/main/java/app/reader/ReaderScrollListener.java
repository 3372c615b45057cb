/*
 * Scroll listener that, on each scroll change, updates reading progress and may request the next
 * chunk of the current chapter. It acts only in scroll mode, while contentLoaded is unset and
 * currentChapter holds content. The load starts only when the view has been scrolled down, nothing
 * is loading, no overlay view exists and a nextOffset is present.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


/**
 * Loads the next part of the chapter once scrolling nears the end of the text.
 */
public final class ReaderScrollListener implements android.view.View.OnScrollChangeListener {

    public final ReaderActivity reader;

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ReaderActivity rd = this.reader;
        if ((!rd.contentLoaded) && rd.scrollMode && rd.currentChapter.has("content")) {

            rd.updateProgress();

            if (rd.readingScroll == null) {
                Intrinsics.throwUninitializedPropertyAccessException("readingScroll");
                throw null;
            } else if (rd.readingScroll.getScrollY() > 0 && (!rd.loading) && rd.overlayView == null) {
                if (rd.text == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("text");
                    throw null;
                } else {
                    // Text height minus the scroll position; taking away the viewport height below
                    // leaves the text still under the screen. For example, text 3000, scrollY 2500
                    // and viewport 400 leave 100, which is under 180dp at unit density, so loading
                    // starts if nextOffset is set.
                    int i = rd.text.getHeight() - rd.readingScroll.getScrollY();
                    if (rd.readingScroll == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("readingScroll");
                        throw null;

                    } else if ((i - rd.readingScroll.getHeight()) < rd.dp(180) && !rd.currentChapter.isNull("nextOffset")) {
                        int chapter = rd.currentChapter.optInt("chapter");
                        ReaderActivity.startLoad(rd, chapter, rd.currentChapter.optInt("nextOffset"), 0, 12);
                    }
                }
            }
        }
    }

    public ReaderScrollListener(ReaderActivity rd) {
        this.reader = rd;
    }
}
