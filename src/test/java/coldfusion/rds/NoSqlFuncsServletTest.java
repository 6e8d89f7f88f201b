/*
 * Registers a NoSQL datasource backed by a temporary folder holding shop with orders.json and
 * users.json, and checks the NOSQLFUNCS listings of datasources, databases and collections.
 * mongoDatasource is also used by RdsFrontEndServletTest to sandbox a user to such a datasource.
 */
package coldfusion.rds;

import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoSqlFuncsServletTest
{
    /** A NoSQL data source of the given name (on the MongoDB replacement) with database shop and its collections orders and users. */
    static Closeable mongoDatasource(String name) throws Exception
    {
        Path folder = Files.createTempDirectory(name);
        Files.createDirectories(folder.resolve("shop"));
        Files.createFile(folder.resolve("shop/orders.json"));
        Files.createFile(folder.resolve("shop/users.json"));
        Map<String, Object> ds = new HashMap<String, Object>();
        ds.put("name", name);
        ds.put("type", "MONGO_DB");
        ds.put("folder", folder.toString());
        // The datasource is described by a plain map of name, type and folder, and the returned
        // handle is handed to the caller, who may close or ignore it.
        return ServiceFactory.getNoSQLService().setDataSource(ds);
    }

    @Test
    void listsNoSqlDatasourcesDatabasesAndCollections() throws Exception
    {
        mongoDatasource("rdsmongo");

        RdsClient.Answer dsns = RdsClient.post("NOSQLFUNCS", null, null, "", "NoSqlDsnInfo");
        boolean listed = false;
        for (int i = 0; i < dsns.items.size(); i++)
            listed |= dsns.item(i).equals("\"rdsmongo\",\"MONGO_DB\"");
        assertTrue(listed);
        RdsClient.Answer dbs = RdsClient.post("NOSQLFUNCS", null, null, "rdsmongo", "NOSQLDATABASEINFO");
        assertEquals("\"shop\"", dbs.item(0));
        RdsClient.Answer collections = RdsClient.post("NOSQLFUNCS", null, null, "rdsmongo", "NOSQLCOLLECTIONINFO", "shop");
        // The two files give exactly two collections, named without their .json ending.
        assertEquals(2, collections.items.size());
        assertEquals("\"orders\"", collections.item(0));
        assertEquals("\"users\"", collections.item(1));
        // A request with no operation field names it as NULL in the error message.
        assertEquals("The NoSQL operation NULL is not supported.", RdsClient.post("NOSQLFUNCS", null, null, "rdsmongo").error);

        // the handle that adding a data source returns is closed by its caller; the data source stays usable
        mongoDatasource("rdsclosed").close();
        assertEquals("\"shop\"", RdsClient.post("NOSQLFUNCS", null, null, "rdsclosed", "NOSQLDATABASEINFO").item(0));
    }
}
