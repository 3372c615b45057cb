/*
 * Handles the boot-completed broadcast by keeping it alive with goAsync and running a
 * ReceiverWork, given the context, this receiver and the pending result, on one shared background
 * thread.
 */
package top.valdera.watch;

import app.reader.ReceiverWork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BootReceiver extends BroadcastReceiver {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns without starting work.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        final PendingResult result = goAsync();
        executor.execute(new ReceiverWork(context, this, result));
    }
}
