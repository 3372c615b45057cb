/*
 * Groups callbacks for the AI request flow and the watch screen. The one-argument invoke resets
 * the stored AI fields for a new question and writes the fresh aiRequestId that ActionHandler
 * variant 4 and AiCompleteTask later compare against, refusing if the session belongs to another
 * device. The no-argument invoke either queues an operation through the auth store (variant 0) or
 * shows a four-item arithmetic chooser (any other variant). JSON checked exceptions leave through
 * rethrow.
 */
package app.reader;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;


/**
 * invoke(Object) ignores variant and always starts an AI request. Only invoke() branches on variant.
 */
public final class AiRequestHandler implements Function0, Function1 {
    public final int variant;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Fixes variant 1; the four strings are read back in invoke(Object) as device id, question,
     * mode and request id.
     */
    public AiRequestHandler(String deviceId, String question, String mode, String requestId) {
        this.variant = 1;
        this.first = deviceId;
        this.second = question;
        this.third = mode;
        this.fourth = requestId;
    }

    /**
     * The activity always goes into second; the meaning of first, third and fourth depends on
     * variant.
     */
    public AiRequestHandler(WatchActivity watchActivity, Object first, Object third, Object fourth, int variant) {
        this.variant = variant;
        this.second = watchActivity;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject json = (JSONObject) obj;
            int ignored = WatchActivity.DEFAULT_INDEX;
            Intrinsics.checkNotNullParameter(json, "it");
            JSONObject session = json.optJSONObject("session");
            if (!Intrinsics.areEqual(session != null ? session.optString("deviceId") : null, (String) first)) {
                throw new IllegalStateException("账号已改变");
            }
            // Clears the previous answer and removes aiElapsed, so no finished request's timing
            // remains beside a new "generating" status.
            json.put("aiAnswer", "").put("aiQuestion", (String) second).put("aiMode", (String) third).put("aiStatus", "generating").put("aiRequestId", (String) fourth).remove("aiElapsed");
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (variant) {
            case 0: {
                int ignored = WatchActivity.DEFAULT_INDEX;
                SecureStore authStore = ((WatchActivity) second).getAuthStore();
                JSONObject item = (JSONObject) third;
                String id = item.optString("id");
                Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                String version = item.optString("version");
                Intrinsics.checkNotNullExpressionValue(version, "optString(...)");
                // Forces a NullPointerException here if getAuthStore returned null.
                authStore.getClass();
                String kind = (String) first;
                JSONObject details = (JSONObject) fourth;
                // A random UUID becomes the operation id of the queued entry; id and version come
                // from the item in third, kind from first and details from fourth.
                String uuid = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                authStore.updateData(new OperationEnqueuer(uuid, kind, id, version, details));
                return unit;
            }
            default: {
                int ignored = WatchActivity.DEFAULT_INDEX;
                // The chosen item index goes to CalculatorClickListener along with the two input
                // fields and the result view.
                new AlertDialog.Builder((WatchActivity) second).setItems(new String[]{"加", "减", "乘", "除"}, new CalculatorClickListener((EditText) first, (EditText) third, (TextView) fourth)).show();
                return unit;
            }
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
