/*
 * Stores the refused path and action in public fields for whoever catches the error. The
 * constructor does nothing else.
 */
package coldfusion.rds;

import coldfusion.runtime.ApplicationException;

/**
 * The RDS user may not {action} {path}: the user's sandbox does not allow it.
 */
public class RDSPermissionException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable, and neither field is checked for null.
     */
    public String path;
    public String action;

    public RDSPermissionException(String path, String action)
    {
        this.path = path;
        this.action = action;
    }
}
