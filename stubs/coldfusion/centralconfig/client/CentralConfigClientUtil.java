package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;

/**
 * Stand-in for the client of the central configuration server, which pushes a server's settings
 * changes to the other servers it manages. That server can't be had here, so nothing is pushed:
 * each action is only written to the server log, for the administrator to apply elsewhere.
 */
public final class CentralConfigClientUtil
{
    private CentralConfigClientUtil()
    {
    }

    public static void pushActionToCCS(String action, String value)
    {
        CFLogs.SERVER_LOG.info("No central configuration server: action " + action + " (" + value + ") was not pushed.");
    }
}
