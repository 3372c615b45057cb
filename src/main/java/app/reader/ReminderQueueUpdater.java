/*
 * Edits a JSON state object in place for one id and returns Unit. It either records the id as
 * delivered or removes queued entries carrying that id. The mode given at construction picks
 * which, and any mode other than 0 does the removal. A missing array is treated as empty and
 * written back.
 */
package app.reader;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderQueueUpdater implements Function1 {
    public final int mode;
    public final String id;

    public ReminderQueueUpdater(String id, int mode) {
        this.mode = mode;
        this.id = id;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            String id = this.id;
            JSONObject data = (JSONObject) obj;
            switch (mode) {
                case 0: {
                    // Record the id as delivered, keeping only the newest 500 entries.
                    JSONArray delivered = data.optJSONArray("delivered");
                    if (delivered == null) {
                        delivered = new JSONArray();
                    }
                    delivered.put(id);
                    JSONArray trimmed = new JSONArray();
                    int start = 0;
                    // Keeps at most the last 500 entries. With 501 entries after the append, the
                    // offset is 1 and indices 1 to 500 are copied, which drops the oldest. An id
                    // already present is appended again.
                    int offset = delivered.length() - 500;
                    if (offset >= 0) {
                        start = offset;
                    }
                    int length = delivered.length();
                    for (int i = start; i < length; i++) {
                        trimmed.put(delivered.get(i));
                    }
                    data.put("delivered", trimmed);
                    return Unit.INSTANCE;
                }
                default: {
                    // Drop queued entries carrying this operation id.
                    JSONArray queue = data.optJSONArray("queue");
                    if (queue == null) {
                        queue = new JSONArray();
                    }
                    JSONArray remaining = new JSONArray();
                    int length = queue.length();
                    for (int i = 0; i < length; i++) {
                        // optString gives an empty string for an entry with no operationId.
                        // getJSONObject throws a JSONException if an entry is not an object.
                        if (!queue.getJSONObject(i).optString("operationId").equals(id)) {
                            remaining.put(queue.getJSONObject(i));
                        }
                    }
                    data.put("queue", remaining);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
