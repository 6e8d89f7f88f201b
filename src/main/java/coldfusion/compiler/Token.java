/*
 * Plain data holder for one scanned token: public fields hold its kind, text and position, a
 * forward link to the next regular token and a backward link to the special tokens before it.
 * Factory methods build tokens from a kind and optional text.
 */
package coldfusion.compiler;

/**
 * A token of a CFML page, as the cfml40 token manager scans it: its kind (the numbers in
 * cfml40Constants), its text and its place in the page, the next token of the chain, and the
 * special tokens (comments, white space of script) that came before it.
 */
public class Token implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /** The kind of the token, one of the numbers in cfml40Constants. */
    public int kind;

    /** Line and column of the first and of the last character of the token. */
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /** The text of the token. */
    public String image;

    /** The next regular token, or null while it has not been scanned yet. */
    public Token next;

    /**
     * The special token (comment) right before this token, or null. Special tokens are chained
     * backwards through their own specialToken fields.
     */
    public Token specialToken;

    public Token()
    {
    }

    public Token(int kind)
    {
        this(kind, null);
    }

    public Token(int kind, String image)
    {
        this.kind = kind;
        this.image = image;
    }

    /** Tokens carry no value beyond their image. */
    public Object getValue()
    {
        // Always null, so a caller that wants the token's content reads image.
        return null;
    }

    @Override
    public String toString()
    {
        // Returns the raw image, which is null for a token built without text.
        return image;
    }

    public static Token newToken(int ofKind, String image)
    {
        // The factories always return a plain Token, whatever the kind.
        return new Token(ofKind, image);
    }

    public static Token newToken(int ofKind)
    {
        return newToken(ofKind, null);
    }
}
