/*
 * Writes a jetty.xml into a temporary directory, gets a JettyXmlHandler for it through
 * getInstance, and reads or changes the port of its connector, which updatePort writes back to the
 * file. getInstance keeps the handler in a static field named instance, so after each test that
 * field is set to null by reflection, and the next test's file is read.
 */
package coldfusion.monitor.jetty.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and changing the port of the connector in a jetty.xml.
 */
class JettyXmlHandlerTest
{
    /**
     * The DOCTYPE in this head is checked to survive a rewrite.
     */
    private static final String HEAD = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
            + "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">\n";

    @TempDir
    Path dir;

    /** The handler keeps the first file it was given; each case starts afresh. */
    @AfterEach
    void forgetFile() throws Exception
    {
        // setAccessible allows writing the private static field, and set(null, null) clears it
        // because the field is static.
        Field instance = JettyXmlHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private File write(String body) throws Exception
    {
        Path file = dir.resolve("jetty.xml");
        // The given body is wrapped between the head and the closing Configure tag.
        Files.writeString(file, HEAD + body + "</Configure>\n");
        return file.toFile();
    }

    @Test
    void changesConnectorPort() throws Exception
    {
        File file = write("  <Call name=\"addConnector\"><Arg>\n"
                + "    <New class=\"org.eclipse.jetty.server.ServerConnector\">\n"
                + "      <Set name=\"host\">localhost</Set><Set name=\"port\">8500</Set>\n"
                + "    </New></Arg></Call>\n");
        JettyXmlHandler handler = JettyXmlHandler.getInstance(file);
        assertEquals("8500", handler.getPortValue());
        assertEquals("http", handler.getProtocol());

        // updatePort saves to disk, so the file is read again to check the new value.
        handler.updatePort("8501");
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains(">8501<"), saved);
        assertTrue(saved.contains("<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">"), saved);
    }

    @Test
    void jettyXmlWithoutDoctypeKeepsItsContent() throws Exception
    {
        Path file = dir.resolve("jetty.xml");
        // With no DOCTYPE and no whitespace, the text after the changed value must come back
        // exactly as it was written.
        Files.writeString(file, "<Configure><New class=\"org.eclipse.jetty.server.ServerConnector\"><Set name=\"port\">8500</Set></New></Configure>");
        JettyXmlHandler.getInstance(file.toFile()).updatePort("8600");
        assertTrue(Files.readString(file).contains("<Set name=\"port\">8600</Set></New></Configure>"), Files.readString(file));
    }

    @Test
    void jettyXmlWithoutConnector() throws Exception
    {
        File file = write("  <Set name=\"stopAtShutdown\">true</Set>\n");
        String before = Files.readString(file.toPath());
        JettyXmlHandler handler = JettyXmlHandler.getInstance(file);

        // Without a connector, both reading and updating the port throw, the file is left
        // unchanged, and the protocol is still reported as http.
        assertThrows(JettyXmlHandler.JettyXMLException.class, handler::getPortValue);
        assertThrows(JettyXmlHandler.JettyXMLException.class, () -> handler.updatePort("9000"));
        assertEquals(before, Files.readString(file.toPath()));
        assertEquals("http", handler.getProtocol());
    }
}
