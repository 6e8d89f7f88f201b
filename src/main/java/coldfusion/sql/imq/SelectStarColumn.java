/*
 * Expands a * or table.* select item during validation into one result column for each column of
 * the chosen tables. It goes in table order and then column order, validates each new column
 * against the expanded select list and counts how many it added.
 */
package coldfusion.sql.imq;

/**
 * A * or table.* of the select list: when validated it adds a column reference for each column
 * of each table of the FROM clause (or of the named table) to the expanded select list.
 */
final class SelectStarColumn extends SelectColumn
{
    /** The table (name or alias) of table.*, or null for *. */
    private final String tableName;
    /** How many columns the validation added. */
    private int expandedCount;

    SelectStarColumn(String tableName)
    {
        this.tableName = tableName;
    }

    int getExpandedCount()
    {
        return expandedCount;
    }

    @Override
    void validate(SelectColumnList expandedList, TableList tableList) throws imqException
    {
        // Without a qualifier the range covers every table id from 0 to size - 1; a qualifier
        // narrows it to the one matching id, e.g. q.* over FROM p, q gives first = last = 1.
        int first = 0, last = tableList.size() - 1;
        if (tableName != null) {
            first = last = tableList.getTableIdByTableName(tableName);
            if (first == -1) {
                throw new imqException(new ImqNotInTableListException(tableName + ".*"));
            }
        }
        // Reset so that validating again counts afresh rather than adding to the earlier count.
        expandedCount = 0;
        for (int t = first; t <= last; t++) {
            String[] names = tableList.getQueryTable(t).getColumnNames();
            String table = tableList.getTableName(t);
            for (int c = 0; c < tableList.getQueryTable(t).getCol_count(); c++) {
                // The reference takes a 1-based column position, hence c + 1, while names is
                // indexed from 0.
                rttExprColumnref ref = new rttExprColumnref(table, names[c], tableList.getQueryTable(t), t, c + 1);
                new ExprColumn(ref, ExprColumn.RESULT).validate(expandedList, tableList);
                expandedCount++;
            }
        }
    }
}
