/*
 * Exercises CfmServlet end to end through PageRunner's embedded server. A page is translated again
 * after its file changes, and its class appears in the compiler output directory. A missing page
 * gives 404, and an uncaught error gives 500 with the error but without the partial output. A
 * mistake in a component is reported with its file and line. Remote component functions reply in
 * JSON or plain text according to returnFormat.
 */
package coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.compiler.NeoTranslator;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;

class CfmServletTest
{
    @Test
    void pageRunsAndIsTranslatedAgainWhenEdited() throws Exception
    {
        // The first request translates and runs the page; the second write changes the same file,
        // so the new output proves the page was translated again.
        assertEquals("first 2", PageRunner.page("servlet/edit.cfm", "<cfset x = 1><cfoutput>first #x + 1#</cfoutput>").trim());
        Path file = PageRunner.write("servlet/edit.cfm", "<cfset x = 5><cfoutput>second #x * 2#</cfoutput>");
        // a later modification time than the translated version, as an editor's save gives
        file.toFile().setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("second 10", PageRunner.get("/servlet/edit.cfm").body().trim());

        // the classes are saved under the compiler's output directory, named after the page
        File saved = new File(PageRunner.webRoot().resolve("WEB-INF/cfclasses").toFile(),
                NeoTranslator.getClassName(file.toFile().getCanonicalFile()) + ".class");
        // The class file may be saved after the response is sent, so the test polls up to 50 times
        // at 100 ms, about five seconds, before asserting.
        for (int i = 0; i < 50 && !saved.isFile(); i++)
            Thread.sleep(100);
        assertTrue(saved.isFile(), saved.getPath());
    }

    @Test
    void missingPageAndUncaughtError() throws Exception
    {
        assertEquals(404, PageRunner.get("/servlet/nosuchpage.cfm").statusCode());

        PageRunner.write("servlet/error.cfm", "before<cfset y = 1 / 0>");
        HttpResponse<String> r = PageRunner.get("/servlet/error.cfm");
        assertEquals(500, r.statusCode());
        // the error's message and detail and the page, without the output the page wrote before it
        assertTrue(r.body().contains("Division by zero") && r.body().contains("error.cfm"), r.body());
        assertTrue(!r.body().contains("before"), r.body());

        // a mistake in a component the page uses: the error names the component's file and line
        PageRunner.write("servlet/Broken.cfc", "component {\n function a() { return 1; }\n function a() { return 2; }\n}");
        String broken = PageRunner.page("servlet/usesbroken.cfm", "<cfset b = new Broken()>");
        assertTrue(broken.contains("The function a is defined twice on the page.") && broken.contains("Broken.cfc: line 3"), broken);
    }

    /** A remote function's result goes out in its returnFormat or the returnformat field's. */
    @Test
    void remoteReturnFormats() throws Exception
    {
        // totals has no returnformat, so its struct goes out as JSON with the key upper-cased to
        // PARTS. names declares json, so its string comes back quoted. echo is asked for plain
        // text by the URL field, and structKeyList(arguments) shows the argument name as X.
        PageRunner.write("servlet/Remote.cfc", "component { remote struct function totals() { return {parts: [1, 2]}; }"
                + " remote function names() returnformat='json' { return 'a'; }"
                + " remote string function echo(x) { return x & ':' & structKeyList(arguments); } }");
        HttpResponse<String> json = PageRunner.get("/servlet/Remote.cfc?method=totals");
        assertEquals(200, json.statusCode(), json.body());
        assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("{\"PARTS\":[1,2]}", json.body().trim());
        assertEquals("\"a\"", PageRunner.get("/servlet/Remote.cfc?method=names").body().trim());
        assertEquals("hi:X", PageRunner.get("/servlet/Remote.cfc?method=echo&x=hi&returnformat=plain").body().trim());
    }
}
