/*
 * Carries a result or a job to run on a thread, and kind picks the action. Kind 2 fetches a URL on
 * the thread running it, then posts to the UI thread either a kind 0 runnable with the response or
 * a kind 1 runnable with the error, keeping the same generation. Kinds 0 and 1 apply their outcome
 * only while generation still equals the activity's loadId and the activity is alive, so results
 * from superseded loads are dropped. Any other kind builds the reader's chapter menu from a
 * fetched JSON body, or shows the failure.
 */
package app.reader;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.text.StringsKt;
import top.valdera.watch.BrowserActivity;
import top.valdera.watch.ReaderActivity;

public final class UiUpdateRunnable implements Runnable {
    public final int kind;

    public final int generation;
    public final Activity activity;
    public final Object payload;

    /**
     * Both constructors set the same fields; they differ only in argument order and in the first
     * requiring a BrowserActivity.
     */
    public UiUpdateRunnable(int generation, BrowserActivity activity, Object payload, int kind) { this.kind = kind; this.generation = generation; this.activity = activity; this.payload = payload; }

    public UiUpdateRunnable(Activity activity, Object payload, int generation, int kind) { this.kind = kind; this.activity = activity; this.payload = payload; this.generation = generation; }

    @Override public final void run() {
        try {
        switch (kind) {
            case 0:
                BrowserActivity activity = (BrowserActivity) this.activity;
                // Staleness check: if a load with generation 3 is overtaken by one that sets
                // loadId to 4, the first load's result arrives with 3 and is ignored.
                if (generation == activity.loadId && !activity.isFinishing() && !activity.isDestroyed()) {
                    Response response = (Response) payload;
                    // Adds the old URL to history only when pushOnOpen is set, a page was shown
                    // before, and the new URL differs, so reopening the same URL adds no entry.
                    if (activity.pushOnOpen && activity.currentUrl.length() > 0 && !activity.currentUrl.equals(response.url)) activity.history.add(activity.currentUrl);
                    activity.currentUrl = response.url;
                    activity.addressInput.setText(activity.currentUrl);
                    activity.pageSet = response.document;
                    // Starts at the first page of the new document before rendering.
                    activity.pageIndex = 0;
                    activity.renderPage();
                }
                break;

            case 1:
                activity = (BrowserActivity) this.activity;
                if (generation == activity.loadId && !activity.isFinishing() && !activity.isDestroyed()) {
                    Object message = ((Exception) payload).getMessage();
                    String status = "\u9875\u9762\u672a\u6253\u5f00 \u00b7 \u83dc\u5355\u53ef\u91cd\u8bd5";
                    // A null message keeps the fallback status; otherwise the message is cut to
                    // its first 100 characters.
                    if (message instanceof String) status = StringsKt.take((String) message, 100);
                    activity.statusView.setText(status);
                }
                break;

            case 2:
                activity = (BrowserActivity) this.activity;
                String url = (String) payload;
                // fetch is not checked against loadId here; that check happens when the posted
                // runnable runs.
                try { activity.runOnUiThread(new UiUpdateRunnable(generation, activity, activity.connectionHolder.fetch(url), 0)); }
                catch (Exception error) { activity.runOnUiThread(new UiUpdateRunnable(generation, activity, error, 1)); }
                break;
                
            default:
                ReaderActivity activity2 = (ReaderActivity) this.activity;
                // Cleared before the destroyed check, so the flag is reset even when the screen is
                // gone.
                activity2.loading = false;
                if (!activity2.isDestroyed()) {
                    if (!(payload instanceof Result.Failure)) {
                        JSONObject body = (JSONObject) payload;
                        JSONArray chapters = body.getJSONArray("chapters");
                        LinearLayout panel = activity2.createOverlay("\u7ae0\u8282\u76ee\u5f55", "");
                        int count = chapters.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject chapter = chapters.getJSONObject(i);
                            // Marks the row whose chapter_index equals the current chapter's
                            // "chapter" value; optInt yields 0 when that key is absent.
                            activity2.addMenuButton(panel, chapter.getString("title"), chapter.getInt("chapter_index") == activity2.currentChapter.optInt("chapter"), new ChapterNavigator(activity2,chapter, 0));
                        }
                        if (!body.isNull("nextChapter"))
                            activity2.addMenuButton(panel, "\u4e0b\u4e00\u7ec4\u7ae0\u8282", false, new ChapterNavigator(activity2,body, 1));
                        // Here generation only gates this extra button, which appears for any
                        // positive value.
                        if (generation > 0)
                            activity2.addMenuButton(panel, "\u4ece\u76ee\u5f55\u5f00\u5934", false, new ReaderMenuAction(activity2, 28));
                        activity2.addMenuButton(panel, "\u8fd4\u56de\u9605\u8bfb\u83dc\u5355", false, new ReaderMenuAction(activity2, 29));
                    }
    
                    // the exception held by a failed result, if any
                    Throwable error = payload instanceof Result.Failure ? ((Result.Failure) payload).exception : null;
                    if(error!=null) {
                        Object message3 = error.getMessage();
                        activity2.showToast(message3 instanceof String ? (String) message3 : "\u76ee\u5f55\u8bfb\u53d6\u5931\u8d25");
                    }
                }
        }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
