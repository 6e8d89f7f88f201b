/*
 * One eagerly created instance. onQueryStart builds a QueryStat, appends it to the request's list
 * and makes it the active query. onQueryEnd finishes that active query and clears it, so calls
 * must come in start/end pairs per request.
 */
package coldfusion.monitor.sql;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * Records the queries of monitored requests: a query's statistic is started when it is sent and
 * ended when its result (or error) is back; it is the request's active query in between.
 */
public class QueryMonitor {

    private static final QueryMonitor instance = new QueryMonitor();

    public static QueryMonitor getInstance() {
        return instance;
    }

    public QueryStat onQueryStart(String templatePath, String functionName, int lineNo, String name, boolean isCached,
            String dsn, String sql, RequestMonitorData rmd, String url, String method, boolean isStoredProc) {
        QueryStat stat = new QueryStat(templatePath, functionName, lineNo, name, isCached, dsn, sql, url, method, isStoredProc);
        // A null list means the request keeps no query list; the statistic is still made active
        // and returned.
        if (rmd.getQueryStatList() != null) {
            // Appends are made under the RequestMonitorData's monitor, so threads of one request
            // adding at the same time do not interleave.
            synchronized (rmd) {
                rmd.getQueryStatList().add(stat);
            }
        }
        // Only one query is active at a time; a second start before an end replaces the first,
        // which is then never ended.
        rmd.setActiveQueryStat(stat);
        return stat;
    }

    /** Does nothing when no query was started. */
    public void onQueryEnd(String templatePath, boolean isError, RequestMonitorData rmd, Throwable ex) {
        QueryStat stat = rmd.getActiveQueryStat();
        if (stat != null) {
            stat.end(isError, ex);
            // Cleared so that a repeated end call finds nothing and does not re-time the query.
            rmd.setActiveQueryStat(null);
        }
    }
}
