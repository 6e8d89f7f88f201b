/*
 * Holds the type and result state that every expression node shares, plus the static conversions
 * between SQL types, java type codes and values. Validation sets sqlType and javaType. Evaluation
 * over an iterator stores the value in resultObj, which getResult reads back. The static helpers
 * classify codes by range, map codes in both directions, guess a code from a value, pick a common
 * code for two operands, and convert values with castTo. castTo reports failures as
 * ImqTypeMismatchException.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.Cast;
import coldfusion.runtime.OleTime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/******************************************************************************
 * rtt - Run time Tree
 * Base of the expression nodes. An expression is validated against the tables of its query, which
 * fixes its SQL type (java.sql.Types) and its java type code, then evaluated for each row (or
 * group), leaving its value in resultObj or returning it.
 *
 * The java type codes: -1 no type (only nulls), 0 any object, 1 int, 2 long, 3 float, 4 double,
 * 5 BigDecimal, 6 time, 7 timestamp, 8 date, 9 string, 10 binary, 11 boolean.
 ***************************************************************************** */
abstract class rttExpr
{
    static final int NULL_TYPE = -1;
    static final int OBJECT = 0;
    static final int INT = 1;
    static final int LONG = 2;
    static final int FLOAT = 3;
    static final int DOUBLE = 4;
    static final int BIGDECIMAL = 5;
    static final int TIME = 6;
    static final int TIMESTAMP = 7;
    static final int DATE = 8;
    static final int STRING = 9;
    static final int BINARY = 10;
    static final int BOOLEAN = 11;

    /**
     * Set by evaluate(TableListIterator) or by a literal's constructor.
     */
    protected Object resultObj;
    /**
     * Defaults to 0, which is OBJECT, until a constructor or validation sets it.
     */
    protected int javaType;
    /**
     * A java.sql.Types value. Its default of 0 equals Types.NULL until it is set.
     */
    protected int sqlType;
    /** True once the type comes from a table's column metadata rather than from a literal. */
    protected boolean metaDataKnown;
    /** The select-list column this expression is the expression of, if any. */
    protected ExprColumn exprColumn;

    String getName()
    {
        return "";
    }

    boolean getCase()
    {
        return false;
    }

    Object getResult()
    {
        return resultObj;
    }

    void setResult(Object value)
    {
        resultObj = value;
    }

    int getJavaType()
    {
        return javaType;
    }

    int getSqlType()
    {
        return sqlType;
    }

    boolean isMetaDataKnown()
    {
        return metaDataKnown;
    }

    void setMetaDataKnown(boolean known)
    {
        metaDataKnown = known;
    }

    void setExprColumn(ExprColumn column)
    {
        exprColumn = column;
    }

    ExprColumn getExprColumn()
    {
        return exprColumn;
    }

    /** True if this expression holds an aggregate (count, sum, min...). */
    boolean hasAggrExpr()
    {
        return false;
    }

    /** Evaluates for the current row(s) of the iterator, leaving the value in the result. */
    abstract void evaluate(TableListIterator tblListIter) throws imqException;

    /** Evaluates for a row, tuple or group, returning the value; the node's result is not changed. */
    abstract Object evaluate(RowResolvable row) throws imqException;

    /** Resolves the column references against the tables; a literal has nothing to resolve. */
    void validate(TableList tableList) throws imqException
    {
    }

    /** Checks the rules of a grouped select list; a literal always passes. */
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
    {
    }

    /** Resolves the expression as part of a HAVING condition. */
    void validateHaving(rttSelectExprSpec selectSpec) throws imqException
    {
        // By default a HAVING expression resolves against the select spec's tables the same way as
        // any other expression.
        validate(selectSpec.getTableList());
    }

    boolean isString()
    {
        return getJavaType() == STRING;
    }

    boolean isTime()
    {
        return getJavaType() == TIME;
    }

    boolean isTimeStamp()
    {
        return getJavaType() == TIMESTAMP;
    }

    /** True for any date or time type. */
    boolean isDate()
    {
        return isDateType(getJavaType());
    }

