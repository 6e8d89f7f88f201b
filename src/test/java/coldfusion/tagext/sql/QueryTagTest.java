/*
 * Tests cfquery on an H2 source named "shop", whose item table is created and filled once in setup
 * and shared by every test. Pages are run with PageRunner.page, which returns their output, and
 * most checks compare that whole text. One page covers parameters, result= and queries of queries
 * over a page's query. Others cover decimal scale, function arguments used as queries,
 * cftransaction commit and rollback, and the database errors and messages of wrong SQL or data.
 * The data source service is cleared after all tests.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.PageRunner;
import coldfusion.server.ServiceFactory;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pages with cfquery on an H2 data source (with cfqueryparam, result=) and a query of queries
 * over the page's query; and the data source and SQL mistakes a page can make.
 */
class QueryTagTest
{
    @BeforeAll
    static void dataSource() throws Exception
    {
        // Only one source is registered, and the whole class's pages run against it.
        PageRunner.h2DataSource("shop");
        // Inserts three rows with ids 1 to 3: pen/tool/2, ink/supply/5, pad/supply/3. The first
        // row mixes cfqueryparam values with literals in one statement.
        PageRunner.page("q/setup.cfm", "<cfquery datasource=\"shop\">CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " name VARCHAR(20), kind VARCHAR(10), price INT)</cfquery>"
                + "<cfquery datasource=\"shop\">INSERT INTO item (name, kind, price) VALUES"
                + " (<cfqueryparam value=\"pen\">, 'tool', <cfqueryparam value=\"2\" cfsqltype=\"cf_sql_integer\">),"
                + " ('ink', 'supply', 5), ('pad', 'supply', 3)</cfquery>");
    }

    @AfterAll
    static void noDataSource()
    {
        // Clears the data source service once all tests are done, so "shop" does not stay
        // registered after this class.
        ServiceFactory.setDataSourceService(null);
    }

    @Test
    void queryOfQueriesOverADataSourceQuery() throws Exception
    {
        // price > 1 keeps all three rows, so r.recordCount is 3. Grouping gives supply n=2, total
        // 5+3=8, and tool n=1, total 2. DESC puts supply first, giving "3|supply=2/8;tool=1/2;".
        String out = PageRunner.page("q/qoq.cfm",
                "<cfquery name=\"items\" datasource=\"shop\" result=\"r\">SELECT * FROM item WHERE price > <cfqueryparam value=\"1\""
                + " cfsqltype=\"cf_sql_integer\"> ORDER BY id</cfquery>"
                + "<cfquery name=\"kinds\" dbtype=\"query\">SELECT kind, COUNT(*) AS n, SUM(price) AS total FROM items"
                + " GROUP BY kind ORDER BY total DESC</cfquery>"
                + "<cfoutput>#r.recordCount#|<cfloop query=\"kinds\">#kind#=#n#/#total#;</cfloop></cfoutput>");
        assertEquals("3|supply=2/8;tool=1/2;", out.trim());
        // a null DECIMAL in arithmetic counts as 0, as a null INT does
        assertEquals("4.00,0,6.00", PageRunner.page("q/qoqdec.cfm", "<cfquery name=\"p\" datasource=\"shop\">SELECT id,"
                + " CAST(NULLIF(price, 5) AS DECIMAL(6,2)) AS cost FROM item WHERE id <= 3</cfquery><cfquery name=\"x\" dbtype=\"query\">"
                + "SELECT cost * 2 AS c FROM p WHERE cost + 1 > 0 OR cost IS NULL ORDER BY id</cfquery><cfoutput>#valueList(x.c)#</cfoutput>").trim());
    }

    /** cfqueryparam's scale rounds a decimal value, also with a driver (H2) that ignores the scale of setObject. */
    @Test
    void decimalParamTakesItsScale() throws Exception
    {
        // The scale comes from a variable (#places#), so the attribute is evaluated.
        // r.sqlParameters[1] shows the bound value, and it equals the stored text only if the
        // rounding happened before binding.
        String out = PageRunner.page("q/scale.cfm", "<cfset places = 2><cfquery name=\"s\" datasource=\"shop\" result=\"r\">SELECT CAST(<cfqueryparam"
                + " value=\"3.14159\" cfsqltype=\"cf_sql_decimal\" scale=\"#places#\"> AS VARCHAR(20)) AS v</cfquery><cfoutput>#s.v#|#r.sqlParameters[1]#</cfoutput>");
        assertEquals("3.14|3.14", out.trim());
    }

    /** A function's argument named without its scope, as the query of cfloop and of a query of queries. */
    @Test
    void argumentsAsQueries() throws Exception
    {
        // Inside names, "rows" without a scope finds the argument both in cfloop and in the query
        // of queries' FROM. The loop appends every name in id order (pen,ink,pad,), then the query
        // adds the supply names sorted (ink,pad).
        String out = PageRunner.page("q/args.cfm", "<cffunction name=\"names\"><cfargument name=\"rows\"><cfset var s = \"\">"
                + "<cfquery name=\"local.t\" dbtype=\"query\">SELECT name FROM rows WHERE kind = 'supply' ORDER BY name</cfquery>"
                + "<cfloop query=\"rows\"><cfset s &= name & \",\"></cfloop><cfreturn s & valueList(local.t.name)></cffunction>"
                + "<cfquery name=\"items\" datasource=\"shop\">SELECT name, kind FROM item WHERE price > 1 ORDER BY id</cfquery><cfoutput>#names(items)#</cfoutput>");
        // The result is the three looped names followed by the two supply names.
        assertEquals("pen,ink,pad,ink,pad", out.trim());
        // a query named as an argument replaces the argument
        assertEquals("YES", PageRunner.page("q/argname.cfm", "<cffunction name=\"f\"><cfargument name=\"q\" default=\"\">"
                + "<cfquery name=\"q\" datasource=\"shop\">SELECT 1 AS x</cfquery><cfreturn isQuery(q)></cffunction><cfoutput>#f()#</cfoutput>").trim());
    }

    /** cftransaction: a body left by return keeps its work; a body that throws loses it. */
    @Test
    void transactionLeftByReturnCommits() throws Exception
    {
        // add('kept', false) returns from inside the transaction body, so its insert is committed.
        // add('lost', true) throws, so its insert is rolled back and the outer catch swallows the
        // error. The rows use price 1, so the price > 1 filters of other tests never see them,
        // whatever order the tests run in.
        String out = PageRunner.page("q/tx.cfm", "<cfscript>function add(n, fail) { transaction {"
                + " queryExecute(\"INSERT INTO item (name, kind, price) VALUES (:n, 'tx', 1)\", {n: n}, {datasource: 'shop'});"
                + " if (fail) throw('no'); return n; } }"
                + " add('kept', false); try { add('lost', true); } catch (any e) {}"
                + " writeOutput(valueList(queryExecute(\"SELECT name FROM item WHERE kind = 'tx'\", [], {datasource: 'shop'}).name));</cfscript>");
        // Only the row left by the return remains with kind 'tx'.
        assertEquals("kept", out.trim());
    }

    @Test
    void mistakesAreDatabaseErrors() throws Exception
    {
        // Three mistakes, each caught as type database. The first is an unknown column in a query
        // of queries, the second a misspelled keyword sent to H2, and the third a data source that
        // isn't registered. Each catch prints its word, so a missing word shows which mistake was
        // not a database error.
        String out = PageRunner.page("q/mistakes.cfm",
                "<cfquery name=\"items\" datasource=\"shop\">SELECT * FROM item</cfquery>"
                + "<cftry><cfquery name=\"x\" dbtype=\"query\">SELECT nope FROM items</cfquery>"
                + "<cfcatch type=\"database\">column;</cfcatch></cftry>"
                + "<cftry><cfquery name=\"x\" datasource=\"shop\">SELEC * FROM item</cfquery>"
                + "<cfcatch type=\"database\">keyword;</cfcatch></cftry>"
                + "<cftry><cfquery name=\"x\" datasource=\"nowhere\">SELECT 1</cfquery>"
                + "<cfcatch type=\"database\">datasource;</cfcatch></cftry>");
        assertEquals("column;keyword;datasource;", out.trim());
    }

    @Test
    void mistakesNameTheVariableAndTheSql() throws Exception
    {
        // The first detail names the FROM table that is no page variable. The second names the bad
        // value, its position and the cfsqltype as written, then the SQL with ? in place of the
        // parameter.
        String out = PageRunner.page("q/messages.cfm", "<cftry><cfquery name=\"r\" dbtype=\"query\">SELECT * FROM noSuchQueryVar</cfquery>"
                + "<cfcatch><cfoutput>#cfcatch.detail#|</cfoutput></cfcatch></cftry>"
                + "<cftry><cfquery name=\"r\" datasource=\"shop\">SELECT * FROM item WHERE id = <cfqueryparam value=\"abc\""
                + " cfsqltype=\"cf_sql_integer\"></cfquery><cfcatch><cfoutput>#cfcatch.detail#</cfoutput></cfcatch></cftry>");
        assertEquals("The table noSuchQueryVar of the FROM clause is not a variable of the page. The SQL was: SELECT * FROM noSuchQueryVar|"
                + "Invalid data abc for the parameter 1 of type cf_sql_integer. The SQL was: SELECT * FROM item WHERE id = ?", out.trim());
    }
}
