/*
 * Checks a candidate name without a parser: it splits the name on dots and requires each part to
 * begin with a start character and go on with start characters or digits.
 */
package coldfusion.runtime;

/**
 * The rules for CFML variable names: a name starts with a letter, an underscore or a dollar sign
 * and goes on with letters, digits, underscores and dollar signs; a dotted name is valid when
 * each of its parts is.
 */
public final class CFVariableLexer
{
    private CFVariableLexer()
    {
    }

    public static boolean isValidVariableName(String name)
    {
        if (name == null || name.length() == 0) {
            return false;
        }
        // The -1 limit keeps empty parts, so "a.", ".a" and "a..b" fail instead of being trimmed.
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0 || !isStart(part.charAt(0))) {
                return false;
            }
            for (int j = 1; j < part.length(); j++) {
                char c = part.charAt(j);
                if (!isStart(c) && !Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isStart(char c)
    {
        // Character.isLetter and isDigit accept letters and digits of any script, not only ASCII.
        return Character.isLetter(c) || c == '_' || c == '$';
    }
}
