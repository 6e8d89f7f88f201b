/*
 * Builds a temporary server root whose lib folder defines an in-memory H2 datasource named mon and
 * a monitoring.properties that turns monitoring on against a stub datastore. The test points the
 * root-directory property there, reloads Configuration, and installs a DataSourceServiceImpl
 * loaded from that root. Pages written through PageRunner are then requested, and their records
 * are found by a term search on template_path in the latest request index. Afterwards the earlier
 * datasource service and root property are put back and the configuration is loaded again.
 */
package coldfusion.monitor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.ElasticsearchStubServer;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.server.CFService;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSourceServiceImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A page requested with monitoring on leaves its record in the monitoring datastore.
 */
class RequestMonitorEventProcessorTest
{
    private static ElasticsearchStubServer es;
    private static DataSourceService oldDataSources;
    private static String oldRoot;

    @BeforeAll
    static void start() throws Exception
    {
        es = new ElasticsearchStubServer(0);
        es.start();
        Path root = Files.createTempDirectory("cfroot");
        Files.createDirectories(root.resolve("lib"));
        Files.writeString(root.resolve("lib/neo-datasource.properties"),
                "mon.url=jdbc:h2:mem:monitor\nmon.driver=org.h2.Driver\nmon.username=sa\n");
        // monitoring turned on as a user does: lib/monitoring.properties under the server root
        Files.writeString(root.resolve("lib/monitoring.properties"), "monitoring.enabled=true\nmonitoring.tagMetrics=true\n"
                + "monitoring.queryMetrics=true\nmonitoring.responseTimeThreshold=60000\ndatastore.url=" + es.getUrl() + "\n");
        // setProperty returns the earlier value, which is kept for the restore.
        oldRoot = System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
        // load() reads from the server root, so the property must be set first.
        Configuration.INSTANCE.load();
        oldDataSources = ServiceFactory.getDataSourceService();
        DataSourceServiceImpl ds = new DataSourceServiceImpl();
        ds.load();
        ServiceFactory.setDataSourceService(ds);
    }

    @AfterAll
    static void stop() throws Exception
    {
        ServiceFactory.setDataSourceService(oldDataSources);
        // System.setProperty throws on a null value, so a root that was not set before is cleared
        // instead.
        if (oldRoot == null) {
            System.clearProperty(CFService.ROOT_DIR_PROPERTY);
        } else {
            System.setProperty(CFService.ROOT_DIR_PROPERTY, oldRoot);
        }
        Configuration.INSTANCE.load();
        es.stop();
    }

    private static List<Map> records(String template) throws Exception
    {
        // toJson quotes and escapes the path, so backslashes or quotes in it do not break the
        // query.
        String query = "{\"query\":{\"term\":{\"template_path\":" + JSONConverter.toJson(template) + "}}}";
        Map r = JSONConverter.getMapper().readValue(Client.get().query(MonitoringServiceUtils.getLatestRequestIndex(), query, "_search"), Map.class);
        List<Map> hits = (List<Map>) ((Map) r.get("hits")).get("hits");
        return hits.stream().map(h -> (Map) h.get("_source")).toList();
    }

