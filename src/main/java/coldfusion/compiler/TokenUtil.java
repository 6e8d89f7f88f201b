/*
 * Static, non-instantiable helper that makes shallow copies of parser tokens.
 */
package coldfusion.compiler;

/**
 * Helpers for parser tokens.
 */
final class TokenUtil
{
    private TokenUtil()
    {
    }

    /**
     * A new token with the kind, image, position and links of t, so the copy can be renamed
     * without changing the source token. A null token gives an empty token.
     */
    static Token copyToken(Token t)
    {
        Token copy = new Token();
        if (t != null) {
            copy.kind = t.kind;
            copy.image = t.image;
            copy.beginLine = t.beginLine;
            copy.beginColumn = t.beginColumn;
            copy.endLine = t.endLine;
            copy.endColumn = t.endColumn;
            // next and specialToken are shared with the source, not copied, so the copy sits at
            // the same place in the chains while its own image can change.
            copy.next = t.next;
            copy.specialToken = t.specialToken;
        }
        return copy;
    }
}
