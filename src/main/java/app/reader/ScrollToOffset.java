/*
 * Scrolls the reading ScrollView to a character position once the chapter text is in place;
 * TextUpdater posts it. It does nothing if the activity is gone, has left scroll mode, or a newer
 * load changed loadSerial. Otherwise it turns targetOffset into a y coordinate, scrolls, clears
 * the loading flags and refreshes progress.
 */
package app.reader;

import android.text.Layout;
import android.widget.ScrollView;
import android.widget.TextView;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


public final class ScrollToOffset
implements Runnable {
    public final ReaderActivity activity;
    public final int generation;
    public final int targetOffset;
    public final Integer fixedY;

    public ScrollToOffset(ReaderActivity readerActivity, int n, int n2, Integer num) {
        this.activity = readerActivity;
        this.generation = n;
        this.targetOffset = n2;
        this.fixedY = num;
    }

    @Override
    public final void run() {
        int n = ReaderActivity.DEFAULT_FLAG;
        ReaderActivity readerActivity = this.activity;
        // Paged mode also uses the reader, so a scroll queued before a mode switch is ignored.
        if (readerActivity.isDestroyed() || !readerActivity.scrollMode) return;
        n = readerActivity.loadSerial;
        if (this.generation != n) return;
        n = readerActivity.currentChapter.optInt("offset");
        // targetOffset is measured across the book. Subtracting the chapter's offset (0 when
        // absent) makes it chapter-relative: 5300 - 5000 gives 300.
        n = this.targetOffset - n;
        TextView textView = readerActivity.text;
        if (textView == null) {
            // text is a late-initialised property, and reading it before it is set throws here.
            Intrinsics.throwUninitializedPropertyAccessException("text");
            throw null;
        }
        // Clamping keeps getLineForOffset inside the text; a target past the chapter's end maps to
        // its last character.
        n = app.util.math.AppUtilsKt.coerceIn(n, 0, textView.getText().length());
        textView = readerActivity.text;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("text");
            throw null;
        }
        Layout layout = textView.getLayout();
        int y;
        // A given fixedY wins over any offset-based position.
        if (this.fixedY != null) {
            y = this.fixedY;
        } else {
            // Integer.MAX_VALUE asks for the end of the chapter, so the scroll goes to the full
            // height of the text view.
            if (this.targetOffset == Integer.MAX_VALUE) {
                textView = readerActivity.text;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("text");
                    throw null;
                }
                y = textView.getHeight();
            } else {
                // When the TextView has no layout yet, the top (y 0) is used.
                y = layout != null ? layout.getLineTop(layout.getLineForOffset(n)) : 0;
            }
        }
        ScrollView scrollView = readerActivity.readingScroll;
        if (scrollView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readingScroll");
            throw null;
        }
        scrollView.scrollTo(0, y);
        // Both flags are cleared only after the scroll, so updateProgress sees the final position.
        readerActivity.contentLoaded = false;
        readerActivity.loading = false;
        readerActivity.updateProgress();
    }
}
