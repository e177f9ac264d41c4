/*
 * A Joda-Time converter that serves ReadableInstant for both instant and partial conversion,
 * through one shared INSTANCE. Millis are read straight from the instant. A chronology is chosen
 * by priority: an explicit one first, otherwise the instant's own, and in the zone overload the
 * instant's chronology moved into the requested zone.
 */
package w7;

import org.joda.time.convert.AbstractConverter;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.ReadableInstant;
import org.joda.time.convert.InstantConverter;
import org.joda.time.convert.PartialConverter;

import org.joda.time.chrono.ISOChronology;

/**
 * Converts ReadableInstant objects; every method casts without a type check, so only that type may
 * be passed.
 */
class ReadableInstantConverter extends AbstractConverter
    implements InstantConverter, PartialConverter {
    
    static final ReadableInstantConverter INSTANCE = new ReadableInstantConverter();

    protected ReadableInstantConverter() {
        super();
    }

    @Override
    public Chronology getChronology(Object object, Chronology chrono) {
        // An explicit chronology always wins over the instant's own.
        if (chrono != null) {
            return chrono;
        }
        ReadableInstant instant = (ReadableInstant)object;
        // DateTimeUtils.getChronology turns a null chronology into ISO in the default zone.
        return DateTimeUtils.getChronology(instant.getChronology());
    }

    @Override
    public Chronology getChronology(Object object, DateTimeZone zone) {
        // The instant's calendar system is kept and only its zone changes, so a non-ISO instant
        // stays non-ISO in the new zone.
        Chronology chrono = ((ReadableInstant) object).getChronology();
        if (chrono == null) {
            return ISOChronology.getInstance(zone);
        }
        // This is a reference comparison, so withZone runs only when the zone object differs. A
        // null from withZone falls back to ISOChronology.getInstance(zone).
        if (chrono.getZone() != zone) {
            chrono = chrono.withZone(zone);
            if (chrono == null) {
                chrono = ISOChronology.getInstance(zone);
            }
        }
        return chrono;
    }

    @Override
    public long getInstantMillis(Object object, Chronology chrono) {
        ReadableInstant instant = (ReadableInstant)object;
        // The chrono argument is not needed: an instant's millis are already absolute.
        return instant.getMillis();
    }

    @Override
    public Class<?> getSupportedType() {
        return ReadableInstant.class;
    }

}
