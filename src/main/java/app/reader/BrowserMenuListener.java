/*
 * Handles taps in the browser's dialogs, and kind picks which dialog the listener serves. Kind 0
 * is the main menu: reload or go home, save or list bookmarks, pick a search engine, clear
 * bookmarks, show licenses, or close. Kind 1 stores the chosen search engine, and any other kind
 * opens the exact-alarm settings for this app. Bookmarks are kept as a JSON array string under the
 * "bookmarks" preference; loadBookmarks reads them, and they are written back whole. Checked
 * exceptions, such as those from reading assets, leave onClick unchanged through sneakyThrow.
 */
package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

import app.util.math.AppUtilsKt;
import kotlin.Lazy;
import kotlin.text.Charsets;
import top.valdera.watch.BrowserActivity;

public final class BrowserMenuListener implements DialogInterface.OnClickListener {

    public final int kind; // 0:浏览器, 1:搜索引擎, 2:权限
    public final Activity activity;
    public BrowserMenuListener(Activity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        try {
        if (kind == 0) {
            BrowserActivity activity = (BrowserActivity) this.activity;
            Lazy preferencesProvider = activity.preferencesProvider;
            switch (which) {
                // Reloads the current page, or shows the home view when no page has been opened
                // yet and the URL is empty.
                case 0: if (activity.currentUrl.length() == 0) activity.showHome(); else activity.loadUrl(activity.currentUrl, false); break;
                case 1: activity.showHome(); break;
                case 2: {
                    if (activity.currentUrl.length() > 0) {
                        JSONArray bookmarks = activity.loadBookmarks();
                        boolean exists = false;
                        // Compares each saved URL exactly with the current one, so a URL that
                        // differs only by a trailing slash counts as a new bookmark.
                        for (int i : AppUtilsKt.rangeUntil(0, bookmarks.length()))
                            if (bookmarks.optString(i).equals(activity.currentUrl)) exists = true;
                        // an already saved page is left as it is
                        if (exists) break;
                        String message;
                        // Caps the list at 30 entries: with 29 saved, the page is added as the
                        // 30th; with 30 saved, it is refused and only the status message changes.
                        if (bookmarks.length() < 30) {
                            bookmarks.put(activity.currentUrl);
                            ((SharedPreferences) preferencesProvider.getValue()).edit().putString("bookmarks", bookmarks.toString()).apply();
                            message = "\u5df2\u6536\u85cf";
                        } else message = "\u6700\u591a 30 \u4e2a\u4e66\u7b7e";
                        activity.statusView.setText(message);
                    }
                    break;
                }
                case 3: {
                    JSONArray bookmarks = activity.loadBookmarks();
                    if (bookmarks.length() == 0) activity.statusView.setText("\u6682\u65e0\u4e66\u7b7e");
                    else {
                        int count = bookmarks.length();
                        String[] items = new String[count];
                        for (int i = 0; i < count; i++) items[i] = bookmarks.optString(i);
                        // The listener gets the same array, so the tapped index maps back to the
                        // URL shown at that position.
                        new AlertDialog.Builder(activity).setItems(items, new ChoiceClickListener(activity, bookmarks, 0)).show();
                    }
                    break;
                }
                // The item order here must match the engine key array in the kind 1 branch,
                // because the tapped index selects the key.
                case 4: new AlertDialog.Builder(activity).setItems(new String[]{"\u5fc5\u5e94", "DuckDuckGo \u6587\u5b57\u7248", "\u767e\u5ea6"}, new BrowserMenuListener(activity, 1)).show(); break;
                // Removes the preference key entirely rather than storing an empty array.
                case 5: ((SharedPreferences) preferencesProvider.getValue()).edit().remove("bookmarks").apply(); break;
                case 6: {
                    AlertDialog.Builder licenseDialog = new AlertDialog.Builder(activity);
                    String nativeHtml, jsoup;
                    // Each asset is read fully as UTF-8, and try-with-resources closes its stream.
                    // A missing asset throws and is rethrown below, so no dialog appears.
                    try (InputStream stream = activity.getAssets().open("licenses/NativeHTML.txt"); BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192)) { nativeHtml = AppUtilsKt.readAll(reader); }
                    try (InputStream stream = activity.getAssets().open("licenses/jsoup.txt"); BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192)) { jsoup = AppUtilsKt.readAll(reader); }
                    licenseDialog.setMessage("\u8f7b\u91cf\u6d4f\u89c8\u5668\u9002\u5408\u641c\u7d22\u3001\u767e\u79d1\u548c\u6587\u5b57\u7f51\u9875\uff0c\u4e0d\u652f\u6301\u590d\u6742 JavaScript\u3001\u89c6\u9891\u548c\u7f51\u9875\u767b\u5f55\u3002\nNativeHTML Apache-2.0 / jsoup MIT\n" + nativeHtml + "\n" + jsoup).setPositiveButton("\u5173\u95ed", null).show();
                    break;
                }
                case 7: activity.finish();
            }
        } else if (kind == 1) {
            BrowserActivity activity = (BrowserActivity) this.activity;
            ((SharedPreferences) activity.preferencesProvider.getValue()).edit().putString("engine", new String[]{"bing", "duckduckgo", "baidu"}[which]).apply();
            activity.statusView.setText("\u641c\u7d22\u5f15\u64ce\u5df2\u5207\u6362");
        } else {
            // Opens the system page for the exact-alarm permission, scoped to this package. Any
            // failure to start it, such as no activity handling the action, is ignored.
            try { activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()))); } catch (Throwable ignored) {}
        }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves the dialog callback unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
