package coldfusion.runtime.sharepoint;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;

/**
 * CXF Stub Generator Service
 *
 * Generates Java SDK stubs from WSDL files using Apache CXF's wsdl2java tool programmatically.
 * Stubs are generated as Java sources in the output directory, compiled in place, and the
 * sources are then deleted so that only .class files remain.
 */
public class CXFStubGeneratorService {

    /**
     * Lambda environment library directory path.
     */
    private static final String LAMBDA_LIB_DIR = "/var/task/lib";

    /**
     * Classpath JAR prefixes required for CXF-based stub compilation.
     * These are the only JARs added to the classpath during Java compilation of generated stubs.
     * For each prefix, one versioned JAR is selected automatically from the lib directory.
     *
     * Scope:
     * - Runtime + frontend + bindings needed for compiling JAX-WS/JAXB annotated stubs
     * - Excludes large groups such as transports-*, wsdl4j-*, spring-* which are not required
     *   by the generated sources themselves.
     *
     */
    private static final String[] CXF_CLASSPATH_JAR_PREFIXES = {
        // Jakarta XML Web Services API (JAX-WS)
        "jakarta.xml.ws-api-",
        // Jakarta JAXB (XML binding)
        "jakarta.xml.bind-api-",
        // Jakarta Annotation API
        "jakarta.annotation-api-",
        // Jakarta Activation (needed by JAXB)
        "jakarta.activation-",
        // JAXB implementation
        "jaxb-core-",
        "jaxb-runtime-",
        "istack-commons-runtime-",
        // Apache CXF core runtime
        "cxf-core-",
        // CXF JAX-WS frontend (needed for JAX-WS annotation support)
        "cxf-rt-frontend-jaxws-",
        "cxf-rt-frontend-simple-",
        // CXF bindings (SOAP binding used by generated stubs)
        "cxf-rt-bindings-soap-"
    };

    /**
     * Base package for all generated SharePoint SOAP stubs.
     * Used for generating package names.
     */
    private static final String SHAREPOINT_STUB_BASE_PACKAGE = "com.microsoft.schemas.sharepoint.soap";

    /**
     * Base path for generated SharePoint SOAP stubs.
     * Corresponds to SHAREPOINT_STUB_BASE_PACKAGE with dots replaced by slashes.
     */
    private static final String SHAREPOINT_STUB_BASE_PATH = "com/microsoft/schemas/sharepoint/soap";

