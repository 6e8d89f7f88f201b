/*
 * Checks RdsFrontEndServlet's user sandbox. sandboxUser writes a neo-security.properties file that
 * turns RDS and sandbox security on for one user limited to a folder and a datasource list, then
 * resets the security service. The tests send file, browse, database and analyzer commands inside
 * and outside that sandbox, and send unknown commands and malformed bodies. After each test the
 * file is deleted and the service reset, so later tests in the run face no RDS security.
 */
package coldfusion.rds;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import com.restfb.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RdsFrontEndServletTest
{
    private static final Path SETTINGS = Paths.get(CFService.getFile("neo-security.properties").getPath());

    @AfterEach
    void restoreSecurityService() throws Exception
    {
        Files.deleteIfExists(SETTINGS);
        // This is the same reset sandboxUser does after writing, here applied to the deleted file.
        ServiceFactory.setSecurityService(null);
    }

    /** The server's security settings with RDS security and sandboxes on, and one user sandboxed to folder and datasources. */
    private static void sandboxUser(String user, String password, Path folder, String datasources) throws Exception
    {
        Files.createDirectories(SETTINGS.getParent());
        Properties settings = new Properties();
        settings.setProperty("rds.security", "true");
        settings.setProperty("sandbox.security", "true");
        settings.setProperty("rds.user." + user + ".password", password);
        // A trailing separator and dash grant the folder and everything below it, as in Java's
        // FilePermission paths.
        settings.setProperty("rds.user." + user + ".folders", folder + File.separator + "-");
        // An empty datasource list, as in the first test, grants no datasource, so DSNINFO below
        // answers nothing.
        settings.setProperty("rds.user." + user + ".actions", "read,write,delete");
        settings.setProperty("rds.user." + user + ".datasources", datasources);
        try (Writer out = Files.newBufferedWriter(SETTINGS)) {
            settings.store(out, null);
        }
        ServiceFactory.setSecurityService(null);
    }

    @Test
    void refusesWhatLiesOutsideTheUsersSandbox() throws Exception
    {
        Path sandbox = Files.createTempDirectory("rdssandbox");
        Path outside = Files.createTempDirectory("rdsoutside");
        Files.write(outside.resolve("secret.cfm"), "x".getBytes());
        sandboxUser("dev", "pw", sandbox, "");

        String inside = sandbox.resolve("page.cfm").toString();
        assertNull(RdsClient.post("FILEIO", "dev", "pw", inside, "WRITE", "", "ok").error);
        assertEquals("ok", RdsClient.post("FILEIO", "dev", "pw", inside, "READ").item(0));

        assertEquals("The RDS user may not read " + outside.resolve("secret.cfm") + ": the user's sandbox does not allow it.",
                RdsClient.post("FILEIO", "dev", "pw", outside.resolve("secret.cfm").toString(), "READ").error);
        // Writing into the outside folder and renaming out of the sandbox are both refused, and
        // the checks after show that neither changed the disk.
        assertNotNull(RdsClient.post("FILEIO", "dev", "pw", outside.resolve("new.cfm").toString(), "WRITE", "", "x").error);
        assertNotNull(RdsClient.post("FILEIO", "dev", "pw", inside, "RENAME", "", outside.resolve("moved.cfm").toString()).error);
        assertTrue(Files.exists(sandbox.resolve("page.cfm")));
        assertFalse(Files.exists(outside.resolve("new.cfm")));
        // Browsing outside answers an empty listing rather than an error.
        assertTrue(RdsClient.post("BROWSEDIR", "dev", "pw", outside.toString()).items.isEmpty());
        // the folders on the way to the sandbox are browsed, showing only that way
        RdsClient.Answer parent = RdsClient.post("BROWSEDIR", "dev", "pw", sandbox.getParent().toString());
        // The sandbox's parent lists only the one entry on the way to the sandbox (five items), so
        // other temporary folders stay hidden.
        assertEquals(5, parent.items.size());
        assertEquals(sandbox.getFileName().toString(), parent.item(1));
        assertEquals("page.cfm", RdsClient.post("BROWSEDIR", "dev", "pw", sandbox.toString()).item(1));
        assertTrue(RdsClient.post("DBFUNCS", "dev", "pw", "", "DSNINFO").items.isEmpty());
        // a scan of the sandbox follows no link out of it, and a link back into it only once
        Path site = Files.createDirectory(sandbox.resolve("site"));
        Files.write(site.resolve("show.cfm"), "<cfoutput>#url.x#</cfoutput>".getBytes());
        Files.write(outside.resolve("out.cfm"), "<cfoutput>#url.x#</cfoutput>".getBytes());
        Files.createSymbolicLink(site.resolve("out"), outside);
        Files.createSymbolicLink(site.resolve("loop"), site);
        // The analyzer takes its path and rules as one JSON text field and answers a JSON report
        // in item 0.
        String scan = RdsClient.post("SECURITYANALYZER", "dev", "pw", "{\"path\": \"" + site + "\", \"rules\": \"xss\"}").item(0);
        assertEquals(1, new JsonObject(scan).getJsonArray("errors").length(), scan);

        // a wrong password, or no user, is refused before any command runs
        assertNotNull(RdsClient.post("FILEIO", "dev", "wrong", inside, "READ").error);
        assertNotNull(RdsClient.post("FILEIO", null, null, inside, "READ").error);
    }

    @Test
    void reachesTheNoSqlDatasourcesOfTheUsersSandbox() throws Exception
    {
        NoSqlFuncsServletTest.mongoDatasource("rdsshop");
        // data source names match in any case, in the settings as in the request
        sandboxUser("dev", "pw", Files.createTempDirectory("rdssandbox"), "RdsShop");
        RdsClient.Answer dsns = RdsClient.post("NOSQLFUNCS", "dev", "pw", "", "NOSQLDSNINFO");
        // Only the granted datasource is listed, although other tests register more in the same
        // server.
        assertEquals(1, dsns.items.size());
        assertEquals("\"rdsshop\",\"MONGO_DB\"", dsns.item(0));
        assertEquals("\"shop\"", RdsClient.post("NOSQLFUNCS", "dev", "pw", "RDSSHOP", "NOSQLDATABASEINFO").item(0));
    }

    @Test
    void answersErrorsForUnknownCommandsAndMalformedBodies() throws Exception
    {
        assertNotNull(RdsClient.post("NOSUCHCOMMAND", null, null, "x").error);
        // a command that is no URL escape is answered as a command (HttpClient would refuse to send it)
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + RdsClient.port() + "/CFIDE/main/ide.cfm?ACTION=%ZZ").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("1:1:x".getBytes());
        // The raw reply shows the wire form: a count of -1, then the 50-byte message.
        assertEquals("-1:50:The RDS command %ZZ is not offered by this server.", new String(c.getInputStream().readAllBytes()));
        assertNotNull(RdsClient.post("GRAPHING", null, null, "x").error);
        // The body announces two fields, but the first claims five bytes with only three left, and
        // it still gets an error answer.
        assertNotNull(RdsClient.post("FILEIO", null, null, "2:5:abc".getBytes()).error);
    }
}
