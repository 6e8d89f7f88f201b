/*
 * Checks JSONUtils directly and through CFML pages run by PageRunner. Serialized structs keep
 * insertion order, and keys of deserialized structs are found in any case. A COLUMNS/DATA object
 * read with the false second argument becomes a QueryTable, which writes back in the row, column
 * and struct formats. Malformed input reports a 1-based offset, and the message and tag context
 * reach the page.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import coldfusion.sql.QueryTable;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSONUtilsTest {

    @Test
    void structArrayAndQueryRoundTrip() {
        // StructOrdered keeps insertion order, so the exact string compared below holds name
        // before tags.
        Map s = new StructOrdered();
        s.put("name", "Ann");
        Array tags = new Array();
        tags.add("x");
        tags.add(2);
        s.put("tags", tags);
        String json = JSONUtils.serializeJSON(s, "row");
        assertEquals("{\"name\":\"Ann\",\"tags\":[\"x\",2]}", json);
        Map back = (Map) JSONUtils.deserializeJSON(json);
        // The key was put as "name" and is read as "NAME", so the deserialized struct finds keys
        // in any case.
        assertEquals("Ann", back.get("NAME"));
        assertEquals(2, ((List) back.get("tags")).size());

        // With Boolean.FALSE the COLUMNS/DATA shape becomes a QueryTable; without it, as above,
        // the result is a Map. The two DATA rows give a row count of 2.
        QueryTable filled = (QueryTable) JSONUtils.deserializeJSON(
                "{\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":[[1,\"a\"],[2,\"b\"]]}", Boolean.FALSE);
        assertEquals(2, filled.getRowCount());
        // Row and column are 1-based: row 2, column 2 (NAME) holds "b".
        assertEquals("b", filled.getData(2, 2));
        String rows = JSONUtils.serializeJSON(filled, "row");
        // The row format writes back exactly the text that was parsed, so the query round-trips
        // unchanged.
        assertEquals("{\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":[[1,\"a\"],[2,\"b\"]]}", rows);
    }

    @Test
    void malformedJson() {
        assertFalse(JSONUtils.isJSON("{\"a\":"));
        assertTrue(JSONUtils.isJSON("[1,2]"));
        JSONUtils.JSONParseException e = assertThrows(JSONUtils.JSONParseException.class,
                () -> JSONUtils.deserializeJSON("{\"a\" 1}"));
        // Counting {, ", a, ", and the space puts the 1 sixth.
        assertEquals(6, e.offset); // 1-based: the 1 where the colon should be
        assertEquals('1', e.character);
        // a Java char (a string's charAt) is a JSON string like any other
        assertEquals("[\"\\\"\"]", JSONUtils.serializeJSON(List.of('"')));
        // a CFBoolean is a JSON boolean, whatever text it was written as
        assertEquals("[true]", JSONUtils.serializeJSON(List.of(new CFBoolean("yes", true))));
        // a Java bean whose getter gives a bean like it (getLocation) is a cycle, reported once
        assertThrows(JSONUtils.JSONCyclicObjectException.class, () -> JSONUtils.serializeJSON(new java.awt.Point(1, 2)));
    }

    /** JSON of structs, queries (three formats) and components from a page, and a malformed string. */
    @Test
    void jsonFromAPage() throws Exception {
        // The age default of 30 appears in serializeJSON(p) beside the set name, in declared order
        // and case.
        PageRunner.write("json/Person.cfc", "component accessors='true' { property name='name' type='string';"
                + " property name='age' type='numeric' default='30'; }");
        // Each result is joined with '|'. The self-referencing struct c fails, and its tag context
        // line is 1 because the whole script sits on one line.
        String page = "<cfscript>s = structNew('ordered'); s['name'] = 'Ann'; s['tags'] = ['x', 'y'];"
                + "j = serializeJSON(s); p = new Person(); p.setName('Bo');"
                + "q = deserializeJSON('{\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":[[1,\"a\"],[2,\"b\"]]}', false);"
                + "out = [j, deserializeJSON(j).name, isJSON('[1,2]'), isJSON('{\"a\":'), q.recordCount,"
                + " serializeJSON(q, 'row'), serializeJSON(q, 'column'), serializeJSON(q, 'struct'), serializeJSON(p)];"
                + "try { deserializeJSON('{\"a\" 1}'); } catch (any e) { out.append(e.message); }"
                + "try { c = {}; c.me = c; serializeJSON(c); } catch (any e) { out.append(e.tagContext[1].line); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        // Booleans print as YES/NO. Column format adds ROWCOUNT and keys DATA by column, and
        // struct format gives one object per row.
        assertEquals("{\"name\":\"Ann\",\"tags\":[\"x\",\"y\"]}|Ann|YES|NO|2"
                + "|{\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":[[1,\"a\"],[2,\"b\"]]}"
                + "|{\"ROWCOUNT\":2,\"COLUMNS\":[\"ID\",\"NAME\"],\"DATA\":{\"ID\":[1,2],\"NAME\":[\"a\",\"b\"]}}"
                + "|[{\"ID\":1,\"NAME\":\"a\"},{\"ID\":2,\"NAME\":\"b\"}]|{\"name\":\"Bo\",\"age\":30}"
                + "|JSON parsing failure at character 6:'1' in {\"a\" 1}.|1",
                PageRunner.page("json/json.cfm", page).trim());
        // with the application's preserveCaseForQueryColumn, the columns keep their case also as keys of DATA
        PageRunner.write("json/cased/Application.cfc", "component { this.name = 'jsoncased'; this.serialization.preserveCaseForQueryColumn = true; }");
        // The page sits under json/cased, so the Application.cfc written just before governs it.
        assertEquals("{\"ROWCOUNT\":1,\"COLUMNS\":[\"id\",\"Name\"],\"DATA\":{\"id\":[1],\"Name\":[\"a\"]}}",
                PageRunner.page("json/cased/column.cfm", "<cfoutput>#serializeJSON(deserializeJSON('{\"COLUMNS\":[\"id\",\"Name\"],\"DATA\":[[1,\"a\"]]}', false), 'column')#</cfoutput>").trim());
    }
}
