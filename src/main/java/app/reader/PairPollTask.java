/*
 * Runs one pairing poll step. It stops once pairing has ended or the activity is not started, and
 * waits 5 seconds while a sync runs. Otherwise it sends the claim on ioExecutor as BackgroundTask
 * kind 2, which reschedules this same task.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

public final class PairPollTask implements Runnable {
    public final WatchActivity activity;
    public final JSONObject payload;

    public PairPollTask(WatchActivity activity, JSONObject payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        WatchActivity a = activity;
        if (!a.started || !a.pairingInProgress) return;
        if (a.syncing) {
            a.mainHandler.postDelayed(this, 5000);
            return;
        }
        BackgroundTask claimTask = new BackgroundTask(this, a, payload, 2);
        a.ioExecutor.execute(claimTask);
    }
}
