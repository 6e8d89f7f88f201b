/*
 * Every subclass inherits the final compare, which settles nulls first, so compareValues never
 * sees null. Each subclass converts both values with the rttExpr cast helpers before comparing.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Orders the values of one column for ORDER BY, GROUP BY, DISTINCT and joins. The comparator is
 * chosen by the column's SQL type: numbers by value, dates and times by instant, strings with or
 * without regard to case, booleans false before true, binary by bytes; a column of any other type
 * compares each pair by what its two values are. Null sorts before every value.
 */
abstract class Comparator implements java.util.Comparator<Object>
{
    static Comparator createComparator(int sqlType, boolean caseSensitive)
    {
        // The SQL type is first mapped to a Java type code, and the checks run in order: numeric
        // and date codes are tested before the exact STRING, BOOLEAN and BINARY matches, and any
        // other code falls through to ValueComparator.
        int jt = rttExpr.SqlToJavaMapping(sqlType);
        if (rttExpr.isNumeric(jt)) {
            return new NumberComparator();
        } else if (rttExpr.isDateType(jt)) {
            return new DateComparator();
        } else if (jt == rttExpr.STRING) {
            return new StringComparator(caseSensitive);
        } else if (jt == rttExpr.BOOLEAN) {
            return new BooleanComparator();
        } else if (jt == rttExpr.BINARY) {
            return new BinaryComparator();
        }
        return new ValueComparator(caseSensitive);
    }

    public final int compare(Object o1, Object o2)
    {
        if (o1 == null || o2 == null) {
            // For example, (null, 5) gives -1, (5, null) gives 1 and (null, null) gives 0.
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        }
        return compareValues(o1, o2);
    }

    /** Compares two values that aren't null. */
    abstract int compareValues(Object o1, Object o2);

    static final class NumberComparator extends Comparator
    {
        int compareValues(Object o1, Object o2)
        {
            // A BigDecimal on either side makes both values BigDecimal, and compareTo ignores
            // scale, so 1.0 and 1.00 compare equal.
            if (o1 instanceof BigDecimal || o2 instanceof BigDecimal) {
                return rttExpr.castToBigDecimal(o1).compareTo(rttExpr.castToBigDecimal(o2));
            }
            // Two Longs compare exactly, without going through double.
            if (o1 instanceof Long && o2 instanceof Long) {
                return ((Long) o1).compareTo((Long) o2);
            }
            return rttExpr.castToDouble(o1).compareTo(rttExpr.castToDouble(o2));
        }
    }

    static final class DateComparator extends Comparator
    {
        int compareValues(Object o1, Object o2)
        {
            // Compares epoch milliseconds, so any two values castToDate accepts are ordered by
            // instant.
            return Long.compare(rttExpr.castToDate(o1).getTime(), rttExpr.castToDate(o2).getTime());
        }
    }

    static final class StringComparator extends Comparator
    {
        private final boolean caseSensitive;

        StringComparator(boolean caseSensitive)
        {
            this.caseSensitive = caseSensitive;
        }

        int compareValues(Object o1, Object o2)
        {
            String s1 = rttExpr.castToString(o1), s2 = rttExpr.castToString(o2);
            // In case-insensitive mode "abc" and "ABC" compare as 0.
            return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
        }
    }

    static final class BooleanComparator extends Comparator
    {
        int compareValues(Object o1, Object o2)
        {
            // Boolean.compareTo gives a negative result for (false, true).
            return rttExpr.castToBoolean(o1).compareTo(rttExpr.castToBoolean(o2));
        }
    }

    static final class BinaryComparator extends Comparator
    {
        int compareValues(Object o1, Object o2)
        {
            // Arrays.compare orders by signed bytes, and an array that is a prefix of the other
            // comes first.
            return java.util.Arrays.compare(rttExpr.castToBinary(o1), rttExpr.castToBinary(o2));
        }
    }

    /**
     * For columns of no known type: two numbers (or numeric strings) by value, two dates by
     * instant, two booleans as booleans, anything else as strings.
     */
    static final class ValueComparator extends Comparator
    {
        private static final NumberComparator NUMBERS = new NumberComparator();
        private final StringComparator strings;

        ValueComparator(boolean caseSensitive)
        {
            strings = new StringComparator(caseSensitive);
        }

        int compareValues(Object o1, Object o2)
        {
            // When both guessed types are numeric, "10" and "9" compare as 10 > 9, whereas a
            // string comparison would put "10" first.
            int t1 = rttExpr.guesstimateJavaType(o1), t2 = rttExpr.guesstimateJavaType(o2);
            if (rttExpr.isNumeric(t1) && rttExpr.isNumeric(t2)) {
                return NUMBERS.compareValues(o1, o2);
            }
            // Dates and booleans compare natively only when both values are already of that class;
            // a Date against a String falls through to string comparison.
            if (o1 instanceof Date && o2 instanceof Date) {
                return Long.compare(((Date) o1).getTime(), ((Date) o2).getTime());
            }
            if (o1 instanceof Boolean && o2 instanceof Boolean) {
                return ((Boolean) o1).compareTo((Boolean) o2);
            }
            return strings.compareValues(o1, o2);
        }
    }
}
