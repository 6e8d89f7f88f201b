/*
 * The name is lower-cased, so CFINVOKE and cfinvoke are one permission; BasicPermission then
 * matches names exactly or by a trailing wildcard.
 */
package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * The sandbox permission to use one tag, named by the tag ("cfinvoke"); a sandbox that allows a
 * tag grants its permission.
 */
public final class GenericTagPermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public GenericTagPermission(String tagName)
    {
        super(tagName.toLowerCase());
    }
}
