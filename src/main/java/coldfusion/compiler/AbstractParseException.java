/*
 * Carries the location of a compile error: the token where it was found, exposed as a line number,
 * and the page file. The page file is set after construction with _setPageFile. Subclasses choose
 * a constructor with a token, a cause or neither, and setStartToken can later move the error to
 * another token.
 */
package coldfusion.compiler;

import coldfusion.runtime.TemplateException;

import java.io.File;

/**
 * The base of the errors found while a page is parsed and translated. It knows the token where
 * the error was found, if any, and the page it is in.
 *
 * @message The CFML page could not be compiled.
 */
public abstract class AbstractParseException extends TemplateException
{
    /** The token where the error was found; null when it is not known. */
    public Token errorToken;

    /** The page being parsed. */
    private File pageFile;

    protected AbstractParseException()
    {
    }

    protected AbstractParseException(Token errorToken)
    {
        this.errorToken = errorToken;
    }

    /**
     * An error built from a cause starts without a token; setStartToken can add one.
     */
    protected AbstractParseException(Throwable rootCause)
    {
        super(rootCause);
    }

    public void _setPageFile(File pageFile)
    {
        this.pageFile = pageFile;
    }

    public File _getPageFile()
    {
        return pageFile;
    }

    public Token _getErrorToken()
    {
        return errorToken;
    }

    /** The line of the error token; 0 when it is not known. */
    public int getLine()
    {
        return errorToken == null ? 0 : errorToken.beginLine;
    }

    /**
     * Moves the error to the given token (e.g. the name of the call the error belongs to).
     */
    public void setStartToken(Token t)
    {
        errorToken = t;
    }
}
