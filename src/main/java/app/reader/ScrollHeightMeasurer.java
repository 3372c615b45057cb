/*
 * Asks the WebView's page for its document height, rounded up, and hands the result to
 * HeightCallback. It does nothing when the activity is destroyed or the WebView has been detached,
 * since the delayed post may fire after either.
 */
package app.reader;

import android.webkit.WebView;

import top.valdera.watch.WatchActivity;

public final class ScrollHeightMeasurer implements Runnable {
    public final WatchActivity activity;
    public final WebView webView;
    public final boolean fitHeight;

    public ScrollHeightMeasurer(WebView webView, WatchActivity activity, boolean fitHeight) {
        this.activity = activity;
        this.webView = webView;
        this.fitHeight = fitHeight;
    }

    @Override
    public void run() {
        WatchActivity activity = this.activity;
        if (activity.isDestroyed() || webView.getParent() == null) {
            return;
        }
        webView.evaluateJavascript("Math.ceil(document.documentElement.scrollHeight)", new HeightCallback(webView, activity, fitHeight));
    }
}
