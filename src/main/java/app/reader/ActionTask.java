/*
 * Bundles small app actions behind Kotlin's Function0 and Function1 interfaces. The kind value
 * picks the branch, and three untyped slots hold that branch's inputs. Login runs in two steps.
 * Kinds 1 and 4 read EditText fields, clear the secret field, and pass a new task to
 * WatchActivity.runSync. That task is kind 3 (the login request) or kind 2 (the mfa request).
 * invoke(Object) edits a JSONObject passed in: kind 0 records a reading segment, and the default
 * kind merges a sync snapshot. Both entry points let any throwable out unchanged through
 * sneakyThrow.
 */
package app.reader;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


/**
 * Kind selects the behaviour. invoke(Object) serves kind 0 and the default kind, which edit a stored JSON
 * object. invoke() serves kinds 1 to 5 and the default kind, which are UI actions. Each kind uses the
 * three arg slots differently.
 */
public final class ActionTask
implements Function1, Function0 {
    /**
     * Set once in the constructor, so an instance always takes the same branch in whichever invoke
     * it is called through.
     */
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * General constructor: its parameters come in the order first slot, third slot, second slot,
     * then kind, so callers must pass them in that order.
     */
    public ActionTask(Object first, Object third, Object second, int n) {
        this.kind = n;
        this.firstArg = first;
        this.thirdArg = third;
        this.secondArg = second;
    }

    /**
     * Kind 3: invoke() sends identifier and password as the login request and hands the response
     * to this activity.
     */
    public ActionTask(WatchActivity watchActivity, String identifier, String password) {
        this.kind = 3;
        this.thirdArg = watchActivity;
        this.firstArg = identifier;
        this.secondArg = password;
    }

    /**
     * Kind 2: invoke() submits code together with the id and claimSecret read from challenge.
     */
    public ActionTask(String code, JSONObject challenge, WatchActivity watchActivity) {
        this.kind = 2;
        this.secondArg = watchActivity;
        this.thirdArg = challenge;
        this.firstArg = code;
    }

    /**
     * Kind 4: invoke() reads and clears codeField, then hands a kind-2 task with the same activity
     * and challenge to runSync.
     */
    public ActionTask(EditText codeField, WatchActivity watchActivity, JSONObject challenge) {
        this.kind = 4;
        this.firstArg = codeField;
        this.secondArg = watchActivity;
        this.thirdArg = challenge;
    }

    @Override
    public Object invoke(Object object) {
        try {
            switch (this.kind) {
                default: {
                    // Merges the fresh snapshot held in thirdArg into the stored data. Modules
                    // that did not load are counted, and some are refilled from the previous
                    // snapshot.
                    JSONObject it = (JSONObject)object;
                    Intrinsics.checkNotNullParameter(it, "data");
                    JSONObject session = it.optJSONObject("session");
                    // A missing session gives null, which matches only a null firstArg. On a
                    // mismatch the exception escapes through sneakyThrow before anything is
                    // written.
                    if (!Intrinsics.areEqual(session == null ? null : session.optString("deviceId"), (String)this.firstArg)) {
                        throw new IllegalStateException("账号已改变，本次同步已停止");
                    }
                    JSONObject old = it.optJSONObject("snapshot");
                    JSONObject next = (JSONObject)this.thirdArg;
                    JSONObject modules = next.optJSONObject("modules");
                    // With no modules object every status reads as the empty string. All nine
                    // modules are then counted as not ready, and none is restored from the old
                    // snapshot.
                    if (modules == null) {
                        modules = new JSONObject();
                    }
                    // Module status key -> snapshot field it fills; failed modules fall back to the previous snapshot
                    Iterator<Map.Entry> iterator = MapsKt.mapOf(new Pair("timetable", "lessons"), new Pair("tasks", "tasks"), new Pair("notifications", "notifications"), new Pair("countdowns", "countdowns"), new Pair("cue", "cue"), new Pair("agenda", "agenda"), new Pair("learning", "learningRecords"), new Pair("plans", "plans"), new Pair("activity", "activity")).entrySet().iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            // Reached once all nine mappings are processed: the merged snapshot
                            // replaces the stored one and syncedAt gets the current wall-clock
                            // millis.
                            it.put("snapshot", next).put("syncedAt", System.currentTimeMillis());
                            return Unit.INSTANCE;
                        }
                        Map.Entry entry = iterator.next();
                        String module = (String)entry.getKey();
                        String field = (String)entry.getValue();
                        // Ready modules are skipped. Every other status, including error and a
                        // missing entry, adds one to the IntRef in secondArg.
                        if (Intrinsics.areEqual(modules.optString(module), "ready")) continue;
                        ((kotlin.jvm.internal.Ref.IntRef)this.secondArg).element += 1;
                        // Only an error module whose field exists in the old snapshot is restored.
                        // For example, notifications at error with old notifications present
                        // copies that value into next and marks the module cached. An error with
                        // no old value leaves next as it is.
                        if (!Intrinsics.areEqual(modules.optString(module), "error") || old == null || !old.has(field)) continue;
                        next.put(field, old.get(field));
                        modules.put(module, "cached");
                    }
                }
                case 0: {
                    // Stores the segment from thirdArg under the key in firstArg inside the
                    // segments object, then bounds that object to ten entries.
                    JSONObject it = (JSONObject)object;
                    int n = ReaderActivity.DEFAULT_FLAG;
                    Intrinsics.checkNotNullParameter(it, "data");
                    JSONObject progress = it.optJSONObject("segments");
                    if (progress == null) {
                        progress = new JSONObject();
                    }
                    JSONObject segment = (JSONObject)this.thirdArg;
                    String current = (String)this.firstArg;
                    // Putting an existing key replaces its value, so revisiting a segment never
                    // grows the map.
                    progress.put(current, segment);
                    // Keep at most 10 segments, evicting the first key other than the current one
                    trim: while (progress.length() > 10) {
                        // A fresh iterator is taken for each removal because the map changes
                        // inside the loop. With 11 keys, one pass removes the first key other than
                        // current, and the length check then ends the loop.
                        Iterator<String> iterator = progress.keys();
                        Intrinsics.checkNotNullExpressionValue(iterator, "keys(...)");

                        kotlin.sequences.Sequence keySource = kotlin.sequences.SequencesKt.asSequence(iterator);
                        Iterator keys = keySource.iterator();
                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            if (Intrinsics.areEqual(key, current)) continue;
                            progress.remove(key);
                            continue trim;
                        }
                        // Not reachable: more than ten keys means at least eleven, and at most one
                        // of them equals current.
                        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
                    }
                    // Also records the activity's deviceId next to the updated segments.
                    it.put("device", ((ReaderActivity)this.secondArg).deviceId).put("segments", progress);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public Object invoke() {
        try {
            switch (this.kind) {
                default: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    // The payload flips the BooleanRef: element true sends completed false, and
                    // element false sends completed true.
                    JSONObject object = new JSONObject().put("completed", !((kotlin.jvm.internal.Ref.BooleanRef)this.secondArg).element);
                    Intrinsics.checkNotNullExpressionValue(object, "put(...)");
                    JSONObject task = (JSONObject)this.thirdArg;
                    WatchActivity watchActivity = (WatchActivity)this.firstArg;
                    // The request goes through saveDraftThenRun, and pendingSyncRefresh is set as
                    // soon as that call returns.
                    watchActivity.saveDraftThenRun(new AiRequestHandler(watchActivity, "task", task, object, 0));
                    watchActivity.pendingSyncRefresh = true;
                    return Unit.INSTANCE;
                }
                case 5: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    String[] stringArray = new String[]{"15 分钟", "25 分钟", "30 分钟", "45 分钟", "60 分钟"};
                    // Offers five fixed durations. The listener receives the IntRef, the TextView
                    // and the number 2.
                    new AlertDialog.Builder((WatchActivity)this.firstArg).setItems(stringArray, new ChoiceClickListener((kotlin.jvm.internal.Ref.IntRef)this.thirdArg, (TextView)this.secondArg, 2)).show();
                    return Unit.INSTANCE;
                }
                case 3: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    WatchActivity watchActivity = (WatchActivity)this.thirdArg;
                    // Build.MODEL is sent as the name. The success string is returned only if both
                    // the request and onLoginResult finish without throwing.
                    watchActivity.onLoginResult(watchActivity.getSyncEngine().request("login", new JSONObject().put("identifier", (String)this.firstArg).put("password", (String)this.secondArg).put("name", Build.MODEL), null, false));
                    return "登录成功";
                }
                case 2: {
                    WatchActivity watchActivity = (WatchActivity)this.secondArg;
                    JSONObject challenge = (JSONObject)this.thirdArg;
                    String code = (String)this.firstArg;
                    int n = WatchActivity.DEFAULT_INDEX;
                    try {
                        // getString throws if challenge lacks id or claimSecret, so a malformed
                        // challenge fails before any request is sent.
                        watchActivity.onLoginResult(watchActivity.getSyncEngine().request("mfa", new JSONObject().put("id", challenge.getString("id")).put("claimSecret", challenge.getString("claimSecret")).put("code", code), null, false));
                        return "验证成功";
                    }
                    catch (ApiException apiException) {
                        // An expired or rejected challenge is dropped from the stored state
                        if (kotlin.collections.CollectionsKt.listOf(new Integer[]{401, 410}).contains(apiException.code)) {
                            SecureStore readerStore = watchActivity.getAuthStore();
                            synchronized (SecureStore.LOCK) {
                                JSONObject data = readerStore.getData();
                                n = WatchActivity.DEFAULT_INDEX;
                                data.remove("mfa");
                                readerStore.writeState(data);
                            }
                        }
                        throw apiException;
                    }
                }
                case 4: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    EditText editText = (EditText)this.firstArg;
                    // The text is copied before clear(), which empties the same Editable.
                    String code = editText.getText().toString();
                    editText.getText().clear();
                    JSONObject challenge = (JSONObject)this.thirdArg;
                    WatchActivity watchActivity = (WatchActivity)this.secondArg;
                    watchActivity.runSync(new ActionTask(code, challenge, watchActivity));
                    return Unit.INSTANCE;
                }
                case 1: {
                    int n = WatchActivity.DEFAULT_INDEX;
                    String identifier = ((EditText)this.firstArg).getText().toString();
                    EditText editText = (EditText)this.thirdArg;
                    String password = editText.getText().toString();
                    // Only the password field is cleared; the identifier stays in its field.
                    editText.getText().clear();
                    WatchActivity watchActivity = (WatchActivity)this.secondArg;
                    watchActivity.runSync(new ActionTask(watchActivity, identifier, password));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...), so the
        // compiler sees each catch block end.
        throw (T) thrown;
    }
}
