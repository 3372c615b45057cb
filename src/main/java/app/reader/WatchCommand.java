/*
 * Dispatches one action, picked by actionId, for the watch activity. Most branches open a dialog
 * or time picker, rebuild a page, or write the auth store, and several chain into another
 * WatchCommand. Action 13 decides whether a focus session counts and then queues action 0. Actions
 * 12 and 17 queue actions 2 and 1 through saveDraftThenRun, and action 4 runs action 14 through
 * runSync. Settings actions 7 to 11 edit the shared payload in place; the listeners they create
 * write into that same object before applySettings and showSettings redraw.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;


/**
 * Runs one UI or store action chosen by actionId. Most actions return Unit.INSTANCE; action 14 and the
 * default branch return a status string instead.
 */
public final class WatchCommand implements Function0 {

    /**
     * Selects the branch in invoke. Values 0 to 17 have their own cases, and any other value falls
     * into the login-result branch.
     */
    public final int actionId;

    /**
     * The JSON that the chosen action reads or edits. Settings actions mutate it in place, so
     * every holder of the same object sees the change.
     */
    public final JSONObject payload;

    /**
     * The activity that every branch draws on, queues work through, or opens dialogs from.
     */
    public final WatchActivity activity;


    /**
     * Both constructors store the same three fields. Only the argument order differs, and neither
     * changes actionId.
     */
    public WatchCommand(JSONObject jsonObject, WatchActivity watchActivity, int actionId) {
        this.actionId = actionId;
        this.payload = jsonObject;
        this.activity = watchActivity;
    }

