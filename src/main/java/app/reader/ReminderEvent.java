/*
 * Immutable value describing one scheduled reminder: a time in milliseconds, title, body, marker
 * and a focus flag. equals, hashCode and toString work field by field, so equal events count as
 * one in hash sets and maps.
 */
package app.reader;

import kotlin.jvm.internal.Intrinsics;

public final class ReminderEvent {
    public final long atMillis;
    public final String title;
    public final String body;
    public final String marker;
    public final boolean focus;

    public ReminderEvent(long atMillis, String title, String body, String marker, boolean focus) {
        this.atMillis = atMillis;
        this.title = title;
        this.body = body;
        this.marker = marker;
        this.focus = focus;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (object instanceof ReminderEvent) {
                ReminderEvent other = (ReminderEvent) object;
                long at = other.atMillis;
                // equals tolerates a null body or marker but calls equals on this event's title,
                // so a null title here throws. hashCode needs all three strings to be non-null.
                if (this.atMillis == at && this.title.equals(other.title) && Intrinsics.areEqual(this.body, other.body) && Intrinsics.areEqual(this.marker, other.marker) && this.focus == other.focus) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        long at = this.atMillis;
        // Each step adds the next field's hash and multiplies by 31. The long is folded by xor-ing
        // its upper and lower 32 bits, and true or false adds 1231 or 1237, as Boolean.hashCode
        // does.
        int n = (this.title.hashCode() + (int) (at ^ at >>> 32) * 31) * 31;
        int n2 = (this.body.hashCode() + n) * 31;
        return (this.marker.hashCode() + n2) * 31 + (this.focus ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "ReminderEvent(at=" + this.atMillis + ", title=" + this.title + ", body=" + this.body + ", marker=" + this.marker + ", focus=" + this.focus + ")";
    }
}
