/*
 * Reports that a data source could not be used, wrapping the SQLException that said so. The
 * constructor copies the exception's message into reason and the public name of the tag that used
 * the data source into tagName, next to the data source name the caller passes.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.tagext.Tag;

import java.sql.SQLException;

/**
 * The data source {datasource} can't be used. {reason} Check the name of the data source and
 * the server's data source settings (neo-datasource.properties).
 */
public class DataSourceException extends DatabaseException
{
    private static final long serialVersionUID = 1L;

    public String datasource;
    public String reason;
    /** The tag (as cfquery) that used the data source. */
    public String tagName;

    public DataSourceException(Tag tag, SQLException cause, String datasource)
    {
        // The SQLException stays the cause, so its full stack trace is still available.
        super(cause);
        this.datasource = datasource;
        this.reason = cause.getMessage();
        // If the tag is not a GenericTag (null included, since instanceof is false for null), no
        // name is known and tagName stays null.
        this.tagName = tag instanceof GenericTag ? ((GenericTag) tag).getTagPublicName() : null;
    }
}
