package coldfusion.runtime;

/**
 * The request was aborted. Processing of the page stopped at a cfabort tag or an abort statement.
 */
public class AbortException extends NeoException
{
}
