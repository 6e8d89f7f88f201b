/*
 * Wraps a translator fault in an ApplicationException whose public detail field holds the text
 * form of the cause or of the given object.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

/**
 * Internal compiler error: {detail}.
 *
 * The translator met a state it does not expect (a node, token or value it cannot handle here);
 * this is a fault of the translator rather than of the page.
 */
public class CompilerInternalException extends ApplicationException
{
    public String detail;

    public CompilerInternalException(Throwable cause)
    {
        super(cause);
        // String.valueOf gives the text "null" for a null cause rather than failing.
        detail = String.valueOf(cause);
    }

    public CompilerInternalException(Object detail)
    {
        this.detail = String.valueOf(detail);
    }
}
