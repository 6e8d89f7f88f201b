/*
 * Runs small CFML pages through PageRunner to check the tags that have their own handlers, in tag
 * form and, where it exists, script form. PageRunner.page stores a page and returns its output.
 * write only stores a file, for a later include or request. get requests a path over HTTP, so
 * status codes and headers can be checked. Files stored by one call are reused later in the same
 * test; for example, param.cfm is requested again with query strings.
 */
package coldfusion.tagext;

import coldfusion.PageRunner;
import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tags the compiler names and that have handlers of their own: cfparam,
 * cfinclude, cfabort, cfexit, cfsetting, cfflush, cflocation, cflog and cfdump, in tag and script
 * forms.
 */
public class CoreTagsTest
{
    @Test
    void paramFillsAndChecks() throws Exception
    {
        String page = "<cfparam name='url.page' default='1' type='integer' min='1'><cfparam name='title' default='T'>"
                + "<cfscript>param name='url.code' type='regex' pattern='[A-Z]+' default='AB';</cfscript>"
                + "<cfoutput>#url.page#-#title#-#url.code#</cfoutput>";
        // With no url.page given, the defaults apply: page 1, title T and code AB, which matches
        // [A-Z]+.
        assertEquals("1-T-AB", PageRunner.page("core/param.cfm", page).trim());
        // The same page requested with page=7 keeps that value, since it is an integer of at least
        // 1.
        assertEquals("7-T-AB", PageRunner.get("/core/param.cfm?page=7").body().trim());
        HttpResponse<String> wrong = PageRunner.get("/core/param.cfm?page=seven");
        // A value that is not an integer fails the type check, and the page answers with status
        // 500 and a message naming the parameter and the type.
        assertEquals(500, wrong.statusCode());
        assertTrue(wrong.body().contains("The value of the parameter url.page is not valid: it must be of type integer."), wrong.body());
        // A cfparam with no default makes the variable required; the output is lower-cased before
        // the check.
        String missing = PageRunner.page("core/param2.cfm", "<cfparam name='url.need'>").toLowerCase();
        assertTrue(missing.contains("the required parameter url.need was not provided."), missing);
    }

    @Test
    void paramChecksTheFormsOfText() throws Exception
    {
        // per type a valid value, then one that is not
        String out = PageRunner.page("core/forms.cfm", "<cfset pairs = ['email','a@b.com','a@b', 'url','http://x.org/a','x.org',"
                + " 'zipcode','02134-1234','2134', 'telephone','(617) 555-1212','555-1212', 'ssn','123-45-6789','12-345-678',"
                + " 'social_security_number','123456789','1234', 'usdate','12/31/2024','31/12/2024', 'eurodate','31/12/2024','12/31/2024',"
                + " 'creditcard','4111 1111 1111 1111','4111 1111 1111 1112', 'guid','12345678-1234-1234-1234-123456789012','1-2',"
                + " 'uuid','12345678-1234-1234-1234567890123456','1-2', 'float','1.5','x', 'time','10:30','y', 'variableName','abc_1','1abc']>"
                + "<cfloop from='1' to='#arrayLen(pairs)#' index='i' step='3'><cfloop from='1' to='2' index='j'><cfset v = pairs[i + j]>"
                + "<cftry><cfparam name='v' type='#pairs[i]#'><cfoutput>+</cfoutput><cfcatch><cfoutput>-</cfoutput></cfcatch></cftry></cfloop></cfloop>");
        // Fourteen types each print +-, so the output is +- repeated 14 times.
        assertEquals("+-".repeat(14), out.trim());
    }

    @Test
    void includeRunsInTheSameVariables() throws Exception
    {
        // part.cfm sits in core/inc and includes ../leaf.cfm, so that path must resolve against
        // part.cfm's own folder for the include to be found.
        PageRunner.write("core/inc/part.cfm", "<cfset fromPart = 'part'><cfinclude template='../leaf.cfm'>");
        PageRunner.write("core/leaf.cfm", "<cfset fromLeaf = 'leaf'>");
        // The template name comes from a variable, and the script form takes a path from the web
        // root. Variables set inside the included files are read by the page afterwards.
        String out = PageRunner.page("core/include.cfm", "<cfset p = 'inc/part.cfm'><cfinclude template='#p#'>"
                + "<cfscript>include '/core/leaf.cfm';</cfscript><cfoutput>#fromPart# #fromLeaf#</cfoutput>");
        assertEquals("part leaf", out.trim());
        String missing = PageRunner.page("core/include2.cfm", "<cftry><cfinclude template='nosuch.cfm'>"
                + "<cfcatch type='missingInclude'><cfoutput>#cfcatch.message# #cfcatch.missingFileName#</cfoutput></cfcatch></cftry>");
        // A missingInclude catch carries the message, and missingFileName gives the name as
        // written.
        assertEquals("Could not find the included template nosuch.cfm. nosuch.cfm", missing.trim());

        // onRequest takes over the running of the page: it writes [, includes the requested page
        // itself, then writes ]. A page whose body is page therefore prints [page].
        PageRunner.write("core/app/Application.cfc", "component { this.name = 'coreapp';"
                + " function onRequest(targetPage) { writeOutput('['); include arguments.targetPage; writeOutput(']'); } }");
        assertEquals("[page]", PageRunner.page("core/app/index.cfm", "page").trim());
    }

