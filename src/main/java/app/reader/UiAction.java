/*
 * Runs one of three small actions chosen by kind on a target typed as KeyEvent.Callback, which
 * both activities and views implement. Kind 0 requests a chapter's contents and posts the outcome
 * to UiUpdateRunnable kind 3. Kind 1 prepares a page layout of the current chapter for the
 * executor. Any other kind scrolls a ScrollView to arg.
 */
package app.reader;

import android.text.TextPaint;
import android.view.KeyEvent;
import android.widget.ScrollView;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;

public final class UiAction implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;
    public final int arg;

    public UiAction(KeyEvent.Callback target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                ReaderActivity activity = (ReaderActivity) target;
                int chapter = arg;
                Object result;
                try {
                    // A failing request, including an error while building the body, becomes a
                    // Failure, so UiUpdateRunnable always receives either the response or the
                    // error.
                    result = new WatchApiClient(activity).callWithAuthRetry(
                            "reader/contents",
                            new JSONObject().put("id", activity.bookId).put("chapter", chapter),
                            null
                    );
                } catch (Throwable failure) {
                    result = new kotlin.Result.Failure(failure);
                }
                activity.runOnUiThread(new UiUpdateRunnable(activity, result, chapter, 3));
            }
            case 1 -> {
                ReaderActivity activity = (ReaderActivity) target;
                // Page layout needs measured dimensions, so it does nothing until the text view
                // has a nonzero size.
                if (activity.isDestroyed() || activity.text.getWidth() == 0 || activity.text.getHeight() == 0) {
                    return;
                }
                String content = activity.currentChapter.optString("content");
                int start = activity.currentChapter.optInt("offset");
                // The paint is copied so that the background layout does not share the view's live
                // TextPaint.
                TextPaint pageTextPaint = new TextPaint(activity.text.getPaint());
                int pageWidth = activity.text.getWidth();
                int pageHeight = activity.text.getHeight();
                float pageLineSpacing = activity.dp(activity.lineSpacing);
                // Incrementing loadSerial gives this layout a token that a newer request will
                // supersede.
                int token = ++activity.loadSerial;
                activity.loading = true;
                int y = arg;
                // Layout runs on the executor, away from the UI thread.
                activity.executor.execute(
                        new PageLayouter(activity, content, pageTextPaint, pageWidth, pageLineSpacing, pageHeight, token, start, y)
                );
            }
            default -> {
                int y = arg;
                ((ScrollView) target).scrollTo(0, y);
            }
        }
    }
}
