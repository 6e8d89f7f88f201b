/*
 * Tests error handling by running CFML pages with PageRunner and matching their output or error
 * page. It covers choosing a cfcatch by dotted type and specificity, the cfcatch fields, script
 * throw and catch, and cfrethrow. It also covers uncaught errors, refused built-in types,
 * rethrowing a caught object, and the tagContext frames and error-page lines for a component, a
 * cfloop condition and a compile error. Page sources embed newlines where the expected line
 * numbers depend on them, so editing those strings shifts the asserted lines.
 */
package coldfusion.tagext.lang;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfthrow / throw() and cftry/cfcatch: a handler chosen by type and its hierarchy, the
 * fields of cfcatch, cfrethrow, and the error page of an error nothing catches.
 */
public class ThrowTagTest
{
    @Test
    void throwsAndCatchesByType() throws Exception
    {
        String out = PageRunner.page("errors/catch.cfm",
                "<cftry><cfthrow type='Shop.Order.Missing' message='No order' detail='Order 7' errorcode='E7' extendedinfo='x'>"
                + "<cfcatch type='Shop.Cart'>wrong</cfcatch>"
                + "<cfcatch type='Shop.Order'><cfoutput>#cfcatch.type#|#cfcatch.message#|#cfcatch.detail#|#cfcatch.errorcode#|#cfcatch.extendedinfo#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset n = 1/0><cfcatch type='any'>any</cfcatch><cfcatch type='expression'>expression</cfcatch></cftry>"
                + "<cfscript>try { throw('declined', 'Pay', 'card'); } catch (Pay e) { writeOutput('|' & e.message & e.detail); }</cfscript>"
                + "<cftry><cftry><cfthrow message='inner'><cfcatch type='application'><cfrethrow></cfcatch></cftry>"
                + "<cfcatch type='any'><cfoutput>|outer got #cfcatch.message#</cfoutput></cfcatch></cftry>");
        // Trace: type Shop.Order.Missing skips Shop.Cart and matches Shop.Order, which prints five
        // fields with the extended info "x". 1/0 picks the expression handler though any comes
        // first. throw('declined', 'Pay', 'card') is caught as Pay and shows message and detail.
        // The untyped inner cfthrow is caught as application, rethrown, and caught outside.
        assertEquals("Shop.Order.Missing|No order|Order 7|E7|xexpression|declinedcard|outer got inner", out.trim());

        // nothing catches: status 500 with the message and detail
        PageRunner.write("errors/uncaught.cfm", "before<cfthrow message='Out of stock' detail='Item 42 is sold out.'>after");
        var uncaught = PageRunner.get("/errors/uncaught.cfm");
        assertEquals(500, uncaught.statusCode());
        assertTrue(uncaught.body().contains("Out of stock") && uncaught.body().contains("Item 42 is sold out."), uncaught.body());
        assertTrue(!uncaught.body().contains("before"));

        // the built-in types can't be thrown
        PageRunner.write("errors/builtin.cfm", "<cfthrow type='Expression' message='mine'>");
        var builtin = PageRunner.get("/errors/builtin.cfm");
        assertTrue(builtin.body().contains("The value Expression of the attribute type of the tag CFTHROW is not valid."), builtin.body());
        // in script, the error names the function
        assertTrue(PageRunner.page("errors/builtin2.cfm", "<cfscript>throw(type='Lock', message='mine');</cfscript>")
                .contains("The value Lock of the attribute type of the function throw is not valid."));
    }

    /** throw(object=e) and cfthrow object="#cfcatch#" throw the caught exception again. */
    @Test
    void throwsTheCaughtObjectAgain() throws Exception
    {
        String out = PageRunner.page("errors/object.cfm", "<cfscript>try { try { throw(type='orig.type', message='orig'); }"
                + " catch (any e) { throw(object=e); } } catch (orig.type e2) { writeOutput(e2.type & ':' & e2.message); }</cfscript>"
                + "<cftry><cftry><cfthrow type='tag.type' message='again'><cfcatch><cfthrow object='#cfcatch#'></cfcatch></cftry>"
                + "<cfcatch type='tag.type'><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>");
        // Both rethrows keep the original type, so only handlers for orig.type and tag.type can
        // catch them; the inner cfcatch has no type and catches anything.
        assertEquals("orig.type:orig|again", out.trim());
    }

    /** cfcatch.tagContext and the error page name the component and line the error came from. */
    @Test
    void tagContextNamesPagesAndLines() throws Exception
    {
        PageRunner.write("errors/Thrower.cfc", "component {\n function go() {\n  throw(message='from cfc');\n }\n}");
        String out = PageRunner.page("errors/context.cfm", "<cftry>\n<cfset new Thrower().go()>\n<cfcatch>"
                + "<cfloop array='#cfcatch.tagContext#' item='f'><cfoutput>#listLast(f.template, '/\\')#:#f.line# </cfoutput></cfloop></cfcatch></cftry>");
        // Frames run from innermost outward: where the throw happened, then the calling page.
        assertEquals("Thrower.cfc:3 context.cfm:2", out.trim());
        String page = PageRunner.page("errors/uncaught2.cfm", "x\n<cfset new Thrower().go()>");
        assertTrue(page.contains("Thrower.cfc: line 3"), page);
        // a cfloop condition's error is at the cfloop, not in the page its expression is compiled to
        out = PageRunner.page("errors/condition.cfm", "<cftry>\n<cfset i = 0>\n<cfloop condition='i LT 2 AND nosuch'>\n<cfset i++>\n</cfloop>\n<cfcatch>"
                + "<cfloop array='#cfcatch.tagContext#' item='f'><cfoutput>#listLast(f.template, '/\\')#:#f.line# </cfoutput></cfloop></cfcatch></cftry>");
        assertEquals("condition.cfm:3", out.trim());
        page = PageRunner.page("errors/badcondition.cfm", "<cfset a = 1>\n<cfloop condition=\"a LT\">\n</cfloop>");
        assertTrue(page.contains("on line 2 at column 24.") && page.contains("badcondition.cfm: line 2"), page);
    }
}
