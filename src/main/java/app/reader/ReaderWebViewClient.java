/*
 * Keeps every navigation out of the WebView by returning true from both URL-loading overloads.
 * After each page load it schedules two height measurements so the view can be sized to its
 * content.
 */
package app.reader;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import top.valdera.watch.WatchActivity;

public final class ReaderWebViewClient extends WebViewClient {
    public final WebView webView;
    public final WatchActivity activity;
    public final boolean fitHeight;

    public ReaderWebViewClient(WebView webView, WatchActivity activity, boolean fitHeight) {
        this.webView = webView;
        this.activity = activity;
        this.fitHeight = fitHeight;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Measuring at 80 ms and again at 320 ms lets a height that still changes after the first
        // check be picked up by the second.
        for (Object delay : kotlin.collections.CollectionsKt.listOf(new Long[]{80L, 320L})) {
            long d = ((Number) delay).longValue();
            webView.postDelayed(new ScrollHeightMeasurer(webView, activity, fitHeight), d);
        }
    }
}
