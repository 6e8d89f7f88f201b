/*
 * Builds a complete java.sql.ResultSet out of a handful of abstract members that the implementing
 * class supplies, through default methods alone. Cursor moves turn into calls to absolute and
 * relative. Getters by number read getObject(int) and convert with Cast, and getters by label
 * resolve the label first and then call the numbered getter. The implementing class, such as
 * QueryTable, holds the rows and the cursor position, and the defaults keep no state of their own.
 */
package coldfusion.sql;

import coldfusion.runtime.Cast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only, scrollable result set over rows held in memory (the page's query as
 * java.sql.ResultSet). The class gives getObject(int), the cursor (absolute, getRow and the
 * is-methods) and findColumn (0 for an unknown label); every other getter reads getObject and
 * converts the value as CFML does, and a label that names no column is an SQLException. What a
 * read-only result set made by no statement can't do (updates, inserts, deletes, refreshes, Ref,
 * Blob, Clob, Array, RowId, SQLXML, URL and Unicode stream values, a cursor name) is refused with
 * SQLFeatureNotSupportedException.
 */
interface ReadOnlyResultSet extends ResultSet
{
    /**
     * Turns findColumn's 0 into an SQLException with 42S22 as its SQLState, so every getter by
     * label fails on an unknown label before it reads the row. The match rule is findColumn's own,
     * which is case-insensitive in QueryTable.
     */
    private int column(String label) throws SQLException
    {
        int column = findColumn(label);
        if (column == 0) {
            throw new SQLException("The query has no column " + label + ".", "42S22");
        }
        return column;
    }

    /**
     * Returns the exception rather than throwing it, so each refusing method can write throw
     * refused() and still compile where a value is due. SQLFeatureNotSupportedException is an
     * SQLException, so callers that catch SQLException catch it too.
     */
    private static SQLFeatureNotSupportedException refused()
    {
        return new SQLFeatureNotSupportedException("The query is a read-only result set.");
    }

    // the cursor

    default boolean next() throws SQLException { return relative(1); }
    /**
     * Moves one row back. In QueryTable, relative clamps at 0, so from row 1 the cursor goes
     * before the first row and this returns false. next, just above, moves forward the same way:
     * with 3 rows it goes from row 3 to 4, past the end, and returns false.
     */
    default boolean previous() throws SQLException { return relative(-1); }
    default boolean first() throws SQLException { return absolute(1); }
    /**
     * absolute(-1) counts back from the end: with 5 rows QueryTable places the cursor at 5 + 1 - 1
     * = 5, the last row. On an empty query the cursor stays at 0 and false comes back.
     */
    default boolean last() throws SQLException { return absolute(-1); }
    /**
     * The boolean from absolute is dropped, since beforeFirst returns nothing.
     */
    default void beforeFirst() throws SQLException { absolute(0); }
    /**
     * QueryTable clamps Integer.MAX_VALUE to one past the last row, whatever the row count.
     */
    default void afterLast() throws SQLException { absolute(Integer.MAX_VALUE); }

    // getters by column number

