/*
 * Raised when application variables are used by an application that has no name; it carries no
 * data.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * The application scope cannot be used: the application has no name.
 *
 * Give the application a name (this.name in Application.cfc) to use application variables.
 */
public class UnnamedApplicationException extends ApplicationException
{
    public UnnamedApplicationException()
    {
    }
}
