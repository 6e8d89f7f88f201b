/*
 * Writes small web.xml files into a JUnit temporary folder and checks that RESTPathUpdate reads
 * and rewrites the URL pattern of the mapping with id coldfusion_mapping_rest. The cases cover the
 * backup beside the file, a nested path, a repeated rewrite, a DOCTYPE with only a system id, and
 * a file without that mapping, which is left unchanged.
 */
package coldfusion.rest.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST servlet's URL pattern in a web.xml.
 */
class RESTPathUpdateTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void serverRoot()
    {
        // Each test points coldfusion.rootDir at a cfusion folder inside its own temporary folder;
        // that folder itself is never created.
        System.setProperty("coldfusion.rootDir", dir.resolve("cfusion").toString());
    }

    private Path webXml(String mappings) throws Exception
    {
        // The file is always WEB-INF/web.xml under the temporary folder: one CFRestServlet
        // declaration followed by the given mappings.
        Path file = Files.createDirectories(dir.resolve("WEB-INF")).resolve("web.xml");
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">\n"
                + "  <servlet><servlet-name>CFRestServlet</servlet-name><servlet-class>x.Rest</servlet-class></servlet>\n"
                + mappings + "</web-app>\n");
        return file;
    }

    @Test
    void updatesRestMapping() throws Exception
    {
        Path file = webXml("  <servlet-mapping id=\"coldfusion_mapping_rest\">\n"
                + "    <servlet-name>CFRestServlet</servlet-name>\n    <url-pattern>/rest/*</url-pattern>\n"
                + "  </servlet-mapping>\n");
        assertEquals("rest", RESTPathUpdate.getRESTURLPattern(file.toString()));

        // broadcast goes to the central config stand-in, which only logs it
        RESTPathUpdate.updateWebXml(file.toString(), "api", true);
        assertEquals("api", RESTPathUpdate.getRESTURLPattern(file.toString()));
        assertTrue(Files.readString(file).contains("<url-pattern>/api/*</url-pattern>"));
        // the file as it was before is kept beside it
        assertTrue(Files.readString(file.resolveSibling("web.xml.bak")).contains("<url-pattern>/rest/*</url-pattern>"));

        // a nested path reads back as given; rewriting adds no white space
        RESTPathUpdate.updateWebXml(file.toString(), "api/v1", false);
        String once = Files.readString(file);
        RESTPathUpdate.updateWebXml(file.toString(), "api/v1", false);
        assertEquals(once, Files.readString(file));
        assertEquals("api/v1", RESTPathUpdate.getRESTURLPattern(file.toString()));

        // a DOCTYPE with a system id only
        Files.writeString(file, "<!DOCTYPE web-app SYSTEM \"web-app_2_3.dtd\"><web-app><servlet-mapping id=\"coldfusion_mapping_rest\">"
                + "<servlet-name>CFRestServlet</servlet-name><url-pattern>/rest/*</url-pattern></servlet-mapping></web-app>");
        // The second assertion argument prints the file if the DOCTYPE did not survive as written.
        RESTPathUpdate.updateWebXml(file.toString(), "api", false);
        assertTrue(Files.readString(file).contains("<!DOCTYPE web-app SYSTEM \"web-app_2_3.dtd\">"), Files.readString(file));
        assertEquals("api", RESTPathUpdate.getRESTURLPattern(file.toString()));
    }

    @Test
    void webXmlWithoutRestMapping() throws Exception
    {
        Path file = webXml("  <servlet-mapping><servlet-name>CFRestServlet</servlet-name>"
                + "<url-pattern>/other/*</url-pattern></servlet-mapping>\n");
        String before = Files.readString(file);
        // This mapping has no id, so it does not count. The file stays byte for byte the same, and
        // the pattern still reads as rest.
        RESTPathUpdate.updateWebXml(file.toString(), "/api/", false);
        assertEquals(before, Files.readString(file));
        assertEquals("rest", RESTPathUpdate.getRESTURLPattern(file.toString()));
    }
}
