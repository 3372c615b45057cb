/*
 * Runs one of three reader actions as a Function0, with kind fixed at construction. Kind 0 returns
 * a new SecureStore named reader-progress-v1 for the activity. Kind 1 moves forward by one, and
 * any other kind moves back by one, both through moveChapterOrPage.
 */
package app.reader;

import top.valdera.watch.ReaderActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class ReaderAction
implements Function0 {
    public final int kind;
    public final ReaderActivity activity;

    public ReaderAction(ReaderActivity readerActivity, int n) {
        this.kind = n;
        this.activity = readerActivity;
    }

    @Override
    public final Object invoke() {
        int n = this.kind;
        Unit unit = Unit.INSTANCE;
        ReaderActivity readerActivity = this.activity;
        switch (n) {
            default: {
                n = ReaderActivity.DEFAULT_FLAG;
                readerActivity.moveChapterOrPage(-1);
                return unit;
            }
            case 0: {
                n = ReaderActivity.DEFAULT_FLAG;
                // Each call builds a new store object; kind 0 returns that store instead of Unit.
                return new SecureStore(readerActivity, "reader-progress-v1");
            }
            // Kind 1 falls out of the switch and moves forward by one below.
            case 1: 
        }
        n = ReaderActivity.DEFAULT_FLAG;
        readerActivity.moveChapterOrPage(1);
        return unit;
    }
}
