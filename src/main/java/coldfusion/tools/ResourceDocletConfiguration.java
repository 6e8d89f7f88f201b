/*
 * Holds the doclet's two settings, the output root and the undocumented-exception warning flag,
 * filled either by the option objects or by optionLength and validOptions scanning raw option
 * rows. getOutputdir falls back to "." when no -d was given.
 */
package coldfusion.tools;

import javax.tools.Diagnostic;

import jdk.javadoc.doclet.Reporter;

class ResourceDocletConfiguration {
    // Input parameters
    static final String HELP_PARAM = "-help";
    static final String OUTPUTDIR_PARAM = "-d";
    static final String NODOCSWARNING_PARAM = "-nodocswarning";

    // Data members for output parameters
    String outputdir   = null;
    boolean noDocsWarning = false;

    /**
     * Returns the token count of an option including its name, or 0 when the option is unknown;
     * for example "-d out" gives 2, and -nodocswarning gives 1.
     */
    public int optionLength(String option) {
        if (option.equals(OUTPUTDIR_PARAM)) {
            return 2;
        }
        else if (option.equals(NODOCSWARNING_PARAM)) {
            return 1;
        }
        else if (option.equals(HELP_PARAM)) {
            // -help also prints usage to standard output, then counts as a one-token option.
            System.out.print(
                "Provided by resource doclet:\n" +
                "  " + HELP_PARAM + "                      Display this help message\n" +
                "  " + NODOCSWARNING_PARAM + "             Warn about exceptions that have not been documented\n");
            return 1;
        }
        return 0;
    }
    
    /**
     * Each row holds an option name at index 0 and its argument at index 1. A later -d row
     * overwrites an earlier one.
     */
    public boolean validOptions(String options[][], Reporter reporter) {
        boolean hasError = false;
        for (int i = 0; i < options.length; i++) {
            if (options[i][0].equals(OUTPUTDIR_PARAM)) {
                outputdir = options[i][1];
            }
            if (options[i][0].equals(NODOCSWARNING_PARAM)) {
                noDocsWarning = true;
                reporter.print(Diagnostic.Kind.NOTE, "Warnings enabled about exceptions w/o docs.");
            }
        }
        if (outputdir == null) {
            outputdir = ".";
        }
        return !hasError;
    }

    public boolean getNoDocsWarning() {
        return noDocsWarning;
    }

    /** Without -d, output goes under the current directory. */
    String getOutputdir() {
        return outputdir == null ? "." : outputdir;
    }
}
