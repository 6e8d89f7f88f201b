package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CfDocumentPathFilterTest {

    static String docs;

    static String previousRoot;

    @AfterAll
    static void restoreRoot() {
        if (previousRoot == null) {
            System.clearProperty(CFService.ROOT_DIR_PROPERTY);
        } else {
            System.setProperty(CFService.ROOT_DIR_PROPERTY, previousRoot);
        }
    }

    /** A server root of its own, whose lib/pathfilter.json allows docs but not docs/private. */
    @BeforeAll
    static void serverRoot() throws Exception {
        Path root = Files.createTempDirectory("cfroot").toRealPath();
        docs = root.resolve("docs").toString();
        Files.createDirectories(root.resolve("lib"));
        Files.writeString(root.resolve("lib").resolve("pathfilter.json"),
                "{\"documentaccesspaths\": \"!" + docs + "/private/**;\\n " + docs + "/**\"}");
        previousRoot = System.getProperty(CFService.ROOT_DIR_PROPERTY);
        System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
    }

    /** The edition a licensed standard server would report. */
    static class StandardEditionFilter extends CfDocumentPathFilter {
        @Override
        boolean isDeveloperEdition() {
            return false;
        }
    }

    @Test
    void allowsDocumentsInTheAllowedFoldersOnly() throws Exception {
        CfDocumentPathFilter filter = new StandardEditionFilter();
        assertTrue(filter.validatePath(docs + "/report.pdf", true));
        assertTrue(filter.validatePath("file://" + docs + "/sub/invoice.pdf", true));
        assertFalse(filter.validatePath(docs + "/private/salaries.pdf", true));
        assertFalse(filter.validatePath("/etc/passwd", true));
        assertTrue(filter.validatePath("https://example.com/brochure.pdf", true));
        // a new file below a link in docs to a folder elsewhere is checked where it would be written
        Files.createDirectories(Path.of(docs));
        Files.createSymbolicLink(Path.of(docs, "elsewhere"), Files.createTempDirectory("elsewhere"));
        assertFalse(filter.validatePath(docs + "/elsewhere/new.pdf", true));
    }

    @Test
    void developerEditionAllowsAllButUnsafePaths() {
        CfDocumentPathFilter filter = CfDocumentPathFilter.getFilterForValidation();
        assertTrue(filter.validatePath("/etc/passwd", false));
        assertFalse(filter.validatePath(docs + "/../etc/passwd", false));
        assertFalse(filter.validatePath(docs + "/%2e%2e/etc/passwd", false));
        assertFalse(filter.validatePath(docs + "/a\u0000.pdf", false));
        assertFalse(filter.validatePath("", false));
    }

    @Test
    void firstDecidingRuleWinsAndNoMatchRejects() {
        CfDocumentPathFilter filter = new StandardEditionFilter();
        String secret = File.separator + "data" + File.separator + "secret" + File.separator + "key.pem";
        assertEquals(AbstractCfPathValidator.Status.REJECTED, filter.checkInput(secret, filter.createFilters("!/data/secret/**;/data/**")));
        assertEquals(AbstractCfPathValidator.Status.ALLOWED, filter.checkInput(secret, filter.createFilters("/data/**;!/data/secret/**")));
        assertEquals(AbstractCfPathValidator.Status.REJECTED, filter.checkInput(secret, filter.createFilters("/data/*")));
        assertEquals(AbstractCfPathValidator.Status.ALLOWED, filter.checkInput("/data/x.pdf", filter.createFilters(";;/data/*;")));
        assertEquals(AbstractCfPathValidator.Status.REJECTED, filter.checkInput("/other/x.pdf", filter.createFilters("/data/**")));
    }
}
