/*
 * Gives implicit accessors a shorter run path. The full runFunction drops the local scope and
 * passes only the instance, page and arguments to the subclass.
 */
package coldfusion.runtime;

/**
 * A function that a component gets without declaring it: the getter or setter of a property
 * with accessors. It runs without arguments processing or a local scope of its own.
 */
public abstract class ImplicitUDFMethod extends UDFMethod
{
    private static final long serialVersionUID = 1L;

    protected abstract Object runFunction(Object instance, CFPage page, ArgumentCollection args);

    protected Object runFunction(LocalScope localScope, Object instance, CFPage parentPage, ArgumentCollection args)
    {
        return runFunction(instance, parentPage, args);
    }
}
