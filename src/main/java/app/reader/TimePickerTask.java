/*
 * Either saves a wake-up time into the stored settings or shows a 24-hour time picker, chosen by
 * mode. Mode 0 reads the auth store under SecureStore.LOCK, creates the settings object if it is
 * missing, sets wakeHour and wakeMinute, and writes the whole state back. Other modes open a
 * TimePickerDialog that starts at hour and minute and sends the chosen time to a CueTimeListener.
 * Both paths return Unit.
 */
package app.reader;

import android.app.TimePickerDialog;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class TimePickerTask implements Function0 {
    public final int mode;
    public final WatchActivity activity;
    public final int hour;
    public final int minute;

    public TimePickerTask(WatchActivity activity, int hour, int minute, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.hour = hour;
        this.minute = minute;
    }

    @Override public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    SecureStore store = this.activity.getAuthStore();
                    int hour = this.hour;
                    int minute = this.minute;
                    synchronized (SecureStore.LOCK) {
                        JSONObject data = store.getData();
                        int lockedIndex = WatchActivity.DEFAULT_INDEX;
                        // A store without settings gets a new empty object, so the first saved
                        // wake time also creates the settings entry.
                        JSONObject settings = data.optJSONObject("settings");
                        if (settings == null) {
                            settings = new JSONObject();
                        }
                        settings.put("wakeHour", hour).put("wakeMinute", minute);
                        data.put("settings", settings);
                        store.writeState(data);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    WatchActivity activity = this.activity;
                    CueTimeListener listener = new CueTimeListener(activity);
                    // true selects 24-hour display. Showing a dialog means this mode must be
                    // invoked on the UI thread.
                    new TimePickerDialog(activity, listener, hour, minute, true).show();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable error) {
            // Checked exceptions such as JSONException reach the caller of invoke() unchanged.
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
