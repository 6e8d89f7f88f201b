/*
 * A Policy that ignores code source and protection domain and answers every query from one shared
 * Permissions object, so all code runs under the same grants. The collection itself is returned,
 * so later additions to it show through.
 */
package coldfusion.security;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * A policy that grants every code source the same set of permissions, those of the server-wide
 * sandbox.
 */
@SuppressWarnings("removal")
public class BasicPolicy extends Policy {

    private final Permissions granted;

    public BasicPolicy(Permissions granted) {
        this.granted = granted;
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        return granted;
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return granted;
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        return granted.implies(permission);
    }
}
