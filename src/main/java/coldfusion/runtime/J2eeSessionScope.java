/*
 * Binds a session scope to the container's HttpSession, which setSessionData and the setter can
 * replace. Cleaning up the scope also ends that container session.
 */
package coldfusion.runtime;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;

/**
 * A session scope tied to the servlet container's session (J2EE session variables): the session
 * id is the container's, and ending the scope invalidates that session.
 */
public class J2eeSessionScope extends SessionScope
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a scope read back from serialized form has no session until one is set again.
     */
    private transient HttpSession httpSession;

    public J2eeSessionScope(String appName, HttpSession session)
    {
        super(appName);
        this.httpSession = session;
    }

    public void setHttpServletSession(HttpSession session)
    {
        this.httpSession = session;
    }

    public HttpSession getHttpServletSession()
    {
        return httpSession;
    }

    public void setSessionData(HttpSession sess, HashMap<String, Object> data)
    {
        this.httpSession = sess;
        super.setSessionData(sess, data);
    }

    public void CleanUp()
    {
        super.CleanUp();
        // The field is cleared before invalidating, so a repeated CleanUp finds no session and
        // does nothing more.
        HttpSession session = httpSession;
        httpSession = null;
        if (session != null) {
            try {
                session.invalidate();
            } catch (IllegalStateException alreadyInvalid) {
                // the container ended it already
            }
        }
    }
}
