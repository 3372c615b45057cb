/*
 * Callback that hides the reader overlay, then asks the activity to load the given chapter from a
 * rounded-down position up to start plus span.
 */
package app.reader;

import top.valdera.watch.ReaderActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class PageLoadAction implements Function0 {
    public final ReaderActivity activity;
    public final int start;
    public final int span;
    public final int chapter;

    public PageLoadAction(ReaderActivity activity, int start, int span, int chapter) {
        this.activity = activity;
        this.start = start;
        this.span = span;
        this.chapter = chapter;
    }

    @Override
    public final Object invoke() {
        ReaderActivity activity = this.activity;
        activity.hideOverlay();
        int end = start + span;
        // round the end position down to a multiple of 6000
        int toPos = end / 6000 * 6000;
        ReaderActivity.startLoad(activity, chapter, toPos, end, 24);
        return Unit.INSTANCE;
    }
}