    default String getString(int c) throws SQLException { Object v = getObject(c); return v == null ? null : Cast._String(v); }
    /**
     * JDBC reads SQL NULL as false. QueryTable's getObject sets wasNull, which tells a NULL apart
     * from a stored false.
     */
    default boolean getBoolean(int c) throws SQLException { Object v = getObject(c); return v != null && Cast._boolean(v); }
    /**
     * Numeric getters return 0 for SQL NULL, as JDBC asks, so callers check wasNull to tell it
     * from a stored 0.
     */
    default byte getByte(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._byte(v); }
    default short getShort(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._short(v); }
    default int getInt(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._int(v); }
    default long getLong(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._long(v); }
    default float getFloat(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._float(v); }
    default double getDouble(int c) throws SQLException { Object v = getObject(c); return v == null ? 0 : Cast._double(v); }
    default BigDecimal getBigDecimal(int c) throws SQLException { Object v = getObject(c); return v == null ? null : Cast._BigDecimal(v); }
    /**
     * Rounds half up: 2.345 with scale 2 gives 2.35, and with scale 0 gives 2. The scale can also
     * grow, so 2.5 with scale 3 gives 2.500.
     */
    default BigDecimal getBigDecimal(int c, int scale) throws SQLException { BigDecimal v = getBigDecimal(c); return v == null ? null : v.setScale(scale, RoundingMode.HALF_UP); }
    default byte[] getBytes(int c) throws SQLException { Object v = getObject(c); return v == null ? null : Cast._Binary(v); }
    /**
     * Converts through Cast._Date and keeps only the milliseconds. getDate and getTime wrap those
     * same milliseconds, so a Date from here still carries the time of day in its getTime().
     */
    default Timestamp getTimestamp(int c) throws SQLException { Object v = getObject(c); return v == null ? null : new Timestamp(Cast._Date(v).getTime()); }
    /**
     * The Calendar is not used, so the value comes back as getTimestamp(c) gives it, not shifted
     * to the calendar's time zone.
     */
    default Timestamp getTimestamp(int c, Calendar cal) throws SQLException { return getTimestamp(c); }
    default Date getDate(int c) throws SQLException { Timestamp v = getTimestamp(c); return v == null ? null : new Date(v.getTime()); }
    default Date getDate(int c, Calendar cal) throws SQLException { return getDate(c); }
    default Time getTime(int c) throws SQLException { Timestamp v = getTimestamp(c); return v == null ? null : new Time(v.getTime()); }
    default Time getTime(int c, Calendar cal) throws SQLException { return getTime(c); }
    default InputStream getBinaryStream(int c) throws SQLException { byte[] v = getBytes(c); return v == null ? null : new ByteArrayInputStream(v); }
    /**
     * The US_ASCII encoding turns each character outside ASCII into a '?' byte, so an é in the
     * string comes out as byte 63.
     */
    default InputStream getAsciiStream(int c) throws SQLException { String v = getString(c); return v == null ? null : new ByteArrayInputStream(v.getBytes(StandardCharsets.US_ASCII)); }
    default InputStream getUnicodeStream(int c) throws SQLException { throw refused(); }
    default Reader getCharacterStream(int c) throws SQLException { String v = getString(c); return v == null ? null : new StringReader(v); }
    default Reader getNCharacterStream(int c) throws SQLException { return getCharacterStream(c); }
    default String getNString(int c) throws SQLException { return getString(c); }
    /**
     * The type map is ignored; the value is the one getObject(c) gives.
     */
    default Object getObject(int c, Map<String, Class<?>> map) throws SQLException { return getObject(c); }
    /**
     * Cast._cast converts the value toward type, and type.cast then checks the result, throwing
     * ClassCastException when a non-null result is not an instance of type.
     */
    default <T> T getObject(int c, Class<T> type) throws SQLException { return type.cast(Cast._cast(getObject(c), type)); }
    /**
     * From here to getURL each getter throws before reading the row, so even an out-of-range
     * column or a null value gets SQLFeatureNotSupportedException.
     */
    default Ref getRef(int c) throws SQLException { throw refused(); }
    default Blob getBlob(int c) throws SQLException { throw refused(); }
    default Clob getClob(int c) throws SQLException { throw refused(); }
    default NClob getNClob(int c) throws SQLException { throw refused(); }
    default Array getArray(int c) throws SQLException { throw refused(); }
    default RowId getRowId(int c) throws SQLException { throw refused(); }
    default SQLXML getSQLXML(int c) throws SQLException { throw refused(); }
    default URL getURL(int c) throws SQLException { throw refused(); }

    // getters by column label

