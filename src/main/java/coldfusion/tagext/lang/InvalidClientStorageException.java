/*
 * An ApplicationException raised with the rejected client storage value, which is kept in the
 * public field storage that the message's {storage} names.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * The client storage {storage} is not valid.
 *
 * Set clientStorage to cookie, or to the name of a datasource that holds client variables.
 */
public class InvalidClientStorageException extends ApplicationException
{
    public String storage;

    public InvalidClientStorageException(String storage)
    {
        this.storage = storage;
    }
}
