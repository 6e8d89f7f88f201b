package coldfusion.securityanalyzer;

import coldfusion.rds.RdsClient;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SecurityAnalyzerServletTest
{
    @Test
    void reportsAnUnparameterizedQueryAndUnencodedOutput() throws Exception
    {
        Path dir = Files.createTempDirectory("scan");
        Files.write(dir.resolve("query.cfm"), ("<cfset x = 1>\n"
                + "<cfquery name=\"q\" datasource=\"cfdemo\">\n"
                + "  select * from people where id = <cfqueryparam value=\"#url.id#\">\n"
                + "  and name = '#url.name#'\n"
                + "</cfquery>\n").getBytes());
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("sub/output.cfm"), "<cfoutput>\n<p>Hello #form.name#, #encodeForHTML(url.x)#</p>\n</cfoutput>\n".getBytes());

        JsonObject settings = new JsonObject();
        settings.put("path", dir.toString());
        settings.put("rules", new JsonArray("[\"sqlinjection\", \"xss\"]"));
        JsonObject result = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0));

        assertEquals("success", result.getString("status"));
        JsonArray errors = result.getJsonArray("errors");
        assertEquals(2, errors.length(), errors.toString());
        JsonObject sql = errors.getJsonObject(0);
        assertEquals("sqlinjection", sql.getString("Error"));
        assertEquals("query.cfm", sql.getString("filename"));
        assertEquals(4, sql.getInt("beginline"));
        JsonObject xss = errors.getJsonObject(1);
        assertEquals("xss", xss.getString("Error"));
        assertEquals("output.cfm", xss.getString("filename"));
        assertEquals(2, xss.getInt("beginline"));
        // a folder excluded through a link to the scanned folder is left out too
        Path link = Files.createSymbolicLink(dir.resolveSibling(dir.getFileName() + "-link"), dir);
        settings.put("path", link.toString());
        settings.put("exclude", link.resolve("sub").toString());
        JsonArray excluded = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0)).getJsonArray("errors");
        assertEquals(1, excluded.length(), excluded.toString());
        settings.remove("exclude");

        // a path attribute that is user input (#url.f#) is a file injection
        Files.write(dir.resolve("read.cfm"), "<cffile action=\"read\" file=\"#url.f#\" variable=\"c\">\n".getBytes());
        settings.put("path", dir.resolve("read.cfm").toString());
        settings.put("rules", new JsonArray("[\"fileinjection\"]"));
        JsonObject file = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0))
                .getJsonArray("errors").getJsonObject(0);
        assertEquals("fileinjection URL.F 1", file.getString("Error") + " " + file.getString("vulnerablecode") + " " + file.getInt("beginline"));

        // values written in script (httponly=false, fileUpload's strict false) are checked as in tags
        Files.write(dir.resolve("script.cfm"), ("<cfscript>\ncookie name=\"c\" value=\"1\" httponly=false secure=true;\n"
                + "r = fileUpload(getTempDirectory(), \"f\", \"\", \"makeunique\", false);\n</cfscript>\n").getBytes());
        settings.put("path", dir.resolve("script.cfm").toString());
        settings.put("rules", new JsonArray("[\"cookiesvalidations\", \"fileupload\"]"));
        JsonArray script = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0)).getJsonArray("errors");
        assertEquals(2, script.length(), script.toString());
        assertEquals("cookiesvalidations 2 fileupload 3", script.getJsonObject(0).getString("Error") + " " + script.getJsonObject(0).getInt("beginline")
                + " " + script.getJsonObject(1).getString("Error") + " " + script.getJsonObject(1).getInt("beginline"));

        // findings of the rules on plain pages: a hidden token wrapped in another tag is checked
        // against the form's destination (save.cfm verifies it, so no csrf warning); a password
        // given by a constant variable in script; an event handler followed by href; a list
        // function over joined form fields; a name set through setVariable from a form field; an
        // allowed-extension list naming jsp; an include after an Application.cfc lookup still
        // resolves beside the page (title is constant, greeting is not found), as does one after
        // an include from a subfolder (year is constant)
        Path pages = Files.createTempDirectory("scanrules");
        Files.createDirectories(pages.resolve("sub"));
        Files.write(pages.resolve("Application.cfc"), "<cfcomponent>\n<cfset this.name = \"shop\">\n</cfcomponent>\n".getBytes());
        Files.write(pages.resolve("sub/page.cfm"), "<cfoutput>#greeting#</cfoutput>\n<cfinclude template=\"title.cfm\">\n<cfoutput>#title#</cfoutput>\n".getBytes());
        Files.write(pages.resolve("sub/title.cfm"), "<cfset title = \"Home\">\n".getBytes());
        Files.write(pages.resolve("footer.cfm"), "<cfinclude template=\"sub/title.cfm\">\n<cfinclude template=\"year.cfm\">\n<cfoutput>#year#</cfoutput>\n".getBytes());
        Files.write(pages.resolve("year.cfm"), "<cfset year = \"2024\">\n".getBytes());
        Files.write(pages.resolve("form.cfm"), ("<cfform action=\"save.cfm\" method=\"post\">\n<cfoutput>\n"
                + "<cfinput type=\"hidden\" name=\"token\" value=\"#CSRFGenerateToken()#\">\n</cfoutput>\n</cfform>\n").getBytes());
        Files.write(pages.resolve("save.cfm"), "<cfif CSRFVerifyToken(form.token)>\nsaved\n</cfif>\n".getBytes());
        Files.write(pages.resolve("http.cfm"), "<cfscript>\npwd = \"secret\";\nhttp url=\"http://example.com\" username=\"admin\" password=pwd result=\"r\";\n</cfscript>\n".getBytes());
        Files.write(pages.resolve("link.cfm"), "<a onclick=\"show('#url.id#')\" href=\"detail.cfm\">Details</a>\n".getBytes());
        Files.write(pages.resolve("query.cfm"), ("<cfquery name=\"q\" datasource=\"cfdemo\">\n"
                + "select * from people where last = '#listLast(form.first & \" \" & form.last, \" \")#'\n</cfquery>\n").getBytes());
        Files.write(pages.resolve("setvar.cfm"), "<cfset name = form.field>\n<cfset setVariable(name, \"\")>\n".getBytes());
        Files.write(pages.resolve("upload.cfm"), "<cffile action=\"upload\" filefield=\"doc\" destination=\"#getTempDirectory()#\" allowedExtensions=\".pdf,.jsp\">\n".getBytes());
        settings.put("path", pages.toString());
        settings.put("rules", new JsonArray("[\"csrf\", \"fileupload\", \"javascriptinjection\", \"passwords\", \"sqlinjection\", \"templateinjection\", \"xss\"]"));
        JsonArray found = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0)).getJsonArray("errors");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < found.length(); i++)
            names.append(found.getJsonObject(i).getString("Error")).append(' ').append(found.getJsonObject(i).getString("filename"))
                    .append(':').append(found.getJsonObject(i).getInt("beginline")).append(' ');
        assertEquals("passwords http.cfm:3 javascriptinjection link.cfm:1 sqlinjection query.cfm:2 templateinjection setvar.cfm:2 "
                + "xss page.cfm:1 fileupload upload.cfm:1 ", names.toString());

        // an unknown rule is answered with status error, naming the rule
        settings.put("rules", new JsonArray("[\"nosuchrule\"]"));
        JsonObject refused = new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0));
        assertEquals("error", refused.getString("status"));
        assertEquals("The scan settings are not valid: The security analyzer has no rule nosuchrule.", refused.getString("errormessage"));
        // as is a setting of the wrong form, which is not taken as left out
        settings.put("rules", "xss");
        settings.put("recurse", "no");
        assertEquals("The scan settings are not valid: The security analyzer setting recurse is missing or not valid.",
                new JsonObject(RdsClient.post("SECURITYANALYZER", null, null, settings.toString()).item(0)).getString("errormessage"));
    }
}
