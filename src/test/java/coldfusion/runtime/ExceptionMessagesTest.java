/*
 * Pins the exact user-facing text of errors from two sources. Pages run by PageRunner must show
 * the message somewhere in their output. Java objects are thrown by the services or built
 * directly, then read through NeoException.getString for both "message" and "detail". Each
 * Application.cfc lives in its own folder with its own this.name, so one case's application
 * settings do not carry into the next.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;
import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.compiler.validation.ParseExceptionWrapper;
import coldfusion.jwt.StandardJwtProvider;
import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.sql.imq.imqException;
import coldfusion.tagext.security.passkey.DefaultPasskeyService;
import coldfusion.tagext.security.passkey.PasskeyException;
import coldfusion.tools.CodeAnalyzerException;
import coldfusion.tools.CodeAnalyzerMain;
import coldfusion.tools.CompatibilityException;
import coldfusion.tools.CompatibilityIssue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An error shows a sentence with its values filled in, read
 * from its bundle as NeoException reads it, never its superclass's generic text nor a note about
 * the code.
 */
class ExceptionMessagesTest
{
    @TempDir
    Path dir;

    /**
     * Checks message and detail together. An expected "" detail means the error must show an empty
     * detail, not merely any detail.
     */
    private static void assertShows(String message, String detail, Throwable e)
    {
        assertEquals(message, NeoException.getString(e, "message", null));
        assertEquals(detail, NeoException.getString(e, "detail", null));
    }

    @Test
    void pageErrors() throws Exception
    {
        // Session management is off, so reading session.x from a page in this folder must raise
        // the session-scope error.
        PageRunner.write("messages/nosession/Application.cfc", "component { this.name = 'messagesnosession'; this.sessionManagement = false; }");
        assertTrue(PageRunner.page("messages/nosession/read.cfm", "<cfoutput>#session.x#</cfoutput>")
                .contains("The session scope is not enabled for this application."));

        // Client management is on with cookie storage, but setClientCookies is false, so the
        // application has no client storage it can use. Any page in the folder then fails, which
        // is why index.cfm holds only "x".
        PageRunner.write("messages/noclient/Application.cfc", "component { this.name = 'messagesnoclient'; this.clientManagement = true;"
                + " this.clientStorage = 'cookie'; this.setClientCookies = false; }");
        assertTrue(PageRunner.page("messages/noclient/index.cfm", "x")
                .contains("Client variables are enabled (clientManagement), but there is no client storage they can use."));

        // The custom tag assigns thisTag.executionMode itself, and call.cfm invokes it with a
        // start and an end tag.
        PageRunner.write("messages/tag/mode.cfm", "<cfset thisTag.executionMode = 'end'>");
        assertTrue(PageRunner.page("messages/tag/call.cfm", "<cf_mode></cf_mode>")
                .contains("thisTag.ExecutionMode is set by the server and cannot be changed by the custom tag."));

        // The callback returns 'maybe', which is not a boolean. Each of the three calls sits in
        // its own try block, so every message is appended with a trailing '|'.
        String callbacks = PageRunner.page("messages/callbacks.cfm", "<cfscript>s = {a = 1}; maybe = function(k, v) { return 'maybe'; };"
                + " try { structSome(s, maybe); } catch (any e) { writeOutput(e.message & '|'); }"
                + " try { structEvery(s, maybe); } catch (any e) { writeOutput(e.message & '|'); }"
                + " try { structFind(s, maybe); } catch (any e) { writeOutput(e.message & '|'); }</cfscript>");
        assertEquals("The function passed to StructSome must return a boolean value.|"
                + "The function passed to StructEvery must return a boolean value.|"
                + "The function passed to StructFind must return a boolean value.|", callbacks.trim());

        // the detail of a parse error says what is wrong there
        String parse = PageRunner.page("messages/var.cfm", "<cfset var x = 1>");
        assertTrue(parse.contains("<h2>Invalid CFML construct found on line 1 at column 12.</h2>"
                + "<p>The local variable x is declared with var outside a function.</p>"), parse);
    }

