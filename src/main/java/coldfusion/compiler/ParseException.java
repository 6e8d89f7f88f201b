/*
 * The exception of the parser and the later translator passes: the constructors and setStartToken
 * set errorToken and copy its line and column, and wrap turns any error found at a node into one
 * of these with a position. getMessage builds a text from the wrapped error or the position when
 * no message is given, and caches it in msg. setStartToken clears that cache so a moved error
 * reports its new place, while a message passed to the constructor survives.
 */
package coldfusion.compiler;

/**
 * Thrown when the parser meets a token that the CFML grammar does not allow where it stands, and
 * by the later passes of the translator for errors they find at a node. It knows the page file,
 * the error token and a snippet of the page's text on the error line; one that wraps another
 * error has that error's message as its detail.
 *
 * @message Invalid CFML construct found on line {line} at column {column}.
 */
public class ParseException extends AbstractParseException
{
    /** The last token that was parsed successfully before errorToken (JavaCC's currentToken). */
    public Token currentToken;

    /** Line and column of the error token; 0 when it is not known. */
    public int line;
    public int column;

    /** The text of the page on the error line. */
    private String snippet;

    /** True when msg holds the message given to the constructor, which a move keeps. */
    private boolean msgGiven;

    public ParseException()
    {
    }

    public ParseException(String message)
    {
        msg = message;
        msgGiven = true;
    }

    public ParseException(Token errorToken)
    {
        super(errorToken);
        setPosition(errorToken);
    }

    /**
     * The form the generated parser uses: currentToken is the last token consumed, and the error is
     * at the token after it. The expected sequences and token images are not kept; the message
     * names the line and column.
     */
    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
    {
        this.currentToken = currentToken;
        // At the end of input currentToken has no next, so the error is placed on currentToken
        // itself.
        this.errorToken = (currentToken != null && currentToken.next != null) ? currentToken.next : currentToken;
        setPosition(errorToken);
    }

    protected ParseException(Throwable rootCause)
    {
        super(rootCause);
        // The wrapped error's message becomes the detail; it is null when that error has no
        // message.
        detail = rootCause.getMessage();
    }

    private void setPosition(Token t)
    {
        if (t != null) {
            line = t.beginLine;
            column = t.beginColumn;
        }
    }

    /**
     * Moves the error to the given token, e.g. the name of the tag the error belongs to.
     */
    public void setStartToken(Token t)
    {
        errorToken = t;
        setPosition(t);
        // A message built by getMessage is cached in msg; clearing it makes the next call rebuild
        // it for the new position.
        if (!msgGiven)
            msg = null;
    }

    public int getLine()
    {
        return line;
    }

    public int getColumn()
    {
        return column;
    }

    public void setSnippet(String snippet)
    {
        this.snippet = snippet;
    }

    public String getSnippet()
    {
        return snippet;
    }

    /**
     * The message from the bundle, or when there is none, the message of the error this one wraps,
     * or the plain position message.
     */
    @Override
    public String getMessage()
    {
        String m = super.getMessage();
        if (m == null || m.length() == 0) {
            Throwable cause = getRootCause();
            String position = "Invalid CFML construct found on line " + line + " at column " + column + ".";
            if (cause != null && cause.getMessage() != null && cause.getMessage().length() > 0)
                m = cause.getMessage() + (line > 0 ? " " + position : "");
            else if (errorToken != null && errorToken.image != null && errorToken.kind != 0)
                m = position + " Found \"" + errorToken.image + "\".";
            else
                m = position;
            msg = m;
        }
        return m;
    }

    /**
     * Makes a ParseException of an error found at node n: a ParseException is returned as it is,
     * given the node's start token when it has no error token; any other error is wrapped.
     */
    public static ParseException wrap(Throwable t, Node n)
    {
        return wrap(t, n, n != null ? n.getStartToken() : null);
    }

    public static ParseException wrap(Throwable t, Node n, Token at)
    {
        ParseException pex;
        if (t instanceof ParseException) {
            pex = (ParseException) t;
        } else {
            pex = new ParseException(t);
            // The wrapped error's own token takes precedence over the node's token.
            if (t instanceof AbstractParseException && ((AbstractParseException) t).errorToken != null)
                at = ((AbstractParseException) t).errorToken;
        }
        // An existing error token is never replaced, so a position set earlier is kept when the
        // same exception passes through wrap again.
        if (pex.errorToken == null && at != null)
            pex.setStartToken(at);
        return pex;
    }
}
