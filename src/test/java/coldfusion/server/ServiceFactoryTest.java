/*
 * Checks what ServiceFactory hands out when there is no licence and no optional modules. The
 * licence service starts in the developer edition, and its test-only edition setter switches it
 * off and on again. The PDF service comes back as null. Asking for the image service with true
 * throws a ModuleNotAvailableException whose moduleName is image.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The licence service holds no licence, and modules that aren't installed are reported as their
 * callers expect.
 */
class ServiceFactoryTest
{
    @Test
    void unlicensedServerAndMissingModules()
    {
        LicenseService licence = ServiceFactory.getLicenseService();
        assertTrue(licence.isDeveloper());
        licence.setEditionForTest("Enterprise");
        assertFalse(licence.isDeveloper());
        // Sets the edition back to DEVELOPER, as the first assertion found it, so the change does
        // not outlast this test.
        licence.setEditionForTest(LicenseService.DEVELOPER);

        assertNull(ServiceFactory.getPDFService());
        ServiceFactory.ModuleNotAvailableException e =
                assertThrows(ServiceFactory.ModuleNotAvailableException.class, () -> ServiceFactory.getImageService(true));
        assertEquals("image", e.moduleName);
    }
}
