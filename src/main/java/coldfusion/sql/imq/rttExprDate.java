/*
 * Builds date, time and timestamp literal nodes whose type codes are fixed at construction. The
 * no-argument form leaves javaType and sqlType for a subclass to set.
 */
package coldfusion.sql.imq;

import java.util.Date;

/**
 * Date expression node: a date, time or timestamp literal ({d '...'}, {t '...'}, {ts '...'}),
 * or a conversion to one of those types (rttExprDateCast).
 */
class rttExprDate extends rttExprRef
{
    rttExprDate()
    {
    }

    /** A literal of the java type code TIME, TIMESTAMP or DATE. */
    rttExprDate(Date value, int jt)
    {
        javaType = jt;
        sqlType = rttExpr.JavaToSqlMapping(jt);
        // The value is converted once, here. A plain Date becomes an OleTime for TIME and a
        // java.sql.Date for DATE.
        resultObj = rttExpr.castTo(value, jt);
    }
}
