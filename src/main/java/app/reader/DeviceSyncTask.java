/*
 * Runs off the UI thread to save one book's reading position and settings, but only after a
 * session lookup reports the same device id as this activity. Any throwable from the lookup or the
 * write is caught and handed to the UI thread through a TaskRunnable instead of propagating.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


public final class DeviceSyncTask implements Runnable {
    public final ReaderActivity activity;
    public final String bookId;
    public final JSONObject payload;
    public final int offset;
    public final int chapter;
    public final int page;
    public final boolean force;
    public final boolean skipDetectMode;
    public final int ignoreFlushLock;

    public DeviceSyncTask(ReaderActivity activity, String bookId, JSONObject payload, int offset, int chapter, int page, boolean force, boolean skipDetectMode, int ignoreFlushLock) {
        this.activity = activity;
        this.bookId = bookId;
        this.payload = payload;
        this.offset = offset;
        this.chapter = chapter;
        this.page = page;
        this.force = force;
        this.skipDetectMode = skipDetectMode;
        this.ignoreFlushLock = ignoreFlushLock;
    }

    @Override
    public final void run() {
        Throwable failure = null;
        ReaderActivity activity = this.activity;
        String bookId = this.bookId;
        JSONObject payload = this.payload;
        int offset = this.offset;
        int chapter = this.chapter;
        int page = this.page;
        boolean force = this.force;
        boolean skipDetectMode = this.skipDetectMode;
        int ignoreFlushLock = this.ignoreFlushLock;
        try {
            JSONObject check = activity.getRepo().getSession();
            // A null session gives a null remote id. Intrinsics.areEqual treats two nulls as
            // equal, so in that case the write happens only if activity.deviceId is also null.
            String remoteId = check != null ? check.optString("deviceId") : null;
            // only write when the reported device id matches this device
            if (Intrinsics.areEqual(remoteId, activity.deviceId)) {
                ((SecureStore) activity.localRepoLazy.getValue()).updateData(new SettingsWriter(bookId, payload, offset, chapter, page, force, skipDetectMode, ignoreFlushLock));
            }
        } catch (Throwable t) {
            failure = t;
        }
        if (failure != null) {
            // The failure is posted after the try block, so the follow-up runs on the UI thread,
            // where view updates are allowed.
            activity.runOnUiThread(new TaskRunnable(activity, failure, 3));
        }
    }
}
