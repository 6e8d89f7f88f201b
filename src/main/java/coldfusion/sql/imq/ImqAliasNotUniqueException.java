/*
 * Raised with the duplicated alias, which the public field keeps exactly as passed, for the
 * {alias} placeholder.
 */
package coldfusion.sql.imq;

/**
 * The alias {alias} names more than one column of the select list. Give each column its own alias.
 */
public class ImqAliasNotUniqueException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String alias;

    public ImqAliasNotUniqueException(String alias)
    {
        this.alias = alias;
    }
}
