/*
 * Error for a request that ran past its time limit; it holds the name of the tag where the overrun
 * was noticed.
 */
package coldfusion.runtime;

/**
 * The request has exceeded the allowable time limit in tag {tname}. The time limit is set in the settings or with the requestTimeout setting of the page.
 */
public class RequestTimedOutException extends ApplicationException
{
    public String tname;

    public RequestTimedOutException(String tname) {
        this.tname = tname;
    }
}