    @Test
    void abortStopsThePage() throws Exception
    {
        // cftry/cfcatch does not catch cfabort. Neither caught nor after is written, and the
        // response is still 200.
        PageRunner.write("core/abort.cfm", "before<cftry><cfabort><cfcatch>caught</cfcatch></cftry>after");
        HttpResponse<String> out = PageRunner.get("/core/abort.cfm");
        assertEquals(200, out.statusCode());
        assertEquals("before", out.body().trim());
        // showerror turns the abort into an error display with that text, and the output written
        // before it is dropped.
        String shown = PageRunner.page("core/abort2.cfm", "<cfscript>writeOutput('gone'); abort showerror='Stopped here';</cfscript>");
        assertTrue(shown.contains("Stopped here") && !shown.contains("gone"), shown);
    }

    @Test
    void exitLeavesCustomTags() throws Exception
    {
        // In start mode the tag exits at once when skip is given, so its body never runs and no
        // end mode follows. Otherwise, in end mode it adds 1 to caller.n and prints it.
        // method='loop' then runs the body again while n is below 3.
        PageRunner.write("core/exiter.cfm", "<cfif thisTag.executionMode eq 'start'><cfif structKeyExists(attributes, 'skip')>"
                + "<cfexit method='exitTag'></cfif><cfelse><cfset caller.n = caller.n + 1><cfoutput>#caller.n#</cfoutput>"
                + "<cfif caller.n lt 3><cfexit method='loop'></cfif></cfif>");
        // Trace: the first call prints nothing; the second prints body b, then 1, b, 2, b, 3. The
        // bare cfexit on the page ends it, so after is not printed.
        String out = PageRunner.page("core/exit.cfm", "<cfset n = 0><cf_exiter skip='1'>never</cf_exiter>"
                + "<cf_exiter>b</cf_exiter>|<cfexit>after");
        assertEquals("b1b2b3|", out.trim());
    }

    @Test
    void settingKeepsOnlyCfoutput() throws Exception
    {
        // While cfoutput-only is on, the plain text dropped is not written, but writeOutput and
        // cfoutput are. Once it is switched off, |shown appears.
        String out = PageRunner.page("core/setting.cfm", "<cfsetting enablecfoutputonly='yes' requesttimeout='30'>dropped"
                + "<cfscript>writeOutput('[w]');</cfscript><cfoutput>kept</cfoutput><cfsetting enablecfoutputonly='no'>|shown");
        assertEquals("[w]kept|shown", out.trim());
        // the setting nests: an included true/false pair leaves the page's own true in force
        PageRunner.write("core/hdr.cfm", "<cfsetting enablecfoutputonly='true'><cfset title='T'><cfsetting enablecfoutputonly='false'>");
        // Each true adds a level and each false removes one. hdr.cfm's pair leaves the page's own
        // level on, so hidden is dropped. The page's first false turns it off, and |still shows
        // that the extra false leaves output on.
        out = PageRunner.page("core/nested.cfm", "<cfsetting enablecfoutputonly='true'><cfinclude template='hdr.cfm'>hidden"
                + "<cfoutput>[#title#]</cfoutput><cfsetting enablecfoutputonly='false'>|shown<cfsetting enablecfoutputonly='false'>|still");
        assertEquals("[T]|shown|still", out.trim());
    }

    @Test
    void flushCommitsTheResponse() throws Exception
    {
        // what was flushed has been sent: a later error (and a cflocation) follows it, with status 200
        PageRunner.write("core/flush.cfm", "sent<cfflush>|<cfset y = nope>never");
        HttpResponse<String> out = PageRunner.get("/core/flush.cfm");
        assertEquals(200, out.statusCode());
        assertTrue(out.body().startsWith("sent|") && out.body().contains("Variable NOPE is undefined.") && !out.body().contains("never"), out.body());
        // A redirect after a flush can no longer set headers, so it reports this error instead.
        PageRunner.write("core/flush2.cfm", "sent<cfflush><cflocation url='elsewhere.cfm' addtoken='no'>");
        String moved = PageRunner.get("/core/flush2.cfm").body();
        assertTrue(moved.contains("The tag cflocation cannot redirect to elsewhere.cfm: the page has already been flushed (cfflush)."), moved);
    }

