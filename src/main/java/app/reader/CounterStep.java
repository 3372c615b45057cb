package app.reader;

import top.valdera.watch.WatchActivity;

/**
 * kind 0 passes value minus one and kind 1 passes value plus one. Any other kind stores an
 * IndexUpdater for value. The fields are never changed, so repeated calls give the same result.
 */
public final class CounterStep implements o.a_2 {
    public final int kind;
    public final Object target;
    public final int value;

    public CounterStep(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object b() {
        f.Unit unit = f.Unit.a;
        int value = this.value;
        Object target = this.target;
        switch (kind) {
            case 0: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                value--;
                ((o.l_2) target).a(Integer.valueOf(value));
                return unit;
            }
            case 1: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                value++;
                ((o.l_2) target).a(Integer.valueOf(value));
                return unit;
            }
            default: {
                int defaultIndex = WatchActivity.DEFAULT_INDEX;
                ((WatchActivity) target).getAuthStore().update(new IndexUpdater(value));
                return unit;
            }
        }
    }
}
