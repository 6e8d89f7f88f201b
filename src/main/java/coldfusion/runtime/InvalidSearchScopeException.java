/*
 * Reports a search scope other than one or all, and keeps the rejected value.
 */
package coldfusion.runtime;

/**
 * The search scope {scope} is not valid. The scope must be one or all.
 */
public class InvalidSearchScopeException extends ExpressionException
{
    public String scope;

    public InvalidSearchScopeException(String scope) {
        this.scope = scope;
    }
}
