/*
 * Click listener bound to one WatchActivity and an index fixed at construction; each click calls
 * switchTab on that activity with that index.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.WatchActivity;

public final class ActivityClickListener implements android.view.View.OnClickListener {
    public final WatchActivity activity;
    public final int index;

    public ActivityClickListener(final WatchActivity activity, final int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(final View v) {

        WatchActivity rd = this.activity;
        int i = WatchActivity.DEFAULT_INDEX;
        rd.switchTab(this.index);
    }
}
