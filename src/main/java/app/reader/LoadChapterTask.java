/*
 * Loads a chapter window in the background and posts it to ChapterLoadedHandler. After a session
 * check it loads the window at offset, then may load a second, 6000-aligned window so that the
 * result contains targetOffset; Integer.MAX_VALUE as the target means the end of the chapter. The
 * requestId travels along as the token that lets the UI discard outdated results.
 */
package app.reader;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import top.valdera.watch.ReaderActivity;

/**
 * Background loader for one chapter window. It always posts either the loaded JSON or a Failure
 * holding the failure back to the UI thread.
 */
public final class LoadChapterTask implements Runnable {
    public final ReaderActivity activity;
    public final int chapter;
    public final int offset;
    public final int targetOffset;
    public final boolean reload;
    public final boolean keepPosition;
    public final int requestId;

    /**
     * The parameter order differs from the field order: offset, targetOffset and chapter come
     * before reload, requestId and keepPosition.
     */
    public LoadChapterTask(ReaderActivity activity, int offset, int targetOffset, int chapter, boolean reload, int requestId, boolean keepPosition) {
        this.activity = activity;
        this.chapter = chapter;
        this.offset = offset;
        this.targetOffset = targetOffset;
        this.reload = reload;
        this.requestId = requestId;
        this.keepPosition = keepPosition;
    }

    @Override
    public void run() {
        Object result;
        try {
            JSONObject session = activity.getRepo().getSession();
            if (!Intrinsics.areEqual(session == null ? null : session.optString("deviceId"), activity.deviceId)) {
                throw new IllegalStateException("账号已退出或改变");
            }

            JSONObject loaded = ReaderActivity.loadChapter(activity, chapter, reload, offset);
            int end = loaded.optInt("offset") + loaded.optString("content").length();
            // A target past this window but inside the chapter reloads the window that contains
            // it; for example, target 14500 loads the window at 12000. A target inside the window,
            // or at or beyond totalCharacters, keeps the first load.
            if (targetOffset != Integer.MAX_VALUE && targetOffset >= end && targetOffset < loaded.optInt("totalCharacters")) {
                int aligned = targetOffset / 6000 * 6000;
                loaded = ReaderActivity.loadChapter(activity, chapter, reload, aligned);
            }
            // For the end of the chapter, if more text follows, the window holding the last
            // character is loaded; for example, 20000 total gives 19999, aligned to 18000. A
            // window with no nextOffset is used as it is.
            if (targetOffset == Integer.MAX_VALUE && !loaded.isNull("nextOffset")) {
                int lastCharacter = Math.max(0, loaded.optInt("totalCharacters") - 1);
                int aligned = lastCharacter / 6000 * 6000;
                loaded = ReaderActivity.loadChapter(activity, chapter, reload, aligned);
            }

            result = loaded;
        } catch (Throwable failure) {
            result = new kotlin.Result.Failure(failure);
        }

        ReaderActivity activity = this.activity;
        activity.runOnUiThread(new ChapterLoadedHandler(activity, requestId, result, keepPosition, targetOffset));
    }
}
