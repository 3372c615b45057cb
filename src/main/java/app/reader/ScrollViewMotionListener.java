/*
 * Turns rotary or mouse-wheel scroll events into smooth vertical scrolling of a ScrollView. kind
 * picks the activity type: 0 casts the activity to MainActivity, any other value casts it to
 * ReaderActivity, and the activity is used only for its dp conversion. The listener must be paired
 * with an activity of the matching type, or the cast fails on the first scroll event.
 */
package app.reader;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import top.valdera.watch.MainActivity;
import top.valdera.watch.ReaderActivity;

public final class ScrollViewMotionListener implements View.OnGenericMotionListener {
    public final int kind;
    public final ScrollView scrollView;
    public final Activity activity;

    public ScrollViewMotionListener(ScrollView scrollView, Activity activity, int kind) {
        this.kind = kind;
        this.scrollView = scrollView;
        this.activity = activity;
    }

    @Override public final boolean onGenericMotion(View view, MotionEvent event) {
        boolean handled = true;
        ScrollView scroll = this.scrollView;
        Activity act = this.activity;
        // Vertical scroll axis, used where the rotary scroll axis is not available.
        int axisDefault = MotionEvent.AXIS_VSCROLL;
        switch (kind) {
            case 0: {
                int defaultIndex = MainActivity.DEFAULT_PAGE;
                // Actions other than ACTION_SCROLL return false so normal handling continues.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    // AXIS_SCROLL is only available from API 26, so older devices read the
                    // vertical scroll axis instead.
                    int axis = Build.VERSION.SDK_INT >= 26 ? MotionEvent.AXIS_SCROLL : axisDefault;
                    // The axis value is negated and scaled by 48 dp per unit, so an axis value of
                    // 1.0 gives a scroll of minus dp(48) pixels, which moves the content up.
                    scroll.smoothScrollBy(0, (int) (-event.getAxisValue(axis) * ((MainActivity) act).dp(48)));
                } else {
                    handled = false;
                }
                return handled;
            }
            default: {
                int defaultIndex = ReaderActivity.DEFAULT_FLAG;
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    int axis = Build.VERSION.SDK_INT >= 26 ? MotionEvent.AXIS_SCROLL : axisDefault;
                    scroll.smoothScrollBy(0, (int) (-event.getAxisValue(axis) * ((ReaderActivity) act).dp(48)));
                } else {
                    handled = false;
                }
                return handled;
            }
        }
    }
}
