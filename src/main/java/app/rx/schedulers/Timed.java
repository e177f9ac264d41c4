/*
 * Pairs a value with a time and its TimeUnit, immutably, with equality and hashing based on all
 * three.
 */
package app.rx.schedulers;

import io.reactivex.annotations.NonNull;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.TimeUnit;

public final class Timed<T> {
    final T value;
    final long time;
    final TimeUnit unit;

    public Timed(@NonNull T value, long time, @NonNull TimeUnit unit) {
        this.value = value;
        this.time = time;
        // requireNonNull throws a NullPointerException with the message "unit is null" when unit
        // is null.
        this.unit = ObjectHelper.requireNonNull(unit, "unit is null");
    }

    public long getTime() {
        return time;
    }

    @NonNull
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Timed) {
            Timed<?> v = (Timed<?>)o;
            // Equal only when value (compared null-safe), time and unit all match, in line with
            // hashCode using the same three fields.
            return ObjectHelper.equals(value, v.value) && time == v.time
                    && ObjectHelper.equals(unit, v.unit);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = value != null ? value.hashCode() : 0;
        long time2 = time;
        // Mixes the value's hash, the time reduced to an int and the unit's hash with multiplier
        // 31.
        h = h * 31 + (int)(time2 ^ (time2 >>> 31));
        h = h * 31 + unit.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Timed[time=" + time + ", unit=" + unit + ", value=" + value + "]";
    }
}
