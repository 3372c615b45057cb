/*
 * Dialog click handler whose behaviour is fixed by which constructor built it. The (JSONObject,
 * WatchActivity) order sets mode 0, which writes the chosen class-minutes value into the settings
 * and redraws them. The (WatchActivity, JSONObject) order sets mode 1, which submits the
 * notification through an AiRequestHandler queued by saveDraftThenRun.
 */
package app.reader;

import android.content.DialogInterface;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final JSONObject payload;

    public final WatchActivity activity;


    public DialogChoiceListener(JSONObject jsonObject, WatchActivity watchActivity) {
        this.mode = 0;
        this.payload = jsonObject;
        this.activity = watchActivity;
    }

    public DialogChoiceListener(WatchActivity watchActivity, JSONObject jsonObject) {
        this.mode = 1;
        this.activity = watchActivity;
        this.payload = jsonObject;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        try {
            switch (this.mode) {
                case 0: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    int[] minuteOptions = new int[]{0, 5, 10, 15};
                    // which is the tapped item position. Item 2 gives 10 minutes, and a position
                    // beyond 3 would throw ArrayIndexOutOfBoundsException.
                    int minutes = minuteOptions[which];
                    final JSONObject settings = this.payload;
                    settings.put("classMinutes", minutes);
                    final WatchActivity watchActivity = this.activity;
                    WatchActivity.applySettings(settings, watchActivity);
                    watchActivity.showSettings();
                    return;
                }
                default:
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    final JSONObject notification = this.payload;
                    JSONObject extra = new JSONObject();
                    final WatchActivity watchActivity = this.activity;
                    // An empty extra object goes with the notification, and the refresh flag is
                    // set only after the request is queued.
                    watchActivity.saveDraftThenRun(new AiRequestHandler(watchActivity, "notification", notification, extra, 0));
                    watchActivity.pendingSyncRefresh = true;
                    return;
            }
        }
        catch (Throwable thrown) {
            // Putting throw in front lets the compiler treat the catch as ending the method, even
            // though rethrow never returns.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
