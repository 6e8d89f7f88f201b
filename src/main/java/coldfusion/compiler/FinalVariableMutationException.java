/*
 * An application error that names the final variable a page tried to assign again.
 */
package coldfusion.compiler;

import coldfusion.runtime.ApplicationException;

/**
 * Cannot modify the final variable {name}.
 *
 * A variable declared final accepts only the assignment of its declaration.
 */
public class FinalVariableMutationException extends ApplicationException
{
    public String name;

    public FinalVariableMutationException(String name)
    {
        this.name = name;
    }
}
