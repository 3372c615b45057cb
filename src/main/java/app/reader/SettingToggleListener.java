/*
 * Checked-change listener that writes the new checked state into a shared settings JSONObject
 * under a fixed key. It then passes that same object, with the activity, to
 * WatchActivity.applySettings. Because the object is held by reference, each toggle updates it in
 * place.
 */
package app.reader;

import android.widget.CompoundButton;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.internal.Intrinsics;


public final class SettingToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final JSONObject settings;
    public final String key;
    public final WatchActivity activity;


    public SettingToggleListener(final String key, final JSONObject settings, final WatchActivity activity) {
        this.settings = settings;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton b, final boolean checked) {
        try {
            int defaultIndex = WatchActivity.DEFAULT_INDEX;

            // The button is only null-checked; nothing else is read from it.
            Intrinsics.checkNotNullParameter(b, "<unused var>");
            JSONObject settings = this.settings;

            String key = this.key;
            settings.put(key, checked);
            WatchActivity.applySettings(settings, activity);
        } catch (Throwable undeclared) {
            // A JSONException from put is rethrown as is, without wrapping.
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