    default Object getObject(String c) throws SQLException { return getObject(column(c)); }
    default String getString(String c) throws SQLException { return getString(column(c)); }
    default boolean getBoolean(String c) throws SQLException { return getBoolean(column(c)); }
    default byte getByte(String c) throws SQLException { return getByte(column(c)); }
    default short getShort(String c) throws SQLException { return getShort(column(c)); }
    default int getInt(String c) throws SQLException { return getInt(column(c)); }
    default long getLong(String c) throws SQLException { return getLong(column(c)); }
    default float getFloat(String c) throws SQLException { return getFloat(column(c)); }
    default double getDouble(String c) throws SQLException { return getDouble(column(c)); }
    default BigDecimal getBigDecimal(String c) throws SQLException { return getBigDecimal(column(c)); }
    default BigDecimal getBigDecimal(String c, int scale) throws SQLException { return getBigDecimal(column(c), scale); }
    default byte[] getBytes(String c) throws SQLException { return getBytes(column(c)); }
    default Timestamp getTimestamp(String c) throws SQLException { return getTimestamp(column(c)); }
    /**
     * The Calendar is dropped here too after the label lookup, the same as in the numbered
     * overload.
     */
    default Timestamp getTimestamp(String c, Calendar cal) throws SQLException { return getTimestamp(column(c)); }
    default Date getDate(String c) throws SQLException { return getDate(column(c)); }
    default Date getDate(String c, Calendar cal) throws SQLException { return getDate(column(c)); }
    default Time getTime(String c) throws SQLException { return getTime(column(c)); }
    default Time getTime(String c, Calendar cal) throws SQLException { return getTime(column(c)); }
    default InputStream getBinaryStream(String c) throws SQLException { return getBinaryStream(column(c)); }
    default InputStream getAsciiStream(String c) throws SQLException { return getAsciiStream(column(c)); }
    /**
     * Refused without looking at the label, so an unknown label also gets
     * SQLFeatureNotSupportedException rather than the column error.
     */
    default InputStream getUnicodeStream(String c) throws SQLException { throw refused(); }
    default Reader getCharacterStream(String c) throws SQLException { return getCharacterStream(column(c)); }
    /**
     * Calls getCharacterStream directly, as getNCharacterStream(int) does, so both give the same
     * reader.
     */
    default Reader getNCharacterStream(String c) throws SQLException { return getCharacterStream(column(c)); }
    default String getNString(String c) throws SQLException { return getString(column(c)); }
    default Object getObject(String c, Map<String, Class<?>> map) throws SQLException { return getObject(column(c)); }
    default <T> T getObject(String c, Class<T> type) throws SQLException { return getObject(column(c), type); }
    /**
     * These throw before the label is checked, like getUnicodeStream above.
     */
    default Ref getRef(String c) throws SQLException { throw refused(); }
    default Blob getBlob(String c) throws SQLException { throw refused(); }
    default Clob getClob(String c) throws SQLException { throw refused(); }
    default NClob getNClob(String c) throws SQLException { throw refused(); }
    default Array getArray(String c) throws SQLException { throw refused(); }
    default RowId getRowId(String c) throws SQLException { throw refused(); }
    default SQLXML getSQLXML(String c) throws SQLException { throw refused(); }
    default URL getURL(String c) throws SQLException { throw refused(); }

    // the result set itself: read-only, scrollable, made by no statement, never closed

