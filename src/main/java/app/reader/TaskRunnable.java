/*
 * Runs one of eight jobs chosen by taskId, each casting context and payload to the types that job
 * needs. Ids 0, 2 and 6 change views directly and so must run on the UI thread. Id 1 imports a
 * local TXT file and id 4 saves settings. Both do blocking file and store work and then post their
 * outcome back to the UI thread, through ImportResultHandler or a new task 5. The default id runs
 * a queue sync for WatchSyncJob and then finishes the job. Failures are caught as
 * kotlin.Result.Failure values so the follow-up step can report them.
 */
package app.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.math.AppUtilsKt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.json.JSONObject;

import top.valdera.watch.MainActivity;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.ReminderGuardService;
import top.valdera.watch.WatchActivity;
import top.valdera.watch.WatchSyncJob;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 status text, 1 TXT import, 2 apply loaded reader state, 3
     * progress-save error, 4 save settings, 5 settings-save error, 6 AI answer update, and any
     * other value the sync job.
     */
    public final int taskId;
    public final ContextWrapper context;
    /**
     * Its type depends on taskId: String for 0 and 6, Uri for 1, Triple or Failure for 2,
     * Throwable for 3 and 5, JSONObject for 4, and JobParameters for the sync job.
     */
    public final Object payload;

    public TaskRunnable(ContextWrapper context, Object payload, int taskId) {
        this.taskId = taskId;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Writes the settings into the auth store, then reschedules reminders and switches the guard
     * service. Only a failure in the write or in scheduling is reported, by posting task 5 with
     * that error to the UI thread.
     */
    private final void saveSettings() {
        WatchActivity watchActivity = (WatchActivity) this.context;
        JSONObject settings = (JSONObject) this.payload;
        int defaultIndex = WatchActivity.DEFAULT_INDEX;
        Object outcome;
        try {
            SecureStore store = watchActivity.getAuthStore();
            // Holding SecureStore.LOCK across getData and writeState keeps this read-modify-write
            // whole against other writers that use the same lock, so their changes to other keys
            // are not lost.
            synchronized (SecureStore.LOCK) {
                JSONObject data = store.getData();
                int lockedIndex = WatchActivity.DEFAULT_INDEX;
                data.put("settings", settings);
                store.writeState(data);
            }
            ReminderPlanner.scheduleReminders(watchActivity);
            try {
                int guardIndex = ReminderGuardService.DEFAULT_FLAGS;
                // A missing reminderGuard key counts as true, so the guard runs unless the
                // settings turn it off.
                AppUtilsKt.setGuardServiceRunning(watchActivity, settings.optBoolean("reminderGuard", true));
            } catch (Throwable guardError) {
                // A failure of the guard service update is not reported.
            }
            outcome = Unit.INSTANCE;
        } catch (Throwable error) {
            outcome = new kotlin.Result.Failure(error);
        }
        // outcome is either Unit or a Failure, so an error is found only when a step above threw.
        Throwable failure = AppUtilsKt.exceptionOrNull(outcome);
        if (failure != null) {
            watchActivity.runOnUiThread(new TaskRunnable(watchActivity, failure, 5));
        }
    }

    @Override public final void run() {
        switch (taskId) {
            case 0: {
                int defaultIndex = MainActivity.DEFAULT_PAGE;
                MainActivity mainActivity = (MainActivity) this.context;
                // Skips the update when the activity is already destroyed, because this task may
                // arrive after the activity has closed.
                if (!mainActivity.isDestroyed()) {
                    TextView status = mainActivity.statusView;
                    // An unset view raises UninitializedPropertyAccessException here, so the throw
                    // null after it is never reached.
                    if (status == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    status.setText((String) this.payload);
                }
                return;
            }
            case 1: {
                ReaderActivity readerActivity = (ReaderActivity) this.context;
                Uri uri = (Uri) this.payload;
                int defaultIndex = ReaderActivity.DEFAULT_FLAG;
                String title = "\u672c\u673a TXT";
                Object result;
                try {
                    // openInputStream may return null, which leaves bytes null and ends in the
                    // unreadable-file error below.
                    InputStream stream = readerActivity.getContentResolver().openInputStream(uri);
                    byte[] bytes = null;
                    if (stream != null) {
                        try {
                            // Read the whole file, refusing anything larger than 2 MB.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[8192];
                            while (true) {
                                int read = stream.read(chunk);
                                if (read < 0) {
                                    break;
                                }
                                // The limit is checked before each write, so exactly 2,000,000
                                // bytes pass. For example, 1,995,000 buffered bytes plus an
                                // 8,192-byte chunk make 2,003,192, which throws.
                                if (buffer.size() + read > 2000000) {
                                    throw new IllegalStateException("TXT \u4e0d\u80fd\u8d85\u8fc7 2 MB");
                                }
                                buffer.write(chunk, 0, read);
                            }
                            bytes = buffer.toByteArray();
                        } catch (Throwable readError) {
                            // On a read error the stream is closed with that error kept as the
                            // primary one, then the error is rethrown to the outer catch.
                            AppUtilsKt.closeWithSuppression(stream, readError);
                            throw readError;
                        }
                        stream.close();
                    }
                    if (bytes == null) {
                        throw new IllegalStateException("\u6587\u4ef6\u65e0\u6cd5\u8bfb\u53d6");
                    }
                    // Strict UTF-8 first, GB18030 when that fails.
                    Object decoded;
                    try {
                        decoded = kotlin.text.Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(bytes)).toString();
                    } catch (Throwable decodeError) {
                        decoded = new kotlin.Result.Failure(decodeError);
                    }
                    // If GB18030 also rejects the bytes, that exception is not caught here and
                    // becomes the import's Failure.
                    if (AppUtilsKt.exceptionOrNull(decoded) != null) {
                        decoded = Charset.forName("GB18030").newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(bytes)).toString();
                    }
                    // A leading byte order mark is removed and CRLF line endings become plain
                    // newlines before any checks.
                    String content = StringsKt.replace(StringsKt.removePrefix((String) decoded, "\ufeff"), "\r\n", "\n", false);
                    JSONObject session = readerActivity.getRepo().getSession();
                    // The account is checked after decoding and before any store is written, so a
                    // change of device during the read stops the import with nothing saved.
                    if (!Intrinsics.areEqual(session != null ? session.optString("deviceId") : null, readerActivity.deviceId)) {
                        throw new IllegalStateException("\u8d26\u53f7\u5df2\u6539\u53d8");
                    }
                    // Content that is empty or only whitespace is rejected before anything is
                    // stored.
                    if (StringsKt.isBlank(content)) {
                        throw new IllegalStateException("\u6587\u4ef6\u6ca1\u6709\u6b63\u6587");
                    }
                    // The display name is optional; failures here keep the default title.
                    Object displayName;
                    try {
                        Cursor cursor = readerActivity.getContentResolver()
                                .query(uri, new String[]{"_display_name"}, null, null, null);
                        if (cursor == null) {
                            displayName = null;
                        } else {
                            try {
                                if (cursor.moveToFirst()) {
                                    String name = cursor.getString(0);
                                    displayName = name;
                                    // A name such as notes.txt becomes notes, and other extensions
                                    // are kept. A null name throws inside this try, and that
                                    // failure keeps the default title.
                                    if (name.endsWith(".txt")) {
                                        displayName = name.substring(0, name.length() - 4);
                                    }
                                } else {
                                    displayName = "\u672c\u673a TXT";
                                }
                            } catch (Throwable cursorError) {
                                AppUtilsKt.closeWithSuppression(cursor, cursorError);
                                throw cursorError;
                            }
                            cursor.close();
                        }
                    } catch (Throwable nameError) {
                        displayName = new kotlin.Result.Failure(nameError);
                    }
                    // A null cursor gives null here and a query error gives a Failure, so in both
                    // cases title stays at its default.
                    String name = (String) (!(displayName instanceof kotlin.Result.Failure) ? displayName : null);
                    if (name != null) {
                        title = name;
                    }
                    SecureStore store = readerActivity.getRepo();
                    // The title is written under the same lock as other auth store writes, so the
                    // read-modify-write is not interleaved with theirs.
                    synchronized (SecureStore.LOCK) {
                        JSONObject data = store.getData();
                        int lockedIndex = ReaderActivity.DEFAULT_FLAG;
                        data.put("localBookTitle", title);
                        store.writeState(data);
                    }
                    ((SecureStore) readerActivity.cacheRepoLazy.getValue()).updateData(new ActionHandler(readerActivity, content, 2));
                    readerActivity.chapterCache.clear();
                    ((SecureStore) readerActivity.localRepoLazy.getValue()).updateData(new RecordTransform(13));
                    result = ReaderActivity.parseChapters(content);
                } catch (Throwable error) {
                    result = new kotlin.Result.Failure(error);
                }
                // The parsed chapters, or any failure from a step above, are handed to
                // ImportResultHandler on the UI thread.
                readerActivity.runOnUiThread(new ImportResultHandler(readerActivity, result, 0));
                return;
            }
            case 2: {
                int defaultIndex = ReaderActivity.DEFAULT_FLAG;
                ReaderActivity readerActivity = (ReaderActivity) this.context;
                if (!readerActivity.isDestroyed()) {
                    Serializable loaded = (Serializable) this.payload;
                    // The payload is either a Failure or a Triple, with progress first and settings second.
                    if (!(loaded instanceof kotlin.Result.Failure)) {
                        kotlin.Triple triple = (kotlin.Triple) loaded;
                        JSONObject progress = (JSONObject) triple.getFirst();
                        JSONObject settings = (JSONObject) triple.getSecond();
                        readerActivity.bookmarksJson = settings;
                        readerActivity.lastPosition = progress;
                        // Each setting has a default, and the numeric ones are clamped. For
                        // example, autoSpeed 100 becomes 60 and autoSpeed 5 becomes 15.
                        readerActivity.scrollMode = settings.optBoolean("scrollMode", true);
                        readerActivity.keepScreenOn = settings.optBoolean("keepScreen", false);
                        readerActivity.autoScrollSpeed = AppUtilsKt.coerceIn(settings.optInt("autoSpeed", 30), 15, 60);
                        readerActivity.relayoutText();
                        // 128 is FLAG_KEEP_SCREEN_ON.
                        if (readerActivity.keepScreenOn) {
                            readerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            readerActivity.getWindow().clearFlags(128);
                        }
                        // Font size is clamped to 14–24 and passed to setTextSize, which reads it
                        // as sp. Theme is clamped to 0–2 with default 0. Spacing is clamped to 0–8
                        // and converted with dp before it is used as extra line spacing.
                        readerActivity.fontSize = AppUtilsKt.coerceIn(settings.optInt("font", 18), 14, 24);
                        readerActivity.themeIndex = AppUtilsKt.coerceIn(settings.optInt("theme"), 0, 2);
                        readerActivity.lineSpacing = AppUtilsKt.coerceIn(settings.optInt("spacing", 3), 0, 8);
                        TextView text = readerActivity.text;
                        if (text == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("text");
                            throw null;
                        }
                        text.setTextSize(readerActivity.fontSize);
                        TextView spacing = readerActivity.text;
                        if (spacing == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("text");
                            throw null;
                        }
                        spacing.setLineSpacing(readerActivity.dp(readerActivity.lineSpacing), 1.0F);
                        readerActivity.applyTheme();
                        // The local book with no chapters yet shows the import hint instead of
                        // loading. Otherwise reading resumes at the saved chapter, segment and
                        // character, each of which is 0 when missing.
                        if (Intrinsics.areEqual(readerActivity.bookId, "local") && readerActivity.chapterList.isEmpty()) {
                            TextView hintText = readerActivity.text;
                            if (hintText == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("text");
                                throw null;
                            }
                            hintText.setText("\u5bfc\u5165 TXT \u540e\u53ef\u79bb\u7ebf\u9605\u8bfb\u3002\u652f\u6301 UTF-8 \u4e0e GB18030\uff0c\u6587\u4ef6\u4e0d\u8d85\u8fc7 2 MB\u3002");
                            TextView header = readerActivity.headerView;
                            if (header == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("header");
                                throw null;
                            }
                            header.setText(readerActivity.bookTitle);
                            readerActivity.refreshButtons();
                        } else {
                            ReaderActivity.startLoad(readerActivity, progress.optInt("chapter"), progress.optInt("segment"), progress.optInt("character"), 24);
                        }
                    }
                    // On failure the error message replaces the reader text and is also shown as a
                    // toast, with a fallback string when the message is null.
                    Throwable error = AppUtilsKt.exceptionOrNull(loaded);
                    if (error != null) {
                        TextView text = readerActivity.text;
                        if (text == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("text");
                            throw null;
                        }
                        text.setText(error.getMessage());
                        String message = error.getMessage();
                        readerActivity.showToast(message == null ? "\u8bfb\u53d6\u5931\u8d25" : message);
                    }
                }
                return;
            }
            case 3: {
                int defaultIndex = ReaderActivity.DEFAULT_FLAG;
                ReaderActivity readerActivity = (ReaderActivity) this.context;
                if (!readerActivity.isDestroyed()) {
                    // The failed progress save is reported as a toast that shows the error's
                    // message.
                    readerActivity.showToast("\u8fdb\u5ea6\u672a\u4fdd\u5b58\uff1a" + ((Throwable) this.payload).getMessage());
                }
                return;
            }
            case 4:
                // Runs on whichever thread runs this task; saveSettings does blocking store work
                // and posts its own error report.
                saveSettings();
                return;
            case 5: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                String message = "\u8bbe\u7f6e\u672a\u4fdd\u5b58\uff1a" + ((Throwable) this.payload).getMessage();
                WatchActivity watchActivity = (WatchActivity) this.context;
                // The error text becomes the status message, and the page is rendered again to
                // show it.
                watchActivity.statusMessage = message;
                watchActivity.renderPage(true);
                return;
            }
            case 6: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                WatchActivity watchActivity = (WatchActivity) this.context;
                // Applies only while the AI page is showing. The bottom check is taken before the
                // text changes, so it reflects where the reader was before the answer grew.
                if (!watchActivity.isDestroyed() && Intrinsics.areEqual(watchActivity.currentPage, "ai")) {
                    boolean atBottom = watchActivity.isNearBottom();
                    String finalPayload = (String) this.payload;
                    watchActivity.aiStreamText = finalPayload;
                    watchActivity.aiAnswerText = finalPayload;
                    TextView answerView = watchActivity.answerView;
                    // answerView may be null, in which case only the stored answer strings are
                    // updated.
                    if (answerView != null) {
                        answerView.setText(MathTextFormatter.toPlainText(finalPayload));
                    }
                    if (atBottom) {
                        View scroll = watchActivity.scroll;
                        if (scroll == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("scroll");
                            throw null;
                        }
                        // The scroll to the end is posted to the scroll view's queue instead of
                        // being run at once.
                        scroll.post(new WatchTask(watchActivity, 1));
                    }
                }
                return;
            }
            default: {
                JobService job = (WatchSyncJob) this.context;
                int defaultIndex = WatchSyncJob.DEFAULT_FLAGS;
                // Sync errors are ignored; the job is finished either way.
                try {
                    new WatchApiClient(job).syncQueue();
                } catch (Throwable ignored) {
                }
                // Passing false tells the job scheduler not to reschedule this job.
                job.jobFinished((JobParameters) this.payload, false);
                return;
            }
        }
    }
}
