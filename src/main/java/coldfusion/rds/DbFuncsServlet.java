/*
 * doInit fetches the datasource service and then registers the three inner operators, which all
 * read that service through the enclosing instance. Each answer line is built from quote'd fields
 * joined by commas. The table and column operators take the datasource name from slot 0 and return
 * nothing for an unauthorized one. Otherwise they open one JDBC connection per request, which
 * try-with-resources closes, and wrap any SQLException in a ServletException.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSourceDef;

import jakarta.servlet.ServletException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Handles RDS SQL metadata commands, as NoSqlFuncsServlet does for NoSQL: the operation name is in
 * slot 1 and the datasource name in slot 0 (text after a ';' is ignored). DSNINFO lists the
 * datasources ("name","driver"), TABLEINFO the tables and views of one ("schema","table","type"),
 * COLUMNINFO the columns of the table named in slot 2 ("column","type","size","nullable"; the table
 * as "schema.table", or alone for the one in the connection's schema), all
 * read from the JDBC metadata of the datasource's database. Datasources outside the user's
 * sandbox are left out, and asking for one of them gives an empty answer.
 */
public class DbFuncsServlet extends RdsCmdProcessorCompositeServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once in doInit, which fails if the service is missing, so the operators never see it
     * null.
     */
    DataSourceService _dataSourceService;

    public void doInit() throws ServletException
    {
        _dataSourceService = ServiceFactory.getDataSourceService();
        if (_dataSourceService == null)
            throw new ServletException(coldfusion.util.RB.getString(RdsServlet.class, "NoDataSourceService"));
        // Registered in upper case, which is what the composite's dispatch looks up after
        // upper-casing field 1.
        addCmdProcessor("DSNINFO", new DsnInfoOperator());
        addCmdProcessor("TABLEINFO", new TableInfoOperator());
        addCmdProcessor("COLUMNINFO", new ColumnInfoOperator());
    }

    String getDatasourceName(RdsRequest request)
    {
        // String.valueOf turns a missing slot into the text "null", so later steps get a name,
        // never a null reference.
        String dsName = String.valueOf(request.getMetaString(0));
        int index = dsName.indexOf(';');
        // For example, "mydsn;extra" gives "mydsn", and "mydsn" with no ';' comes back whole.
        return index == -1 ? dsName : dsName.substring(0, index);
    }

    static String quote(String str)
    {
        // A null value gives two quote marks with nothing between them, so an absent driver or
        // schema still fills its field.
        return "\"" + (str == null ? "" : str) + "\"";
    }

    /** A null user may use every datasource; otherwise the name must be among the user's. */
    private static boolean isAuthorizedDatasource(AuthorizedUser user, String dsName)
    {
        if (user == null)
            return true;
        Map allowed = user.getAuthorizedDatasources();
        // A user with no datasource map may use none.
        if (allowed == null)
            return false;
        for (Object name : allowed.keySet()) {
            // Compared case-insensitively with the map's keys, so "MyDSN" matches an allowed
            // "mydsn". The map's values are never read.
            if (dsName.equalsIgnoreCase(String.valueOf(name)))
                return true;
        }
        return false;
    }

    /** A connection to the named datasource's database (an unknown name throws). */
    Connection connect(String dsName) throws SQLException
    {
        return _dataSourceService.getDatasource(dsName).getConnection();
    }

    /** The name as a metadata pattern that matches only itself (null stays null: any). */
    static String namePattern(String name, String escape)
    {
        if (name == null || escape == null || escape.isEmpty())
            return name;
        // The escape is doubled first, so the escapes added next are not doubled again. With
        // escape "\", "MY_TAB%" becomes "MY\_TAB\%", which matches only that literal name.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    class DsnInfoOperator extends RdsCmdProcessor
    {
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
        {
            // Every datasource the service knows is considered, then filtered for the user. An
            // empty map gives an empty answer.
            Map datasources = _dataSourceService.getDatasources();
            for (Iterator it = datasources.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                String name = String.valueOf(entry.getKey());
                if (!isAuthorizedDatasource(user, name))
                    continue;
                Object def = entry.getValue();
                // A value that isn't a DataSourceDef gives an empty driver field.
                String driver = def instanceof DataSourceDef ? ((DataSourceDef) def).getDriver() : "";
                response.addMetaData(quote(name) + "," + quote(driver));
            }
        }
    }

    class TableInfoOperator extends RdsCmdProcessor
    {
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws ServletException
        {
            String dsName = getDatasourceName(request);
            if (!isAuthorizedDatasource(user, dsName))
                return;
            try (Connection conn = connect(dsName);
                 ResultSet rs = conn.getMetaData().getTables(null, null, "%", null)) {
                while (rs.next()) {
                    String schema = rs.getString("TABLE_SCHEM");
                    String type = rs.getString("TABLE_TYPE");
                    // the database's own catalog tables are not the user's
                    if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) || type == null
                            || type.toUpperCase(Locale.ROOT).contains("SYSTEM"))
                        continue;
                    // The schema is null on databases without schemas, and quote turns it into an
                    // empty field.
                    response.addMetaData(quote(schema) + "," + quote(rs.getString("TABLE_NAME")) + "," + quote(type));
                }
            } catch (SQLException e) {
                // By the time this runs, try-with-resources has closed the result set and the
                // connection.
                throw new ServletException(e);
            }
        }
    }

    class ColumnInfoOperator extends RdsCmdProcessor
    {
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws ServletException
        {
            String dsName = getDatasourceName(request);
            if (!isAuthorizedDatasource(user, dsName))
                return;
            // A missing slot 2 becomes the table name "null".
            String table = String.valueOf(request.getMetaString(2));
            try (Connection conn = connect(dsName)) {
                DatabaseMetaData meta = conn.getMetaData();
                // the table name is a name, not a pattern: its wildcard characters are escaped
                String escape = meta.getSearchStringEscape();
                int dot = table.lastIndexOf('.');
                // The test is dot > 0, not >= 0. "sales.orders" gives schema "sales" and table
                // "orders", and "a.b.c" gives "a.b" and "c". ".orders" has no schema part, so it
                // uses the connection's schema.
                String schema = dot > 0 ? table.substring(0, dot) : conn.getSchema();
                // Column pattern "%" returns every column. If getSchema returned null, namePattern
                // keeps it null, so same-named tables in every schema are listed.
                try (ResultSet rs = meta.getColumns(null, namePattern(schema, escape), namePattern(table.substring(dot + 1), escape), "%")) {
                    while (rs.next()) {
                        response.addMetaData(quote(rs.getString("COLUMN_NAME")) + "," + quote(rs.getString("TYPE_NAME"))
                                + "," + quote(rs.getString("COLUMN_SIZE")) + "," + quote(rs.getString("IS_NULLABLE")));
                    }
                }
            } catch (SQLException e) {
                throw new ServletException(e);
            }
        }
    }
}
