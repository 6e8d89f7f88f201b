/*
 * Saves the scope, the name and the earlier value for each bind, so unbind can put back exactly
 * what the catch block hid; one holder may bind several names, and unbind empties it.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the variable a catch block binds (cfcatch, or the name given in script) for the life of
 * the block: bind sets it in the running function's local scope or the variables scope, and
 * unbind gives the names back the values they had before.
 */
public class TransientVariableHolder
{
    private final NeoPageContext pageContext;
    private final List<Object[]> bound = new ArrayList<Object[]>();

    public TransientVariableHolder(NeoPageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /** Binds name to the caught throwable, seen as a struct of its details. */
    public void bind(String name, Object value)
    {
        Map scope = pageContext.getActiveFunctionLocalScope();
        if (scope == null) {
            scope = pageContext.getVariableScope();
        }
        // A flag is kept as well as the old value so a name that held null can be told apart from
        // one that was absent.
        boolean had = scope.containsKey(name);
        bound.add(new Object[] { scope, name, had ? scope.get(name) : null, Boolean.valueOf(had) });
        scope.put(name, value instanceof Throwable ? new ExceptionScope((Throwable) value) : value);
    }

    public void unbind()
    {
        // Undone newest first, so a name bound twice ends with the value it had before the first
        // bind.
        for (int i = bound.size() - 1; i >= 0; i--) {
            Object[] b = bound.get(i);
            Map scope = (Map) b[0];
            if (((Boolean) b[3]).booleanValue()) {
                scope.put(b[1], b[2]);
            } else {
                scope.remove(b[1]);
            }
        }
        bound.clear();
    }
}
