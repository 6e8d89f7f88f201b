/*
 * A Key that keeps the name as it was written while still matching without regard to case.
 */
package coldfusion.util;

import java.util.Locale;

/**
 * A key whose name is kept in the case it was written in. It matches other keys without regard to
 * case like any Key; its key string is the upper-case name, and getValue (and toString) give the
 * name as written, which the case-preserving views of a struct show.
 */
public class CaseKey extends Key
{
    private static final long serialVersionUID = 1L;

    private final String value;

    public CaseKey(String value)
    {
        // Root-locale upper-casing gives the same key string on every default locale: "firstName"
        // is stored as "FIRSTNAME", while getValue still returns "firstName".
        super(value.toUpperCase(Locale.ROOT));
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }
}