    default int getType() { return TYPE_SCROLL_INSENSITIVE; }
    /**
     * Read-only matches the refusals below: no method changes a row.
     */
    default int getConcurrency() { return CONCUR_READ_ONLY; }
    default int getHoldability() { return HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Fixed values: setFetchDirection and setFetchSize below accept any value and change nothing,
     * so these getters keep returning FETCH_FORWARD and 0.
     */
    default int getFetchDirection() { return FETCH_FORWARD; }
    default void setFetchDirection(int direction) { }
    default int getFetchSize() { return 0; }
    default void setFetchSize(int rows) { }
    /**
     * Null, since no Statement made this result set. Code that goes from a result set to its
     * statement or connection gets nothing here.
     */
    default Statement getStatement() { return null; }
    /**
     * No warnings are ever collected, so clearWarnings has nothing to clear.
     */
    default SQLWarning getWarnings() { return null; }
    default void clearWarnings() { }
    /**
     * Refused, as there is no statement whose cursor could be named.
     */
    default String getCursorName() throws SQLException { throw refused(); }
    /**
     * All three report false, since no row can be updated, inserted or deleted here.
     */
    default boolean rowUpdated() { return false; }
    default boolean rowInserted() { return false; }
    default boolean rowDeleted() { return false; }
    /**
     * Does nothing, and isClosed stays false, so the rows stay readable after close and closing in
     * a finally block is harmless.
     */
    default void close() { }
    default boolean isClosed() { return false; }
    /**
     * True for any type this object is an instance of, such as ResultSet or the CFX Query that
     * QueryTable implements. unwrap below accepts the same types and throws for any other.
     */
    default boolean isWrapperFor(Class<?> type) { return type.isInstance(this); }
    default <T> T unwrap(Class<T> type) throws SQLException
    {
        // Checks this object's own type, since the interface holds no wrapped object to look into.
        if (!type.isInstance(this)) {
            throw new SQLException("The query is not a " + type.getName() + ".");
        }
        return type.cast(this);
    }

    // changes: refused

    default void insertRow() throws SQLException { throw refused(); }
    default void updateRow() throws SQLException { throw refused(); }
    default void deleteRow() throws SQLException { throw refused(); }
    /**
     * Refused like the changes. QueryTable reads the cursor's row from memory on every getObject
     * call, so a read already sees the current values.
     */
    default void refreshRow() throws SQLException { throw refused(); }
    default void cancelRowUpdates() throws SQLException { throw refused(); }
    /**
     * With moveToInsertRow refused, there is no insert row to return from, so moveToCurrentRow is
     * refused too.
     */
    default void moveToInsertRow() throws SQLException { throw refused(); }
    default void moveToCurrentRow() throws SQLException { throw refused(); }
    /**
     * The update methods start here and run to the end, each with a label form and a number form.
     * The label is never looked up, so a bad label also gets the refusal.
     */
    default void updateArray(String c, Array x) throws SQLException { throw refused(); }
    default void updateArray(int c, Array x) throws SQLException { throw refused(); }
    default void updateAsciiStream(String c, InputStream x) throws SQLException { throw refused(); }
    default void updateAsciiStream(String c, InputStream x, int length) throws SQLException { throw refused(); }
    default void updateAsciiStream(String c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateAsciiStream(int c, InputStream x) throws SQLException { throw refused(); }
    default void updateAsciiStream(int c, InputStream x, int length) throws SQLException { throw refused(); }
    default void updateAsciiStream(int c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateBigDecimal(String c, BigDecimal x) throws SQLException { throw refused(); }
    default void updateBigDecimal(int c, BigDecimal x) throws SQLException { throw refused(); }
    default void updateBinaryStream(String c, InputStream x) throws SQLException { throw refused(); }
    default void updateBinaryStream(String c, InputStream x, int length) throws SQLException { throw refused(); }
    default void updateBinaryStream(String c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateBinaryStream(int c, InputStream x) throws SQLException { throw refused(); }
    default void updateBinaryStream(int c, InputStream x, int length) throws SQLException { throw refused(); }
    default void updateBinaryStream(int c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateBlob(String c, Blob x) throws SQLException { throw refused(); }
    default void updateBlob(String c, InputStream x) throws SQLException { throw refused(); }
    default void updateBlob(String c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateBlob(int c, Blob x) throws SQLException { throw refused(); }
    default void updateBlob(int c, InputStream x) throws SQLException { throw refused(); }
    default void updateBlob(int c, InputStream x, long length) throws SQLException { throw refused(); }
    default void updateBoolean(String c, boolean x) throws SQLException { throw refused(); }
    default void updateBoolean(int c, boolean x) throws SQLException { throw refused(); }
    default void updateByte(String c, byte x) throws SQLException { throw refused(); }
    default void updateByte(int c, byte x) throws SQLException { throw refused(); }
    default void updateBytes(String c, byte[] x) throws SQLException { throw refused(); }
    default void updateBytes(int c, byte[] x) throws SQLException { throw refused(); }
    default void updateCharacterStream(String c, Reader x) throws SQLException { throw refused(); }
    default void updateCharacterStream(String c, Reader x, int length) throws SQLException { throw refused(); }
    default void updateCharacterStream(String c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateCharacterStream(int c, Reader x) throws SQLException { throw refused(); }
    default void updateCharacterStream(int c, Reader x, int length) throws SQLException { throw refused(); }
    default void updateCharacterStream(int c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateClob(String c, Clob x) throws SQLException { throw refused(); }
    default void updateClob(String c, Reader x) throws SQLException { throw refused(); }
    default void updateClob(String c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateClob(int c, Clob x) throws SQLException { throw refused(); }
    default void updateClob(int c, Reader x) throws SQLException { throw refused(); }
    default void updateClob(int c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateDate(String c, Date x) throws SQLException { throw refused(); }
    default void updateDate(int c, Date x) throws SQLException { throw refused(); }
    default void updateDouble(String c, double x) throws SQLException { throw refused(); }
    default void updateDouble(int c, double x) throws SQLException { throw refused(); }
    default void updateFloat(String c, float x) throws SQLException { throw refused(); }
    default void updateFloat(int c, float x) throws SQLException { throw refused(); }
    default void updateInt(String c, int x) throws SQLException { throw refused(); }
    default void updateInt(int c, int x) throws SQLException { throw refused(); }
    default void updateLong(String c, long x) throws SQLException { throw refused(); }
    default void updateLong(int c, long x) throws SQLException { throw refused(); }
    default void updateNCharacterStream(String c, Reader x) throws SQLException { throw refused(); }
    default void updateNCharacterStream(String c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateNCharacterStream(int c, Reader x) throws SQLException { throw refused(); }
    default void updateNCharacterStream(int c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateNClob(String c, NClob x) throws SQLException { throw refused(); }
    default void updateNClob(String c, Reader x) throws SQLException { throw refused(); }
    default void updateNClob(String c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateNClob(int c, NClob x) throws SQLException { throw refused(); }
    default void updateNClob(int c, Reader x) throws SQLException { throw refused(); }
    default void updateNClob(int c, Reader x, long length) throws SQLException { throw refused(); }
    default void updateNString(String c, String x) throws SQLException { throw refused(); }
    default void updateNString(int c, String x) throws SQLException { throw refused(); }
    /**
     * updateNull is refused like the rest, so even clearing a value is not possible through the
     * result set.
     */
    default void updateNull(String c) throws SQLException { throw refused(); }
    default void updateNull(int c) throws SQLException { throw refused(); }
    default void updateObject(String c, Object x) throws SQLException { throw refused(); }
    default void updateObject(String c, Object x, int scale) throws SQLException { throw refused(); }
    default void updateObject(int c, Object x) throws SQLException { throw refused(); }
    /**
     * The scale forms refuse just as the plain ones do, and no value is converted or checked.
     */
    default void updateObject(int c, Object x, int scale) throws SQLException { throw refused(); }
    default void updateRef(String c, Ref x) throws SQLException { throw refused(); }
    default void updateRef(int c, Ref x) throws SQLException { throw refused(); }
    default void updateRowId(String c, RowId x) throws SQLException { throw refused(); }
    default void updateRowId(int c, RowId x) throws SQLException { throw refused(); }
    default void updateSQLXML(String c, SQLXML x) throws SQLException { throw refused(); }
    default void updateSQLXML(int c, SQLXML x) throws SQLException { throw refused(); }
    default void updateShort(String c, short x) throws SQLException { throw refused(); }
    default void updateShort(int c, short x) throws SQLException { throw refused(); }
    default void updateString(String c, String x) throws SQLException { throw refused(); }
    default void updateString(int c, String x) throws SQLException { throw refused(); }
    default void updateTime(String c, Time x) throws SQLException { throw refused(); }
    default void updateTime(int c, Time x) throws SQLException { throw refused(); }
    /**
     * Like every method in this group, it ignores both arguments, and the cursor stays where it
     * was.
     */
    default void updateTimestamp(String c, Timestamp x) throws SQLException { throw refused(); }
    default void updateTimestamp(int c, Timestamp x) throws SQLException { throw refused(); }
}
