/*
 * A Joda-Time converter that uses a ReadableInterval in three roles: its length as a duration, a
 * copy into a writable interval, and a breakdown into a writable period. getSupportedType names
 * the one class the object must be, and a single shared INSTANCE is used.
 */
package w7;

import org.joda.time.convert.AbstractConverter;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.ReadWritableInterval;
import org.joda.time.ReadWritablePeriod;
import org.joda.time.ReadableInterval;
import org.joda.time.convert.DurationConverter;
import org.joda.time.convert.IntervalConverter;
import org.joda.time.convert.PeriodConverter;

/**
 * Handles ReadableInterval for interval, duration and period conversion; the object is cast
 * unchecked.
 */
class ReadableIntervalConverter extends AbstractConverter implements IntervalConverter, DurationConverter, PeriodConverter {

    /** Singleton instance. */
    static final ReadableIntervalConverter INSTANCE = new ReadableIntervalConverter();

    /**
     * Restricted constructor.
     */
    protected ReadableIntervalConverter() {
        super();
    }

    @Override
    public long getDurationMillis(Object object) {
        ReadableInterval interval = (ReadableInterval) object;
        // The duration is end millis minus start millis, read from the interval itself.
        return interval.toDurationMillis();
    }

    @Override
    public Class<?> getSupportedType() {
        return ReadableInterval.class;
    }

    @Override
    public boolean isReadableInterval(Object object, Chronology chrono) {
        // Always true, whatever chrono is given.
        return true;
    }

    @Override
    public void setInto(ReadWritableInterval writableInterval, Object object, Chronology chrono) {
        ReadableInterval interval = (ReadableInterval) object;
        // The interval is copied first and its chronology then overwritten: a given chrono
        // replaces the source's, otherwise the source's chronology is kept.
        writableInterval.setInterval(interval);
        if (chrono != null) {
            writableInterval.setChronology(chrono);
        } else {
            writableInterval.setChronology(interval.getChronology());
        }
    }

    @Override
    public void setInto(ReadWritablePeriod writablePeriod, Object object, Chronology chrono) {
        ReadableInterval interval = (ReadableInterval) object;
        if (chrono == null) {
            // With no chrono given, DateTimeUtils uses the interval's own chronology, or ISO when
            // it has none.
            chrono = DateTimeUtils.getIntervalChronology(interval);
        }
        // Values are computed from start to end millis in chrono and written by index, so they
        // follow writablePeriod's field order.
        int[] values = chrono.get(writablePeriod, interval.getStartMillis(), interval.getEndMillis());
        for (int i = 0; i < values.length; i++) {
            // For a years-months-days period over a span of one year and two days, values is {1,
            // 0, 2}, and fields 0, 1 and 2 receive them in that order.
            writablePeriod.setValue(i, values[i]);
        }
    }

}