    /**
     * Generate Java SDK stubs from a local WSDL file using Apache CXF's wsdl2java tool programmatically.
     *
     * Process:
     * 1. Generate Java source files from WSDL into the output directory using CXF's wsdl2java tool
     * 2. Compile generated Java files to .class files in the same output directory
     * 3. Delete all generated Java source files
     * 4. Confirm that .class files exist for the service
     *
     * @param localWsdlPath Absolute path to the WSDL file on the file system
     * @param outputDir     Directory where compiled .class files will be stored (with package structure)
     * @param serviceName   Name of the SharePoint service (used in package structure: e.g., com/microsoft/schemas/sharepoint/soap/lists)
     * @return              True if stub generation and compilation was successful, false otherwise
     */
    public static boolean generateStubsFromLocalWsdl(String localWsdlPath, String outputDir, String serviceName) {
        // Every failure path logs an error and returns false, so callers never see an exception
        // from this method.
        try {
            // Parameter validation - check for null and empty
            if (Utils.isNullOrEmptyString(localWsdlPath)) {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: localWsdlPath is null or empty");
                return false;
            }
            if (Utils.isNullOrEmptyString(outputDir)) {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: outputDir is null or empty");
                return false;
            }
            if (Utils.isNullOrEmptyString(serviceName)) {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: serviceName is null or empty");
                return false;
            }

            // Validate serviceName pattern
            if (!isValidServiceName(serviceName)) {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: serviceName contains invalid characters: " + serviceName);
                return false;
            }

            CFLogs.WEBSERVICE_LOG.debug("CXF stub generation: service=" + serviceName + ", wsdl=" + localWsdlPath);

            // Path traversal protection - validate input paths
            if (!isPathSafe(localWsdlPath) || !isPathSafe(outputDir)) {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: Path traversal detected in localWsdlPath or outputDir");
                return false;
            }

            // Validate WSDL file exists
            File wsdlFile = new File(localWsdlPath).getCanonicalFile();
            if (!wsdlFile.exists()) {
                CFLogs.WEBSERVICE_LOG.error("Local WSDL file does not exist: " + localWsdlPath);
                return false;
            }

            // Build CXF wsdl2java arguments for programmatic execution
            // Using -d to generate Java source files, then compile and delete them separately
            List<String> args = new ArrayList<>();
            args.add("-d");
            args.add(outputDir);
            args.add("-p");
            // The package segment is lowercased with Locale.ROOT so that it matches the directory
            // that collectJavaFiles and stubsExist build the same way, independent of the server's
            // default locale. For example, "Lists" becomes
            // com.microsoft.schemas.sharepoint.soap.lists, and the files are written under
            // com/microsoft/schemas/sharepoint/soap/lists.
            args.add(SHAREPOINT_STUB_BASE_PACKAGE + "." + serviceName.toLowerCase(Locale.ROOT));
            args.add("-frontend");
            args.add("jaxws");
            args.add("-client");
            args.add("-autoNameResolution");
            args.add(localWsdlPath);

            String[] argsArray = args.toArray(new String[0]);

            // An exception thrown inside run reaches the outer catch wrapped in
            // PrivilegedActionException, so a wsdl2java failure makes this method return false.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    // Call CXF's wsdl2java tool programmatically to generate Java sources.
                    ToolContext context = new ToolContext();
                    // The -client option also generates a client class, and -autoNameResolution
                    // lets wsdl2java rename clashing generated names instead of failing.
                    WSDLToJava wsdlToJava = new WSDLToJava(argsArray);
                    wsdlToJava.run(context);

                    return null;
                }
            });

            CFLogs.WEBSERVICE_LOG.debug("Java source generation completed for: " + serviceName);
            // Collect all generated Java files first — these are the compilation sources
            List<File> javaFiles = collectJavaFiles(outputDir, serviceName);

            // Compile — generates .class files in-place, sitting alongside the .java files
            boolean compiled = compileGeneratedStubs(outputDir, serviceName, javaFiles);
            if (!compiled) {
                CFLogs.WEBSERVICE_LOG.error("Compilation failed for: " + serviceName);
                return false; // .java files are left in place on compilation failure
            }
            CFLogs.WEBSERVICE_LOG.debug("Compilation successful for: " + serviceName);

            // Delete .java sources now that compilation succeeded.
            deleteJavaFiles(javaFiles);
            CFLogs.WEBSERVICE_LOG.debug("Java source files deleted for: " + serviceName);

            // Confirm .class files exist
            boolean success = stubsExist(outputDir, serviceName);

            if (success) {
                CFLogs.WEBSERVICE_LOG.info("CXF stub generation successful for: " + serviceName);
            } else {
                CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed - no stubs found for: " + serviceName);
            }

            return success;

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("CXF stub generation failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Compiles the generated Java stubs into .class files.
     * The generated .java files are already present alongside where the .class files
     * will be written — no temp directory needed.
     *
     * @param outputDir   Directory containing generated .java files and destination for .class files
     * @param serviceName Name of the SharePoint service
     * @param javaFiles   List of generated .java source files to compile
     * @return True if compilation was successful
     * @throws Exception if the compiler setup or file manager fails
     */
    private static boolean compileGeneratedStubs(String outputDir, String serviceName,
            List<File> javaFiles) throws Exception {


        // An empty list means wsdl2java produced nothing under the service package, and that is
        // treated as a compilation failure.
        if (javaFiles.isEmpty()) {
            CFLogs.WEBSERVICE_LOG.error("No Java files found to compile for: " + serviceName);
            return false;
        }

        CFLogs.WEBSERVICE_LOG.debug("Found " + javaFiles.size() + " Java files to compile for: " + serviceName);

        // Get the Java compiler
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // This is null when the runtime provides no system compiler, and stubs cannot be built
        // without one.
        if (compiler == null) {
            CFLogs.WEBSERVICE_LOG.error("Java compiler not available");
            return false;
        }

        // Create a diagnostic collector to capture compiler errors and warnings
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {

            // Get compilation units from Java files
            Iterable<? extends JavaFileObject> compilationUnits =
                fileManager.getJavaFileObjectsFromFiles(javaFiles);

            // Prepare compiler options
            List<String> optionList = new ArrayList<>();
            // Build classpath using only the CXF JAR prefixes required for stub compilation.
            String cpList;
            // In a Lambda environment, the JARs are read from the fixed task lib directory instead
            // of the runtime service lib directory.
            if (ServerlessUtil.isLambdaEnv()) {
                cpList = buildWhitelistClassPath(LAMBDA_LIB_DIR);
            } else {
                String libDir = ServiceFactory.getRuntimeService().getLibDir();
                cpList = buildWhitelistClassPath(libDir);
            }
            // cpList is an empty string when the lib directory is missing or no prefix matched.
            // The stubs are then compiled without the JAX-WS and JAXB APIs.
            optionList.addAll(Arrays.asList("-classpath", cpList));
            // The -parameters option keeps method parameter names in the generated class files.
            optionList.add("-parameters");
            // javac writes each class under its package path below outputDir. Because the
            // generated package matches the source directory, the .class files land next to the
            // .java files and inside the directory that stubsExist checks.
            optionList.addAll(Arrays.asList("-d", outputDir)); // Output class files directly alongside sources

            // Create compilation task
            JavaCompiler.CompilationTask task = compiler.getTask(
                null,
                fileManager,
                diagnostics,
                optionList,
                null,
                compilationUnits
            );

            // Execute compilation
            boolean success = task.call();

            // Log compilation errors if any
            if (!success) {
                // Only ERROR diagnostics are logged, and warnings are dropped. The collector is
                // read only when compilation fails.
                List<Diagnostic<? extends JavaFileObject>> errors = diagnostics.getDiagnostics();
                for (Diagnostic<? extends JavaFileObject> diagnostic : errors) {
                    if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                        CFLogs.WEBSERVICE_LOG.error("Compilation error: " + diagnostic.toString());
                    }
                }
            }

            return success;
        }
    }

    /**
     * Builds a classpath string from only the CXF JAR prefixes required for stub compilation.
     *
     * <p>For each prefix in {@link #CXF_CLASSPATH_JAR_PREFIXES}, scans {@code libDir} for all filenames
     * that match BOTH conditions:
     * <ol>
     *   <li>Name starts with the given prefix (identifies the artifact)</li>
     *   <li>The character immediately after the prefix is a digit (confirms it is followed by a version,
     *       e.g. {@code 3.1.3.jar}, not some other artifact that merely shares the prefix string)</li>
     * </ol>
     * When multiple JARs match the same prefix (e.g., during an upgrade where both old and new
     * versions remain on disk), the <em>lexicographically largest</em> filename is selected. This
     * approximates "newest version" for semantic versioning and ensures only one JAR per artifact
     * is ever included — regardless of which version string appears first in {@code io.File.listFiles()}.
     *
     * @param libDir Absolute path to the server lib directory
     * @return       Classpath string containing only the required JARs
     */
    private static String buildWhitelistClassPath(String libDir) {
        StringBuilder sb = new StringBuilder();
        // Every chosen JAR is followed by this separator, including the last one. For example, two
        // JARs on Unix give "/lib/a-1.jar:/lib/b-2.jar:".
        String pathSeparator = System.getProperty("path.separator");
        File dir = new File(libDir);

        if (!dir.exists() || !dir.isDirectory()) {
            CFLogs.WEBSERVICE_LOG.error("CXF classpath builder: lib directory does not exist: " + libDir);
            return sb.toString();
        }

        // listFiles returns null rather than an empty array when the directory cannot be read.
        File[] allJars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (allJars == null) {
            CFLogs.WEBSERVICE_LOG.error("CXF classpath builder: could not list JARs in " + libDir);
            return sb.toString();
        }

        // For each prefix, find the JAR with the largest filename.
        // The version follows the prefix (e.g. "3.1.3.jar"), so lexicographic comparison
        // approximates newest-version ordering without a semantic version parser.
        // The digit-after-prefix check ensures we only match real versioned artifacts
        // (e.g. "jaxb-core-3.1.3.jar") and never a longer artifact name that happens to
        // start with that prefix (e.g. a hypothetical "jaxb-core-archive-...").
        for (String prefix : CXF_CLASSPATH_JAR_PREFIXES) {
            List<File> candidates = new ArrayList<>();
            for (File jar : allJars) {
                String name = jar.getName();
                // The length check keeps charAt in range. The digit check separates artifacts that
                // share a prefix: "jakarta.activation-2.0.1.jar" matches "jakarta.activation-",
                // but "jakarta.activation-api-2.1.0.jar" does not, because 'a' follows the prefix.
                if (name.startsWith(prefix) && name.length() > prefix.length() &&
                        Character.isDigit(name.charAt(prefix.length()))) {
                    candidates.add(jar);
                }
            }

            if (candidates.isEmpty()) {
                CFLogs.WEBSERVICE_LOG.error(
                    "CXF classpath builder: no JAR found matching prefix '" + prefix + "' in " + libDir);
                continue; // missing one JAR doesn't block adding the rest
            }

            // Select the JAR with the largest filename (approximates newest semantic version)
            candidates.sort(Comparator.comparing(File::getName).reversed());
            File chosen = candidates.get(0);
            sb.append(chosen.getAbsolutePath()).append(pathSeparator);

            if (candidates.size() > 1) {
                CFLogs.WEBSERVICE_LOG.warn("CXF classpath builder: multiple JARs match prefix '" + prefix
                    + "' in " + libDir + ", using: " + chosen.getName());
            }
        }

        return sb.toString();
    }

    /**
     * Collects all generated .java files from the stub generation output directory.
     * Only collects .java files — empty parent directories are left in place as they
     * are part of the structured package output.
     *
     * @param outputDir   Base output directory containing generated .java files
     * @param serviceName Name of the SharePoint service
     * @return List of collected .java files
     */
    private static List<File> collectJavaFiles(String outputDir, String serviceName) {
        List<File> javaFiles = new ArrayList<>();
        // Generated .java files are in the com/microsoft/schemas/sharepoint/soap/{serviceName}/ directory
        Path baseDir = Paths.get(outputDir, SHAREPOINT_STUB_BASE_PATH, serviceName.toLowerCase(Locale.ROOT));

        if (Files.exists(baseDir) && Files.isDirectory(baseDir)) {
            try (Stream<Path> stream = Files.walk(baseDir)) {
                stream.filter(Files::isRegularFile)
                      .filter(path -> path.toString().endsWith(".java"))
                      .map(Path::toFile)
                      .forEach(javaFiles::add);
            } catch (IOException e) {
                CFLogs.WEBSERVICE_LOG.warn("Error collecting Java files from: " + baseDir, e);
            }
        }

        return javaFiles;
    }

    /**
     * Deletes all Java source files from the collected list
     */
    private static void deleteJavaFiles(List<File> javaFiles) {
        for (File javaFile : javaFiles) {
            boolean deleted = javaFile.delete();
            // A false result for a file that no longer exists is not reported.
            if (!deleted && javaFile.exists()) {
                CFLogs.WEBSERVICE_LOG.warn(
                    "Failed to delete Java source file: " + javaFile.getAbsolutePath());
            }
        }
    }

    /**
     * Returns true if .class files were successfully generated in outputDir for serviceName.
     *
     * @param outputDir Base output directory
     * @param serviceName Name of the SharePoint service
     * @return True if class files exist, false otherwise
     */
    private static boolean stubsExist(String outputDir, String serviceName) {
        Path baseDir = Paths.get(outputDir, SHAREPOINT_STUB_BASE_PATH, serviceName.toLowerCase(Locale.ROOT));

        if (!Files.exists(baseDir) || !Files.isDirectory(baseDir)) {
            return false;
        }

        // An I/O error while counting yields 0, which makes stubsExist report that no stubs were
        // found.
        long foundClassFiles = countClassFiles(baseDir);
        return foundClassFiles > 0;
    }

    /**
     * Counts .class files in the given directory and its subdirectories
     */
    private static long countClassFiles(Path startDir) {
        if (startDir == null) {
            return 0;
        }

        try {
            try (Stream<Path> stream = Files.walk(startDir)) {
                return stream.filter(Files::isRegularFile)
                          .filter(path -> path.toString().endsWith(".class"))
                          .count();
            }
        } catch (IOException e) {
            CFLogs.WEBSERVICE_LOG.warn("Error counting class files in: " + startDir, e);
            return 0;
        }
    }

    /**
     * Validates that a file path is safe from path traversal attacks.
     * Checks for ".." patterns and symlinks, and allows absolute paths.
     *
     * Security requirements:
     * - Rejects paths containing ".." (path traversal)
     * - Rejects paths whose canonical form differs from the absolute form (e.g. symlinks)
     * - Allows absolute paths
     *
     * @param path File path to validate
     * @return True if the path is safe, false otherwise
     */
    private static boolean isPathSafe(String path) {
        if (Utils.isNullOrEmptyString(path)) {
            return false;
        }

        try {
            // Check for path traversal patterns (..)
            if (path.contains("..")) {
                CFLogs.WEBSERVICE_LOG.warn("Path traversal pattern detected in path: " + path);
                return false;
            }

            // Canonicalize the path to resolve symlinks and normalize
            File file = new File(path);
            // Canonical and absolute forms differ when the path passes through a symlink or
            // contains "." segments. For example, "/tmp/./a.wsdl" keeps "./" in its absolute form
            // but not in its canonical form, so it is rejected. A relative path is resolved
            // against the working directory in both forms.
            String canonicalPath = file.getCanonicalPath();
            String absolutePath = file.getAbsolutePath();

            // Normalize both paths for consistent comparison across platforms (Windows/Unix)
            // This handles cases where canonicalPath might have different separators than absolutePath
            String normalizedCanonical = canonicalPath.replace("/", File.separator).replace("\\", File.separator);
            String normalizedAbsolute = absolutePath.replace("/", File.separator).replace("\\", File.separator);

            // If canonical and absolute paths differ, a symlink or traversal may be involved
            if (!normalizedCanonical.equalsIgnoreCase(normalizedAbsolute)) {
                CFLogs.WEBSERVICE_LOG.warn("Path normalization mismatch detected (possible symlink or traversal) - " +
                    "canonical: " + canonicalPath + ", absolute: " + absolutePath);
                return false;
            }

            return true;

        } catch (IOException e) {
            CFLogs.WEBSERVICE_LOG.warn("Failed to validate path safety: " + path, e);
            return false;
        }
    }

    /**
     * Validates that a service name matches the expected pattern (letters, digits and underscores,
     * starting with a letter).
     *
     * @param serviceName Service name to validate
     * @return True if service name is valid, false otherwise
     */
    private static boolean isValidServiceName(String serviceName) {
        // This repeats the caller's null and empty check so the method also holds when called on
        // its own.
        if (Utils.isNullOrEmptyString(serviceName)) {
            return false;
        }
        // Allow alphanumeric, underscores, and must start with letter
        return serviceName.matches("^[a-zA-Z][a-zA-Z0-9_]*$");
    }

}
