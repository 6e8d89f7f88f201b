/*
 * Parses, validates and evaluates one query of queries over the tables of the connection it was
 * created by. executeQuery must run these steps in order: parse, attach this statement to the
 * tree, validate, then evaluate. An ImqRuntimeException is turned into an imqException, and an
 * imqException wrapped in a RuntimeException is unwrapped. The result is cut to the number of
 * visible columns counted from the parser's select expression.
 */
package coldfusion.sql.imq;

import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryTable;

/**
 * A query of queries run over the tables of its connection: the SQL is parsed into the run time
 * tree, validated against the tables, and evaluated into a new query holding the selected
 * columns.
 */
public class jdbcStatement
{
    private final jdbcConnection conn;

    jdbcStatement(jdbcConnection conn)
    {
        this.conn = conn;
    }

    jdbcConnection getJdbcConnection()
    {
        return conn;
    }

    /**
     * Runs the SELECT statement, its ? markers taking the values of params in order (params may
     * be null when it has none).
     */
    public QueryTable executeQuery(String sql, ParameterList params) throws imqException
    {
        imqParser parser = new imqParser(sql, params);
        rttSelectStmt stmt = parser.parseStatement();
        // The tree gets this statement before validate and evaluate run, and through it the
        // connection, which getJdbcConnection returns.
        stmt.setJdbcStatement(this);
        try {
            stmt.validate();
            stmt.evaluate();
        } catch (ImqRuntimeException ex) {
            throw new imqException(ex);
        } catch (RuntimeException ex) {
            // the parallel evaluation wraps the errors of the rows in RuntimeException
            if (ex.getCause() instanceof imqException) {
                // The row's own imqException is thrown, so callers get the same checked type as
                // for validation errors.
                throw (imqException) ex.getCause();
            }
            // Any other runtime error, or one whose cause is not an imqException, propagates
            // unchanged.
            throw ex;
        }
        // The result table can hold more columns than the select list shows. Only the count
        // derived from the parser's select expression stays visible.
        return rttSelectExprUnion.visible(stmt.getResultTable(), rttSelectExprUnion.visibleColumnCount(parser.getSelectExpr()));
    }
}
