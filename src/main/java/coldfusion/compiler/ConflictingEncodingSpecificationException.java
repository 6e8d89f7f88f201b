/*
 * Carries two encoding names: the encoding the page asks for and the one it was read in.
 */
package coldfusion.compiler;

/**
 * The page asks for encoding {desiredEncoding} but was read as {inputEncoding}.
 *
 * The translator reads the page again in the requested encoding unless its encoding was given
 * explicitly (a byte order mark).
 */
public class ConflictingEncodingSpecificationException extends ParseException
{
    public String desiredEncoding;

    public String inputEncoding;

    /**
     * Package-private, so only code of the compiler package can raise it.
     */
    ConflictingEncodingSpecificationException(String desiredEncoding, String inputEncoding)
    {
        this.desiredEncoding = desiredEncoding;
        this.inputEncoding = inputEncoding;
    }
}
