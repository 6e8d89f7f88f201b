/*
 * A case-insensitive key: the hash is computed once from the lower-cased name, and equals compares
 * without regard to case, so names that differ only in case land in the same bucket and match.
 * getInstance builds a new Key on every call, so keys match by equality, never by identity.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A struct key that compares and hashes without regard to case. Its key string is the name as it
 * was first given; Key.getInstance("Name") and Key.getInstance("NAME") are equal.
 */
public class Key implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Keys of the metadata structs of components and functions. */
    public static final Key NAME = getInstance("NAME");
    public static final Key TYPE = getInstance("TYPE");
    public static final Key DEFAULT = getInstance("DEFAULT");
    public static final Key PARAMETERS = getInstance("PARAMETERS");
    public static final Key PROPERTIES = getInstance("PROPERTIES");
    public static final Key PROPERTY_STRUCT = getInstance("PROPERTYSTRUCT");
    /** Names a function binds in its local scope on entry. */
    public static final Key THIS = getInstance("THIS");
    public static final Key ARGUMENTS = getInstance("ARGUMENTS");

    private final String keyString;
    private final int hash;

    protected Key(String keyString)
    {
        // A null name is refused here so that hashing and equals never meet null.
        if (keyString == null)
            throw new NullPointerException("key");
        this.keyString = keyString;
        // Root-locale lower-casing gives "Name" and "NAME" the same hash on every default locale.
        this.hash = keyString.toLowerCase(Locale.ROOT).hashCode();
    }

    public static Key getInstance(String keyString)
    {
        return new Key(keyString);
    }

    public String getKeyString()
    {
        return keyString;
    }

    public int hashCode()
    {
        return hash;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // The cached hashes are compared first, which rules most keys out before the
        // case-insensitive string comparison.
        return o instanceof Key && hash == ((Key) o).hash
                && keyString.equalsIgnoreCase(((Key) o).keyString);
    }

    public String toString()
    {
        return keyString;
    }
}