    @Test
    void javaCallerErrors() throws Exception
    {
        StandardJwtProvider jwt = new StandardJwtProvider();
        Struct claims = new Struct();
        // 42 is an Integer, not one of the allowed signOptions types.
        assertShows("The value of signOptions must be of type Key or KeyPair or Struct or String.", "",
                assertThrows(StandardJwtProvider.IncorrectDatatypeException.class, () -> jwt.createSignedJWT(claims, 42, Map.of())));
        // The key pair is valid, but the options map is empty, so the required algorithm option is
        // missing.
        assertShows("The option algorithm is required.", "",
                assertThrows(StandardJwtProvider.JwtMissingFieldException.class,
                        () -> jwt.createSignedJWT(claims, java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair(), Map.of())));
        // "!" is not Base64. The detail repeats the underlying IllegalArgumentException after "The
        // cause: ".
        assertShows("Invalid Base64-encoded key \u2014 the key string could not be decoded",
                "The cause: java.lang.IllegalArgumentException: Illegal base64 character 21",
                assertThrows(StandardJwtProvider.JWTException.class, () -> jwt.createSignedJWT(claims, "!", Map.of("algorithm", "HS256"))));

        // A null username is refused before any registration options are built.
        assertShows("A username is required to register a passkey.", "",
                assertThrows(PasskeyException.class, () -> new DefaultPasskeyService().generateRegistrationOptions(null)));

        // jetty.xml does not exist in the temporary folder, so the read fails and
        // FileNotFoundException appears as the cause.
        assertShows("The Jetty configuration file (jetty.xml) could not be read or written, or has no port or protocol setting.",
                "The cause: java.io.FileNotFoundException",
                assertThrows(JettyXmlHandler.JettyXMLException.class, () -> JettyXmlHandler.getInstance(dir.resolve("jetty.xml").toFile())));

        // Both the settings file and the working directory are inside the test's temporary folder.
        ArchiveDeployServiceImpl archives = new ArchiveDeployServiceImpl(dir.resolve("archives.settings").toFile(), dir.toString());
        String missing = dir.resolve("missing").toString();
        // The rejected path appears verbatim in the message.
        assertShows("The working directory " + missing + " is not an existing folder.", "",
                assertThrows(ArchiveDeployServiceImpl.InvalidWorkingDirException.class, () -> archives.setWorkingDirectory(missing)));
        // No archive named site has been defined, so archiving it fails, and the detail names
        // createArchive as the step to take first.
        assertShows("No archive definition named site exists.", "Create the archive definition first with createArchive.",
                assertThrows(ArchiveDeployServiceImpl.InvalidArchiveNameException.class, () -> archives.archive("site", "site.car")));

        // What the code analyzer reports, built as it builds its results
        assertShows("The file filter is empty: give the file extensions to analyze, for example cfm,cfc.", "",
                new CodeAnalyzerMain.InvalidFileFilterException(""));
        // Wrapped in ParseExceptionWrapper, the inner exception still shows its own message.
        assertShows("The folder /srv/app could not be read.", "", new ParseExceptionWrapper(new CodeAnalyzerMain.DirectoryAccessException("/srv/app")));
        // The cause's message is appended after "could not run: ".
        assertShows("The code analyzer could not run: compatibility.xml is not readable", "",
                new CodeAnalyzerException(new IOException("compatibility.xml is not readable")));
        // The issue's name, type, version and note are assembled into the sentence; the "Warning"
        // field does not appear in the message.
        assertShows("cfchart (tag) changed in version 2018: Use format png.", "",
                new CompatibilityException(new CompatibilityIssue("cfchart", "tag", "2018", "Warning", "Use format png.")));

        // imqException prefixes its text with "Query Of Queries error: ".
        assertShows("Query Of Queries error: The table t is not a query of the page.", "", new imqException("The table t is not a query of the page."));
    }
}