    public WatchCommand(WatchActivity watchActivity, JSONObject jsonObject, int actionId) {
        this.actionId = actionId;
        this.payload = jsonObject;
        this.activity = watchActivity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.actionId) {
                case 0: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    SecureStore readerStore = this.activity.getAuthStore();
                    long now = System.currentTimeMillis();
                    JSONObject focus = this.payload;
                    // The focus object and the current time go to FocusTask mode 2 for the store
                    // update. Reminders are rescheduled only after the update has been issued.
                    readerStore.updateData(new FocusTask(focus, now, 2));
                    ReminderPlanner.scheduleReminders(this.activity);
                    return Unit.INSTANCE;
                }
                case 1: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    SecureStore readerStore = this.activity.getAuthStore();
                    // getString throws when operationId is absent; invoke() rethrows it unchanged.
                    String operationId = this.payload.getString("operationId");
                    // Mode 1 of ReminderQueueUpdater receives only the operation id, not the whole
                    // payload.
                    readerStore.updateData(new ReminderQueueUpdater(operationId, 1));
                    return Unit.INSTANCE;
                }
                case 2: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    SecureStore readerStore = this.activity.getAuthStore();
                    JSONObject session = this.payload;
                    // Session data goes to SessionUpdater mode 0, followed by the same reminder
                    // rescheduling as action 0.
                    readerStore.updateData(new SessionUpdater(session, 0));
                    ReminderPlanner.scheduleReminders(this.activity);
                    return Unit.INSTANCE;
                }
                case 3: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    final JSONObject item = this.payload;
                    // optString returns a default instead of throwing for a missing field, so the
                    // dialog still opens for a sparse item. The null listener lets the button
                    // simply dismiss it.
                    builder.setTitle(item.optString("title")).setMessage(item.optString("detail")).setPositiveButton("\u5173\u95ed", null).show();
                    return Unit.INSTANCE;
                }
                case 4: {
                    final WatchActivity watchActivity = this.activity;
                    // The flag is cleared before action 14 is handed to runSync, so it is already
                    // false while the cancel runs.
                    watchActivity.pairingInProgress = false;
                    final JSONObject pair = this.payload;
                    watchActivity.runSync(new WatchCommand(watchActivity, pair, 14));
                    return Unit.INSTANCE;
                }
                case 5: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final Intent intent = new Intent(this.activity, ReaderActivity.class);
                    final JSONObject book = this.payload;
                    // Unlike most branches, this one uses getString. A book without an id or title
                    // throws JSONException, and no activity starts.
                    this.activity.startActivity(intent.putExtra("bookId", book.getString("id")).putExtra("bookTitle", book.getString("title")));
                    return Unit.INSTANCE;
                }
                case 6: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    // The page is cleared and tagged as the plans page before any content is
                    // added. The order of the add calls is the order shown on screen.
                    watchActivity.resetPage();
                    watchActivity.currentPage = "plans";
                    final JSONObject plan = this.payload;
                    final String title = plan.optString("title");
                    watchActivity.addTitle(title);
                    final String description = plan.optString("description");
                    watchActivity.addText(description, 15.0f);
                    JSONObject snapshot = watchActivity.snapshot;
                    JSONArray tasks;
                    // A missing snapshot, or one with no tasks array, gives an empty list, so the
                    // page still renders with a count of 0/0.
                    if (snapshot == null || (tasks = snapshot.optJSONArray("tasks")) == null) {
                        tasks = new JSONArray();
                    }
                    final kotlin.ranges.IntRange range = app.util.math.AppUtilsKt.rangeUntil(0, tasks.length());
                    final ArrayList list = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
                    final Iterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        list.add(tasks.getJSONObject(((kotlin.collections.IntIterator) iterator).nextInt()));
                    }
                    final ArrayList planTasks = new ArrayList();
                    final Iterator taskIterator = list.iterator();
                    while (taskIterator.hasNext()) {
                        final Object next = taskIterator.next();
                        // A task belongs to the plan when its planId text equals the plan's id
                        // text. Both sides use optString, so absent fields compare as the same
                        // default.
                        if (Intrinsics.areEqual(((JSONObject) next).optString("planId"), plan.optString("id"))) {
                            planTasks.add(next);
                        }
                    }
                    int completed = 0;
                    if (!planTasks.isEmpty()) {
                        final Iterator planIterator = planTasks.iterator();
                        while (planIterator.hasNext()) {
                            // Counts completed tasks. The check after the increment throws only if
                            // the count wraps past Integer.MAX_VALUE.
                            if (((JSONObject) planIterator.next()).optBoolean("completed") && ++completed < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                    }
                    // The total counts every matching task, not just the ones listed below. For
                    // example, 20 matching tasks with 7 completed show 7/20.
                    watchActivity.addText("\u5df2\u5b8c\u6210 " + completed + '/' + planTasks.size() + " \u00b7 \u4ec5\u540c\u6b65\u8303\u56f4\u5185\u4efb\u52a1", 12.0f);
                    // Only the first 12 matching tasks get list items, so in the 20-task example 8
                    // tasks are counted but not listed.
                    final Iterator shownIterator = ((List<JSONObject>) kotlin.collections.CollectionsKt.take(planTasks, 12)).iterator();
                    while (shownIterator.hasNext()) {
                        final JSONObject jsonObject = (JSONObject) shownIterator.next();
                        final String string = jsonObject.optString("title");
                        watchActivity.addListItem(string, jsonObject.optBoolean("completed") ? "\u5df2\u5b8c\u6210" : "\u5f85\u5b8c\u6210", null);
                    }
                    // The two buttons pass WatchActionTask the codes 10 and 11, which decide what
                    // each button does when pressed.
                    watchActivity.addButton("\u6253\u5f00\u4efb\u52a1\u680f\uff0c\u53ef\u6807\u8bb0\u5b8c\u6210", new WatchActionTask(watchActivity, 10));
                    watchActivity.addButton("\u8fd4\u56de\u8ba1\u5212", new WatchActionTask(watchActivity, 11));
                    return Unit.INSTANCE;
                }
                case 7: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    // The four item positions map to 0, 5, 10 and 15 minutes. DialogChoiceListener
                    // mode 0 reads the same values by the tapped position.
                    new AlertDialog.Builder(watchActivity).setItems(new String[] { "0 \u5206\u949f", "5 \u5206\u949f", "10 \u5206\u949f", "15 \u5206\u949f" }, new DialogChoiceListener(this.payload, watchActivity)).show();
                    return Unit.INSTANCE;
                }
                case 8: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final JSONObject settings = this.payload;
                    final WatchActivity watchActivity = this.activity;
                    // Opens a 24-hour picker preset to the stored cue time, or 19:00 when unset.
                    // TimeSetListener mode 1 then saves both hour and minute.
                    new TimePickerDialog(watchActivity, new TimeSetListener(settings, watchActivity, 1), settings.optInt("cueHour", 19), settings.optInt("cueMinute", 0), true).show();
                    return Unit.INSTANCE;
                }
                case 9: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final JSONObject settings = this.payload;
                    final WatchActivity watchActivity = this.activity;
                    // Mode 0 stores only quietStart, so the picker starts at minute 0 and the
                    // chosen minute is dropped. The default hour is 22.
                    new TimePickerDialog(watchActivity, new TimeSetListener(settings, watchActivity, 0), settings.optInt("quietStart", 22), 0, true).show();
                    return Unit.INSTANCE;
                }
                case 10: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final JSONObject settings = this.payload;
                    final WatchActivity watchActivity = this.activity;
                    // Works like quiet start but writes quietEnd through mode 2, with a default
                    // hour of 7.
                    new TimePickerDialog(watchActivity, new TimeSetListener(settings, watchActivity, 2), settings.optInt("quietEnd", 7), 0, true).show();
                    return Unit.INSTANCE;
                }
                case 11: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final JSONObject settings = this.payload;
                    // Toggles between 0 and 3. A stored 0 or a missing font becomes 3, and any
                    // other value, such as 3 or 1, becomes 0.
                    settings.put("font", (settings.optInt("font") == 0) ? 3 : 0);
                    final WatchActivity watchActivity = this.activity;
                    WatchActivity.applySettings(settings, watchActivity);
                    watchActivity.showSettings();
                    return Unit.INSTANCE;
                }
                case 12: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    // Queues action 2 through saveDraftThenRun rather than running it here, so the
                    // session write and reminder rescheduling happen in that deferred run.
                    watchActivity.saveDraftThenRun(new WatchCommand(watchActivity, this.payload, 2));
                    return Unit.INSTANCE;
                }
                case 13: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final long now = System.currentTimeMillis();
                    final JSONObject focus = this.payload;
                    // planned, remaining and endsAt are in milliseconds, and optLong reads missing
                    // values as 0.
                    final long planned = focus.optLong("planned");
                    long remaining;
                    if (focus.optBoolean("paused")) {
                        remaining = focus.optLong("remaining");
                    }
                    else {
                        // For a running session, the remaining time is endsAt minus now, clamped
                        // at 0 once the end has passed.
                        final long untilEnd = focus.optLong("endsAt") - now;
                        long clamped;
                        if (untilEnd < 0L) {
                            clamped = 0L;
                        }
                        else {
                            clamped = untilEnd;
                        }
                        remaining = clamped;
                    }
                    // Elapsed seconds are (planned - remaining) / 1000, floored at 0. For example,
                    // planned 1,500,000 and remaining 1,000,000 give 500 s, while remaining above
                    // planned gives a negative value that is clamped to 0.
                    final int elapsedSec = (int) ((planned - remaining) / 1000);
                    int elapsedSeconds;
                    if (elapsedSec < 0) {
                        elapsedSeconds = 0;
                    }
                    else {
                        elapsedSeconds = elapsedSec;
                    }
                    final WatchActivity watchActivity = this.activity;
                    // Below 60 elapsed seconds nothing is submitted. The dialog's positive button
                    // hands control to WatchDialogListener mode 0, and the negative button only
                    // closes the dialog.
                    if (elapsedSeconds < 60) {
                        new AlertDialog.Builder(watchActivity).setMessage("\u4e0d\u8db3\u4e00\u5206\u949f\uff0c\u4e0d\u63d0\u4ea4\u4e13\u6ce8\u8bb0\u5f55\u3002\u7ed3\u675f\u672c\u6b21\u8ba1\u65f6\uff1f").setNegativeButton("\u7ee7\u7eed", null).setPositiveButton("\u7ed3\u675f", new WatchDialogListener(watchActivity, 0)).show();
                    }
                    else {
                        // At 60 s or more, the unchanged focus object is submitted through action
                        // 0, and the refresh flag is set after queuing.
                        watchActivity.saveDraftThenRun(new WatchCommand(watchActivity, focus, 0));
                        watchActivity.pendingSyncRefresh = true;
                    }
                    return Unit.INSTANCE;
                }
                case 14: {
                    final WatchActivity watchActivity = this.activity;
                    final JSONObject pair = this.payload;
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    try {
                        // getString throws for a missing id or claimSecret, but the surrounding
                        // catch absorbs it, so the local pair entry is still removed.
                        final JSONObject body = new JSONObject().put("id", pair.getString("id"));
                        watchActivity.getSyncEngine().request("pair/cancel", body.put("claimSecret", pair.getString("claimSecret")), null, false);
                    }
                    catch (Throwable ignored) {
                        // cancelling on the server is best effort; the local pairing is removed anyway
                    }
                    final SecureStore readerStore = watchActivity.getAuthStore();
                    // Read, remove and write happen under one lock, so another writer using
                    // SecureStore.LOCK cannot slip in between.
                    synchronized (SecureStore.LOCK) {
                        final JSONObject data = readerStore.getData();
                        final int depFlags = WatchActivity.DEFAULT_INDEX;
                        data.remove("pair");
                        readerStore.writeState(data);
                        // Status text goes back to the caller instead of the usual Unit.INSTANCE.
                        return "\u5df2\u53d6\u6d88";
                    }
                }
                case 15: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    new AlertDialog.Builder(watchActivity).setTitle(this.payload.optString("title")).setMessage("\u5730\u70b9\uff1a" + this.payload.optString("location") + "\n\u6559\u5e08\uff1a" + this.payload.optString("teacher") + "\n\u5f00\u59cb\uff1a" + watchActivity.formatTime(this.payload.optLong("startsAt")) + "\n\u7ed3\u675f\uff1a" + watchActivity.formatTime(this.payload.optLong("endsAt"))).setPositiveButton("\u5173\u95ed", null).show();
                    return Unit.INSTANCE;
                }
                case 16: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    new AlertDialog.Builder(watchActivity).setTitle(this.payload.optString("title")).setMessage(this.payload.optString("text")).setNegativeButton("\u5173\u95ed", null).setPositiveButton("\u6807\u8bb0\u5df2\u8bfb", new DialogChoiceListener(watchActivity, this.payload)).show();
                    return Unit.INSTANCE;
                }
                case 17: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    watchActivity.saveDraftThenRun(new WatchCommand(watchActivity, this.payload, 1));
                    return Unit.INSTANCE;
                }
                default: {
                    final int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final WatchActivity watchActivity = this.activity;
                    // The login payload goes to onLoginResult before the status text is chosen.
                    // The returned string depends only on mfaRequired.
                    watchActivity.onLoginResult(this.payload);
                    String s;
                    if (this.payload.optBoolean("mfaRequired")) {
                        s = "\u8bf7\u7ee7\u7eed\u8d26\u53f7\u9a8c\u8bc1";
                    }
                    else {
                        s = "\u767b\u5f55\u6210\u529f";
                    }
                    return s;
                }
            }
        }
        catch (Throwable thrown) {
            // Checked exceptions such as JSONException leave invoke() unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at runtime and the original
        // throwable is thrown unchanged.
        throw (T) thrown;
    }
}
