/*
 * Adapts a ReadablePeriod so it can supply a period type and copy its values into a writable
 * period. One shared instance serves every caller, and it keeps no state.
 */
package w7;

import org.joda.time.convert.AbstractConverter;

import org.joda.time.Chronology;
import org.joda.time.PeriodType;
import org.joda.time.ReadWritablePeriod;
import org.joda.time.ReadablePeriod;
import org.joda.time.convert.PeriodConverter;

/**
 * Converts ReadablePeriod objects; the object is cast unchecked.
 */
class ReadablePeriodConverter extends AbstractConverter implements PeriodConverter {

    /** Singleton instance. */
    static final ReadablePeriodConverter INSTANCE = new ReadablePeriodConverter();

    /**
     * Restricted constructor.
     */
    protected ReadablePeriodConverter() {
        super();
    }

    @Override
    public PeriodType getPeriodType(Object object) {
        ReadablePeriod period = (ReadablePeriod) object;
        // The converted period takes the source's own field layout, not a default type.
        return period.getPeriodType();
    }

    @Override
    public Class<?> getSupportedType() {
        // Tells callers which object type this converter accepts.
        return ReadablePeriod.class;
    }

    @Override
    public void setInto(ReadWritablePeriod writablePeriod, Object object, Chronology chrono) {
        // The unchecked cast throws ClassCastException if the object is not a ReadablePeriod.
        ReadablePeriod period = (ReadablePeriod) object;
        // chrono is ignored here; the source period's values are copied as they are.
        writablePeriod.setPeriod(period);
    }

}
