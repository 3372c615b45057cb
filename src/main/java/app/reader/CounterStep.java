package app.reader;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.functions.Function0;


/**
 * kind 0 passes value minus one and kind 1 passes value plus one. Any other kind stores an
 * SleepLatencySetter for value. The fields are never changed, so repeated calls give the same result.
 */
public final class CounterStep implements Function0 {
    public final int kind;
    public final Object target;
    public final int value;

    public CounterStep(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int value = this.value;
        Object target = this.target;
        switch (kind) {
            case 0: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                value--;
                ((kotlin.jvm.functions.Function1) target).invoke(Integer.valueOf(value));
                return unit;
            }
            case 1: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                value++;
                ((kotlin.jvm.functions.Function1) target).invoke(Integer.valueOf(value));
                return unit;
            }
            default: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                ((WatchActivity) target).getAuthStore().updateData(new SleepLatencySetter(value));
                return unit;
            }
        }
    }
}
