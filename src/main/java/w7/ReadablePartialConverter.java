/*
 * Adapts a ReadablePartial so it can act as the source of a chronology or of a partial's field
 * values. It keeps no state, and one shared instance serves every caller. The zone overload builds
 * on the chronology overload, and getPartialValues copies values field by field and then checks
 * them.
 */
package w7;

import org.joda.time.convert.AbstractConverter;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadablePartial;
import org.joda.time.convert.PartialConverter;

/**
 * Converts ReadablePartial objects; the object is cast unchecked.
 */
class ReadablePartialConverter extends AbstractConverter implements PartialConverter {
    
    /**
     * The one shared instance; the constructor is protected, so outside this package only
     * subclasses can make more.
     */
    static final ReadablePartialConverter INSTANCE = new ReadablePartialConverter();

    protected ReadablePartialConverter() {
        super();
    }

    @Override
    public Chronology getChronology(Object object, Chronology chrono) {
        // A chronology the caller passes in always wins over the one the partial carries.
        if (chrono != null) {
            return chrono;
        }
        ReadablePartial partial = (ReadablePartial)object;
        // Joda's DateTimeUtils.getChronology turns a null chronology into ISO in the default zone,
        // so this overload never returns null.
        return DateTimeUtils.getChronology(partial.getChronology());
    }

    @Override
    public Chronology getChronology(Object object, DateTimeZone zone) {
        // The cast selects the overload above, so the partial's own chronology is used before the
        // zone is applied.
        Chronology chrono = getChronology(object, (Chronology) null);
        return chrono.withZone(zone);
    }

    @Override
    public int[] getPartialValues(ReadablePartial partial, Object object, Chronology chrono) {
        ReadablePartial source = (ReadablePartial) object;
        int size = partial.size();
        // The result has one slot per field of the target partial, in the target's field order,
        // whatever the source's own size.
        int[] values = new int[size];
        for (int i = 0; i < size; i++) {
            // Values are read by the target partial's field types, so the source must support each
            // one. validate then throws on out-of-range values.
            values[i] = source.get(partial.getFieldType(i));
        }
        // Runs only after every slot is filled, so a range error is reported against the full set
        // of values.
        chrono.validate(partial, values);
        return values;
    }

    @Override
    public Class<?> getSupportedType() {
        return ReadablePartial.class;
    }

}
