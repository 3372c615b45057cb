/*
 * Long-click listener that calls refreshButtons on its ReaderActivity and returns true, marking
 * the long click as consumed so no ordinary click follows from it.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.ReaderActivity;

public final class ReaderLongClickListener implements android.view.View.OnLongClickListener {
    public final ReaderActivity reader;

    public ReaderLongClickListener(final ReaderActivity reader) {
        this.reader = reader;
    }

    @Override
    public final boolean onLongClick(final View v) {
        ReaderActivity activity = this.reader;
        int i = ReaderActivity.DEFAULT_FLAG;
        activity.refreshButtons();
        return true;
    }
}
