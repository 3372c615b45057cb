/*
 * Runs one watch-screen callback picked by kind. It works both as a no-argument action and as a
 * one-argument callback that receives an Integer index. Index callbacks store a section, list or
 * option selection and redraw that part. No-argument actions cycle section modes, open pages,
 * dialogs and settings, and run the stopwatch. Section changes remove the section's number from
 * renderedSections before calling renderPage(false).
 */
package app.reader;

import android.app.AlertDialog;

import app.util.math.AppUtilsKt;
import kotlin.Unit;
import top.valdera.watch.WatchActivity;

public final class WatchActionCallback implements kotlin.jvm.functions.Function0, kotlin.jvm.functions.Function1 {
    public final int kind;
    public final WatchActivity activity;

    public WatchActionCallback(WatchActivity c, int kind) {
        this.kind = kind;
        this.activity = c;
    }

    @Override
    public Object invoke(Object obj) {
        int kind = this.kind;
        // The argument must be an Integer: another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        int intValue = (Integer) obj;
        switch (kind) {
            case 2:
                WatchActivity c = this.activity;
                // Each section case stores its new index, then removes its own section number from
                // renderedSections (first 0, second 1, third 2) before renderPage(false).
                c.firstSectionIndex = intValue;
                c.renderedSections.remove(Integer.valueOf(0));
                c.renderPage(false);
                return Unit.INSTANCE;
            case 3:
                WatchActivity c2 = this.activity;
                c2.thirdSectionIndex = intValue;
                c2.renderedSections.remove(Integer.valueOf(2));
                c2.renderPage(false);
                return Unit.INSTANCE;
            case 6:
                WatchActivity c3 = this.activity;
                c3.secondSectionIndex = intValue;
                c3.renderedSections.remove(Integer.valueOf(1));
                c3.renderPage(false);
                return Unit.INSTANCE;
            case 7:
                WatchActivity c4 = this.activity;
                // Kind 7 and the default store a plain selection and refresh only their own list,
                // without calling renderPage.
                c4.listSelection = intValue;
                c4.refreshList();
                return Unit.INSTANCE;
            default:
                WatchActivity c5 = this.activity;
                c5.optionSelection = intValue;
                c5.refreshOptions();
                return Unit.INSTANCE;
        }
    }

    @Override
    public Object invoke() {
        Unit unit = Unit.INSTANCE;
        WatchActivity c = this.activity;
        switch (kind) {
            case 0:
                int i = WatchActivity.DEFAULT_INDEX;
                AppUtilsKt.openNotificationSettings(c);
                return unit;
            case 1:
                // Section modes cycle 0, 1, 2 and back to 0: mode 2 plus 1 is 3, and 3 % 3 is 0.
                // The section index resets to 0 for the new mode.
                c.firstSectionMode = (c.firstSectionMode + 1) % 3;
                c.firstSectionIndex = 0;
                c.renderedSections.remove(Integer.valueOf(0));
                c.renderPage(false);
                return unit;
            case 4:
                int i2 = WatchActivity.DEFAULT_INDEX;
                // Offers five minute choices; WatchDialogListener mode 1 receives the tapped
                // position, 0 to 4.
                new AlertDialog.Builder(c).setItems(new String[]{"0 分钟", "15 分钟", "30 分钟", "45 分钟", "60 分钟"}, new WatchDialogListener(c, 1)).show();
                return unit;
            case 5:
                c.secondSectionMode = (c.secondSectionMode + 1) % 3;
                c.secondSectionIndex = 0;
                c.renderedSections.remove(Integer.valueOf(1));
                c.renderPage(false);
                return unit;
            case 8:
                int i3 = WatchActivity.DEFAULT_INDEX;
                c.openDetails();
                return unit;
            case 9:
                // Kind 9 clears currentPage and redraws without changing page.
                c.currentPage = null;
                c.renderPage(false);
                return unit;
            case 10:
                int i4 = WatchActivity.DEFAULT_INDEX;
                long currentTimeMillis = System.currentTimeMillis();
                long l = c.stopwatchStartedAt;
                // A stopwatchStartedAt above 0 means the stopwatch is running. Stopping adds now minus
                // start to stopwatchElapsed: started at 10000, now 13500, elapsed 2000 gives 5500.
                if (l > 0) {
                    long l2 = c.stopwatchElapsed;
                    long l3 = currentTimeMillis - l;
                    // A clock set back past the start gives a negative gap, which is clamped to 0
                    // so the total never shrinks.
                    if (l3 < 0) {
                        l3 = 0;
                    }
                    c.stopwatchElapsed = l2 + l3;
                    c.stopwatchStartedAt = 0;
                } else {
                    c.stopwatchStartedAt = currentTimeMillis;
                }
                c.saveDraftThenRun(new WatchActionTask(c, 14));
                return unit;
            case 11:
                // Reset zeroes both fields, which also leaves the stopwatch stopped, then
                // continues through saveDraftThenRun.
                c.stopwatchStartedAt = 0;
                c.stopwatchElapsed = 0;
                c.saveDraftThenRun(new WatchActionTask(c, 12));
                return unit;
            case 12:
                int i5 = WatchActivity.DEFAULT_INDEX;
                c.reloadSection(3);
                return unit;
            case 13:
                int i6 = WatchActivity.DEFAULT_INDEX;
                c.refreshOptions();
                return unit;
            case 14:
                int i7 = WatchActivity.DEFAULT_INDEX;
                c.openPage("sleep");
                return unit;
            case 15:
                // Clears any open subpage and switches to page 4 before redrawing.
                c.currentPage = null;
                c.page = 4;
                c.renderPage(false);
                return unit;
            case 16:
                // Kinds 16 to 20 do the same thing: mark settings as the open page, remove section
                // 2 from renderedSections, and show settings.
                c.currentPage = "settings";
                c.renderedSections.remove(Integer.valueOf(2));
                c.showSettings();
                return unit;
            case 17:
                c.currentPage = "settings";
                c.renderedSections.remove(Integer.valueOf(2));
                c.showSettings();
                return unit;
            case 18:
                c.currentPage = "settings";
                c.renderedSections.remove(Integer.valueOf(2));
                c.showSettings();
                return unit;
            case 19:
                c.currentPage = "settings";
                c.renderedSections.remove(Integer.valueOf(2));
                c.showSettings();
                return unit;
            case 20:
                c.currentPage = "settings";
                c.renderedSections.remove(Integer.valueOf(2));
                c.showSettings();
                return unit;
            default:
                int i8 = WatchActivity.DEFAULT_INDEX;
                // Any kind not listed above updates the auth store with RecordTransform(17).
                c.getAuthStore().updateData(new RecordTransform(17));
                return unit;
        }
    }
}
