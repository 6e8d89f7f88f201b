/*
 * Defines access modifiers as single, distinct bits so they can be packed with other flags in one
 * int. valueOf turns a keyword into its bit, getModifier extracts the bit from a packed value, and
 * isValidAccessModifier accepts exactly one bit.
 */
package coldfusion.compiler;

/**
 * Access modifiers of component members (private, package, public, remote) as bit values. A
 * packed static-variable declaration keeps the modifier in the bits above the implicit and final
 * flags of coldfusion.runtime.Variable (1 and 2).
 */
public final class AccessModifier
{
    public static final int PRIVATE = 4;
    public static final int PACKAGE = 8;
    public static final int PUBLIC = 16;
    public static final int REMOTE = 32;

    private static final int ALL = PRIVATE | PACKAGE | PUBLIC | REMOTE;

    private AccessModifier()
    {
    }

    public static boolean isValidAccessModifier(int modifier)
    {
        // Exactly one bit is valid; a combination such as PRIVATE | PUBLIC (20) is not.
        return modifier == PRIVATE || modifier == PACKAGE || modifier == PUBLIC || modifier == REMOTE;
    }

    /**
     * The modifier part of a packed declaration; public when none is set.
     */
    public static int getModifier(int packed)
    {
        int modifier = packed & ALL;
        // Falls back to public when no modifier bit or several are set: 4 | 1 gives PRIVATE, while
        // 1 alone gives PUBLIC.
        return isValidAccessModifier(modifier) ? modifier : PUBLIC;
    }

    /**
     * The modifier named by a CFML access keyword, e.g. "private"; -1 for other words.
     */
    public static int valueOf(String name)
    {
        if (name == null)
            return -1;
        // Case and surrounding spaces are ignored, so " Private " gives 4.
        switch (name.trim().toUpperCase()) {
            case "PRIVATE":
                return PRIVATE;
            case "PACKAGE":
                return PACKAGE;
            case "PUBLIC":
                return PUBLIC;
            case "REMOTE":
                return REMOTE;
            default:
                return -1;
        }
    }
}
