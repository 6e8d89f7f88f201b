/*
 * Checks user-defined functions from one CFML page run by PageRunner: tag functions with required
 * and default arguments, script functions, closures that keep their defining scope, and functions
 * passed and returned as values. The whole page output is compared with one expected string.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

class UDFMethodTest
{
    /**
     * Tag and script functions with defaults, required arguments, local scope, output="false",
     * closures that keep their defining scope (its local variables and its arguments), and
     * functions passed as values.
     */
    @Test
    void functionsAndClosures() throws Exception
    {
        // output='false' keeps "not shown" out of the page, so only the returned value reaches the
        // output.
        String page = "<cffunction name='greet' output='false'><cfargument name='who' required='true'>"
                + "<cfargument name='greeting' default='Hello'>not shown<cfreturn greeting & ' ' & who></cffunction>"
                + "<cfscript>"
                + "function makeCounter() { var count = 0; return function() { count++; return count; }; }"
                + "function twice(f, x) { return f(f(x)); }"
                + "compose = function(f, g) { return (x) => f(g(x)); };"
                + "c = makeCounter(); c(); c();"
                + "writeOutput(greet('Ann') & '|' & greet(who = 'Bob', greeting = 'Hi') & '|' & c());"
                + "writeOutput('|' & twice(function(n) { return n * 3; }, 2) & '|' & compose((n) => n + 1, (n) => n * 10)(2));"
                + "writeOutput('|' & isClosure(c) & isClosure(greet));"
                + "</cfscript><cftry><cfset greet()><cfcatch type='application'>|missing</cfcatch></cftry>";
        // Traced: the counter was called twice, so the third call returns 3; twice gives (2 * 3) *
        // 3 = 18; compose gives 2 * 10 + 1 = 21; c is a closure and greet is not; greet() without
        // its required argument raises an application error.
        assertEquals("Hello Ann|Hi Bob|3|18|21|YESNO|missing", PageRunner.page("udfs/udf.cfm", page).trim());
    }
}
