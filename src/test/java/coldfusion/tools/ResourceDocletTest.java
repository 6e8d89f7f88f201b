/*
 * Tests ResourceDoclet, run as a javadoc doclet on small generated sources in a temporary folder.
 * It checks that a class comment becomes a properties bundle, whose first sentence is the message
 * and whose rest is the detail, with escaped dots and non-ASCII text kept. It checks where the
 * bundle is written with and without -d, and that a {placeholder} with no matching field is
 * reported as an error. One test also compiles the source so the bundle sits beside the class file
 * and RB.getMessage reads it.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.util.RB;

import java.io.FileReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.DocumentationTool;
import javax.tools.JavaFileObject;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The doclet writes an exception's message bundle from its class comment, and RB.getMessage
 * (as NeoException calls it) reads the message from that bundle.
 */
class ResourceDocletTest
{
    /**
     * A fresh folder for each test, since the field isn't static. Two tests both write sample/
     * sources without clashing.
     */
    @TempDir
    Path dir;

    /** Runs javadoc with the doclet on one source file; true when it reported no error. */
    private boolean runDoclet(Path source, Path out)
    {
        // The doclet is given as a class. -d sets the output folder, under which the bundle goes
        // in the package's subfolder. call() is false when the doclet reports an error.
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        StandardJavaFileManager files = javadoc.getStandardFileManager(null, null, null);
        return javadoc.getTask(null, files, null, ResourceDoclet.class, List.of("-quiet", "-encoding", "UTF-8", "-d", out.toString()),
                files.getJavaFileObjects(source.toFile())).call();
    }

    @Test
    void writesBundleFromClassComment() throws Exception
    {
        Path pkg = Files.createDirectories(dir.resolve("sample"));
        Path source = pkg.resolve("MissingFileException.java");
        // The class comment's first sentence ends at "found.", and the rest, spread over two
        // lines, becomes a one-line detail. The nested class's \. escapes keep 2.0.1 from ending
        // the sentence, so "Give another." alone is left for the detail.
        Files.writeString(source, "package sample;\n"
                + "/**\n * The file {path} was not found. Check the name of\n * the file.\n */\n"
                + "public class MissingFileException extends RuntimeException {\n"
                + "    public String path;\n"
                + "    /** Version 2\\.0\\.1 of {name} is refus\u00e9. Give another. */\n"
                + "    public static class Nested extends Exception { public String name; }\n"
                + "}\n");
        assertTrue(runDoclet(source, dir));

        Properties bundle = new Properties();
        // FileReader decodes with the platform charset, which is enough here because this bundle
        // is ASCII.
        try (FileReader in = new FileReader(pkg.resolve("MissingFileException.properties").toFile())) {
            bundle.load(in);
        }
        assertEquals("The file {path} was not found.", bundle.getProperty("message"));
        assertEquals("Check the name of the file.", bundle.getProperty("detail"));
        // escaped dots stay in the message; the bundle is UTF-8, as RB reads it
        try (var in = Files.newBufferedReader(pkg.resolve("MissingFileException.Nested.properties"))) {
            // The same Properties is reused, so loading the nested bundle overwrites "message".
            // The UTF-8 reader is what decodes é correctly.
            bundle.load(in);
        }
        assertEquals("Version 2.0.1 of {name} is refus\u00e9.", bundle.getProperty("message"));

        // the bundle beside the compiled class is what RB.getMessage reads for an instance
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Compiles into dir, so sample/MissingFileException.class lands beside the bundle the
        // doclet wrote there. Exit code 0 means success.
        assertEquals(0, javac.run(null, null, null, "-d", dir.toString(), source.toString()));
        // A loader over dir finds both the class and its bundle. RB.getMessage is given an
        // instance, and the message comes from the bundle beside that instance's class.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() })) {
            Object e = loader.loadClass("sample.MissingFileException").getDeclaredConstructor().newInstance();
            assertEquals("The file {path} was not found.", RB.getMessage(e, "MissingFileException", null, "message", null));
        }
    }

    @Test
    void writesUnderTheCurrentFolderWithoutOutputFolder() throws Exception
    {
        Path source = Files.createDirectories(dir.resolve("rdcwd")).resolve("HereException.java");
        // Without -d, the bundle must appear under rdcwd relative to the working directory, not
        // the temporary folder.
        Files.writeString(source, "package rdcwd;\n/** Here. */\npublic class HereException extends RuntimeException { }\n");
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        try {
            assertTrue(javadoc.getTask(null, null, null, ResourceDoclet.class, List.of("-quiet"),
                    javadoc.getStandardFileManager(null, null, null).getJavaFileObjects(source.toFile())).call());
            assertTrue(Files.exists(Path.of("rdcwd/HereException.properties")));
        } finally {
            // Removes the file and then the folder from the working directory even when an
            // assertion fails, so repeated runs start clean.
            Files.deleteIfExists(Path.of("rdcwd/HereException.properties"));
            Files.deleteIfExists(Path.of("rdcwd"));
        }
    }

    @Test
    void reportsPlaceholderWithoutField() throws Exception
    {
        Path pkg = Files.createDirectories(dir.resolve("sample"));
        Path source = pkg.resolve("BadException.java");
        // {thing} matches no field of the class, which the doclet must report.
        Files.writeString(source, "package sample;\n/** No such {thing} here. */\n"
                + "public class BadException extends RuntimeException { }\n");
        // Collects what javadoc reports, so the error's exact text can be checked as well as
        // call() returning false.
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        assertFalse(javadoc.getTask(null, null, diagnostics, ResourceDoclet.class, List.of("-quiet", "-d", dir.toString()),
                javadoc.getStandardFileManager(null, null, null).getJavaFileObjects(source.toFile())).call());
        assertTrue(diagnostics.getDiagnostics().stream().anyMatch(d -> d.getKind() == Diagnostic.Kind.ERROR
                && d.getMessage(null).equals("Class sample.BadException references an unknown property: thing")));
    }
}
