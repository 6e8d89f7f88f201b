package coldfusion.runtime;

/**
 * The client storage name is empty. Set clientStorage to a datasource name, registry or cookie.
 */
public class ClientStorageException extends ApplicationException
{
}
