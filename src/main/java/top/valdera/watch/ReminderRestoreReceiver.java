/*
 * Handles every broadcast it receives, with no action check, by keeping it alive with goAsync and
 * running a ReceiverWork on one shared background thread.
 */
package top.valdera.watch;

import app.reader.ReceiverWork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReminderRestoreReceiver extends BroadcastReceiver {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingResult result = goAsync();
        executor.execute(new ReceiverWork(this, result, context));
    }
}
