/*
 * Stores a call's arguments as an ordered list of Variable slots, each keyed by parameter name or
 * by its 1-based position. A lookup by name tries a case-insensitive key match first, then treats
 * an all-digit name as a position, so "2" reaches the second slot whatever it is named. Unbinding
 * resets a slot instead of removing it, which keeps later positions unchanged. getNames lists only
 * the defined slots.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ARGUMENTS scope of a function call: the arguments in order, each reachable by name and by
 * position (1-based as a key, 0-based through get(int)). A declared parameter that was not passed
 * has an undefined slot, so a default can be put in its place.
 */
public class ArgumentCollection extends Scope
{
    private static final long serialVersionUID = 1L;

    final List<Variable> slots = new ArrayList<Variable>();

    /** Set for the arguments of a named call. */
    boolean named;

    public ArgumentCollection()
    {
    }

    /**
     * The named arguments of a call: names[i] names values[i].
     */
    public ArgumentCollection(Object[] names, Object[] values)
    {
        for (int i = 0; i < names.length; i++) {
            // Repeated names, compared without case, land in one slot, so the last value wins.
            slot(String.valueOf(names[i])).set(values[i]);
        }
    }

    /**
     * The value of the argument at the 0-based index, or null.
     */
    public Object get(int index)
    {
        return index < slots.size() ? slots.get(index).getValue() : null;
    }

    /**
     * The slot of the argument at the 0-based index; missing positions get slots named by their
     * 1-based number.
     */
    public synchronized Variable getVariable(int index)
    {
        // Pads with slots named by their position: with one slot, index 3 adds slots "2", "3" and
        // "4".
        while (slots.size() <= index) {
            slots.add(new Variable(String.valueOf(slots.size() + 1)));
        }
        return slots.get(index);
    }

    /**
     * The slot of name (a parameter name, or a 1-based position), added when missing.
     */
    synchronized Variable slot(String name)
    {
        Variable v = find(name);
        if (v == null) {
            v = new Variable(name);
            slots.add(v);
        }
        return v;
    }

    private Variable find(String name)
    {
        for (int i = 0; i < slots.size(); i++) {
            Variable v = slots.get(i);
            if (name.equalsIgnoreCase((String) v.getKey())) {
                return v;
            }
        }
        int pos = position(name);
        return pos >= 1 && pos <= slots.size() ? slots.get(pos - 1) : null;
    }

    private static int position(String name)
    {
        // More than nine digits is refused so Integer.parseInt cannot overflow. "0" parses to 0
        // and then matches no slot.
        if (name.length() == 0 || name.length() > 9) {
            return -1;
        }
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(name);
    }

    protected Object resolveName(String name)
    {
        Variable v = find(name);
        return v == null ? null : v.getValue();
    }

    protected boolean containsName(String name)
    {
        Variable v = find(name);
        // find can return a slot created by getVariable or emptied by unbindName, so whether it is
        // defined is checked as well.
        return v != null && v.isDefined();
    }

    protected void bindName(String name, Object value)
    {
        slot(name).set(value);
    }

    protected void unbindName(String name)
    {
        Variable v = find(name);
        if (v != null) {
            v.reset();
        }
    }

    protected synchronized Iterator getNames()
    {
        List names = new ArrayList();
        for (int i = 0; i < slots.size(); i++) {
            Variable v = slots.get(i);
            if (v.isDefined()) {
                names.add(v.getKey());
            }
        }
        return names.iterator();
    }
}
