/*
 * CFML time-of-day value: it keeps the full instant, but toString shows only the local hours,
 * minutes and seconds.
 */
package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML time of day; it prints as {t 'HH:mm:ss'}.
 */
public class OleTime extends OleDateTime
{
    private static final long serialVersionUID = 1L;

    public OleTime(Date date)
    {
        super(date);
    }

    public String toString()
    {
        return "{t '" + format("HH:mm:ss") + "'}";
    }
}
