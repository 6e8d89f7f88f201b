/*
 * Built by DataSourceServiceImpl.run for each update count of a statement, with the generated keys
 * when the statement begins with insert, and chained to the statement's other results.
 */
package coldfusion.sql;

import coldfusion.runtime.Struct;

/**
 * The result of a statement that returns no rows (INSERT, UPDATE, DELETE, DDL): an empty query
 * that keeps the number of rows the statement changed and the keys the database generated
 * (GENERATEDKEY holds the first generated key, and each generated key column is there by name).
 */
public class CFNoResultSetTable extends QueryTable
{
    private static final long serialVersionUID = 1L;

    private final int updateCount;
    private final Struct generatedKeys;

    public CFNoResultSetTable(int updateCount, Struct generatedKeys)
    {
        super(0, new String[0]);
        this.updateCount = updateCount;
        // A null struct becomes an empty one, so getGeneratedKeysMap never returns null and
        // callers can look keys up directly.
        this.generatedKeys = generatedKeys == null ? new Struct() : generatedKeys;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public Struct getGeneratedKeysMap()
    {
        return generatedKeys;
    }
}
