/*
 * Overrides only processCmd, which reads nothing but the command name. The answer is the same
 * whatever the request's fields or the user.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

/**
 * Plain stand-in for the handler of the RDS command ADMINAPI (calls of the administrator API), which this server does not offer:
 * every request is answered with the RDS error for an unsupported command.
 */
public class AdminApiServlet extends RdsServlet
{
    private static final long serialVersionUID = 1L;

    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
    {
        // This is the same static helper the front end uses for commands it does not know, so
        // clients get one error for both cases.
        setUnsupportedCommand(response, request.getCommand());
    }
}
