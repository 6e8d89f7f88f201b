/*
 * Resolves the table names of a FROM clause through the lookup function it is given. It hands each
 * table to the statements it creates. getTable accepts either a QueryTable or a Query, wrapping
 * the latter, and then passes the table through typed(). typed() looks up every column's SQL type.
 * If any column's type maps to the java code OBJECT, it builds a copy with guessed types and new
 * metadata.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;

import com.allaire.cfx.Query;

import java.sql.Types;
import java.util.function.Function;

/**
 * The connection of a query of queries to its tables: the queries that a page holds in its
 * variables, looked up by the names in the FROM clause. A query whose columns have no SQL type
 * (one built in memory) is given to the statement as a copy whose column types are guessed from
 * the values, the values converted to them; the page's query is left as it is.
 */
public class jdbcConnection
{
    private final Function<String, Object> variables;

    /**
     * @param variables looks a variable up by its (possibly dotted) name; null when there is none
     */
    public jdbcConnection(Function<String, Object> variables)
    {
        this.variables = variables;
    }

    public jdbcStatement createStatement()
    {
        return new jdbcStatement(this);
    }

    /** The query that the name refers to, typed for the statement. */
    QueryTable getTable(String name) throws imqException
    {
        // The name goes to the function unchanged, so dotted names are resolved there and not
        // here.
        Object value = variables.apply(name);
        if (value == null) {
            throw new imqException("The table " + name + " of the FROM clause is not a variable of the page.");
        }
        QueryTable table;
        if (value instanceof QueryTable) {
            table = (QueryTable) value;
        } else if (value instanceof Query) {
            table = new QueryTable((Query) value);
        } else {
            throw new imqException("The table " + name + " of the FROM clause is not a query but a " + value.getClass().getName() + ".");
        }
        return typed(table);
    }

    private static QueryTable typed(QueryTable table) throws imqException
    {
        QueryTableMetaData meta = table.getMetaData();
        int count = table.getCol_count();
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            // A column beyond the metadata's column count, or every column when there is no
            // metadata, gets Types.OTHER. That type maps to OBJECT, so the column is guessed
            // below.
            types[i] = meta != null && i < meta.getColumnCount() ? meta.getColumnType(i + 1) : Types.OTHER;
        }
        boolean untyped = false;
        for (int t : types) {
            // One untyped column is enough to copy the whole table. A table whose columns all map
            // to a concrete code is returned itself, without a copy.
            untyped |= rttExpr.SqlToJavaMapping(t) == rttExpr.OBJECT;
        }
        if (!untyped) {
            return table;
        }
        QueryTable copy = new QueryTable(table);
        String[] typeNames = new String[count];
        for (int i = 0; i < count; i++) {
            if (rttExpr.SqlToJavaMapping(types[i]) == rttExpr.OBJECT) {
                // Only the untyped columns are guessed. For example, columns typed [INTEGER,
                // OTHER] become [INTEGER, the guessed type].
                types[i] = copy.guessColumnType(i);
            }
            typeNames[i] = imqTable.getColumnTypeName(types[i]);
        }
        // The names, type names and codes line up by index with the columns of the copy.
        copy.setMetaData(new QueryTableMetaData(copy.getColumnNames(), typeNames, types));
        return copy;
    }
}
