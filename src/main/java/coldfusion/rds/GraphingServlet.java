package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

/**
 * Plain stand-in for the handler of the RDS command GRAPHING (chart rendering for the IDE), which this server does not offer:
 * every request is answered with the RDS error for an unsupported command.
 */
public class GraphingServlet extends RdsServlet
{
    private static final long serialVersionUID = 1L;

    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
    {
        setUnsupportedCommand(response, request.getCommand());
    }
}
