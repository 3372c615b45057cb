/*
 * Time-picker callback that writes the picked time into a shared settings object, then applies and
 * redraws the settings. The constructor's mode picks the key: 0 stores the hour as quietStart, 1
 * stores the hour and minute as cueHour and cueMinute, and any other value stores the hour as
 * quietEnd. The object is changed in place, so whoever passed it in sees the new values.
 */
package app.reader;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final int mode;

    public final JSONObject payload;

    public final WatchActivity activity;


    public TimeSetListener(JSONObject jsonObject, WatchActivity watchActivity, int mode) {
        this.mode = mode;
        this.payload = jsonObject;
        this.activity = watchActivity;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        try {
            final WatchActivity watchActivity = this.activity;
            final JSONObject settings = this.payload;
            switch (this.mode) {
                case 0: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    // Only the hour is kept for the quiet-hours bounds; the picked minute is
                    // dropped.
                    settings.put("quietStart", hourOfDay);
                    WatchActivity.applySettings(settings, watchActivity);
                    watchActivity.showSettings();
                    return;
                }
                case 1: {
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    // put returns the same object, so both keys are in settings before
                    // applySettings reads it.
                    settings.put("cueHour", hourOfDay).put("cueMinute", minute);
                    WatchActivity.applySettings(settings, watchActivity);
                    watchActivity.showSettings();
                    return;
                }
                default:
                    int defaultIndex = WatchActivity.DEFAULT_INDEX;
                    settings.put("quietEnd", hourOfDay);
                    WatchActivity.applySettings(settings, watchActivity);
                    watchActivity.showSettings();
                    return;
            }
        }
        catch (Throwable thrown) {
            // A JSONException from put leaves onTimeSet unwrapped, and in that case the settings
            // are not applied or redrawn.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
