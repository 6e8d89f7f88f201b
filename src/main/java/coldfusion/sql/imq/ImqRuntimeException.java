/*
 * Base of every Imq exception here; the subclasses add only public fields and rely on this
 * no-argument constructor.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.DatabaseException;

/**
 * Query Of Queries runtime error. The query over the page's queries could not be run.
 */
public class ImqRuntimeException extends DatabaseException
{
    private static final long serialVersionUID = 1L;

    public ImqRuntimeException()
    {
    }
}
