/*
 * A plain holder of four public strings naming the gateway and sender behind a gateway-started
 * request. The constructor sets them, and they stay open to change afterward.
 */
package coldfusion.eventgateway;

/**
 * The origin of a request that an event gateway (rather than a web browser) started: the
 * gateway's id and type, who sent the message, and the session the gateway keeps for that sender.
 */
public class EventContext
{
    public String gwID;
    public String gwType;
    public String originatorID;
    public String sessionId;

    public EventContext(String gwID, String gwType, String originatorID, String sessionId)
    {
        this.gwID = gwID;
        this.gwType = gwType;
        this.originatorID = originatorID;
        this.sessionId = sessionId;
    }
}
