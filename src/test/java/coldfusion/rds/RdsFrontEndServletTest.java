package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.DummySecurityService;
import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RdsFrontEndServletTest
{
    @AfterEach
    void restoreSecurityService()
    {
        ServiceFactory.setSecurityService(null);
    }

    /** A security service with RDS security and sandboxes on, knowing one user sandboxed to folder. */
    private static void sandboxUser(String user, String password, Path folder)
    {
        Map<String, Object> permission = new HashMap<String, Object>();
        permission.put("CLASS", "java.io.FilePermission");
        permission.put("TARGET", folder + "/-");
        permission.put("ACTION", "read,write,delete");
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("username", user);
        record.put("isLdap", false);
        record.put("isSaml", false);
        record.put("isGroup", false);
        record.put("sandboxes", List.of(permission));
        AuthorizedUser authorized = new AuthorizedUser(record, false);
        ServiceFactory.setSecurityService(new DummySecurityService() {
            public boolean isSandboxSecurityEnabled() { return true; }
            public boolean isRdsSecurityEnabled() { return true; }
            public boolean checkRDSUserIdPassword(String u, String p) { return user.equals(u) && password.equals(p); }
            public AuthorizedUser getAuthorizedUser(String u, boolean details) { return user.equals(u) ? authorized : null; }
        });
    }

    @Test
    void refusesWhatLiesOutsideTheUsersSandbox() throws Exception
    {
        Path sandbox = Files.createTempDirectory("rdssandbox");
        Path outside = Files.createTempDirectory("rdsoutside");
        Files.write(outside.resolve("secret.cfm"), "x".getBytes());
        sandboxUser("dev", "pw", sandbox);

        String inside = sandbox.resolve("page.cfm").toString();
        assertNull(RdsClient.post("FILEIO", "dev", "pw", inside, "WRITE", "", "ok").error);
        assertEquals("ok", RdsClient.post("FILEIO", "dev", "pw", inside, "READ").item(0));

        assertNotNull(RdsClient.post("FILEIO", "dev", "pw", outside.resolve("secret.cfm").toString(), "READ").error);
        assertNotNull(RdsClient.post("FILEIO", "dev", "pw", outside.resolve("new.cfm").toString(), "WRITE", "", "x").error);
        assertNotNull(RdsClient.post("FILEIO", "dev", "pw", inside, "RENAME", "", outside.resolve("moved.cfm").toString()).error);
        assertTrue(Files.exists(sandbox.resolve("page.cfm")));
        assertFalse(Files.exists(outside.resolve("new.cfm")));
        assertTrue(RdsClient.post("BROWSEDIR", "dev", "pw", outside.toString()).items.isEmpty());
        assertTrue(RdsClient.post("DBFUNCS", "dev", "pw", "", "DSNINFO").items.isEmpty());

        // a wrong password, or no user, is refused before any command runs
        assertNotNull(RdsClient.post("FILEIO", "dev", "wrong", inside, "READ").error);
        assertNotNull(RdsClient.post("FILEIO", null, null, inside, "READ").error);
    }

    @Test
    void answersErrorsForUnknownCommandsAndMalformedBodies() throws Exception
    {
        assertNotNull(RdsClient.post("NOSUCHCOMMAND", null, null, "x").error);
        assertNotNull(RdsClient.post("GRAPHING", null, null, "x").error);
        assertNotNull(RdsClient.post("FILEIO", null, null, "2:5:abc".getBytes()).error);
    }
}
