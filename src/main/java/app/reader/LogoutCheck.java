/*
 * Closes the reader with a signed-out toast when the passed session check failed, unless the
 * activity is already destroyed.
 */
package app.reader;

import top.valdera.watch.ReaderActivity;

public final class LogoutCheck implements Runnable {
    public final ReaderActivity activity;
    public final boolean sessionValid;

    public LogoutCheck(ReaderActivity activity, boolean sessionValid) {
        this.activity = activity;
        this.sessionValid = sessionValid;
    }

    @Override
    public void run() {
        ReaderActivity activity = this.activity;
        if (activity.isDestroyed() || sessionValid) {
            return;
        }
        activity.showToast("账号已退出或改变");
        activity.finish();
    }
}
