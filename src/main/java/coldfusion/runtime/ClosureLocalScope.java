package coldfusion.runtime;

/**
 * The local scope of one call of a closure that was defined inside a function: names it does not
 * hold itself are read from, and assigned in, the defining call's local scope, so the closure
 * keeps that scope alive and shares it.
 */
public class ClosureLocalScope extends LocalScope
{
    private static final long serialVersionUID = 1L;

    private final LocalScope parentScope;

    public ClosureLocalScope(LocalScope parentScope)
    {
        this.parentScope = parentScope;
    }

    protected Object resolveName(String name)
    {
        if (super.containsName(name) || !parentScope.containsKey(name)) {
            return super.resolveName(name);
        }
        return parentScope.get(name);
    }

    protected boolean containsName(String name)
    {
        return super.containsName(name) || parentScope.containsKey(name);
    }

    protected void bindName(String name, Object value)
    {
        if (!super.containsName(name) && parentScope.containsKey(name)) {
            parentScope.put(name, value);
        } else {
            super.bindName(name, value);
        }
    }

    public Variable getVar(Object name)
    {
        Variable v = super.getVar(name);
        if ((v == null || !v.isDefined()) && parentScope.containsKey(name)) {
            return parentScope.getVar(name);
        }
        return v;
    }
}
