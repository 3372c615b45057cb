/*
 * Immutable value that holds a cycle count with bedtime and fall-asleep time strings, and is
 * compared, hashed and printed by all three fields.
 */
package app.reader;

import kotlin.jvm.internal.Intrinsics;

public final class SleepPlan {
    public final int cycles;
    public final String bedtime;
    public final String asleepAt;

    public SleepPlan(int cycles, String bedtime, String asleepAt) {
        this.cycles = cycles;
        this.bedtime = bedtime;
        this.asleepAt = asleepAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SleepPlan)) return false;
        SleepPlan that = (SleepPlan) other;
        if (cycles != that.cycles) return false;
        if (!Intrinsics.areEqual(bedtime, that.bedtime)) return false;
        if (!Intrinsics.areEqual(asleepAt, that.asleepAt)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = cycles;
        // The hash follows the usual 31-multiplier pattern over cycles, bedtime and asleepAt in
        // that order, the same fields that equals compares.
        h = 31 * h + bedtime.hashCode();
        h = 31 * h + asleepAt.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "SleepPlan(cycles=" + cycles + ", bedtime=" + bedtime + ", asleepAt=" + asleepAt + ")";
    }
}
