/*
 * Turns generic scroll events, such as a rotary input or a mouse wheel, into reading movement.
 * Mode 0 serves ReaderActivity: in scroll mode it scrolls the reading view, and in page mode it
 * turns one page or chapter per event with at least 250 ms between turns. Any other mode serves
 * WatchActivity and smoothly scrolls its page.
 */
package app.reader;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import kotlin.jvm.internal.Intrinsics;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

public final class ScrollMotionListener implements View.OnGenericMotionListener {
    public final int mode;
    public final Activity activity;

    public ScrollMotionListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onGenericMotion(View view, MotionEvent event) {
        boolean handled = true;
        Activity activity = this.activity;
        int axisDefault = MotionEvent.AXIS_VSCROLL;
        switch (this.mode) {
            case 0:
                int i = ReaderActivity.DEFAULT_FLAG;
                // Any action other than ACTION_SCROLL returns false, so the event passes on.
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    ReaderActivity reader = (ReaderActivity) activity;
                    // In page mode, events within 250 ms of lastTouchTime fall through and return
                    // false. Because lastTouchTime is reset after each handled event, a fast burst
                    // of scroll events moves one page, not many.
                    if (reader.scrollMode || SystemClock.elapsedRealtime() - reader.lastTouchTime > 250) {
                        // API 26 and later read AXIS_SCROLL, older releases AXIS_VSCROLL
                        int axis = Build.VERSION.SDK_INT >= 26 ? MotionEvent.AXIS_SCROLL : axisDefault;
                        float value = event.getAxisValue(axis);
                        // A zero reading is consumed without moving anything and without updating
                        // lastTouchTime.
                        if (value == 0.0F) {
                            return handled;
                        }

                        reader.cancelAutoScroll();
                        reader.lastTouchTime = SystemClock.elapsedRealtime();
                        if (reader.scrollMode) {
                            View readingScroll = reader.readingScroll;
                            if (readingScroll == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("readingScroll");
                                throw null;
                            }
                            // Scrolls against the axis sign at 42 dp per unit: a value of 1.0
                            // scrolls up by dp(42).
                            readingScroll.scrollBy(0, (int) (-value * reader.dp(42)));
                            return handled;
                        }

                        // Negative values step forward (1) and positive values step back (-1).
                        int dir = value < 0.0F ? 1 : -1;
                        reader.moveChapterOrPage(dir);
                        return handled;
                    }
                }

                return false;
            default:
                int j = WatchActivity.DEFAULT_INDEX;
                if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                    // API 26 and later read AXIS_SCROLL, older releases AXIS_VSCROLL
                    int axis = Build.VERSION.SDK_INT >= 26 ? MotionEvent.AXIS_SCROLL : axisDefault;
                    WatchActivity watch = (WatchActivity) activity;
                    ScrollView scroll = watch.scroll;
                    if (scroll == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                    float value = event.getAxisValue(axis);
                    // Uses the same sign rule at 48 dp per unit, with smooth scrolling: a value of
                    // -0.5 scrolls down by half of dp(48).
                    float delta = -value * watch.dp(48);
                    scroll.smoothScrollBy(0, (int) delta);
                } else {
                    handled = false;
                }

                return handled;
        }
    }
}
