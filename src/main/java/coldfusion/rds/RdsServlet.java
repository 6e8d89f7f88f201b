/*
 * Base class of RDS command handlers. init runs doInit once. After that, each request of the
 * command reaches processCmd with a parsed RdsRequest, an RdsResponse to fill and the user it was
 * checked for.
 */
package coldfusion.rds;

import coldfusion.log.CFLogs;
import coldfusion.security.AuthorizedUser;
import coldfusion.util.RB;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import java.io.IOException;

/**
 * The handler of one RDS command. RdsFrontEndServlet, the servlet that RDS clients post to, makes
 * one instance of each handler class, initializes it with its own servlet configuration (init then
 * calls doInit), and hands it each request of its command with the user the request was checked
 * for.
 */
public abstract class RdsServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Routes the container's no-argument init to doInit, so a handler that overrides doInit has
     * its setup run whenever the servlet is initialized.
     */
    public void init() throws ServletException
    {
        doInit();
    }

    /** Prepares the handler once, before its first request; handlers override it to set up. */
    public void doInit() throws ServletException
    {
        CFLogs.RDS_LOG.debug("RDS handler " + getClass().getName() + " ready");
    }

    /**
     * Answers the request into response. user is the RDS user the request was checked for, with
     * the sandbox the handler must hold it to; null when no user is named (sandbox checks off).
     */
    protected abstract void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
            throws ServletException, IOException;

    /** Answers the RDS error for a command this server does not offer. */
    static void setUnsupportedCommand(RdsResponse response, String command)
    {
        // The command name is HTML-encoded by ESAPIUtils before it is placed into the localized
        // UnsupportedCommand text.
        response.setError(RB.getString(RdsServlet.class, "UnsupportedCommand",
                coldfusion.security.ESAPIUtils.encodeForHTML(command, false)));
    }
}
