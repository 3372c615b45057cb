/*
 * Click handler for the watch activity: each click passes the stored target string to openPage, so
 * one listener always opens the same page.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.WatchActivity;

public final class WatchClickListener implements View.OnClickListener {
    public final WatchActivity activity;
    public final String target;

    public WatchClickListener(WatchActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    @Override public final void onClick(View view) {
        int defaultIndex = WatchActivity.DEFAULT_INDEX;
        activity.openPage(target);
    }
}
