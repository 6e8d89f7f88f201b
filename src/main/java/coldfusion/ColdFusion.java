/*
 * Prints a single line: the name, the dotted version, then the build date in parentheses. Any
 * arguments are ignored.
 */
package coldfusion;

/**
 * The engine's command-line entry: prints the product name, version and build date that the
 * build's bundles (coldfusion/ColdFusion.properties, build.properties, Version.properties) hold.
 */
public class ColdFusion
{
    public static void main(String[] args)
    {
        System.out.println(Version.getProductName() + " " + Version.getVersionStringWithDotSeparator()
                + " (built " + Version.getBuildDate() + ")");
    }
}
