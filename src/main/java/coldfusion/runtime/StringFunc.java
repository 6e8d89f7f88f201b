package coldfusion.runtime;

/**
 * String built-in functions used by the array functions: Compare, CompareNoCase, LTrim and RTrim.
 */
public final class StringFunc
{
    private StringFunc()
    {
    }

    /**
     * -1, 0 or 1 as s1 sorts before, with or after s2, comparing characters by their codes (in
     * either case when ignoreCase is true).
     */
    public static int compare(String s1, String s2, boolean ignoreCase)
    {
        int c = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        return Integer.signum(c);
    }

    /**
     * s without its leading white space.
     */
    public static String LTrim(String s)
    {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * s without its trailing white space.
     */
    public static String RTrim(String s)
    {
        int i = s.length();
        while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) {
            i--;
        }
        return s.substring(0, i);
    }
}
