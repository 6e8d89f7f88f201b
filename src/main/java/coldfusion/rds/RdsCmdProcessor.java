package coldfusion.rds;

import coldfusion.security.AuthorizedUser;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * One operation of a composite RDS handler (RdsCmdProcessorCompositeServlet), such as READ or
 * WRITE of the FILEIO command: it answers the request for the given user.
 */
public abstract class RdsCmdProcessor
{
    /** Answers the request; a user of null is not held to a sandbox. */
    public abstract void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
            throws IOException, ServletException;
}
