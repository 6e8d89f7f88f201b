/*
 * Represents a date-only CFML value and holds the two conversions between epoch milliseconds and
 * OLE day numbers that OleDateTime's double constructor relies on. Both conversions shift by the
 * default time zone's offset, so whole days begin at local midnight and not at UTC midnight.
 */
package coldfusion.runtime;

import java.util.Date;
import java.util.TimeZone;

/**
 * A CFML date without a time of day; it prints as {d 'yyyy-MM-dd'}. days and millis convert
 * between instants and OLE automation dates (days since 30 December 1899, in the server's time
 * zone).
 */
public class OleDate extends OleDateTime
{
    private static final long serialVersionUID = 1L;

    public OleDate(Date date)
    {
        super(date);
    }

    /**
     * The OLE automation date of an instant: 1970-01-01 00:00 local time is 25569.0 and noon adds
     * 0.5.
     */
    public static double days(long millis)
    {
        long local = millis + TimeZone.getDefault().getOffset(millis);
        // MILLIS_PER_DAY is a double, so the division keeps the time of day as a fraction: a local
        // reading of 43200000 ms on 1970-01-01 gives 0.5 + 25569 = 25569.5.
        return local / MILLIS_PER_DAY + EPOCH_DAYS;
    }

    /**
     * The instant of an OLE automation date, the inverse of days.
     */
    static long millis(double oleDays)
    {
        // Math.round absorbs floating error, so 25569.5 gives exactly 43200000 local milliseconds.
        long local = Math.round((oleDays - EPOCH_DAYS) * MILLIS_PER_DAY);
        TimeZone zone = TimeZone.getDefault();
        // This first UTC guess takes the offset at the local reading as if that reading were an
        // instant.
        long utc = local - zone.getOffset(local);
        // The offset at the result may differ from the one at the local reading near a change of
        // daylight saving time.
        return local - zone.getOffset(utc);
    }

    public String toString()
    {
        return "{d '" + format("yyyy-MM-dd") + "'}";
    }
}
