/*
 * A function that updates a settings JSONObject in place. One key chosen by the caller gets the
 * given object, and the fixed reader settings keys get font, spacing, theme, scroll mode,
 * screen-keeping and auto speed. It returns Unit, so callers use it only for the change it makes.
 */
package app.reader;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;


public final class SettingsWriter implements Function1 {
    public final String key;
    public final JSONObject value;
    public final int font;
    public final int spacing;
    public final int theme;
    public final boolean scrollMode;
    public final boolean keepScreen;
    public final int autoSpeed;

    public SettingsWriter(String key, JSONObject value, int font, int spacing, int theme, boolean scrollMode, boolean keepScreen, int autoSpeed) {
        this.key = key;
        this.value = value;
        this.font = font;
        this.spacing = spacing;
        this.theme = theme;
        this.scrollMode = scrollMode;
        this.keepScreen = keepScreen;
        this.autoSpeed = autoSpeed;
    }

    @Override
    public Object invoke(Object input) {
        JSONObject it = (JSONObject) input;
        try {
            // Existing values under these keys are replaced; with org.json, a null value removes
            // the caller's key instead of storing it.
            it.put(key, value).put("font", font).put("spacing", spacing).put("theme", theme)
                    .put("scrollMode", scrollMode).put("keepScreen", keepScreen).put("autoSpeed", autoSpeed);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