    boolean isBoolean()
    {
        return getJavaType() == BOOLEAN;
    }

    boolean isNumeric()
    {
        return isNumeric(getJavaType());
    }

    boolean isBinary()
    {
        return getJavaType() == BINARY;
    }

    static boolean isNumeric(int jt)
    {
        // The numeric codes INT through BIGDECIMAL are contiguous (1 to 5) and rise with width,
        // which getMaxCompatible also relies on.
        return jt >= INT && jt <= BIGDECIMAL;
    }

    static boolean isDateType(int jt)
    {
        // TIME, TIMESTAMP and DATE are likewise 6 to 8, so renumbering the constants would break
        // both range tests.
        return jt >= TIME && jt <= DATE;
    }

    static boolean isBoolean(int jt)
    {
        return jt == BOOLEAN;
    }

    static boolean isBinaryOrString(int jt)
    {
        return jt == BINARY || jt == STRING;
    }

    static boolean isNumericOrString(int jt)
    {
        return isNumeric(jt) || jt == STRING;
    }

    static boolean isDateOrString(int jt)
    {
        return isDateType(jt) || jt == STRING;
    }

    /** Numbers, dates and times, and strings (which "+" concatenates). */
    static boolean isPlusCompatible(int jt)
    {
        return isNumeric(jt) || isDateType(jt) || jt == STRING;
    }

    static boolean isMinusCompatible(int jt)
    {
        // Unlike plus, strings are left out.
        return isNumeric(jt) || isDateType(jt);
    }

    static String getJavaTypeName(int jt)
    {
        switch (jt) {
            case NULL_TYPE: return "null";
            case INT: return "java.lang.Integer";
            case LONG: return "java.lang.Long";
            case FLOAT: return "java.lang.Float";
            case DOUBLE: return "java.lang.Double";
            case BIGDECIMAL: return "java.math.BigDecimal";
            case TIME: return "java.sql.Time";
            case TIMESTAMP: return "java.sql.Timestamp";
            case DATE: return "java.sql.Date";
            case STRING: return "java.lang.String";
            case BINARY: return "byte[]";
            case BOOLEAN: return "java.lang.Boolean";
            // OBJECT and any code outside the table fall to java.lang.Object.
            default: return "java.lang.Object";
        }
    }

    /** The java type code of values of a SQL type. */
    static int SqlToJavaMapping(int sqlType)
    {
        switch (sqlType) {
            // Several SQL types collapse into one code, so a round trip need not give back the
            // same type: SMALLINT becomes INT, which maps back to INTEGER.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return INT;
            case Types.BIGINT:
                return LONG;
            case Types.REAL:
                return FLOAT;
            // SQL FLOAT is mapped as double precision, while REAL maps to FLOAT.
            case Types.FLOAT: case Types.DOUBLE:
                return DOUBLE;
            case Types.NUMERIC: case Types.DECIMAL:
                return BIGDECIMAL;
            case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return TIME;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return TIMESTAMP;
            case Types.DATE:
                return DATE;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return STRING;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return BINARY;
            case Types.BIT: case Types.BOOLEAN:
                return BOOLEAN;
            case Types.NULL:
                return NULL_TYPE;
            // Any type not listed, such as OTHER or ARRAY, gives OBJECT, which jdbcConnection
            // treats as an untyped column to be guessed.
            default:
                return OBJECT;
        }
    }

    /** The SQL type of values of a java type code. */
    static int JavaToSqlMapping(int jt)
    {
        switch (jt) {
            case NULL_TYPE: return Types.NULL;
            case INT: return Types.INTEGER;
            case LONG: return Types.BIGINT;
            case FLOAT: return Types.REAL;
            case DOUBLE: return Types.DOUBLE;
            case BIGDECIMAL: return Types.DECIMAL;
            case TIME: return Types.TIME;
            case TIMESTAMP: return Types.TIMESTAMP;
            case DATE: return Types.DATE;
            case STRING: return Types.VARCHAR;
            case BINARY: return Types.VARBINARY;
            case BOOLEAN: return Types.BIT;
            default: return Types.OTHER;
        }
    }

