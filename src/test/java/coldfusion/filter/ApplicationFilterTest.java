package coldfusion.filter;

import coldfusion.PageRunner;
import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Application.cfc: its events around the pages of its folder, and the application, session,
 * client (in cookies), url and cgi scopes with its settings.
 */
public class ApplicationFilterTest
{
    private static String cookies(HttpResponse<String> r)
    {
        StringBuilder b = new StringBuilder();
        for (String c : r.headers().allValues("set-cookie"))
            b.append(c.split(";")[0]).append("; ");
        return b.toString();
    }

    @Test
    void runsEventsAndScopes() throws Exception
    {
        PageRunner.write("appevents/Application.cfc", "<cfcomponent><cfset this.name='shop'><cfset this.sessionManagement=true>"
                + "<cfset this.sessionTimeout=createTimeSpan(0, 0, 14, 24)><cfset this.clientManagement=true><cfset this.clientStorage='cookie'>"
                + "<cffunction name='onApplicationStart'><cfset application.starts = 1><cfreturn true></cffunction>"
                + "<cffunction name='onSessionStart'><cfset session.hits = 0></cffunction>"
                + "<cffunction name='onRequestStart'><cfargument name='page'><cfoutput>[#arguments.page#]</cfoutput><cfreturn true></cffunction>"
                + "<cffunction name='onRequestEnd'>[end]</cffunction>"
                + "<cffunction name='onError'><cfargument name='exception'><cfargument name='event'><cfoutput>handled: #arguments.exception.message#</cfoutput></cffunction>"
                + "<cffunction name='onMissingTemplate'><cfargument name='page'><cfoutput>no #arguments.page#</cfoutput><cfreturn true></cffunction>"
                + "</cfcomponent>");
        PageRunner.write("appevents/visit.cfm", "<cfset session.hits = session.hits + 1><cfset application.starts = application.starts + 0>"
                + "<cfif not structKeyExists(client, 'visits')><cfset client.visits = 0></cfif><cfset client.visits = client.visits + 1>"
                + "<cfoutput>#application.applicationName# #application.starts# #session.hits# #client.visits# #url.item# #cgi.script_name#</cfoutput>");
        HttpResponse<String> first = PageRunner.get("/appevents/visit.cfm?item=7");
        assertEquals("[/appevents/visit.cfm]shop 1 1 1 7 /appevents/visit.cfm[end]", first.body().trim());
        assertTrue(cookies(first).contains("CFID=") && cookies(first).contains("CFCLIENT_SHOP="), cookies(first));
        // the session cookies are HttpOnly, also one that a page sets
        assertTrue(first.headers().allValues("set-cookie").stream().anyMatch(c -> c.startsWith("CFID=") && c.contains("HttpOnly")));
        PageRunner.write("appevents/token.cfm", "<cfset cookie.CFTOKEN = 'mine'>");
        assertTrue(PageRunner.get("/appevents/token.cfm").headers().allValues("set-cookie").stream()
                .anyMatch(c -> c.startsWith("CFTOKEN=mine") && c.contains("HttpOnly")));
        // the browser sends its cookies back: same session and client, application started once
        HttpResponse<String> second = PageRunner.get("/appevents/visit.cfm?item=8", "Cookie", cookies(first));
        assertEquals("[/appevents/visit.cfm]shop 1 2 2 8 /appevents/visit.cfm[end]", second.body().trim());
        // a form posted as multipart/form-data (a form with a file field) fills the form scope
        PageRunner.write("appevents/form.cfm", "<cfoutput>#form.who# #form.tag# #form.fieldnames#</cfoutput>");
        String part = "--b\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n";
        assertEquals("[/appevents/form.cfm]Ann x,y WHO,TAG[end]", PageRunner.post("/appevents/form.cfm", String.format(part, "who", "Ann")
                + String.format(part, "tag", "x") + String.format(part, "tag", "y") + "--b--\r\n", "multipart/form-data; boundary=b").body().trim());
        // a posted field whose name the query string has too, there with a comma in its value
        assertEquals("[/appevents/form.cfm]Bo z TAG,WHO[end]", PageRunner.post("/appevents/form.cfm?tag=a,b", "tag=z&who=Bo").body().trim());
        // a browser naming itself CFSCHEDULE is no scheduler: its request runs onRequestStart too
        assertTrue(PageRunner.get("/appevents/visit.cfm?item=5", "User-Agent", "CFSCHEDULE").body().startsWith("[/appevents/visit.cfm]"));
        // without them, a new session and client
        assertTrue(PageRunner.get("/appevents/visit.cfm?item=9").body().contains("shop 1 1 1 9"));

        assertEquals("[/appevents/fails.cfm]handled: Division by zero.", PageRunner.page("appevents/fails.cfm", "<cfset n = 1/0>").trim());
        assertEquals("no /appevents/nothere.cfm", PageRunner.get("/appevents/nothere.cfm").body().trim());

        // cfapplication in a page; a mistake in the settings shows the setting's error
        assertEquals("tagapp yes", PageRunner.page("cfapplication/tag.cfm", "<cfapplication name='tagapp' sessionmanagement='yes'>"
                + "<cfset session.ok = 'yes'><cfoutput>#application.applicationName# #session.ok#</cfoutput>").trim());
        PageRunner.write("badsettings/Application.cfc", "<cfcomponent><cfset this.name='bad'><cfset this.loginStorage='disk'></cfcomponent>");
        PageRunner.write("badsettings/index.cfm", "hello");
        HttpResponse<String> bad = PageRunner.get("/badsettings/index.cfm");
        assertEquals(500, bad.statusCode());
        assertTrue(bad.body().contains("The login storage disk is not valid"), bad.body());
        // an error in an event handler is shown at its line in Application.cfc
        PageRunner.write("failedstart/Application.cfc", "component { this.name = 'failstart';\n function onApplicationStart() {\n x = nosuchvar; } }");
        PageRunner.write("failedstart/index.cfm", "hello");
        HttpResponse<String> failed = PageRunner.get("/failedstart/index.cfm");
        assertTrue(failed.body().contains("Variable NOSUCHVAR is undefined.") && failed.body().contains("Application.cfc: line 3"), failed.body());
    }

