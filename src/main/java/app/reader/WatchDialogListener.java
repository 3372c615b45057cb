/*
 * Turns a confirm-dialog tap into a watch action. Kind 0 saves the draft and then clears focus,
 * and kind 1 saves the draft and then runs a CounterStep with the chosen index. Any other kind
 * runs the logout action through runSync.
 */
package app.reader;

import android.content.DialogInterface;

import top.valdera.watch.WatchActivity;

public final class WatchDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final WatchActivity watch;
    public WatchDialogListener(WatchActivity watch, int kind) { this.kind = kind; this.watch = watch; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        WatchActivity watch = this.watch;
        switch (kind) {
            case 0: watch.saveDraftThenRun(new WatchActionTask(watch, 19)); break;
            case 1: watch.saveDraftThenRun(new CounterStep(watch, which, 2)); break;
            default: watch.runSync(new WatchActionTask(watch, 20));
        }
    }
}
