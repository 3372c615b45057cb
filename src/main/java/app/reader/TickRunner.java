package app.reader;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;
import top.valdera.watch.ReminderGuardService;
import top.valdera.watch.WatchActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dispatches on kind: 0 is the reader's auto-scroll step, 1 the guard service heartbeat, any other
 * value the watch screen tick. Each branch reposts itself on the target's handler, so a branch
 * that returns without posting ends its loop.
 */
public final class TickRunner implements Runnable {
    public final int kind;
    public final ContextWrapper target;

    public TickRunner(ContextWrapper target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Auto-scroll step of the reader, repeated every 100 ms
                ReaderActivity readerActivity = (ReaderActivity) this.target;
                // If any of these is false nothing is reposted, and auto-scroll stays stopped
                // until something posts this runner again.
                if (readerActivity.resumed && readerActivity.autoScrolling) {
                    // While a load is running, no scrolling happens but the step is still
                    // reposted, so scrolling resumes after it.
                    if (!readerActivity.loading) {
                        // autoScrollSpeed times density is pixels per second, and a tenth of that is
                        // one 100 ms step. The fraction is carried into the next step: speed 5 and
                        // density 1.5 give 0.75 px, so the first step moves 0 px and the second
                        // moves 1 px, carrying 0.5.
                        float f = readerActivity.scrollCarry + readerActivity.autoScrollSpeed * readerActivity.getResources().getDisplayMetrics().density / 10.0f;
                        int n = (int) f;
                        readerActivity.scrollCarry = f - n;
                        View view = readerActivity.readingScroll;
                        view.scrollBy(0, n);
                        View view2 = readerActivity.readingScroll;
                        // At the bottom, scrolling stops only when the chapter has no nextOffset
                        // (null or absent). Otherwise it keeps ticking at the bottom.
                        if (!view2.canScrollVertically(1) && readerActivity.currentChapter.isNull("nextOffset")) {
                            readerActivity.cancelAutoScroll();
                            readerActivity.showToast("本章阅读结束");
                            return;
                        }
                    }
                    readerActivity.mainHandler.postDelayed(this, 100L);
                }
                return;
            }
            case 1: {
                ReminderGuardService reminderGuardService = (ReminderGuardService) this.target;
                // The guard work runs on the service executor, off the handler thread. The
                // one-minute repost happens whether or not that work succeeds.
                GuardTask task = new GuardTask(this, reminderGuardService);
                reminderGuardService.executor.execute(task);
                reminderGuardService.handler.postDelayed(this, 60000L);
                return;
            }
            default: {
                // Once-a-second tick of the watch screen
                WatchActivity activity = (WatchActivity) this.target;
                if (activity.clockRunning) {
                    // The day change is checked in activity.zone(). Dropping page 0 from
                    // renderedSections makes the home page reload later, and it refreshes now only if
                    // it is showing.
                    if (activity.dayTracking && !Intrinsics.areEqual(activity.today, LocalDate.now(activity.zone()))) {
                        activity.today = LocalDate.now(activity.zone());
                        activity.renderedSections.remove(Integer.valueOf(0));
                        if (activity.resumed && activity.page == 0) {
                            activity.renderPage(false);
                        }
                    }
                    long elapsed = 0L;
                    if (activity.resumed && activity.page == 3) {
                        JSONObject jSONObject = activity.timer;
                        if (jSONObject != null) {
                            long l2 = System.currentTimeMillis();
                            // A paused timer shows its stored remaining time. A running one shows
                            // endsAt minus now, clamped so an expired timer reads zero, not
                            // negative.
                            long l3 = jSONObject.optBoolean("paused") ? jSONObject.optLong("remaining") : Math.max(0L, jSONObject.optLong("endsAt") - l2);
                            activity.showTimer(WatchActivity.formatDuration(l3));
                        }
                    }
                    if (activity.resumed && activity.page == 0) {
                        activity.updateClock();
                    }
                    if (Intrinsics.areEqual(activity.currentPage, "tools")) {
                        TextView view = activity.stopwatchText;
                        if (view != null) {
                            long total = activity.stopwatchElapsed;
                            // A start time of 0 or less means stopped. A negative running time,
                            // seen when the clock moves backwards, is ignored and only the
                            // accumulated total is shown.
                            if (activity.stopwatchStartedAt > 0L) {
                                long running = System.currentTimeMillis() - activity.stopwatchStartedAt;
                                if (running >= 0L) {
                                    elapsed = running;
                                }
                            }
                            view.setText(WatchActivity.formatDuration(total + elapsed));
                        }
                    }
                    // The tick keeps running while clockRunning is set, even when not resumed.
                    // Only the UI updates are skipped then.
                    activity.mainHandler.postDelayed(this, 1000L);
                }
                return;
            }
        }
    }
}
