package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import java.util.Date;

/**
 * The case table of a cfswitch: case values (strings without regard to case, numbers, dates) to
 * case numbers. The compiled page fills it once and looks switch values up in it.
 */
public class SwitchTable extends FastHashtable
{
    private static final long serialVersionUID = 1L;

    private static final String NUMBER = "\u0000n:";
    private static final String DATE = "\u0000d:";

    public SwitchTable()
    {
    }

    public SwitchTable addStringCase(String value, int caseNumber)
    {
        put(value, Integer.valueOf(caseNumber));
        return this;
    }

    public SwitchTable addDoubleCase(double value, int caseNumber)
    {
        put(NUMBER + value, Integer.valueOf(caseNumber));
        return this;
    }

    public SwitchTable addDateCase(Date value, int caseNumber)
    {
        put(DATE + value.getTime(), Integer.valueOf(caseNumber));
        return this;
    }

    /**
     * The case number of a switch value, or -1: a value that reads as a number matches a
     * numeric case, a date matches a date case, and any simple value matches a string case.
     */
    int caseOf(Object value)
    {
        if (value == null) {
            return -1;
        }
        Object n = null;
        if (value instanceof Date) {
            n = get(DATE + ((Date) value).getTime());
        } else if (value instanceof Number) {
            n = get(NUMBER + ((Number) value).doubleValue());
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            Double d = s.length() == 0 ? null : Cast._double(s, false, false, false);
            if (d != null) {
                n = get(NUMBER + d.doubleValue());
            }
        }
        if (n == null) {
            n = get(Cast._String(value));
        }
        return n instanceof Integer ? ((Integer) n).intValue() : -1;
    }
}
