/*
 * Checks that CXFStubGeneratorService turns a local WSDL into compiled client stubs. The test
 * copies a WSDL resource into a temporary folder and points the server root property at the
 * build's server folder, whose lib folder holds the jars the stubs compile against. It then checks
 * the generated package holds class files and no sources, and that a bad service name or a missing
 * WSDL makes the call return false. The old root property is saved before the test and put back
 * after it.
 */
package coldfusion.runtime.sharepoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.CFService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A small WSDL made for the test is turned into compiled client stubs; the server's lib folder
 * holds the JAX-WS, JAXB and annotation API jars the stubs compile against (put there by the build).
 */
class CXFStubGeneratorServiceTest
{
    @TempDir
    Path root;

    private String oldRoot;

    @AfterEach
    void restoreRoot()
    {
        // Clears the property when it had no earlier value, so a later test doesn't inherit the
        // root set here.
        if (oldRoot == null)
            System.clearProperty(CFService.ROOT_DIR_PROPERTY);
        else
            System.setProperty(CFService.ROOT_DIR_PROPERTY, oldRoot);
    }

    @Test
    void generatesCompiledStubsFromLocalWsdl() throws Exception
    {
        // Saved before it is overwritten, for restoreRoot to put back.
        oldRoot = System.getProperty(CFService.ROOT_DIR_PROPERTY);
        // the tests' server root (pom.xml), whose lib folder the build fills
        System.setProperty(CFService.ROOT_DIR_PROPERTY, Path.of("target", "cfusion").toAbsolutePath().toString());

        Path wsdl = root.resolve("calc.wsdl");
        // The generator takes a file path, so the classpath resource is copied into the temporary
        // folder first.
        try (var in = getClass().getResourceAsStream("calc.wsdl")) {
            Files.copy(in, wsdl);
        }
        Path out = Files.createDirectories(root.resolve("stubs"));

        assertTrue(CXFStubGeneratorService.generateStubsFromLocalWsdl(wsdl.toString(), out.toString(), "Calc"));
        // The expected package folder ends in the lowercase service name.
        Path pkg = out.resolve("com/microsoft/schemas/sharepoint/soap/calc");
        List<String> files;
        try (Stream<Path> s = Files.list(pkg)) {
            files = s.map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
        assertTrue(files.contains("CalcPort.class"), files.toString());
        assertTrue(files.contains("CalcService.class"), files.toString());
        // Only compiled classes remain; no .java source is left in the package folder.
        assertTrue(files.stream().noneMatch(f -> f.endsWith(".java")), files.toString());

        // mistakes the service refuses: a service name that is no Java identifier, a missing WSDL
        assertFalse(CXFStubGeneratorService.generateStubsFromLocalWsdl(wsdl.toString(), out.toString(), "calc-v2"));
        assertFalse(CXFStubGeneratorService.generateStubsFromLocalWsdl(root.resolve("none.wsdl").toString(), out.toString(), "None"));
    }
}
