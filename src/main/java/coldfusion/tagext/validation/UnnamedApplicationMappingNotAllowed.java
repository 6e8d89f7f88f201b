/*
 * Signals a /CFIDE mapping defined by an unnamed application; it has no fields.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * An application without a name cannot define the mapping /CFIDE.
 */
public class UnnamedApplicationMappingNotAllowed extends ApplicationException
{
    public UnnamedApplicationMappingNotAllowed()
    {
    }
}
