/*
 * The fixed permissions that object-creation checks test against, and the accessor for the
 * administrator cookie suffix.
 */
package coldfusion.security;

import java.security.Permission;

/**
 * The server's sandbox security manager: the permissions that sandbox security checks for creating
 * objects, and the suffix of the cookie names of the administrator application.
 */
public interface SecurityManager
{
    /** Needed by createObject and cfobject for any kind of object. */
    Permission CREATE_OBJECT = new RuntimePermission("coldfusion.createObject");

    /** Needed to create a Java object. */
    Permission CREATE_JAVA_OBJECT = new RuntimePermission("coldfusion.createObject.java");

    String getCFAdminCookieSuffix();
}
