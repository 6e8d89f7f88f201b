/*
 * Keeps one function call's variables as Variable slots in the inherited table, keyed by
 * upper-cased name. Internal names and shared argument slots are put in directly, and clearing
 * resets values without removing any slot.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.Iterator;

/**
 * The LOCAL scope of one function call. Besides the declared local variables it holds the call's
 * ARGUMENTS and THIS, bound by the function on entry; the argument variables are shared with the
 * ARGUMENTS scope, so "x" and "arguments.x" are the same variable.
 */
public class LocalScope extends VariableScope
{
    private static final long serialVersionUID = 1L;

    public LocalScope()
    {
    }

    /**
     * Binds an internal name (ARGUMENTS, THIS) to value and returns its slot.
     */
    public Variable bindInternal(Key key, Object value)
    {
        // The String overload comes from VariableScope; the slot it returns is filled here so the
        // caller gets the bound Variable back.
        Variable v = bindInternal(key.getKeyString());
        v.set(value);
        return v;
    }

    /**
     * Makes an existing slot (an argument) a variable of this scope.
     */
    public void putVariable(Variable v)
    {
        // The same Variable object is now reached from both scopes, so a write through either one
        // is seen by the other.
        table.put(upper(v.getKey()), v);
    }

    /**
     * Clears the local variables; ARGUMENTS and THIS stay.
     */
    public void clearVariables()
    {
        // Runs under the table's monitor; slots are reset rather than removed, so shared argument
        // Variables keep their identity.
        synchronized (table) {
            for (Iterator it = table.values().iterator(); it.hasNext();) {
                Variable v = (Variable) it.next();
                String key = upper(v.getKey());
                if (!key.equals("ARGUMENTS") && !key.equals("THIS")) {
                    v.reset();
                }
            }
        }
    }
}
