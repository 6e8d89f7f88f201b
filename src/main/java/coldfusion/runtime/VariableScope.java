/*
 * Keeps one Variable slot per name in a synchronized, insertion-ordered map keyed by the English
 * upper-cased name. bindInternal finds or creates a slot, bind and bindName set its value, and
 * unbindName resets the slot rather than removing it. Because slots persist, containsName and
 * getNames check isDefined, while getVar also returns undefined slots. Steps that read and then
 * write the map, or iterate it, lock on the map itself.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The VARIABLES scope of a page or component: one Variable slot per name, names matched without
 * regard to case. A page binds each of its variables once and then reads and writes the slot; a
 * removed variable keeps its slot, undefined, so that a bound page still sees it set again.
 */
public class VariableScope extends Scope
{
    private static final long serialVersionUID = 1L;

    /** slots by upper-case name, in the order they were bound */
    protected final Map<String, Variable> table = Collections.synchronizedMap(new LinkedHashMap<String, Variable>());

    public VariableScope()
    {
    }

    static String upper(Object name)
    {
        return String.valueOf(name).toUpperCase(Locale.ENGLISH);
    }

    /**
     * The slot of name, created undefined when there is none.
     */
    public Variable bindInternal(String name)
    {
        String key = upper(name);
        // Get and put share one lock, or two threads binding the same name could each create a
        // slot and one slot would be lost.
        synchronized (table) {
            Variable v = table.get(key);
            if (v == null) {
                // Later binds with other casing reuse this slot, since the key is upper-cased.
                v = new Variable(name);
                table.put(key, v);
            }
            return v;
        }
    }

    /**
     * The slot of name, marked final: it accepts one assignment.
     */
    public Variable bindInternal_Final(String name)
    {
        Variable v = bindInternal(name);
        // The mark lands on the shared slot, so an earlier caller holding this same Variable sees
        // it final too.
        v.markFinal();
        return v;
    }

    public void bind(String name, Object value)
    {
        bindInternal(name).set(value);
    }

    /**
     * The slot of name, defined or not, or null when the name was never bound.
     */
    public Variable getVar(Object name)
    {
        // A null name gives null here, whereas resolveName would look up the key "null".
        return name == null ? null : table.get(upper(name));
    }

    protected Object resolveName(String name)
    {
        Variable v = table.get(upper(name));
        // Unlike containsName this does not check isDefined; what an undefined slot yields is up
        // to its getValue.
        return v == null ? null : v.getValue();
    }

    protected boolean containsName(String name)
    {
        Variable v = table.get(upper(name));
        // A slot left behind by unbindName counts as absent, even though it stays in the table.
        return v != null && v.isDefined();
    }

    protected void bindName(String name, Object value)
    {
        bindInternal(name).set(value);
    }

    protected void bindName_Final(String name, Object value)
    {
        bindInternal_Final(name).set(value);
    }

    protected void unbindName(String name)
    {
        Variable v = table.get(upper(name));
        if (v != null) {
            // Resetting keeps the Variable that bound pages hold, so a later bindName sets the
            // very slot they read; an unknown name is ignored.
            v.reset();
        }
    }

    /**
     * The names of the defined variables, as they were first bound.
     */
    protected Iterator getNames()
    {
        // Names are copied under the lock, because iterating a synchronized map's view without it
        // can fail while another thread binds; the returned iterator then needs no lock.
        List names = new ArrayList();
        synchronized (table) {
            for (Variable v : table.values()) {
                if (v.isDefined()) {
                    names.add(v.getKey());
                }
            }
        }
        return names.iterator();
    }
}
