/*
 * Triggers a lock error on a page and checks that the shipped LockException.properties message,
 * with {lockName} filled in, appears in the response. It then copies LockException's source with a
 * new class comment and runs the ResourceDoclet over the copy through the system documentation
 * tool. The properties file the doclet writes splits the new comment into message and detail,
 * which shows the message is derived from the comment.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import coldfusion.tools.ResourceDoclet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The message a page shows for an error is the one the build's ResourceDoclet step wrote from
 * the exception class's comment, and a changed comment gives a changed message.
 */
public class NeoExceptionTest
{
    @TempDir
    Path dir;

    /**
     * Loads the properties and closes the reader the caller passes in, even if loading fails.
     */
    private static Properties bundle(Reader in) throws Exception
    {
        Properties p = new Properties();
        try (Reader r = in) {
            p.load(r);
        }
        return p;
    }

    @Test
    void messageComesFromClassComment() throws Exception
    {
        // The inner lock on the same name has timeout 0 and cannot be obtained while the outer
        // read-only lock is held, so the page raises the lock error.
        PageRunner.write("docletmessages/busy.cfm", "<cflock name='vault' type='readonly' timeout='1'><cflock name='vault' timeout='0'>x</cflock></cflock>");
        String page = PageRunner.get("/docletmessages/busy.cfm").body();
        Properties shipped = bundle(new InputStreamReader(LockException.class.getResourceAsStream("LockException.properties"), StandardCharsets.UTF_8));
        assertTrue(page.contains(shipped.getProperty("message").replace("{lockName}", "vault")), page);

        // the doclet over LockException with another class comment writes another message
        Path pkg = Files.createDirectories(dir.resolve("coldfusion/runtime"));
        // The source is read through a path relative to the working directory, so the test expects
        // to run from the project root.
        String source = Files.readString(Paths.get("src/main/java/coldfusion/runtime/LockException.java"));
        int start = source.indexOf("/**"), end = source.indexOf("*/", start);
        Path copy = pkg.resolve("LockException.java");
        // In the new comment, the first sentence becomes the message and the rest becomes the
        // detail, as the assertions below check.
        Files.writeString(copy, source.substring(0, start) + "/**\n * The vault {lockName} is busy. Try again later.\n " + source.substring(end));
        // The compiled classes' location is put on the doclet's classpath, together with the test
        // classpath, so the copy's references resolve.
        String classes = Paths.get(LockException.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        StandardJavaFileManager files = javadoc.getStandardFileManager(null, null, null);
        // With -d, the doclet writes under the temporary folder, in the coldfusion/runtime package
        // path that is read back below.
        javadoc.getTask(null, files, null, ResourceDoclet.class,
                List.of("-quiet", "-classpath", classes + java.io.File.pathSeparator + System.getProperty("java.class.path"), "-d", dir.toString()),
                files.getJavaFileObjects(copy.toFile())).call();
        Properties changed = bundle(Files.newBufferedReader(pkg.resolve("LockException.properties")));
        assertEquals("The vault {lockName} is busy.", changed.getProperty("message"));
        assertEquals("Try again later.", changed.getProperty("detail"));
    }
}
