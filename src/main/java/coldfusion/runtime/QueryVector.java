/*
 * Adapts a QueryTable to a read-only Map. get looks a key up first as a column, which yields a new
 * QueryColumn, and then as one of three pseudo-keys matched without regard to case. Entry
 * iteration lists only the real columns, so the pseudo-keys can be reached through get but are
 * never enumerated, and size counts columns alone. Nothing is cached: every call reads the query's
 * current state.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A query seen as a struct: each column name (in any case) maps to the column's values
 * (QueryColumn), and RECORDCOUNT, COLUMNLIST and CURRENTROW read the query's row count, its
 * comma-separated column names and its current row (1 outside a loop when it has rows).
 * Iterating it gives the columns. The name is that of the variable holding the query ("" when it
 * has none).
 */
public class QueryVector extends AbstractMap<String, Object>
{
    private final String name;
    private final QueryTable query;

    public QueryVector(String name, QueryTable query)
    {
        this.name = name;
        this.query = query;
    }

    public String getName()
    {
        return name;
    }

    public Object get(Object key)
    {
        if (key == null) {
            return null;
        }
        String k = key.toString();
        // A positive result is used as the column index counted from 1, as in entrySet, so a real
        // column that happens to be named RECORDCOUNT wins over the pseudo-key.
        int col = query.findColumn(k);
        if (col > 0) {
            return new QueryColumn(query, col);
        }
        if (k.equalsIgnoreCase("RECORDCOUNT")) {
            return query.getRowCount();
        } else if (k.equalsIgnoreCase("COLUMNLIST")) {
            // For columns id and name this gives "id,name".
            return String.join(",", query.getColumnNames());
        } else if (k.equalsIgnoreCase("CURRENTROW")) {
            // outside a loop a query with rows is at row 1, as its columns read
            return query.getCurrentRow() == 0 && query.getRowCount() > 0 ? 1 : query.getCurrentRow();
        }
        return null;
    }

    public boolean containsKey(Object key)
    {
        // Goes through get, so the pseudo-keys count as contained even though entrySet never lists
        // them.
        return get(key) != null;
    }

    public Set<Map.Entry<String, Object>> entrySet()
    {
        return new AbstractSet<Map.Entry<String, Object>>() {
            public Iterator<Map.Entry<String, Object>> iterator()
            {
                return new Iterator<Map.Entry<String, Object>>() {
                    // The number of entries already returned, so the next column has index next +
                    // 1 counted from 1.
                    int next = 0;

                    public boolean hasNext()
                    {
                        return next < query.getColumnNames().length;
                    }

                    public Map.Entry<String, Object> next()
                    {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        next++;
                        // Column names are read again on every call. The first call returns
                        // names[0] paired with QueryColumn index 1. A query whose columns change
                        // during the walk can shift or cut short the iteration.
                        return new SimpleImmutableEntry<>(query.getColumnNames()[next - 1], new QueryColumn(query, next));
                    }
                };
            }

            public int size()
            {
                // Counts only real columns and none of the pseudo-keys.
                return query.getColumnNames().length;
            }
        };
    }
}
