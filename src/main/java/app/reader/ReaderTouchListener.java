/*
 * Touch listener with two modes, fixed at construction. In page mode, when scrollMode is off, the
 * non-zero mode records the touch-down point in the activity's lineSpacingScale and textSizeScale
 * fields. On touch up it classifies the gesture as a horizontal swipe or a tap, and it consumes
 * every event. In scroll mode, or in mode 0, it returns false so the view handles the event.
 */
package app.reader;

import android.view.MotionEvent;
import android.view.View;

import top.valdera.watch.ReaderActivity;

import kotlin.jvm.internal.Intrinsics;


public final class ReaderTouchListener implements android.view.View.OnTouchListener {

    public final ReaderActivity reader;
    public final int mode;

    public ReaderTouchListener(final ReaderActivity y, final int mode) {
        this.mode = mode;
        this.reader = y;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent e) {
        ReaderActivity a = this.reader;

        // Both modes cancel auto-scroll on touch down. Mode 0 then returns false, so the view still
        // gets the event.
        switch (mode) {
            case 0:

                int i2 = ReaderActivity.DEFAULT_FLAG;

                // Action 0 is MotionEvent.ACTION_DOWN.
                if (e.getActionMasked() == 0) {
                    a.cancelAutoScroll();
                }
                return false;

            default:
                if (e.getActionMasked() == 0) {
                    a.cancelAutoScroll();
                }
                if (!a.scrollMode) {
                    int i = e.getActionMasked();
                    if (i != 0) {
                        // 1 is ACTION_UP; moves and other actions do nothing here but are still
                        // consumed by the return true below.
                        if (i == 1) {
                            // lineSpacingScale and textSizeScale hold the touch-down x and y
                            // stored in the ACTION_DOWN branch, so x and y are the displacement of
                            // the gesture.
                            float x = e.getX() - a.lineSpacingScale;

                            float y = e.getY() - a.textSizeScale;

                            // A horizontal swipe away from the edges turns the page
                            boolean swiped = false;
                            // A swipe must move more than 40dp horizontally, more than 1.5 times
                            // its vertical movement, and start more than 24dp from the left edge.
                            // A dx of -90 with a dy of 30 qualifies, since 90 > 45.
                            if (Math.abs(x) > a.dp(40) && Math.abs(x) > (Math.abs(y) * 1.5f) && a.lineSpacingScale > a.dp(24)) {
                                View text = a.text;
                                if (text == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("text");
                                    throw null;
                                }
                                // The start must also lie more than 24dp from the right edge of
                                // the text view.
                                if (a.lineSpacingScale < text.getWidth() - a.dp(24)) {

                                    boolean isBelowZero = false;

                                    // A leftward swipe, with negative dx, moves forward by +1; a
                                    // rightward one moves back by -1.
                                    if (x < 0.0f) {
                                        isBelowZero = true;
                                    }
                                    a.moveChapterOrPage(isBelowZero ? 1 : -1);
                                    swiped = true;
                                }
                            }
                            // A tap moves less than 12dp each way: the left 32% goes back, the
                            // right 32% goes forward, and the middle calls refreshButtons.
                            if (!swiped && Math.abs(x) < a.dp(12) && Math.abs(y) < a.dp(12)) {
                                View text = a.text;
                                if (text == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("text");
                                    throw null;
                                }
                                text.performClick();
                                if (e.getX() < text.getWidth() * 0.32f) {
                                    a.moveChapterOrPage(-1);
                                } else if (e.getX() > text.getWidth() * 0.68f) {
                                    a.moveChapterOrPage(1);
                                } else {
                                    a.refreshButtons();
                                }
                            }
                        }
                    } else {
                        // The touch-down position is kept for the ACTION_UP branch.
                        a.lineSpacingScale = e.getX();
                        a.textSizeScale = e.getY();
                    }
                    return true;
                }
            // In scroll mode this returns false, so the scroll view keeps handling the gesture.
            return false;
        }

    }
}