    /** The name of a SQL type, as INTEGER or VARCHAR; UNKNOWN for a number that is no SQL type. */
    static String getSqlTypeName(int sqlType)
    {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a number it doesn't know, and
            // that exception is caught below.
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException ex) {
            return "UNKNOWN";
        }
    }

    /** The name of the SQL type of a value. */
    static String getSqlTypeName(Object value)
    {
        // For example, an Integer gives INT, then Types.INTEGER, then "INTEGER". The string "3.5"
        // gives DOUBLE and so "DOUBLE".
        return getSqlTypeName(JavaToSqlMapping(guesstimateJavaType(value)));
    }

    /**
     * The java type code of a value. A string that reads as a number counts as a double, so that
     * a column of numbers kept as text is taken as numeric.
     */
    static int guesstimateJavaType(Object obj)
    {
        if (obj == null) {
            return NULL_TYPE;
        } else if (obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
            return INT;
        } else if (obj instanceof Long) {
            return LONG;
        } else if (obj instanceof Float) {
            return FLOAT;
        } else if (obj instanceof Double) {
            return DOUBLE;
        } else if (obj instanceof BigDecimal || obj instanceof BigInteger) {
            return BIGDECIMAL;
        } else if (obj instanceof Time || obj instanceof OleTime) {
            return TIME;
        } else if (obj instanceof java.sql.Date) {
            return DATE;
        } else if (obj instanceof Date) {
            return TIMESTAMP;
        } else if (obj instanceof Boolean) {
            return BOOLEAN;
        } else if (obj instanceof byte[]) {
            return BINARY;
        } else if (obj instanceof String || obj instanceof Character) {
            String s = obj.toString().trim();
            // The trailing-digit test and the length cap limit which strings are parsed. " 12.5 "
            // is trimmed and gives DOUBLE. "12d" gives STRING even though Double.parseDouble would
            // accept it, and so does "NaN".
            if (!s.isEmpty() && s.length() < 40 && Character.isDigit(s.charAt(s.length() - 1))) {
                try {
                    Double.parseDouble(s);
                    return DOUBLE;
                } catch (NumberFormatException notNumber) {
                    // text
                }
            }
            return STRING;
        }
        // Any other class, a collection for instance, is OBJECT.
        return OBJECT;
    }

    /**
     * The type that holds values of both codes: a code without values gives way to the other,
     * numbers widen, date types meet in timestamp, a boolean joins a number, any object stays an
     * object, and anything else meets in string.
     */
    static int getMaxCompatible(int jt1, int jt2)
    {
        // NULL_TYPE on either side gives the other code, so (NULL_TYPE, STRING) is STRING.
        if (jt1 == jt2 || jt2 == NULL_TYPE) {
            return jt1;
        }
        if (jt1 == NULL_TYPE) {
            return jt2;
        }
        if (jt1 == OBJECT || jt2 == OBJECT) {
            return OBJECT;
        }
        if (isNumeric(jt1) && isNumeric(jt2)) {
            // The wider numeric code wins: INT with DOUBLE gives DOUBLE, and LONG with BIGDECIMAL
            // gives BIGDECIMAL.
            return Math.max(jt1, jt2);
        }
        if (isDateType(jt1) && isDateType(jt2)) {
            // TIME with DATE gives TIMESTAMP, though neither side is a timestamp.
            return TIMESTAMP;
        }
        if (isNumeric(jt1) && jt2 == BOOLEAN) {
            return jt1;
        }
        if (isNumeric(jt2) && jt1 == BOOLEAN) {
            return jt2;
        }
        // Every other pairing, such as DATE with INT or BINARY with BOOLEAN, meets in STRING.
        return STRING;
    }

    /**
     * The value converted to the java type code (null stays null; no type and any object keep the
     * value as it is). A value that can't be converted is an ImqTypeMismatchException.
     */
    static Object castTo(Object obj, int jt)
    {
        if (obj == null) {
            return null;
        }
        try {
            switch (jt) {
                // numberOf turns a Boolean into 1 or 0 before Cast converts it, so true cast to
                // INT gives 1.
                case INT: return obj instanceof Integer ? obj : Integer.valueOf(Cast._int(numberOf(obj)));
                case LONG: return obj instanceof Long ? obj : Long.valueOf(Cast._long(numberOf(obj)));
                case FLOAT: return obj instanceof Float ? obj : Float.valueOf((float) Cast._double(numberOf(obj)));
                case DOUBLE: return castToDouble(obj);
                case BIGDECIMAL: return castToBigDecimal(obj);
                case TIME: return castToTime(obj);
                // Both cases convert through castToDate and keep its milliseconds. For example, a
                // Timestamp asked for as DATE becomes a java.sql.Date of the same millisecond
                // value.
                case TIMESTAMP: return obj instanceof Timestamp ? obj : new Timestamp(castToDate(obj).getTime());
                case DATE: return obj instanceof java.sql.Date ? obj : new java.sql.Date(castToDate(obj).getTime());
                case STRING: return castToString(obj);
                case BINARY: return castToBinary(obj);
                case BOOLEAN: return castToBoolean(obj);
                // NULL_TYPE, OBJECT and unknown codes return the value unchanged.
                default: return obj;
            }
        } catch (ImqRuntimeException ex) {
            // An imq runtime error keeps its own message instead of becoming a CAST mismatch.
            throw ex;
        } catch (RuntimeException ex) {
            // The error names the value's guessed type and the target. For example, the string
            // "abc" cast to INT reports VARCHAR and INTEGER.
            throw new ImqTypeMismatchException("CAST", getSqlTypeName(obj), getSqlTypeName(JavaToSqlMapping(jt)));
        }
    }

    private static Object numberOf(Object obj)
    {
        // Only a Boolean is changed, with true becoming 1 and false becoming 0; every other value
        // passes through.
        return obj instanceof Boolean ? (((Boolean) obj) ? 1 : 0) : obj;
    }

    /** The value as a string; a string that is all spaces keeps them. */
    static String castToString(Object obj)
    {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Double || obj instanceof Float) {
            double d = ((Number) obj).doubleValue();
            // A whole double prints without a decimal part, so 3.0 gives "3" and -2.0 gives "-2".
            // 2.5, NaN and 1e20 fall through to Cast._String. The 1e15 bound keeps the long cast
            // inside range.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        return Cast._String(obj);
    }

    static Date castToDate(Object obj)
    {
        if (obj == null || obj instanceof Date) {
            return (Date) obj;
        }
        // Anything other than a Date is converted by Cast._Date.
        return Cast._Date(obj);
    }

    static Date castToTime(Object obj)
    {
        if (obj == null || obj instanceof OleTime || obj instanceof Time) {
            return (Date) obj;
        }
        // Any other value is first made a Date and then wrapped in an OleTime built from it.
        return new OleTime(castToDate(obj));
    }

    static BigDecimal castToBigDecimal(Object obj)
    {
        if (obj == null || obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // The BigDecimal is built from toString, so the Double 0.1 becomes 0.1 and not its
            // binary expansion. A BigInteger keeps all its digits.
            return new BigDecimal(obj.toString());
        }
        return Cast._BigDecimal(numberOf(obj));
    }

    static Double castToDouble(Object obj)
    {
        if (obj == null || obj instanceof Double) {
            return (Double) obj;
        }
        if (obj instanceof Number) {
            // A BigDecimal or a long beyond double precision is rounded to the nearest double.
            return ((Number) obj).doubleValue();
        }
        return Cast._double(numberOf(obj));
    }

    static Boolean castToBoolean(Object obj)
    {
        if (obj == null || obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // Non-Boolean values, numbers and strings among them, are converted by Cast._boolean.
        return Cast._boolean(obj);
    }

    static byte[] castToBinary(Object obj)
    {
        if (obj == null || obj instanceof byte[]) {
            return (byte[]) obj;
        }
        return Cast._Binary(obj);
    }
}
