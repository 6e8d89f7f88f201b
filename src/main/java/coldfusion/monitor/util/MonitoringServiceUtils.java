/*
 * Each call appends the current UTC day to a fixed prefix, so the index name changes at UTC
 * midnight whatever the server's time zone.
 */
package coldfusion.monitor.util;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Names of the datastore indexes monitoring writes to. Request and thread records go to one index
 * per day (UTC), so old days can be dropped as a whole.
 */
public class MonitoringServiceUtils {

    public static final String REQUEST_INDEX_PREFIX = "cfrequest-";
    public static final String THREAD_INDEX_PREFIX = "cfthread-";
    /**
     * Four-digit year, two-digit month and two-digit day, separated by dots.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    public static String getLatestRequestIndex() {
        return REQUEST_INDEX_PREFIX + today();
    }

    public static String getLatestthreadIndex() {
        return THREAD_INDEX_PREFIX + today();
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).format(DAY);
    }
}
