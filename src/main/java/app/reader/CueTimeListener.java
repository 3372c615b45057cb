/*
 * Time-picker callback that wraps the picked hour and minute in a TimePickerTask and queues it
 * through the watch activity's saveDraftThenRun instead of running it immediately.
 */
package app.reader;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import top.valdera.watch.WatchActivity;

public final class CueTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final WatchActivity activity;


    public CueTimeListener(WatchActivity watchActivity) {
        this.activity = watchActivity;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        final int defaultIndex = WatchActivity.DEFAULT_INDEX;
        final WatchActivity watchActivity = this.activity;
        watchActivity.saveDraftThenRun(new TimePickerTask(watchActivity, hourOfDay, minute, 0));
    }
}
