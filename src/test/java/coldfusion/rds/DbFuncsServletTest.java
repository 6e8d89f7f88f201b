/*
 * Creates a table in the cfdemo datasource's database and a table of the same name in a second
 * schema. It then asks the DBFUNCS command for datasource, table and column listings and checks
 * the items, each a row of quoted values separated by commas. The private items helper turns an
 * answer into strings so that whole listings can be compared at once.
 */
package coldfusion.rds;

import coldfusion.server.ServiceFactory;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbFuncsServletTest
{
    @Test
    void listsDatasourcesTablesAndColumnsOfTheDatabase() throws Exception
    {
        try (Connection c = ServiceFactory.getDataSourceService().getDatasource("cfdemo").getConnection();
             Statement s = c.createStatement()) {
            // The "if not exists" clauses let the test run again against a database that still
            // holds these tables.
            s.execute("create table if not exists rds_people (id int not null primary key, full_name varchar(40))");
            s.execute("create schema if not exists rds_other");
            s.execute("create table if not exists rds_other.rds_people (other_id int)");
        }
        assertTrue(items(RdsClient.post("DBFUNCS", null, null, "", "DSNINFO")).contains("\"cfdemo\",\"org.h2.Driver\""));
        assertTrue(items(RdsClient.post("DBFUNCS", null, null, "cfdemo", "TABLEINFO")).contains("\"public\",\"rds_people\",\"BASE TABLE\""));
        // The operation is sent in lower case here and in upper case below, so both spellings must
        // work. The unqualified name gives only the public table's two columns, not other_id.
        List<String> columns = items(RdsClient.post("DBFUNCS", null, null, "cfdemo", "columninfo", "rds_people"));
        assertEquals(List.of("\"id\",\"INTEGER\",\"32\",\"NO\"", "\"full_name\",\"CHARACTER VARYING\",\"40\",\"YES\""), columns);
        // a table of that name in another schema is named with its schema, and not mixed in
        assertEquals(List.of("\"other_id\",\"INTEGER\",\"32\",\"YES\""),
                items(RdsClient.post("DBFUNCS", null, null, "cfdemo", "COLUMNINFO", "rds_other.rds_people")));
        // an unknown datasource is an RDS error that names it (no Java exception class)
        assertEquals("The RDS command DBFUNCS failed: The data source nosuchdsn could not be found.",
                RdsClient.post("DBFUNCS", null, null, "nosuchdsn", "TABLEINFO").error);
    }

    private static List<String> items(RdsClient.Answer answer)
    {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < answer.items.size(); i++)
            result.add(answer.item(i));
        return result;
    }
}
