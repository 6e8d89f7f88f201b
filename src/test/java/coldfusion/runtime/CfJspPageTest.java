/*
 * Runs whole CFML pages through PageRunner and compares their trimmed output, covering tags,
 * cfscript, query loops, components, custom tags and Java objects. The query tests register an H2
 * data source named e1db and always clear the data source service in finally, so later tests start
 * without it. The last test calls the runtime's static helpers directly (_compare, _strictCompare,
 * __caseValue, _idiv), because the generated page code relies on their rules.
 */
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
    /**
     * Each page is stored under language/. Every run of whitespace collapses to one space, so the
     * expected strings do not depend on the newlines and indentation the tags leave in the output.
     */
    private static String run(String name, String source) throws Exception
    {
        return PageRunner.page("language/" + name, source).replaceAll("\\s+", " ").trim();
    }

    /** A tag page with output, cfset, cfif, the kinds of cfloop, cfswitch and cftry. */
    @Test
    void tagPage() throws Exception
    {
        // Trace: total is 1+2+3 = 6, and the condition loop stops at n = 4. The array loop writes
        // index:item pairs 1:10 and 2:20, and the ';' list gives a and b. s.a + s.b is 3, and 6 GT
        // 5 chooses big. n = 4 matches the case '4'. undefinedThing raises an expression error
        // that cfcatch takes, and cffinally still writes done.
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
        // The collection loop's key order is not fixed, so B=2 A=1 is rewritten to A=1 B=2 before
        // comparing. The keys come out in upper case.
        assertEquals("6 4 1:10 2:20 a b A=1 B=2 3 big four caught done",
                out.replace(" B=2 A=1", " A=1 B=2"));
    }

    /**
     * A cfscript page with its statements, operators, string interpolation, struct and array
     * literals, destructuring with rest and spread.
     */
    @Test
    void scriptPage() throws Exception
    {
        // Trace: continue skips 2 and break stops at 5, so out is [1,3,4] and its length is 3. The
        // while loop raises k to 3, and the do-while lowers it to 1, so label is 'one'.
        // Destructuring gives first 1, third 3 and others [4,5], written as "132". city takes its
        // default Paris. more has 7 items and the sum is 15. 10 % 4 is 2 and 2 ^ 3 is 8. 'ab' ==
        // 'AB' is YES because the comparison ignores case. others has only 2 items, so the ternary
        // gives 'few', and k == 1 chooses nums, whose length is 5.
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
     * In a query loop a column hides the page variable of its name (a function's local
     * still first); a query outside a loop is at row 1; a null cell and len of a column; a
     * cfoutput in a grouped cfloop.
     */
    @Test
    void queryColumnsAndRows() throws Exception
    {
        // Registers an H2 data source named e1db for the pages below; the finally block clears the
        // data source service again.
        PageRunner.h2DataSource("e1db");
        try {
            // The cell 'col' hides the page variable title inside the cfoutput query loop. Inside
            // f, the local var title still wins over the column, so f returns 'loc'. Outside any
            // loop, q.currentRow is 1.
            String out = run("qloop.cfm", "<cfquery name='q' datasource='e1db'>select 'col' as title</cfquery>"
                    + "<cfset title = 'var'><cfoutput query='q'>#title#</cfoutput>"
                    + "<cfscript>function f() { var title = 'loc'; cfloop(query = q) { return title; } }"
                    + "writeOutput(' ' & f() & ' ' & q.currentRow);</cfscript>");
            assertEquals("col loc 1", out);
            // a null cell by index reads as ""; len of a column is that of its current row's value
            out = run("qnull.cfm", "<cfquery name='q' datasource='e1db'>select null as m, 'abc' as n</cfquery>"
                    + "<cfoutput>[#q.m[1]#] #len(q.n)# #len(q.m)#</cfoutput>");
            assertEquals("[] 3 0", out);
            // a cfoutput in a grouped cfloop writes once; the cfloop in it runs over the group
            out = run("qgroup.cfm", "<cfquery name='q' datasource='e1db'>select * from (values ('a', 1), ('a', 2), ('b', 3)) t(g, n)</cfquery>"
                    + "<cfloop query='q' group='g'><cfoutput>#g#:<cfloop>#n#</cfloop>;</cfoutput></cfloop>");
            assertEquals("a:12;b:3;", out);
        } finally {
            coldfusion.server.ServiceFactory.setDataSourceService(null);
        }
    }

    /**
     * A query column assigned, stored or returned is its current row's value (row 1
     * outside a loop), while an index, valueList, arrayLen and isArray take the column; a null
     * cell reads as "" also to isNull, ?: and a for-in row.
     */
    @Test
    void queryColumnsAsValues() throws Exception
    {
        PageRunner.h2DataSource("e1db");
        try {
            // Trace: in the loop, m maps ids 1 and 2 to a and b. note reads as "" in both rows, so
            // isNull gives NO twice (aNO, bNO). y is set inside the cfoutput loop and so ends as
            // row 2's 'b'. x is set after the loop and so reads row 1's 'a'. The row-2 indexes
            // give bb, while valueList, arrayLen and isArray see the whole column. The null
            // note[1] shows as [] both bare and through ?:, because '' is not null. getQ().name
            // and arr[1].name read row 1.
            String out = run("qvalue.cfm", "<cfquery name='q' datasource='e1db'>select 1 as id, 'a' as name, cast(null as varchar) as note"
                    + " union all select 2, 'b', 'n'</cfquery><cfset m = {}><cfset a = []>"
                    + "<cfloop query='q'><cfset m[q.id] = q.name><cfset arrayAppend(a, q.name & isNull(note))></cfloop>"
                    + "<cfoutput query='q'><cfset y = q.name></cfoutput><cfset x = q.name>"
                    + "<cfscript>function one() { return {id: q.id, name: q.name}; } nulls = '';"
                    + "for (r in q) nulls &= isNull(r.note); function getQ() { return q; } f = getQ().name; arr = [q]; g = arr[1].name;</cfscript>"
                    + "<cfoutput>#serializeJSON(m)# #serializeJSON(a)# #x##y# #isSimpleValue(x)# #serializeJSON(one().name)#"
                    + " #q.name[2]##q['name'][2]# #valueList(q.name)# #arrayLen(q.name)# #isArray(q.name)#"
                    + " [#q.note[1]#] #isNull(q.note[1])# [#q.note[1] ?: 'e'#] #nulls# #isSimpleValue(f)##g# #valueList(getQ().name)#</cfoutput>");
            assertEquals("{\"1\":\"a\",\"2\":\"b\"} [\"aNO\",\"bNO\"] ab YES \"a\" bb a,b 2 YES [] NO [] NONO YESa a,b", out);
        } finally {
            coldfusion.server.ServiceFactory.setDataSourceService(null);
        }
    }

    /**
     * A method named by a value runs in its component; package access from the package;
     * a component's statics through its own name; imported packages and components; a
     * component's output="false".
     */
    @Test
    void components() throws Exception
    {
        // The static block sets n to 2 and five() returns 5, so statics() joins them as "52". init
        // stores the name and returns this, so new Dog('Rex') yields the instance itself.
        PageRunner.write("language/pk/Dog.cfc", "component { static { n = 2; } static function five() { return 5; }"
                + " function init(n) { variables.name = n; return this; } function getName() { return name; }"
                + " package function pkg() { return 'pkg'; } function statics() { return Dog::five() & Dog::n; } }");
        // Other sits in the same package as Dog, which is what lets it call Dog's package-access
        // pkg().
        PageRunner.write("language/pk/Other.cfc", "component { function go(d) { return d.pkg(); } }");
        // The component is declared output='false', and the expected result has no [x], so its
        // body output never reaches the page.
        PageRunner.write("language/pk/sub/Quiet.cfc", "<cfcomponent output='false'><cfoutput>[x]</cfoutput></cfcomponent>");
        // The first cfimport names one component by its full path, and the second brings in every
        // component in language.pk. d[m]() calls getName through the method name held in m.
        String out = run("comp.cfm", "<cfimport path='language.pk.sub.Quiet'><cfimport path='language.pk.*'><cfscript>"
                + "d = new Dog('Rex'); m = 'getName'; q = new Quiet();"
                + "writeOutput(d[m]() & ' ' & new Other().go(d) & ' ' & d.statics());</cfscript>");
        assertEquals("Rex pkg 52", out);
    }

    /**
     * A custom tag's name in any case; an initialised Java object is its value;
     * len of binary; the variadic array members and a member's argument count.
     */
    @Test
    void customTagsJavaObjectsAndMembers() throws Exception
    {
        // The tag file is named greet.cfm but is called as CF_GREET, so the lookup ignores case.
        // The executionMode check makes it write hi only on the start call.
        PageRunner.write("language/greet.cfm", "<cfif thisTag.executionMode is 'start'>hi</cfif>");
        // Trace: + binds tighter than &, so Integer.init(5) + 1 gives 6. l[1] is 'x' and its JSON
        // is ["x"]. The binary is 5 bytes long. push makes [1,2,3] and unshift puts 0 in front, so
        // the list is 0,1,2,3. As a member call, listLen counts the string as its first argument,
        // so it takes at most 2 more.
        String out = run("java.cfm", "<CF_GREET><cfscript>l = createObject('java', 'java.util.ArrayList').init(); l.add('x');"
                + "a = [1]; a.push(2, 3); a.unshift(0);"
                + "writeOutput(' ' & createObject('java', 'java.lang.Integer').init(5) + 1 & l[1] & serializeJSON(l)"
                + " & len(toBinary('aGVsbG8=')) & arrayToList(a));"
                + "try { a.len(5); } catch (any e) { writeOutput(' ' & e.message); }"
                + "try { 'a,b'.listLen(',', true, 9, 9); } catch (any e) { writeOutput(' ' & e.message); }</cfscript>");
        assertEquals("hi 6x[\"x\"]50,1,2,3 The function len takes 0 arguments, but 1 were given."
                + " The function listLen takes 0 to 2 arguments, but 4 were given.", out);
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
        // The query has 2 rows and a single column, name. set takes 0-based row positions, as the
        // next assertion shows by reading "x" at row 1.
        QueryTable query = new QueryTable(2, new String[] { "name" });
        QueryColumn names = new QueryColumn(query, 1);
        names.set(0, "x");
        names.set(1, "y");
        assertEquals("x", Cast._String(names));
        query.setCurrentRow(2);
        // At row 2 the column reads "y", which matches "Y" because the comparison ignores case.
        assertEquals(0, CfJspPage._compare(names, "Y"));
        assertEquals(false, CfJspPage._isTruthyValue("no"));
        assertEquals(true, CfJspPage._isTruthyValue(names));
        // Numeric text compares as a number: "10" equals 10.0. "9" is below "10" even though it
        // would sort after "10" as text. The Object casts choose the Object overload of _compare.
        assertEquals(0, CfJspPage._compare("10", 10.0));
        assertEquals(-1, CfJspPage._compare((Object) "9", (Object) "10"));
        assertEquals(0, CfJspPage._compare(Boolean.TRUE, "yes"));
        assertEquals(0, CfJspPage._compare((Object) "abc", (Object) "ABC"));
        // In a strict comparison, a string and a double of equal value are of different kinds, so
        // the result is 1, not 0.
        assertEquals(1, CfJspPage._strictCompare("1", 1.0));
        // Double 1 maps to case 0 and the string "Red" maps to case 1. "1.0" matches numerically
        // and "RED" matches without regard to case. An unmatched value gives -1.
        SwitchTable table = new SwitchTable().addDoubleCase(1, 0).addStringCase("Red", 1);
        assertEquals(0, CfJspPage.__caseValue(table, "1.0"));
        assertEquals(1, CfJspPage.__caseValue(table, "RED"));
        assertEquals(-1, CfJspPage.__caseValue(table, "blue"));
        // Integer division by zero throws DivideByZeroException rather than returning a value.
        assertThrows(CfJspPage.DivideByZeroException.class, () -> CfJspPage._idiv(1, 0));
    }
}
