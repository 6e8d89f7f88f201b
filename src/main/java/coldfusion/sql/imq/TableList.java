/*
 * Collects the tables of a FROM clause as the parser reads them, then resolves each written name
 * to its query through the connection. validate must run before getQueryTable, getImqTable,
 * asImqTableArray or getTableIdByColName are used. Names, aliases and resolved tables sit in
 * parallel lists indexed by table id. Column references find their table by qualifier through
 * getTableIdByTableName, or by column name through getTableIdByColName.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a FROM clause: each named as written (a page variable, possibly dotted, as
 * variables.q) with an optional alias, and the query it names once validate has looked it up.
 * Table ids are positions, from 0.
 */
class TableList
{
    /** The number of tables. */
    int count;
    /**
     * Index i holds the name as written for table id i; aliases holds null at i for a table with
     * no alias.
     */
    private final List<String> names = new ArrayList<>();
    private final List<String> aliases = new ArrayList<>();
    private final List<QueryTable> tables = new ArrayList<>();

    void addTableName(String name)
    {
        addTableName(name, null);
    }

    void addTableName(String name, String alias)
    {
        setAt(names, count, name);
        setAt(aliases, count, alias);
        count++;
    }

    /**
     * Pads the list with nulls up to index, so a value can be set at any id: setting id 2 on an
     * empty list adds null, null and then the value.
     */
    private static <T> void setAt(List<T> list, int index, T value)
    {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    void setTable(QueryTable table, int tableId)
    {
        setAt(tables, tableId, table);
    }

    int size()
    {
        return count;
    }

    QueryTable getQueryTable(int tableId)
    {
        return tables.get(tableId);
    }

    /**
     * Returns the same object as getQueryTable, since a QueryTable is an imqTable.
     */
    imqTable getImqTable(int tableId)
    {
        return tables.get(tableId);
    }

    imqTable[] asImqTableArray()
    {
        imqTable[] a = new imqTable[count];
        for (int i = 0; i < count; i++) {
            a[i] = getImqTable(i);
        }
        return a;
    }

    /** The name that column references use for the table: its alias, or else its name. */
    String getTableName(int tableId)
    {
        // A table with no alias is named by what was written, e.g. variables.q.
        String alias = tableId < aliases.size() ? aliases.get(tableId) : null;
        return alias != null ? alias : names.get(tableId);
    }

    /**
     * The id of the table that a column reference's qualifier names, ignoring case: its alias, its
     * name, or the last part of a dotted name (q for variables.q); -1 when none matches.
     */
    int getTableIdByTableName(String tableName)
    {
        for (int i = 0; i < count; i++) {
            String alias = i < aliases.size() ? aliases.get(i) : null;
            // A table with an alias is found only by that alias, and its name no longer matches:
            // after FROM q AS x, the qualifier q finds nothing.
            if (alias != null) {
                if (alias.equalsIgnoreCase(tableName)) {
                    return i;
                }
                continue;
            }
            String name = i < names.size() ? names.get(i) : null;
            if (name != null && (name.equalsIgnoreCase(tableName)
                    || name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(tableName))) {
                return i;
            }
        }
        return -1;
    }

    /** The id of the first table having the column (ignoring case), or -1. */
    int getTableIdByColName(String colName)
    {
        for (int i = 0; i < count; i++) {
            // findColumn gives a 1-based position, so any positive value means found; when both
            // tables have the column, the first one wins.
            if (getQueryTable(i).findColumn(colName) > 0) {
                return i;
            }
        }
        return -1;
    }

    /** Looks each table up by its name through the connection. */
    void validate(jdbcConnection conn) throws imqException
    {
        // Fills tables in id order, looking each one up by the name as written and never by its
        // alias.
        for (int i = 0; i < count; i++) {
            setTable(conn.getTable(names.get(i)), i);
        }
    }
}
