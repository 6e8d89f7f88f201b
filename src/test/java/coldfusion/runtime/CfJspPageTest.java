package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.PageRunner;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;

import org.junit.jupiter.api.Test;

/**
 * Pages as users write them, run through the servlet: translated, assembled, loaded and run on
 * the page runtime.
 */
class CfJspPageTest
{
    private static String run(String name, String source) throws Exception
    {
        return PageRunner.page("e1/" + name, source).replaceAll("\\s+", " ").trim();
    }

    /** E1: a tag page with output, cfset, cfif, the kinds of cfloop, cfswitch and cftry. */
    @Test
    void tagPage() throws Exception
    {
        String page = "<cfset total = 0><cfset s = {a: 1, b: 2}><cfset arr = [10, 20]>"
                + "<cfloop index='i' from='1' to='3'><cfset total = total + i></cfloop>"
                + "<cfset n = 0><cfloop condition='n LT 4'><cfset n = n + 1></cfloop>"
                + "<cfoutput>#total# #n#<cfloop array='#arr#' item='x' index='p'> #p#:#x#</cfloop>"
                + "<cfloop list='a;b' delimiters=';' index='w'> #w#</cfloop>"
                + "<cfloop collection='#s#' item='k'> #k#=#s[k]#</cfloop> #s.a + s.b#"
                + "<cfif total GT 5> big<cfelseif total GT 2> mid<cfelse> small</cfif>"
                + "<cfswitch expression='#n#'><cfcase value='1,2'> low</cfcase><cfcase value='4'> four</cfcase>"
                + "<cfdefaultcase> other</cfdefaultcase></cfswitch>"
                + "<cftry><cfset y = undefinedThing + 1><cfcatch type='expression'> caught</cfcatch>"
                + "<cffinally> done</cffinally></cftry></cfoutput>";
        String out = run("tags.cfm", page);
        assertEquals("6 4 1:10 2:20 a b A=1 B=2 3 big four caught done",
                out.replace(" B=2 A=1", " A=1 B=2"));
    }

    /**
     * E2: a cfscript page with its statements, operators, string interpolation, struct and array
     * literals, destructuring with rest and spread.
     */
    @Test
    void scriptPage() throws Exception
    {
        String page = "<cfscript>"
                + "nums = [1, 2, 3, 4, 5]; out = [];"
                + "for (i = 1; i <= arrayLen(nums); i++) { if (nums[i] == 2) continue; if (nums[i] > 4) break; out[arrayLen(out) + 1] = nums[i]; }"
                + "k = 0; while (k < 3) { k += 1; } do { k--; } while (k > 1);"
                + "total = 0; for (n in nums) { total += n; }"
                + "switch (k) { case 1: label = 'one'; break; default: label = 'other'; }"
                + "[first, , third, ...others] = nums;"
                + "person = {name: 'Ann'}; {name, city = 'Paris'} = person;"
                + "more = [0, ...nums, 6];"
                + "msg = 'sum #total# of #arrayLen(more)#';"
                + "try { throw(message = 'boom', type = 'my.error'); } catch (my.error e) { caught = e.message; } finally { fin = true; }"
                + "writeOutput(arrayLen(out) & ' ' & k & ' ' & label & ' ' & first & third & arrayLen(others) & ' ' & name & '/' & city"
                + " & ' ' & msg & ' ' & caught & ' ' & (fin ? 'yes' : 'no') & ' ' & (10 % 4) & ' ' & (2 ^ 3) & ' ' & ('a' & 'b' == 'AB')"
                + " & ' ' & (arrayLen(others) > 5 ? others : 'few') & ' ' & arrayLen(k == 1 ? nums : 'none'));"
                + "</cfscript>";
        assertEquals("3 1 one 132 Ann/Paris sum 15 of 7 boom yes 2 8 YES few 5", run("script.cfm", page));
    }

    /**
     * The rules the generated code relies on: CFML comparison (numeric strings as numbers,
     * booleans against yes/no, strings without case), === by kind, switch case lookup, and
     * integer division by zero; a query column read as a simple value is its value at the
     * query's current row (row 1 outside a loop).
     */
    @Test
    void comparisonAndSwitchRules()
    {
        QueryTable query = new QueryTable(2, new String[] { "name" });
        QueryColumn names = new QueryColumn(query, 1);
        names.set(0, "x");
        names.set(1, "y");
        assertEquals("x", Cast._String(names));
        query.setCurrentRow(2);
        assertEquals(0, CfJspPage._compare(names, "Y"));
        assertEquals(false, CfJspPage._isTruthyValue("no"));
        assertEquals(true, CfJspPage._isTruthyValue(names));
        assertEquals(0, CfJspPage._compare("10", 10.0));
        assertEquals(-1, CfJspPage._compare((Object) "9", (Object) "10"));
        assertEquals(0, CfJspPage._compare(Boolean.TRUE, "yes"));
        assertEquals(0, CfJspPage._compare((Object) "abc", (Object) "ABC"));
        assertEquals(1, CfJspPage._strictCompare("1", 1.0));
        SwitchTable table = new SwitchTable().addDoubleCase(1, 0).addStringCase("Red", 1);
        assertEquals(0, CfJspPage.__caseValue(table, "1.0"));
        assertEquals(1, CfJspPage.__caseValue(table, "RED"));
        assertEquals(-1, CfJspPage.__caseValue(table, "blue"));
        assertThrows(CfJspPage.DivideByZeroException.class, () -> CfJspPage._idiv(1, 0));
    }
}
