/*
 * Receives the page height measured by JavaScript and resizes the WebView to fit it. Quotes are
 * stripped from the script result before parsing. The CSS height is scaled by screen density,
 * raised to at least 72 dp, and written to the layout params only when it changes. With fitHeight
 * set, a WatchTask is then posted on the activity's scroll view.
 */
package app.reader;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import top.valdera.watch.WatchActivity;

public final class HeightCallback implements ValueCallback {
    public final WebView webView;
    public final WatchActivity activity;
    public final boolean fitHeight;

    public HeightCallback(WebView webView, WatchActivity activity, boolean fitHeight) {
        this.webView = webView;
        this.activity = activity;
        this.fitHeight = fitHeight;
    }

    @Override
    public void onReceiveValue(Object value) {
        String raw = (String) value;
        if (raw == null) return;
        // Quotes are stripped in case the JSON-encoded result is a string; a null result arrives
        // as the text null, which fails to parse and ends the callback below.
        String unquoted = trim(raw, new char[]{'"'});
        if (unquoted == null) return;
        Float rawHeight;
        try {
            rawHeight = kotlin.text.StringsKt.toFloatOrNull(unquoted) != null ? Float.valueOf(Float.parseFloat(unquoted)) : null;
        } catch (NumberFormatException e) {
            rawHeight = null;
        }
        if (rawHeight == null) return;
        float cssHeight = rawHeight;
        WebView wv = webView;
        ViewGroup.LayoutParams params = wv.getLayoutParams();
        if (params == null) return;
        // For example, 412 CSS pixels at density 2.0 gives 824 pixels; the cast drops any
        // fraction.
        int height = (int) (cssHeight * wv.getResources().getDisplayMetrics().density);
        WatchActivity activity = this.activity;
        height = Math.max(height, activity.dp(72));
        // Skipping an unchanged height avoids a needless relayout when both delayed measurements
        // return the same value.
        if (params.height == height) return;
        params.height = height;
        wv.setLayoutParams(params);
        if (fitHeight) {
            View view = activity.scroll;
            view.post(new WatchTask(activity, 3));
        }
    }

    // Strips the given characters from both ends of the text.
    private static String trim(CharSequence s, char[] characters) {
        // Walks inward from the start to the first character outside the set, then inward from the
        // end. For example, "412" with the quote set yields 412, and a string made only of quotes
        // yields an empty string.
        int start = 0;
        int end = s.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            int index = startFound ? end : start;
            char current = s.charAt(index);
            boolean match = false;
            for (char character : characters) {
                if (current == character) {
                    match = true;
                    break;
                }
            }
            if (!startFound) {
                if (!match) startFound = true;
                else start++;
            } else {
                if (!match) break;
                end--;
            }
        }
        return s.subSequence(start, end + 1).toString();
    }
}
