/*
 * Runs each job on one background thread owned by the service: onStartJob hands the parameters to
 * a TaskRunnable and returns true, so the system treats the job as running until jobFinished is
 * called or it stops it.
 */
package top.valdera.watch;

import app.reader.TaskRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WatchSyncJob extends JobService {
    public static final int DEFAULT_FLAGS = 0;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onStartJob(JobParameters params) {
        executor.execute(new TaskRunnable(this, params, 7));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a job it stopped early.
        return true;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
