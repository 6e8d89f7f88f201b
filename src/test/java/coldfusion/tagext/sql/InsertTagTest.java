/*
 * Tests cfinsert against an H2 data source. Setup registers the "guests" source once and creates
 * the guest table through a page. Each test then writes pages with PageRunner and posts form
 * bodies to them, reading the response to check what was stored or refused. The tables live for
 * the whole class, so only insertsTheFormsFields writes into guest, and its expected list assumes
 * the table starts empty. After all tests the data source service is set back to null.
 */
package coldfusion.tagext.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;
import coldfusion.server.ServiceFactory;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A form posted to a page whose cfinsert puts the form's fields into a table of an H2 data
 * source; a field that the table lacks is refused.
 */
class InsertTagTest
{
    /**
     * Runs once before any test, because every later post inserts into a table that must already
     * exist in the "guests" source.
     */
    @BeforeAll
    static void dataSource() throws Exception
    {
        PageRunner.h2DataSource("guests");
        PageRunner.page("i/setup.cfm", "<cfquery datasource=\"guests\">CREATE TABLE guest (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " name VARCHAR(30), visits INT)</cfquery>");
    }

    @AfterAll
    static void noDataSource()
    {
        // Clears the data source service once all tests are done, so the "guests" source
        // registered in setup doesn't stay registered after this class.
        ServiceFactory.setDataSourceService(null);
    }

    @Test
    void insertsTheFormsFields() throws Exception
    {
        PageRunner.write("i/add.cfm", "<cfinsert datasource=\"guests\" tableName=\"guest\" formFields=\"name,visits\">"
                + "<cfquery name=\"all\" datasource=\"guests\">SELECT name, visits FROM guest ORDER BY id</cfquery>"
                + "<cfoutput query=\"all\">#name#:#visits#;</cfoutput>");
        // The first post stores Ann. The second stores Bo, and the same page's ordered select then
        // shows both rows by id, giving "Ann:2;Bo:7;".
        PageRunner.post("/i/add.cfm", "name=Ann&visits=2");
        assertEquals("Ann:2;Bo:7;", PageRunner.post("/i/add.cfm", "name=Bo&visits=7").body().trim());

        // Without formFields, cfinsert takes every posted field. The email field has no column, so
        // the insert fails as a database error and cfcatch.fieldname names it.
        PageRunner.write("i/wrong.cfm", "<cftry><cfinsert datasource=\"guests\" tableName=\"guest\">"
                + "<cfcatch type=\"database\"><cfset refused = cfcatch.fieldname></cfcatch></cftry><cfoutput>refused #refused#</cfoutput>");
        String out = PageRunner.post("/i/wrong.cfm", "name=Cy&email=cy@example.org").body();
        assertTrue(out.contains("refused email"), out);
    }

    /** A checkbox's "on" goes into a BOOLEAN column; a value the column refuses names the insert's SQL. */
    @Test
    void checkboxesAndRefusedValues() throws Exception
    {
        // The member table is created here, not in setup, so only this test's rows are in it.
        PageRunner.page("i/member.cfm", "<cfquery datasource=\"guests\">CREATE TABLE member (name VARCHAR(30), vip BOOLEAN, visits INT)</cfquery>");
        // tableName is an expression (#t#), so the attribute is evaluated before the insert. The
        // catch prints only the detail, and the page then lists the table whatever happened.
        PageRunner.write("i/join.cfm", "<cfset t = \"member\"><cftry><cfinsert datasource=\"guests\" tableName=\"#t#\" formFields=\"name,vip,visits\">"
                + "<cfcatch><cfoutput>#cfcatch.detail#</cfoutput></cfcatch></cftry>"
                + "<cfquery name=\"m\" datasource=\"guests\">SELECT * FROM member</cfquery><cfoutput query=\"m\">|#name#:#vip#</cfoutput>");
        // The checkbox value "on" is stored as true in the BOOLEAN column and read back as YES.
        // Visits was not posted, and the row is still inserted.
        assertEquals("|Ed:YES", PageRunner.post("/i/join.cfm", "name=Ed&vip=on").body().trim());
        // "many" can't bind to INTEGER. It is parameter 3 because formFields orders the columns as
        // name, vip, visits, and the SQL lists all three even though vip was not posted. The
        // failed insert adds no row, so only Ed is listed after the message.
        assertEquals("Invalid data many for the parameter 3 of type INTEGER. The SQL was: insert into member (name,vip,visits) values (?,?,?)|Ed:YES",
                PageRunner.post("/i/join.cfm", "name=Fi&visits=many").body().trim());
    }

    /** Without a datasource attribute, cfquery and cfinsert use the application's this.datasource. */
    @Test
    void applicationDatasourceIsTheDefault() throws Exception
    {
        // An Application.cfc in i/app governs the pages of that folder, giving them
        // this.datasource.
        PageRunner.write("i/app/Application.cfc", "component { this.name = 'insertapp'; this.datasource = 'guests'; }");
        // This cfquery has no datasource attribute, so the CREATE runs against "guests" only
        // through the application's default.
        PageRunner.page("i/app/setup.cfm", "<cfquery>CREATE TABLE visitor (name VARCHAR(30))</cfquery>");
        PageRunner.write("i/app/add.cfm", "<cfinsert tableName=\"visitor\">"
                + "<cfquery name=\"v\">SELECT name FROM visitor</cfquery><cfoutput>#v.name#</cfoutput>");
        // Both the cfinsert and the select on the page rely on the default source, and the page
        // prints the one stored name.
        assertEquals("Di", PageRunner.post("/i/app/add.cfm", "name=Di").body().trim());
    }
}
