/*
 * Implements a javadoc doclet that writes resource bundle properties files for exception and error
 * classes, and holds its options in one static ResourceDocletConfiguration shared by instance and
 * static methods. init stores the reporter and replaces that configuration; javadoc then calls
 * process on the option objects from getSupportedOptions, which write -d and -nodocswarning
 * straight into the static field. run passes the configuration to ResourceDocletProcessor and
 * reports NOTE progress. run turns any exception into an ERROR plus a false result. The static
 * optionLength and validOptions delegate to the same, lazily created, configuration.
 */
package coldfusion.tools;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Doclet to generate resource bundle properties files for exception and error classes from their class comments.
 * e.g. <resources files>.properties
 *
 *  -d is used to set the root of the directory structure where properties files
 *   will be created. The properties files will still have the correct directory
 *   structure (subfolders) defined by the package name; this root will be the start of the
 *   entire structure. Each package name is converted to a subfolder of this parent folder.
 */
public class ResourceDoclet implements Doclet {

    /**
     * Replaced on every init, so option values set before init are lost; the option objects write
     * to this field directly and therefore need init to have run first.
     */
    static ResourceDocletConfiguration configuration;

    /**
     * Set only in init, so run depends on init having been called.
     */
    private Reporter reporter;

    @Override
    public void init(Locale locale, Reporter reportIn) {
        reporter = reportIn;
        configuration = new ResourceDocletConfiguration();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public Set<? extends Doclet.Option> getSupportedOptions() {
        // The -d option takes exactly one argument, the root directory under which package
        // subfolders and properties files are written.
        Doclet.Option outputDirOption = new Doclet.Option() {
            @Override
            public int getArgumentCount() {
                return 1;
            }

            @Override
            public String getDescription() {
                return "Specify the output directory";
            }

            @Override
            public Doclet.Option.Kind getKind() {
                return Doclet.Option.Kind.STANDARD;
            }

            @Override
            public List<String> getNames() {
                return Collections.singletonList("-d");
            }

            @Override
            public String getParameters() {
                return "outputdir";
            }

            @Override
            public boolean process(String option, List<String> arguments) {
                configuration.outputdir = arguments.get(0);
                return true;
            }
        };

        // The -nodocswarning flag takes no argument; when set, the processor prints one warning
        // per undocumented exception instead of a single summary warning.
        Doclet.Option noDocsWarningOption = new Doclet.Option() {
            @Override
            public int getArgumentCount() {
                return 0;
            }

            @Override
            public String getDescription() {
                return "Enable warnings about exceptions that have not been documented";
            }

            @Override
            public Doclet.Option.Kind getKind() {
                return Doclet.Option.Kind.STANDARD;
            }

            @Override
            public List<String> getNames() {
                return Collections.singletonList("-nodocswarning");
            }

            @Override
            public String getParameters() {
                return null;
            }

            @Override
            public boolean process(String option, List<String> arguments) {
                configuration.noDocsWarning = true;
                return true;
            }
        };

        // A new set is built on each call, holding both option objects.
        return new HashSet<>(Arrays.asList(
                outputDirOption,
                noDocsWarningOption
        ));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latest();
    }

    @Override
    public boolean run(DocletEnvironment environment) {
        reporter.print(Diagnostic.Kind.NOTE, "Generating exception resources...");
        try {
            ResourceDocletProcessor processor = new ResourceDocletProcessor(configuration());
            processor.process(environment, reporter);
        }
        catch (IOException ex) {
            reporter.print(Diagnostic.Kind.ERROR, ex.toString());
            reporter.print(Diagnostic.Kind.NOTE, "Resources not created; I/O errors occurred.");
            return false;
        }
        catch (Exception e) {
            reporter.print(Diagnostic.Kind.ERROR, e.toString());
            reporter.print(Diagnostic.Kind.NOTE, "Tag library descriptor not created; errors occurred.");
            return false;
        }
        reporter.print(Diagnostic.Kind.NOTE, "Resources created.");
        return true;
    }

    /**
     * Check for valid options, returning 0 or the number of arguments for valid options
     */
    public static int optionLength(String option) {
        return configuration().optionLength(option);
    }

    public static boolean validOptions(String[][] options, Reporter reporter) {
        return configuration().validOptions(options, reporter);
    }

    /**
     * Lazy creation lets the static entry points work even when init has not yet run.
     */
    static ResourceDocletConfiguration configuration() {
        if (configuration == null) {
            configuration = new ResourceDocletConfiguration();
        }
        return configuration;
    }

}
