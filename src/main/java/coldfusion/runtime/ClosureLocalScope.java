/*
 * Gives each call of a closure its own local variables while letting it read and change those of
 * the function call that defined it. Each lookup, assignment and getVar checks this scope first,
 * then the parent local scope, then the parent's ARGUMENTS collection. A name is shadowed only
 * once it exists here.
 */
package coldfusion.runtime;

import java.util.Map;

/**
 * The local scope of one call of a closure that was defined inside a function: names it does not
 * hold itself are read from, and assigned in, the defining call's local scope or its arguments,
 * so the closure keeps that call's scopes alive and shares them.
 */
public class ClosureLocalScope extends LocalScope
{
    private static final long serialVersionUID = 1L;

    private final LocalScope parentScope;

    public ClosureLocalScope(LocalScope parentScope)
    {
        this.parentScope = parentScope;
    }

    /**
     * The defining call's scope holding name: its local scope (which for a closure defined in a
     * closure reaches further out), then its arguments; null when neither has it.
     */
    private Map outer(String name)
    {
        if (parentScope.containsKey(name)) {
            return parentScope;
        }
        Object args = parentScope.get("ARGUMENTS");
        // The arguments are found through the parent's ARGUMENTS entry and are used only when that
        // entry is an ArgumentCollection holding the name.
        if (args instanceof ArgumentCollection && ((ArgumentCollection) args).containsKey(name)) {
            return (ArgumentCollection) args;
        }
        return null;
    }

    protected Object resolveName(String name)
    {
        Map outer = super.containsName(name) ? null : outer(name);
        return outer == null ? super.resolveName(name) : outer.get(name);
    }

    protected boolean containsName(String name)
    {
        return super.containsName(name) || outer(name) != null;
    }

    protected void bindName(String name, Object value)
    {
        // A name already held here, or known to neither outer scope, is set here. Otherwise the
        // assignment changes the parent's variable, so count = count + 1 updates the defining
        // call's count.
        Map outer = super.containsName(name) ? null : outer(name);
        if (outer != null) {
            outer.put(name, value);
        } else {
            super.bindName(name, value);
        }
    }

    public Variable getVar(Object name)
    {
        Variable v = super.getVar(name);
        if ((v == null || !v.isDefined()) && name != null) {
            Map outer = outer(String.valueOf(name));
            if (outer instanceof LocalScope) {
                // Returning the parent's own Variable or argument slot makes writes through it
                // land in the defining call's scopes.
                return ((LocalScope) outer).getVar(name);
            }
            if (outer instanceof ArgumentCollection) {
                return ((ArgumentCollection) outer).slot(String.valueOf(name));
            }
        }
        return v;
    }
}
