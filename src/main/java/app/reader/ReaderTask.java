/*
 * Runs one step of text preparation or in-page search for ReaderActivity, chosen by the mode each
 * constructor fixes. Mode 0 builds the page text, precomputed where possible, and hands it to a
 * TextUpdater on the UI thread. Mode 1 finds match positions for a query and posts a mode 2 task
 * to the UI thread. Mode 2 turns those positions into buttons in the given layout.
 */
package app.reader;

import android.os.Build;
import android.text.PrecomputedText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.text.StringsKt;
import top.valdera.watch.ReaderActivity;

public final class ReaderTask implements Runnable {
    /**
     * Holds the precompute params in mode 0, the query in mode 1 and the list of match positions
     * in mode 2; run casts it according to the mode.
     */
    public final Object extra;
    public final ReaderActivity activity;
    /**
     * Holds the Integer passed on to TextUpdater in mode 0, or the layout that receives results in
     * modes 1 and 2.
     */
    public final Object container;
    public final int mode;
    public final int pageIndex;
    public final String text;
    public final int textSize;

    public ReaderTask(ReaderActivity activity, ArrayList matches, LinearLayout layout, String text, int pageIndex, int textSize) {
        this.mode = 2;
        this.activity = activity;
        this.extra = matches;
        this.container = layout;
        this.text = text;
        this.pageIndex = pageIndex;
        this.textSize = textSize;
    }

    public ReaderTask(PrecomputedText.Params params, ReaderActivity activity, String text, int pageIndex, int textSize, Integer value) {
        this.mode = 0;
        this.extra = params;
        this.activity = activity;
        this.text = text;
        this.pageIndex = pageIndex;
        this.textSize = textSize;
        this.container = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0: {
                // Precompute the page text off the UI thread, falling back to the plain text.
                PrecomputedText.Params params = (PrecomputedText.Params) extra;
                CharSequence content = text;
                // PrecomputedText exists from API 28. Below that, without params, or when creation
                // throws, the plain text is passed on unchanged.
                if (Build.VERSION.SDK_INT >= 28 && params != null) {
                    try {
                        content = PrecomputedText.create(text, params);
                    } catch (Throwable e) {
                        content = text;
                    }
                } else {
                    Objects.requireNonNull(content);
                }
                activity.runOnUiThread(new TextUpdater(activity, pageIndex, content, textSize, (Integer) container));
                return;
            }
            case 1: {
                // Collect up to 20 case-insensitive match positions of the query.
                ArrayList<Integer> matches = new ArrayList<>();
                String content = this.text;
                Objects.requireNonNull(content);
                String query = (String) extra;
                // Each search resumes one query length after the last hit, so matches do not
                // overlap: "aa" in "aaaa" yields 0 and 2. The loop stops at the first miss or
                // after 20 hits.
                for (int index = StringsKt.indexOf(content, query, 0, true); index >= 0 && matches.size() < 20; index = StringsKt.indexOf(content, query, query.length() + index, true)) {
                    matches.add(index);
                }
                LinearLayout layout = (LinearLayout) container;
                activity.runOnUiThread(new ReaderTask(activity, matches, layout, content, pageIndex, textSize));
                return;
            }
            default: {
                // Show the search results as buttons that jump to each match.
                if (!activity.isDestroyed() && activity.overlayView != null) {
                    ArrayList matches = (ArrayList) extra;
                    LinearLayout layout = (LinearLayout) container;
                    // An empty result adds only a hint line; the two buttons at the end are still
                    // added.
                    if (matches.isEmpty()) {
                        activity.addHintText(layout, "\u6ca1\u6709\u5339\u914d\u5185\u5bb9");
                    }
                    int size = matches.size();
                    for (int i = 0; i < size; i++) {
                        int position = ((Number) matches.get(i)).intValue();
                        Objects.requireNonNull(text);
                        // Labels show at most 30 characters from the match, cut at the end of the
                        // text: position 100 in a 110-character text gives 10 characters.
                        String snippet = text.substring(position, Math.min(position + 30, text.length()));
                        String line = snippet.replace("\n", " ");
                        // Each button gets a PageLoadAction holding the page index, the match
                        // offset and the text size.
                        activity.addMenuButton(layout, line, false, new PageLoadAction(activity, pageIndex, position, textSize));
                    }
                    activity.addMenuButton(layout, "\u91cd\u65b0\u641c\u7d22", false, new ReaderMenuAction(activity, 9));
                    activity.addMenuButton(layout, "\u8fd4\u56de\u9605\u8bfb\u83dc\u5355", false, new ReaderMenuAction(activity, 24));
                }
                return;
            }
        }
    }

    public ReaderTask(String text, String query, ReaderActivity activity, LinearLayout layout, int pageIndex, int textSize) {
        this.mode = 1;
        this.text = text;
        this.extra = query;
        this.activity = activity;
        this.container = layout;
        this.pageIndex = pageIndex;
        this.textSize = textSize;
    }
}
