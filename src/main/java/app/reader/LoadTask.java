/*
 * Runs a loader away from the UI thread, then reads the auth store's data and hands the outcome to
 * the activity's UI thread. The constructor's argument order picks the phase: activity first gives
 * phase 0, and loader first gives phase 1. Errors from loading or reading are caught and stored as
 * kotlin.Result.Failure values, so the UI-thread callback is still posted when either step fails.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.functions.Function0;


public final class LoadTask implements Runnable {
    public final int phase;
    public final Function0 loader;
    public final WatchActivity activity;

    public LoadTask(Function0 loader, WatchActivity activity) {
        this.phase = 1;
        this.loader = loader;
        this.activity = activity;
    }

    @Override public final void run() {
        WatchActivity activity = this.activity;
        Function0 loader = this.loader;
        switch (phase) {
            case 0: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                Object fetchResult;
                try {
                    // Phase 0 drops the loader's return value, and if the loader throws, getData
                    // is skipped and that error becomes the posted result.
                    loader.invoke();
                    fetchResult = activity.getAuthStore().getData();
                } catch (Throwable fetchError) {
                    fetchResult = new kotlin.Result.Failure(fetchError);
                }
                activity.runOnUiThread(new ServiceCallback(activity, fetchResult, 0));
                return;
            }
            default: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                Object loaded;
                try {
                    loaded = loader.invoke();
                } catch (Throwable error) {
                    loaded = new kotlin.Result.Failure(error);
                }
                Object appData;
                try {
                    appData = activity.getAuthStore().getData();
                } catch (Throwable fetchError) {
                    appData = new kotlin.Result.Failure(fetchError);
                }
                // A failed read becomes null, so BackgroundTask gets either the data object or
                // null, while the loader's own failure travels separately in loaded.
                JSONObject data = (JSONObject) (appData instanceof kotlin.Result.Failure ? null : appData);
                activity.runOnUiThread(new BackgroundTask(activity, data, loaded));
                return;
            }
        }
    }

    public LoadTask(WatchActivity activity, Function0 loader) {
        this.phase = 0;
        this.activity = activity;
        this.loader = loader;
    }
}
