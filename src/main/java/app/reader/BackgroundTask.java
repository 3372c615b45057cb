/*
 * Runs one of several small jobs chosen by kind, so one Runnable type can be handed to executors,
 * handlers and runOnUiThread. Kind 0 saves a bookmark in the background and passes the outcome to
 * ImportResultHandler. Kind 1 applies a finished sync on the UI thread. Kinds 2 and 3 form the
 * pairing poll: 2 sends the claim in the background and posts 3 to the UI thread, which either
 * ends pairing or reschedules the PairPollTask. Any other kind completes a reminder broadcast.
 * What first, second and third hold depends on kind, so the constructors and run must agree on the
 * slot order.
 */
package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;
import top.valdera.watch.WatchReminderReceiver;

import app.util.math.AppUtilsKt;


public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 3 have their own cases, and every other value takes
     * the reminder branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Reminder constructor: kind 4 falls to the default branch, which needs the PendingResult in
     * third so that it can finish it.
     */
    public BackgroundTask(WatchReminderReceiver receiver, Context context, Intent intent, BroadcastReceiver.PendingResult result) {
        this.kind = 4;
        this.first = context;
        this.second = intent;
        this.third = result;
    }

    /**
     * The snapshot goes in second and the state diff in third, the reverse of the argument order,
     * because kind 1 reads the result from second and the diff from third.
     */
    public BackgroundTask(WatchActivity activity, JSONObject stateDiff, Object snapshot) {
        this.kind = 1;
        this.first = activity;
        this.second = snapshot;
        this.third = stateDiff;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                ReaderActivity activity = (ReaderActivity) first;
                String key = (String) second;
                JSONObject mark = (JSONObject) third;
                Object result;
                try {
                    JSONObject session = activity.getRepo().getSession();
                    // Refuses to write unless the stored session's device id equals the activity's
                    // deviceId; the thrown exception becomes a Failure and is reported as an
                    // unsaved bookmark.
                    if (!Intrinsics.areEqual(session == null ? null : session.optString("deviceId"), activity.deviceId)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    SecureStore store = (SecureStore) activity.localRepoLazy.getValue();
                    // The read-modify-write of the whole store is held under SecureStore.LOCK, so
                    // no other writer can run between getData and writeState and lose this
                    // bookmark or its own change.
                    synchronized (SecureStore.LOCK) {
                        JSONObject data = store.getData();
                        // For example, key book42 stores the mark under bookmark:book42 and
                        // replaces any earlier mark for that key.
                        data.put("bookmark:" + key, mark);
                        store.writeState(data);
                    }
                    result = Unit.INSTANCE;
                } catch (Throwable failure) {
                    result = new kotlin.Result.Failure(failure);
                }
                // ImportResultHandler kind 1 shows the saved or not-saved toast on the UI thread.
                activity.runOnUiThread(new ImportResultHandler(activity, result, 1));
            }
            case 1 -> {
                WatchActivity activity = (WatchActivity) first;
                // The flag is cleared before the destroyed check, so a finished sync never leaves
                // syncing set.
                activity.syncing = false;
                if (activity.isDestroyed()) return;
                JSONObject prefs = (JSONObject) third;
                // A null diff leaves pendingState as it was.
                if (prefs != null) {
                    activity.pendingState = prefs;
                }
                Object value = second;
                // On failure the status shows the error message, or a fixed fallback when it has
                // none, followed by a note that local content is kept; on success, second must
                // already be the status String.
                Throwable failure = AppUtilsKt.exceptionOrNull(value);
                if (failure != null) {
                    String message = failure.getMessage();
                    if (message == null) {
                        message = "网络不可用";
                    }
                    value = message.concat("；本机内容保留");
                }
                activity.statusMessage = (String) value;
                activity.renderPage(true);
                // With a session, network setup starts; without one but with a stored pair entry,
                // the pairing QR is shown again.
                if (activity.hasSession) {
                    activity.startNetworkInit();
                }
                if (!activity.hasSession && activity.state.has("pair")) {
                    activity.showPairingQr();
                }
                // A refresh requested while this sync ran is replayed now unless a save is in
                // progress, and the flag is cleared first so that it runs once.
                if (activity.pendingSyncRefresh && !activity.saving) {
                    activity.pendingSyncRefresh = false;
                    activity.syncIfSignedIn();
                }
            }
            case 2 -> {
                WatchActivity activity = (WatchActivity) second;
                JSONObject payload = (JSONObject) third;
                Object result;
                try {
                    // Claims the pairing with the id and claimSecret from the pairing payload; a
                    // missing field throws JSONException, which becomes a Failure like any request
                    // error.
                    result = activity.getSyncEngine().request(
                            "pair/claim",
                            new JSONObject().put("id", payload.getString("id")).put("claimSecret", payload.getString("claimSecret")),
                            null,
                            false
                    );
                } catch (Throwable failure) {
                    result = new kotlin.Result.Failure(failure);
                }
                // The slots change here: the activity moves to first, the result to second and the
                // PairPollTask to third, as kind 3 expects.
                activity.runOnUiThread(new BackgroundTask(activity, result, (PairPollTask) first, 3));
            }
            case 3 -> {
                WatchActivity activity = (WatchActivity) first;
                // A response that arrives after pairing stopped or after the activity left the
                // started state is dropped, and no further poll is scheduled.
                if (!activity.pairingInProgress || !activity.started) return;
                Object result = second;
                PairPollTask claimTask = (PairPollTask) third;
                if (!(result instanceof kotlin.Result.Failure)) {
                    JSONObject data = (JSONObject) result;
                    // A session or an MFA requirement ends the poll and hands the response to
                    // WatchCommand kind 18; any other success means the claim is not ready yet, so
                    // the same PairPollTask runs again in 5 seconds.
                    if (data.has("session") || data.optBoolean("mfaRequired")) {
                        activity.pairingInProgress = false;
                        activity.runSync(new WatchCommand(activity, data, 18));
                    } else {
                        activity.mainHandler.postDelayed(claimTask, 5000);
                    }
                }
                Throwable failure = AppUtilsKt.exceptionOrNull(result);
                if (failure != null) {
                    String message = failure.getMessage();
                    if (message == null) {
                        message = "连接失败";
                    }
                    activity.statusMessage = message;
                    // Status 400, 404 or 410 ends pairing and saves the draft before
                    // WatchActionCallback kind 22 runs; every other failure, network errors
                    // included, polls again after 5 seconds.
                    if (failure instanceof ApiException && kotlin.collections.CollectionsKt.listOf(new Integer[]{400, 404, 410}).contains(((ApiException) failure).code)) {
                        activity.pairingInProgress = false;
                        activity.saveDraftThenRun(new WatchActionCallback(activity, 22));
                    } else {
                        activity.mainHandler.postDelayed(claimTask, 5000);
                    }
                }
            }
            default -> {
                Context context = (Context) first;
                Intent intent = (Intent) second;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) third;
                try {
                    Context appContext = context.getApplicationContext();
                    WatchReminderReceiver.deliverReminder(appContext, intent);
                } finally {
                    result.finish();
                }
            }
        }
    }
}
