/*
 * Declares the security switches and checks. checkPermission signals a refusal by throwing rather
 * than by returning a value. The service also escapes input and gives the passkey settings. For
 * RDS, the enabled switch decides whether the user and password check applies.
 */
package coldfusion.server;

import java.security.Permission;

/**
 * The server's security: sandboxes and the checks that pages go through, and cross-site
 * scripting protection of input.
 */
public interface SecurityService extends Service
{
    boolean isJvmSecurityEnabled();

    boolean isSandboxSecurityEnabled();

    /** Returns when the permission is granted; throws a SecurityException otherwise. */
    void checkPermission(Permission perm);

    /** The string with the patterns of cross-site scripting made harmless. */
    String crossSiteProtectString(String str);

    /** The passkey settings (rpId, rpName, origin, challengeStore, challengeTtl), or null when none are set. */
    java.util.Map getPasskeyConfig();

    /** True when RDS requests must name a user whose password checks. */
    boolean isRdsSecurityEnabled();

    /** True when the RDS user exists and p is its password. */
    boolean checkRDSUserIdPassword(String userId, String p);

    /** The user's record (with its sandbox lists when withSandboxes), or null for an unknown user. */
    coldfusion.security.AuthorizedUser getAuthorizedUser(String u, boolean withSandboxes);
}
