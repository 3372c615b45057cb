/*
 * Comparator for ascending start time. Kind 0 compares ReminderEvent.atMillis, and any other kind
 * compares JSON objects by their startsAt field.
 */
package app.reader;

import java.util.Comparator;

import org.json.JSONObject;

public final class StartTimeComparator implements Comparator {
    public final int kind;

    public StartTimeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (this.kind) {
            case 0: {
                Long l = ((ReminderEvent) object).atMillis;
                Long l2 = ((ReminderEvent) object2).atMillis;
                // == compares the boxed Long references, so it is only a shortcut. compareTo
                // decides the real order, and equal values return 0 either way.
                return l == l2 ? 0 : l.compareTo(l2);
            }
            default: {
                Long l = ((JSONObject) object).optLong("startsAt");
                // A missing or non-numeric startsAt reads as 0, so such entries sort before any
                // positive time.
                Long l2 = ((JSONObject) object2).optLong("startsAt");
                return l == l2 ? 0 : l.compareTo(l2);
            }
        }
    }
}
