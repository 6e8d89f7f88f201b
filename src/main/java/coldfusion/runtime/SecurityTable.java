/*
 * Immutable record of a signed-in user with a role set ordered by String.CASE_INSENSITIVE_ORDER,
 * so role checks ignore case.
 */
package coldfusion.runtime;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The security state of a signed-in user: the user's name and the roles granted, which match
 * without regard to case.
 */
public class SecurityTable implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String username;
    /**
     * The comparator also merges entries that differ only by case: Admin and ADMIN are kept once.
     */
    private final Set<String> roles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public SecurityTable(String username, Collection<String> roles)
    {
        this.username = username;
        // A null collection leaves the user with no roles.
        if (roles != null)
            this.roles.addAll(roles);
    }

    public String getUsername()
    {
        return username;
    }

    public boolean isUserInRole(String role)
    {
        // The role asked for is trimmed but stored roles are not, so " admin " matches a stored
        // admin, while a stored role with outer spaces never matches.
        return role != null && roles.contains(role.trim());
    }
}
