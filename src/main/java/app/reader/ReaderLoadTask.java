/*
 * Runs reader background work chosen by mode and hands the outcome to the UI thread. Mode 0 loads
 * the stored book for the signed-in device. Mode 1 checks that the session still belongs to the
 * reader's device. Any other mode saves reading progress without posting anything back. Failures
 * in modes 0 and 1 are caught and passed on as kotlin.Result.Failure values, so those modes post a
 * result even when loading fails.
 */
package app.reader;

import java.util.Iterator;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import top.valdera.watch.ReaderActivity;

public final class ReaderLoadTask implements Runnable {
    public final int mode;
    public final ReaderActivity activity;

    public ReaderLoadTask(ReaderActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final ReaderActivity reader = this.activity;
        switch (this.mode) {
            case 0:
                final Lazy contentStore = reader.cacheRepoLazy;
                int i = ReaderActivity.DEFAULT_FLAG;
                Object content$Failure;
                try {
                    JSONObject session = reader.getRepo().getSession();
                    // optString gives "" rather than null for a missing key, so only a null
                    // session reaches the exception. The exception is caught below and delivered
                    // as a Failure.
                    String deviceId = session != null ? session.optString("deviceId") : null;
                    if (deviceId == null) {
                        throw new IllegalStateException("请先登录");
                    }

                    reader.deviceId = deviceId;
                    // When the cached content was saved under a different device, the content
                    // store and the local store are both cleared before reading. Data cached under
                    // another device is therefore not read back.
                    final boolean sameDevice = Intrinsics.areEqual(((SecureStore) contentStore.getValue()).getData().optString("device"), reader.deviceId);
                    final Lazy localRepoLazy = reader.localRepoLazy;
                    try {
                        if (!sameDevice) {
                            ((SecureStore) contentStore.getValue()).clear();
                            ((SecureStore) localRepoLazy.getValue()).clear();
                        }

                        JSONObject book = ((SecureStore) contentStore.getValue()).getData();
                        String localText = book.optString("localText");
                        Intrinsics.checkNotNullExpressionValue(localText, "optString(...)");
                        // The chapter list is rebuilt from the stored localText, and each entry of
                        // the segments object is copied into chapterCache under its own key.
                        reader.chapterList = ReaderActivity.parseChapters(localText);
                        JSONObject segments = book.optJSONObject("segments");
                        if (segments != null) {
                            Iterator<String> keys = segments.keys();
                            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                            while (keys.hasNext()) {
                                String id = keys.next();
                                reader.chapterCache.put(id, segments.getJSONObject(id));
                            }
                        }

                        JSONObject local = ((SecureStore) localRepoLazy.getValue()).getData();
                        // Per-book info is looked up by bookId, and a book seen for the first time
                        // gets an empty object. The posted Triple is (book info, whole local data,
                        // book content).
                        JSONObject info = local.optJSONObject(reader.bookId);
                        if (info == null) {
                            info = new JSONObject();
                        }

                        content$Failure = new kotlin.Triple(info, local, book);
                    } catch (Throwable error) {
                        content$Failure = new kotlin.Result.Failure(error);
                    }
                } catch (Throwable error) {
                    content$Failure = new kotlin.Result.Failure(error);
                }

                reader.runOnUiThread(new TaskRunnable(reader, content$Failure, 2));
                return;
            case 1:
                int j = ReaderActivity.DEFAULT_FLAG;
                Object recordHashSetTransform;
                try {
                    JSONObject session = reader.getRepo().getSession();
                    // True when the session's deviceId still matches, or when the reader has no
                    // deviceId yet (an empty string). Any exception becomes false through the
                    // Failure check below.
                    recordHashSetTransform = Intrinsics.areEqual(session != null ? session.optString("deviceId") : null, reader.deviceId)
                            || reader.deviceId.length() == 0;
                } catch (Throwable error) {
                    recordHashSetTransform = new kotlin.Result.Failure(error);
                }

                boolean booleanValue = (Boolean) (recordHashSetTransform instanceof kotlin.Result.Failure ? false : recordHashSetTransform);
                reader.runOnUiThread(new LogoutCheck(reader, booleanValue));
                return;
            default:
                int k = ReaderActivity.DEFAULT_FLAG;
                reader.saveProgress(false);
                return;
        }
    }
}
