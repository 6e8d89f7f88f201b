/*
 * Gathers the tag's attributes into one settings map. Each setter writes a single entry under an
 * AppHelper name, converting timeouts from days to seconds. doStartTag passes the map to
 * ApplicationFilter.setupApplication. Only attributes that were set appear in the map, and release
 * starts a fresh map for the next use.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.ApplicationFilter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.util.Map;

/**
 * Tag handler for cfapplication: names the application of the page and gives its settings, then
 * connects the request to the application's scope and, as the settings ask, to its session,
 * client and cookie scopes. Timeouts are time spans in days (CreateTimeSpan).
 */
public class ApplicationTag extends GenericTag
{
    /**
     * Only set attributes have entries; setupApplication gets the map as it stands when doStartTag
     * runs.
     */
    private Map settings = new Struct();

    public void setName(String name)
    {
        settings.put(AppHelper.APP_NAME_NAME, name);
    }

    public void setApplicationTimeout(double days)
    {
        // Stored in seconds, as converted by ApplicationFilter.daysToSeconds.
        settings.put(AppHelper.APP_TIMEOUT_NAME, ApplicationFilter.daysToSeconds(days));
    }

    public void setSessionManagement(boolean b)
    {
        settings.put(AppHelper.SESSION_MGMT_NAME, b);
    }

    public void setSessionTimeout(double days)
    {
        settings.put(AppHelper.SESSION_TIMEOUT_NAME, ApplicationFilter.daysToSeconds(days));
    }

    public void setClientManagement(boolean b)
    {
        settings.put(AppHelper.CLIENT_MGMT_NAME, b);
    }

    public void setClientStorage(String storage)
    {
        settings.put(AppHelper.CLIENT_STORAGE_NAME, storage);
    }

    public void setSetClientCookies(boolean b)
    {
        settings.put(AppHelper.CLIENT_COOKIES_NAME, b);
    }

    public void setSetDomainCookies(boolean b)
    {
        settings.put(AppHelper.DOMAIN_COOKIES_NAME, b);
    }

    public void setLoginStorage(String storage)
    {
        settings.put(AppHelper.LOGIN_STORAGE_NAME, storage);
    }

    public void setScriptProtect(String scopes)
    {
        settings.put(AppHelper.SCRIPT_PROTECT_NAME, scopes);
    }

    public void setDatasource(String dsn)
    {
        // Keyed by the literal "datasource", unlike the other settings, which use AppHelper names.
        settings.put("datasource", dsn);
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // The third argument is passed as null.
        ApplicationFilter.setupApplication(getfContext(), settings, null);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        // A new map, so settings from one use of the handler don't carry into the next.
        settings = new Struct();
        super.release();
    }

    /**
     * The login storage {loginStorage} is not valid: use cookie or session.
     */
    public static class InvalidLoginStorage extends ApplicationException
    {
        /**
         * The login storage value as given.
         */
        public String loginStorage;

        public InvalidLoginStorage(String loginStorage)
        {
            this.loginStorage = loginStorage;
        }
    }

    /**
     * Session management is not enabled for this application.
     *
     * Set sessionManagement to true in Application.cfc (or cfapplication) to use the session scope
     * or to keep logins in the session.
     */
    public static class SessionNotEnabled extends ApplicationException
    {
    }

    /**
     * Session variables are disabled on this server.
     *
     * Enable session variables in the server settings or turn sessionManagement off.
     */
    public static class SessionScopeDisabledException extends ApplicationException
    {
    }
}
