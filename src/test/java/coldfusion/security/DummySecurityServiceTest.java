/*
 * Checks that ServiceFactory hands out a DummySecurityService by default. That service passes
 * strings through unchanged and lets permission checks return without throwing. It refuses, or
 * answers null to, every password, administrator, user, token and passkey question.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.FilePermission;
import org.junit.jupiter.api.Test;

class DummySecurityServiceTest {

    @Test
    void isTheServiceFactoryDefaultAndGrantsNothingButPermissions() throws Exception {
        SecurityService service = ServiceFactory.getSecurityService();
        DummySecurityService dummy = assertInstanceOf(DummySecurityService.class, service);
        assertEquals("<b>as is</b>", dummy.crossSiteProtectString("<b>as is</b>"));
        assertFalse(dummy.isSandboxSecurityEnabled());
        // Returning without an exception is the assertion here, even for reading a system file.
        dummy.checkPermission(new FilePermission("/etc/passwd", "read"));
        dummy.setAdminPassword("admin");
        // A password that was just set is still refused, so setting it has no effect on the check.
        assertFalse(dummy.checkAdminPassword("admin"));
        assertFalse(dummy.checkRDSUserIdPassword("admin", "admin"));
        assertFalse(dummy.canAccessAdministrator());
        assertNull(dummy.getAuthorizedUser("admin"));
        assertNull(dummy.createAuthToken("pk", "info", null, true, false));
        assertNull(dummy.getPasskeyConfig());
    }
}