    @Test
    void failedPageLeavesItsRecord() throws Exception
    {
        // The page defines and calls a function, runs a query, includes inc.cfm and calls the
        // function defined there, and then throws, so the request fails with 500.
        String page = "<cffunction name=\"twice\"><cfargument name=\"n\"><cfreturn n * 2></cffunction>"
                + "<cfquery name=\"q\" datasource=\"mon\">SELECT 21 AS half</cfquery>"
                + "<cfoutput>#twice(21)#</cfoutput><cfinclude template=\"inc.cfm\"><cfset fromInc()><cfthrow message=\"monitored failure\">";
        Path file = PageRunner.write("monitored/fails.cfm", page);
        Path inc = PageRunner.write("monitored/inc.cfm", "\n<cfquery name=\"i\" datasource=\"mon\">SELECT 1 AS included</cfquery>"
                + "\n<cffunction name=\"fromInc\"><cfquery name=\"f\" datasource=\"mon\">SELECT 2 AS n2</cfquery></cffunction>");
        assertEquals(500, PageRunner.get("/monitored/fails.cfm").statusCode());
        // a page faster than the threshold that does not fail leaves no record
        Path fast = PageRunner.write("monitored/fast.cfm", "<cfoutput>fast</cfoutput>");
        java.net.http.HttpResponse<String> fr = PageRunner.get("/monitored/fast.cfm");
        assertEquals(200, fr.statusCode(), fr.body());
        // The lookup uses canonical paths, the form of path that the stored records carry.
        assertTrue(records(fast.toFile().getCanonicalPath()).isEmpty());

        List<Map> recs = records(file.toFile().getCanonicalPath());
        // Exactly one record exists for the failing page.
        assertEquals(1, recs.size());
        Map rec = recs.get(0);
        assertEquals(true, rec.get("is_error"));
        assertEquals(500, rec.get("response_code"));
        assertTrue(((String) rec.get("error")).contains("monitored failure"), rec.get("error_message") + " / " + rec.get("error"));
        assertTrue(((String) rec.get("request_id")).startsWith("Request:"));
        List<Map> tags = (List<Map>) rec.get("tag_list");
        assertTrue(tags.stream().anyMatch(t -> "cfquery".equals(t.get("name"))), tags.toString());
        List<Map> functions = (List<Map>) rec.get("function_list");
        assertTrue(functions.stream().anyMatch(f -> "twice".equalsIgnoreCase((String) f.get("name"))), functions.toString());
        List<Map> queries = (List<Map>) rec.get("query_list");
        assertTrue(queries.stream().anyMatch(q -> "SELECT 21 AS half".equals(q.get("sql")) && "mon".equals(q.get("dsn"))), queries.toString());
        // a query of an included page names that page, with its line there
        Map included = queries.stream().filter(q -> "i".equals(q.get("name"))).findFirst().orElseThrow();
        assertEquals(inc.toFile().getCanonicalPath() + ":2", included.get("template_path") + ":" + included.get("line_no"));
        // and so does a query of a function defined there, called from the including page
        Map inFunction = queries.stream().filter(q -> "f".equals(q.get("name"))).findFirst().orElseThrow();
        assertEquals(inc.toFile().getCanonicalPath() + ":3", inFunction.get("template_path") + ":" + inFunction.get("line_no"));
    }

    /** What a runAsync task runs is in its request's record. */
    @Test
    void asyncWorkIsInTheRequestRecord() throws Exception
    {
        // The task's function runs the query, and get() waits for the task before the page throws,
        // so the request is recorded.
        Path file = PageRunner.write("monitored/async.cfm", "<cfscript>function inTask() { return queryExecute('SELECT 7 AS n', {}, "
                + "{datasource: 'mon'}).n; }runAsync(function() { return inTask(); }).get();</cfscript><cfthrow message=\"after the task\">");
        assertEquals(500, PageRunner.get("/monitored/async.cfm").statusCode());
        Map rec = records(file.toFile().getCanonicalPath()).get(0);
        List<Map> functions = (List<Map>) rec.get("function_list");
        assertTrue(functions.stream().anyMatch(f -> "inTask".equalsIgnoreCase((String) f.get("name"))), functions.toString());
        // the task's query too, though the task ended before the request
        assertEquals("SELECT 7 AS n", ((List<Map>) rec.get("query_list")).get(0).get("sql"));
    }

    /** A record names its application. */
    @Test
    void recordNamesItsApplication() throws Exception
    {
        // The Application.cfc in the same folder gives the page's application its name.
        PageRunner.write("monitoredapp/Application.cfc", "component { this.name = \"monShop\"; }");
        Path page = PageRunner.write("monitoredapp/fails.cfm", "<cfthrow message=\"in the shop\">");
        PageRunner.get("/monitoredapp/fails.cfm");
        assertEquals("monShop", records(page.toFile().getCanonicalPath()).get(0).get("application_name"));
    }

    /** A remote call's record names the function called. */
    @Test
    void remoteCallRecordNamesItsFunction() throws Exception
    {
        // The remote function throws, so the call fails and leaves a record; the function is
        // chosen by the method parameter.
        Path cfc = PageRunner.write("monitored/Orders.cfc", "component { remote function cancel() { throw(message=\"no\"); } }");
        PageRunner.get("/monitored/Orders.cfc?method=cancel");
        assertEquals("cancel", records(cfc.toFile().getCanonicalPath()).get(0).get("request_function_name"));
    }
}
