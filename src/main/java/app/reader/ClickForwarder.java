/*
 * Turns a Function0 into a View.OnClickListener: each click runs the wrapped action exactly once.
 * The kind only decides which activity class's static field is read before the call. From the
 * caller's side every branch behaves the same.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.BrowserActivity;
import top.valdera.watch.MainActivity;
import top.valdera.watch.ReaderActivity;
import top.valdera.watch.WatchActivity;

import kotlin.jvm.functions.Function0;

public final class ClickForwarder implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ClickForwarder(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is not passed on. The action is called with no arguments and its return
        // value is discarded.
        Function0 action = this.action;
        switch (this.kind) {
            case 0: {
                int n = BrowserActivity.initialValue;
                action.invoke();
                return;
            }
            case 1: {
                int n = MainActivity.DEFAULT_PAGE;
                action.invoke();
                return;
            }
            case 2: {
                int n = ReaderActivity.DEFAULT_FLAG;
                action.invoke();
                return;
            }
            case 3: {
                int n = WatchActivity.DEFAULT_INDEX;
                action.invoke();
                return;
            }
            case 4: {
                int n = WatchActivity.DEFAULT_INDEX;
                action.invoke();
                return;
            }
            default: {
                int n = WatchActivity.DEFAULT_INDEX;
                action.invoke();
                return;
            }
        }
    }
}
