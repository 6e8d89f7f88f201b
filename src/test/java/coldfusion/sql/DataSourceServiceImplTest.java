/*
 * Drives DataSourceServiceImpl against a file-based H2 database kept in a JUnit temporary
 * directory. Before each test the server root property is pointed at that directory, and
 * lib/neo-datasource.properties is written there with one data source, shop. load() then reads
 * that file, so the definitions come from disk exactly as on a server. The helper run sends SQL
 * with positional parameters through executeQuery on that data source. The tests check generated
 * keys, typed metadata, cache expiry and the errors for unknown sources, blocked URL options, bad
 * SQL, disabled connections and missing drivers.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.CFService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data source service over JDBC with an H2 database: data sources read from the settings
 * file, statements with parameters, generated keys, and the database's metadata.
 */
class DataSourceServiceImplTest
{
    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards; it serves as the
     * server root.
     */
    @TempDir
    Path root;
    private String oldRoot;
    private DataSourceServiceImpl service;

    @BeforeEach
    void start() throws Exception
    {
        // setProperty returns the previous value, or null if there was none, and stop restores it.
        // The property is set before load() so the settings file is looked up under the temporary
        // root.
        oldRoot = System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
        Files.createDirectories(root.resolve("lib"));
        // Defines one data source, shop, on H2's embedded driver with user sa; the URL keeps the
        // {dbdir} placeholder for the service to resolve.
        Files.writeString(root.resolve("lib/neo-datasource.properties"),
                "shop.url=jdbc:h2:{dbdir}/shop\nshop.driver=org.h2.Driver\nshop.username=sa\n");
        service = new DataSourceServiceImpl();
        service.load();
    }

    @AfterEach
    void stop()
    {
        // The property is cleared rather than set to null, because System.setProperty throws a
        // NullPointerException for a null value.
        if (oldRoot == null) {
            System.clearProperty(CFService.ROOT_DIR_PROPERTY);
        } else {
            System.setProperty(CFService.ROOT_DIR_PROPERTY, oldRoot);
        }
    }

    /**
     * Each value becomes a parameter typed INTEGER if it is an Integer and VARCHAR otherwise, so
     * run(sql, "pen", 2) binds VARCHAR then INTEGER. The data source is fetched as SHOP while the
     * file defines shop, so the lookup ignores case.
     */
    private Table run(String sql, Object... values) throws SQLException
    {
        ParameterList p = new ParameterList();
        for (Object v : values) {
            p.add(v, v instanceof Integer ? Types.INTEGER : Types.VARCHAR, -1);
        }
        return service.executeQuery(null, sql, p, null, null, null, null, (DataSourceDef) service.getDatasource("SHOP"), null);
    }

    @Test
    void statementsOnTheSettingsDataSource() throws Exception
    {
        // The settings file produced exactly one name, and verifyDatasource can open it.
        assertEquals(1, service.getNames().size());
        assertTrue(service.verifyDatasource("shop"));
        run("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price INT)");
        // A two-row insert with four parameters returns no result set, so a CFNoResultSetTable
        // comes back with update count 2. The auto-increment keys of both rows are joined with a
        // comma under GENERATEDKEY, giving "1,2" on the new table.
        CFNoResultSetTable insert = (CFNoResultSetTable) run("INSERT INTO item (name, price) VALUES (?, ?), (?, ?)",
                "pen", 2, "ink", 5);
        assertEquals(2, insert.getUpdateCount());
        assertEquals("1,2", insert.getGeneratedKeysMap().get("GENERATEDKEY"));

        // Both rows cost more than 1, so ordered by id, row 2 column 1 is ink; getData counts from
        // 1 here. The price column keeps its JDBC INTEGER type in the metadata.
        QueryTable q = (QueryTable) run("SELECT name, price FROM item WHERE price > ? ORDER BY id", 1);
        assertEquals(2, q.getRowCount());
        assertEquals("ink", q.getData(2, 1));
        assertEquals(Types.INTEGER, q.getMetaData().getColumnType(2));

        // a result cached for a second, two seconds ago, is not used again: the query runs
        try (Connection c = service.getDatasource("shop").getConnection()) {
            String sql = "SELECT name FROM item WHERE price > 3";
            QueryDetails details = new QueryDetails(c.getMetaData().getURL(), c.getMetaData().getUserName(), sql, null, -1);
            // The entry is stamped 2000 ms in the past with a 1000 ms lifetime, so it has expired.
            // The cached q has two rows, but the fresh run finds only ink, priced 5, above 3.
            service.setCachedQuery(details, 2, new CachedQuery(details, q, System.currentTimeMillis() - 2000), 1000L, true, null, null, null);
            Table fresh = service.executeQuery(c, sql, null, null, null, null, null, 0, 0, false, true, false, null);
            assertEquals(1, fresh.getRowCount());
        }

        // the tables and columns that metadata tools (RDS) read from the data source
        try (Connection c = service.getDatasource("shop").getConnection();
                ResultSet rs = c.getMetaData().getColumns(null, null, "ITEM", "%")) {
            // H2 stores unquoted names in upper case, so the table is asked for as ITEM, and its
            // first column is ID.
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
        }
    }

    @Test
    void refusals() throws Exception
    {
        // An unknown name makes getDatasource throw, whereas datasourceExists simply answers
        // false.
        assertThrows(SQLException.class, () -> service.getDatasource("nope"));
        assertFalse(service.datasourceExists("nope"));
        // An H2 URL whose INIT option runs a script fetched from a remote address is refused with
        // an SQLException.
        assertThrows(SQLException.class, () -> service.validateBlockedProperties("jdbc:h2:mem:x;INIT=RUNSCRIPT FROM 'http://x/a.sql'"));
        // The driver's syntax error reaches the caller with the faulty SQL text still in its
        // message.
        SQLException bad = assertThrows(SQLException.class, () -> run("SELEC 1"));
        assertTrue(bad.getMessage().contains("SELEC"), bad.getMessage());
        // Once disableConnection has returned true, statements on shop fail.
        assertTrue(service.disableConnection("shop"));
        assertThrows(SQLException.class, () -> run("SELECT 1"));
        // A DataSourceDef built directly with a driver class that cannot be loaded fails in
        // getConnection, with a message naming both the driver and the data source.
        assertEquals("The JDBC driver com.example.NoDriver of data source x can't be loaded: it is not on the server's classpath.",
                assertThrows(SQLException.class, () -> new DataSourceDef("x", "jdbc:x:y", "com.example.NoDriver", null, null).getConnection()).getMessage());
    }
}