    @Test
    void locationRedirects() throws Exception
    {
        // cflocation drops the output written before it and stops the page. It answers 302 with
        // the URL, exactly as given, in Location.
        PageRunner.write("core/location.cfm", "dropped<cflocation url='target.cfm?a=1' addtoken='no'>after");
        HttpResponse<String> out = PageRunner.get("/core/location.cfm");
        assertEquals(302, out.statusCode());
        assertEquals("target.cfm?a=1", out.headers().firstValue("Location").orElse(null));
        assertTrue(!out.body().contains("dropped") && !out.body().contains("after"), out.body());
        // The script form's third argument sets the status, here 301.
        PageRunner.write("core/location2.cfm", "<cfscript>location('moved.cfm', false, 301);</cfscript>");
        assertEquals(301, PageRunner.get("/core/location2.cfm").statusCode());
        // the session's token goes into the query string, before a fragment
        PageRunner.write("core/sess/Application.cfc", "component { this.name = 'coreloc'; this.sessionManagement = true; }");
        PageRunner.write("core/sess/go.cfm", "<cflocation url='target.cfm##top'>");
        String to = PageRunner.get("/core/sess/go.cfm").headers().firstValue("Location").orElse("");
        assertTrue(to.matches("target\\.cfm\\?CFID=\\d+&CFTOKEN=[^#]+#top"), to);
    }

    @Test
    void logWritesTheNamedFile() throws Exception
    {
        // cflog writes to coretags.log in the Logger's log directory, and the script form writeLog
        // writes to the same file.
        PageRunner.page("core/log.cfm", "<cfset who = 'Ann'><cflog file='coretags' type='warning' text='hello #who#'>"
                + "<cfscript>writeLog('from script', file='coretags');</cfscript>");
        String log = Files.readString(coldfusion.log.Logger.getLogDirectory().toPath().resolve("coretags.log"));
        // Entries are written as quoted, comma-separated fields, with the warning type written as
        // WARN.
        assertTrue(log.contains("\"WARN\",") && log.contains("\"hello Ann\""), log);
        assertTrue(log.contains("\"from script\""), log);
    }

    @Test
    void dumpShowsValues() throws Exception
    {
        // Registers an H2 data source named coretags for the cfquery below; the finally block
        // resets the factory's service afterwards.
        PageRunner.h2DataSource("coretags");
        try {
            PageRunner.write("core/Thing.cfc", "<cfcomponent><cfset this.color = 'red'></cfcomponent>");
            String out = PageRunner.page("core/dump.cfm", "<cfset s = {name='Ann', address={city='Oslo'}, tags=['a','b']}>"
                    + "<cfquery name='q' datasource='coretags'>SELECT 'pen' AS item</cfquery>"
                    + "<cfdump var='#s#' label='person'><cfdump var='#q#'><cfdump var='#new Thing()#'>"
                    + "<cfdump var='#createObject(\"java\", \"java.lang.StringBuilder\").init(\"x\")#'>"
                    + "<cfscript>writeDump(var=s.tags, format='text');</cfscript>");
            // Struct keys are shown upper-cased, and a nested struct is dumped as its own details
            // block under its key.
            assertTrue(out.contains("<summary>person - struct</summary><table border=\"1\"><tr><th>ADDRESS</th><td>"
                    + "<details class=\"cfdump\" open><summary>struct</summary><table border=\"1\"><tr><th>CITY</th><td>Oslo</td>"), out);
            // A query dump has an empty header cell for the row-number column, then one row per
            // record, numbered from 1.
            assertTrue(out.contains("<summary>query</summary><table border=\"1\"><tr><th></th><th>item</th></tr><tr><th>1</th><td>pen</td>"), out);
            assertTrue(out.contains("<summary>component core.Thing</summary><table border=\"1\"><tr><th>COLOR</th><td>red</td>"), out);
            // A Java object is dumped under its class name, with each method listed beside its
            // return type.
            assertTrue(out.contains("<summary>object of java.lang.StringBuilder</summary>") && out.contains("<th>reverse()</th><td>java.lang.StringBuilder</td>"), out);
            // The text format writes one indented line per element, separated by the platform's
            // line separator.
            assertTrue(out.contains("array\n  1: a\n  2: b".replace("\n", System.lineSeparator())), out);
            // a value that holds itself is named where it comes again
            PageRunner.write("core/Node.cfc", "component { this.kids = []; function add(k) { k.parent = this; this.kids.append(k); } }");
            // The child's parent points back at p. The second time p is reached, it is written as
            // [circular reference] instead of being dumped again.
            out = PageRunner.page("core/dump2.cfm", "<cfset p = new Node()><cfset p.add(new Node())><cfdump var='#p#' format='text'>");
            assertTrue(out.contains("PARENT: [circular reference]"), out);
            // a Java class not yet made an object shows its static fields' values
            out = PageRunner.page("core/dump3.cfm", "<cfdump var='#createObject(\"java\", \"java.lang.Math\")#' format='text'>");
            // createObject with no init call gives the class itself, and its static fields such as
            // PI are listed with their values.
            assertTrue(out.contains("PI: 3.14159"), out);
        } finally {
            // Runs even when an assertion fails, so the coretags data source is not left in the
            // factory for other tests.
            ServiceFactory.setDataSourceService(null);
        }
    }
}
