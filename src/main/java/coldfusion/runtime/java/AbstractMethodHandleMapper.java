/*
 * The constructor calls the subclass's defineMethodMapping to fill methodMapping, then inverts it
 * into a case-insensitive member-to-function map that getFunctionName reads.
 */
package coldfusion.runtime.java;

import coldfusion.util.CaseInsensitiveMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the built-in function behind each member function of one kind of value: subclasses put
 * built-in function name to member name in methodMapping, and getFunctionName finds the function
 * for a member name, ignoring case.
 */
public abstract class AbstractMethodHandleMapper
{
    protected final Map<String, String> methodMapping = new LinkedHashMap<>();
    private final Map<String, String> functionByMember = new CaseInsensitiveMap();

    protected AbstractMethodHandleMapper() {
        // defineMethodMapping runs from this constructor, before the subclass's own field
        // initializers, so it may fill only methodMapping and must not rely on subclass fields.
        defineMethodMapping();
        for (Map.Entry<String, String> e : methodMapping.entrySet()) {
            // When two functions map to the same member name, including names that differ only in
            // case, the later one in methodMapping's insertion order wins.
            functionByMember.put(e.getValue(), e.getKey());
        }
    }

    public abstract void defineMethodMapping();

    /** The built-in function for member memberName, or null when this kind of value has none. */
    public String getFunctionName(String memberName) {
        return functionByMember.get(memberName);
    }
}
