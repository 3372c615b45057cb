/*
 * Puts a chapter's prepared text into the reader's TextView in scroll mode, then queues
 * ScrollToOffset to move to the requested position. It is skipped if the activity is destroyed,
 * scroll mode is off, or loadSerial no longer matches the generation the text was prepared for.
 */
package app.reader;

import android.widget.TextView;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


public final class TextUpdater
implements Runnable {
    public final ReaderActivity activity;
    public final int generation;
    public final CharSequence text;
    public final int scrollOffset;
    public final Integer fixedY;

    public TextUpdater(ReaderActivity readerActivity, int n, CharSequence charSequence, int n2, Integer num) {
        this.activity = readerActivity;
        this.generation = n;
        this.text = charSequence;
        this.scrollOffset = n2;
        this.fixedY = num;
    }

    @Override
    public final void run() {
        int n = ReaderActivity.DEFAULT_FLAG;
        ReaderActivity readerActivity = this.activity;
        if (readerActivity.isDestroyed() || !readerActivity.scrollMode) return;
        n = readerActivity.loadSerial;
        int n2 = this.generation;
        // The same generation is passed on, so the queued scroll is dropped as well if another
        // load starts before it runs.
        if (n2 != n) return;
        TextView textView = readerActivity.text;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("text");
            throw null;
        }
        textView.setText(this.text);
        textView = readerActivity.text;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("text");
            throw null;
        }
        // Posting instead of scrolling at once gives the TextView a chance to lay out the new text
        // first; ScrollToOffset uses y 0 if no layout exists yet.
        textView.post(new ScrollToOffset(readerActivity, n2, this.scrollOffset, this.fixedY));
    }
}
