/*
 * Extends java.util.Date, so every CFML date-time value is also a Date. The double constructor
 * delegates to OleDate.millis, and both formatting and calendars use the JVM default time zone, so
 * the printed text changes if that default changes. OleDate and OleTime reuse format with shorter
 * patterns in their own toString.
 */
package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A CFML date and time. It can be made from an OLE automation date, the number of days (with the
 * time as a fraction) since 30 December 1899 in the server's time zone, which is how CFML turns
 * numbers into dates; it prints as {ts 'yyyy-MM-dd HH:mm:ss'}.
 */
public class OleDateTime extends Date
{
    private static final long serialVersionUID = 1L;

    /** Days from 30 December 1899 to 1 January 1970. */
    static final int EPOCH_DAYS = 25569;
    /**
     * A double, so dividing milliseconds by it keeps the fractional part of the day.
     */
    static final double MILLIS_PER_DAY = 86400000.0;

    public OleDateTime(double oleDays)
    {
        super(OleDate.millis(oleDays));
    }

    public OleDateTime(long millis)
    {
        super(millis);
    }

    public OleDateTime(Date date)
    {
        // Copies only the instant, so later changes to the given mutable Date do not affect this
        // value.
        super(date.getTime());
    }

    /**
     * A calendar in the server's time zone set to this instant.
     */
    public Calendar getCalendar()
    {
        // A new Calendar on each call, so callers may change it without affecting this date.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(this);
        return calendar;
    }

    protected String format(String pattern)
    {
        // A fresh formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(this);
    }

    public String toString()
    {
        return "{ts '" + format("yyyy-MM-dd HH:mm:ss") + "'}";
    }
}