    /** Without client management the client scope holds no names, so unknown names stay undefined. */
    @Test
    void undefinedNamesWithoutClientManagement() throws Exception
    {
        PageRunner.write("noclientscope/Application.cfc", "component { this.name = 'noclient'; }");
        assertEquals("NO", PageRunner.page("noclientscope/defined.cfm", "<cfoutput>#isDefined('nosuchvar')#</cfoutput>").trim());
        PageRunner.write("noclientscope/undefined.cfm", "<cfoutput>#nosuchvar#</cfoutput>");
        HttpResponse<String> r = PageRunner.get("/noclientscope/undefined.cfm");
        assertTrue(r.body().contains("Variable NOSUCHVAR is undefined."), r.body());
    }

    /**
     * Client variables in a datasource whose CDATA table is not theirs and can't be made: each
     * request reports it and leaves no connection open.
     */
    @Test
    void clientStorageTableThatCannotBeMade() throws Exception
    {
        PageRunner.h2DataSource("clientdb");
        try (Connection c = ServiceFactory.getDataSourceService().getDatasource("clientdb").getConnection()) {
            c.createStatement().execute("CREATE TABLE CDATA (other INT)");
            PageRunner.write("clientdb/Application.cfc", "component { this.name = 'clientdb'; this.clientManagement = true; this.clientStorage = 'clientdb'; }");
            for (int i = 0; i < 2; i++) {
                String body = PageRunner.page("clientdb/index.cfm", "x");
                assertTrue(body.contains("could not be read from or written to the datasource clientdb"), body);
            }
            ResultSet sessions = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
            sessions.next();
            assertEquals(1, sessions.getInt(1));
        } finally {
            ServiceFactory.setDataSourceService(null);
        }
    }
}
