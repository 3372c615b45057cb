/*
 * Applies a chapter window loaded in the background to the reader on the UI thread. A result whose
 * token differs from the activity's current loadCounter is dropped, so only the newest request
 * takes effect. In scroll mode, a window that continues the shown text is appended to it and the
 * scroll position is corrected for any trimmed text. Otherwise the window replaces the current
 * chapter and is shown directly or through a posted page layout. Failures update the footer and
 * show a toast.
 */
package app.reader;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;

import app.util.math.AppUtilsKt;


public final class ChapterLoadedHandler implements Runnable {
    public final ReaderActivity activity;
    /**
     * Must equal activity.loadCounter when run, or the result is ignored.
     */
    public final int token;
    public final Object result;
    /**
     * When true in scroll mode, a contiguous window is appended rather than replacing the text.
     */
    public final boolean keepPosition;
    /**
     * Character offset to show when the window replaces the chapter.
     */
    public final int offset;

    public ChapterLoadedHandler(ReaderActivity activity, int token, Object result, boolean keepPosition, int offset) {
        this.activity = activity;
        this.token = token;
        this.result = result;
        this.keepPosition = keepPosition;
        this.offset = offset;
    }

    @Override
    public void run() {
        ReaderActivity activity = this.activity;
        if (activity.isDestroyed() || token != activity.loadCounter) {
            return;
        }
        // loading is cleared on both success and failure, but only for the current token.
        activity.loading = false;
        Object result = this.result;
        if (!(result instanceof kotlin.Result.Failure)) {
            JSONObject data = (JSONObject) result;
            activity.lastRequest = null;
            boolean merged = false;
            // Appending needs the same chapter number and a window that starts exactly where the
            // shown text ends. For example, shown offset 6000 with 12000 characters ends at 18000,
            // so only a window whose offset is 18000 is merged.
            if (keepPosition && activity.scrollMode && activity.currentChapter.optInt("chapter") == data.optInt("chapter")) {
                int currentStart = activity.currentChapter.optInt("offset");
                int currentEnd = currentStart + activity.currentChapter.optString("content").length();
                if (currentEnd == data.optInt("offset")) {
                    String currentContent = activity.currentChapter.optString("content");
                    String nextContent = data.optString("content");
                    String combined = currentContent + nextContent;
                    // Keep only the last 18000 characters, without splitting a surrogate pair.
                    int removedBefore = combined.length() - 18000;
                    if (removedBefore < 0) {
                        removedBefore = 0;
                    }
                    if (removedBefore > 0 && removedBefore < combined.length()
                            && Character.isLowSurrogate(combined.charAt(removedBefore))
                            && Character.isHighSurrogate(combined.charAt(removedBefore - 1))) {
                        removedBefore++;
                    }
                    // When text is cut from the front, the view must scroll up by the height of
                    // the removed lines so the same words stay on screen.
                    View sc = activity.readingScroll;
                    int prevY = sc.getScrollY();
                    int yShift = 0;
                    if (removedBefore > 0) {
                        TextView tv = activity.text;
                        Layout layout = tv.getLayout();
                        if (layout != null) {
                            // The layout covers only the old content, so the cut point is capped
                            // at its length. For example, 18000 shown plus 6000 new gives 24000,
                            // removedBefore is 6000, and yShift is the top of the line that holds
                            // character 6000.
                            int target = Math.min(removedBefore, currentContent.length());
                            yShift = layout.getLineTop(layout.getLineForOffset(target));
                        }
                    }
                    combined = combined.substring(removedBefore);
                    JSONObject jo2;
                    try {
                        // Copying the loaded window keeps its other fields while offset and
                        // content are rewritten; the offset moves forward by the characters
                        // removed, 0 plus 6000 in the example.
                        JSONObject snapshot = new JSONObject(data.toString());
                        snapshot.put("offset", activity.currentChapter.optInt("offset") + removedBefore);
                        jo2 = snapshot.put("content", combined);
                    } catch (JSONException e) {
                        throw sneakyThrow(e);
                    }
                    activity.currentChapter = jo2;
                    int pos = activity.lastPosition.optInt("character");
                    // The saved reading character and the corrected scroll are passed on; if more
                    // height was removed than was scrolled, the result would be negative, so it is
                    // clamped to 0.
                    int scrollY = prevY - yShift;
                    int scrollY2 = scrollY >= 0 ? scrollY : 0;
                    activity.loadContent(pos, scrollY2);
                    merged = true;
                }
            }
            if (!merged) {
                activity.currentChapter = data;
                // Page mode posts the layout to the text view so that it runs after pending
                // layout; UiAction kind 1 does nothing while the view has no size.
                if (activity.scrollMode) {
                    activity.loadContent(offset, null);
                } else {
                    TextView tv2 = activity.text;
                    tv2.post(new UiAction(activity, offset, 1));
                }
            }
        }
        Throwable failure = AppUtilsKt.exceptionOrNull(result);
        // On failure the previous chapter stays on screen, the footer says reading failed and can
        // be retried from the menu, and a toast shows the message or a fallback.
        if (failure != null) {
            TextView fp = activity.footerView;
            fp.setText("读取失败 · 菜单可重试");
            String message = failure.getMessage();
            if (message == null) {
                message = "暂不可用";
            }
            activity.showToast(message);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
