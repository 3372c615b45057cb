/*
 * Reports a finished background job on the UI thread and does nothing once the activity is
 * destroyed. Kind 0 handles a local text import: on success it makes the imported chapter list the
 * local book, resets position data and the local bookmark, then starts loading; on failure it
 * shows the error. Any other kind reports a bookmark save as saved or not saved.
 */
package app.reader;

import java.util.List;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;

import app.util.math.AppUtilsKt;


public final class ImportResultHandler implements Runnable {
    public final int kind;
    public final ReaderActivity activity;
    public final Object result;

    public ImportResultHandler(ReaderActivity activity, Object result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        Object r = result;
        ReaderActivity activity = this.activity;
        if (kind == 0) {
            if (activity.isDestroyed()) return;
            if (!(r instanceof kotlin.Result.Failure)) {
                activity.chapterList = (List) r;
                activity.bookId = "local";
                activity.bookTitle = "本机 TXT";
                activity.lastPosition = new JSONObject();
                activity.pendingPosition = null;
                // Every import shares the local id, so this drops a mark saved for an earlier
                // imported file.
                activity.bookmarksJson.remove("bookmark:local");
                ReaderActivity.startLoad(activity, 0, 0, 0, 30);
            }
            Throwable failure = AppUtilsKt.exceptionOrNull(r);
            if (failure != null) {
                String message = failure.getMessage();
                if (message == null) {
                    message = "导入失败";
                }
                activity.showToast(message);
            }
        } else {
            if (activity.isDestroyed()) return;
            if (!(r instanceof kotlin.Result.Failure)) {
                activity.showToast("书签已保存");
            }
            if (AppUtilsKt.exceptionOrNull(r) != null) {
                activity.showToast("书签未保存");
            }
        }
    }
}
