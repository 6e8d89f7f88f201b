/*
 * Builds the J2EE session scope for pages outside any named application by giving the parent an
 * empty application name along with the servlet session.
 */
package coldfusion.runtime;

import jakarta.servlet.http.HttpSession;

/**
 * The J2EE session scope of pages that run outside any named application.
 */
public class NoNameJ2eeSessionScope extends J2eeSessionScope
{
    private static final long serialVersionUID = 1L;

    public NoNameJ2eeSessionScope(HttpSession session)
    {
        super("", session);
    }
}
