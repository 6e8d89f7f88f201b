/*
 * Every entry is cast to rttResultcolumnref, so only those may be added. Each lookup scans the
 * entries in clause order and returns the first match, or null when none matches.
 */
package coldfusion.sql.imq;

/**
 * The GROUP BY clause: the columns (rttResultcolumnref) that rows are grouped on, each named as
 * table.column, column, or a select-list alias.
 */
class GroupByColumnList extends ColumnList
{
    private static final long serialVersionUID = 1L;

    /** The entry naming the alias: an unqualified name equal to it, ignoring case. */
    rttResultcolumnref findByAlias(String alias)
    {
        for (OrderedColumn c : this) {
            rttResultcolumnref ref = (rttResultcolumnref) c;
            // A qualified entry such as t.name never matches an alias, even one spelled the same.
            if (ref.getTableName() == null && ref.getColumnName().equalsIgnoreCase(alias)) {
                return ref;
            }
        }
        return null;
    }

    /**
     * The entry naming the column, ignoring case; an entry or a reference without a table name
     * matches the column of any table.
     */
    rttResultcolumnref findByColumnName(String tableName, String colName)
    {
        for (OrderedColumn c : this) {
            rttResultcolumnref ref = (rttResultcolumnref) c;
            if (ref.getColumnName().equalsIgnoreCase(colName)
                    && (ref.getTableName() == null || tableName == null || ref.getTableName().equalsIgnoreCase(tableName))) {
                return ref;
            }
        }
        return null;
    }

    /** Binds each entry to its select-list column, adding a hidden column for one not selected. */
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
    {
        // Entries are validated in clause order, and the first failure propagates, so later
        // entries are left unvalidated.
        for (OrderedColumn c : this) {
            ((rttResultcolumnref) c).validateGroupBy(selectSpec);
        }
    }
}
