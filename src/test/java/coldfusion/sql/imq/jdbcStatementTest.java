package coldfusion.sql.imq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryTable;

import java.math.BigDecimal;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Query of queries over queries held in variables (no column types, as a page builds them),
 * from SQL text to the result query.
 */
class jdbcStatementTest
{
    private final Map<String, Object> vars = new HashMap<>();

    private static QueryTable table(String columns, Object[]... rows)
    {
        QueryTable q = new QueryTable(0, columns.split(","));
        for (Object[] row : rows) {
            q.addRow(row.clone());
        }
        return q;
    }

    private QueryTable run(String sql, Object... params) throws imqException
    {
        ParameterList p = new ParameterList();
        for (Object v : params) {
            p.add(v, Types.OTHER, -1);
        }
        return new jdbcConnection(vars::get).createStatement().executeQuery(sql, p);
    }

    /** The values of a column, row by row, as strings ("null" for null). */
    private static List<String> col(QueryTable q, String name)
    {
        List<String> values = new ArrayList<>();
        for (int r = 0; r < q.getRowCount(); r++) {
            values.add(String.valueOf(q.getRow(r).getColumn(q.findColumn(name) - 1)));
        }
        return values;
    }

    {
        vars.put("emp", table("name,dept,salary",
                new Object[] {"Ann", "IT", 5000}, new Object[] {"bob", "HR", 3000}, new Object[] {"Cid", "IT", 4000},
                new Object[] {"Dee", null, 3500}, new Object[] {"Eve", "HR", null}));
        vars.put("dept", table("code,title", new Object[] {"IT", "Computing"}, new Object[] {"HR", "People"}));
    }

    @Test
    void selectWhereOrderBy() throws Exception
    {
        QueryTable q = run("SELECT name, salary * 2 AS doubled FROM emp WHERE salary >= ? AND name LIKE '_%' ORDER BY salary DESC", 3500);
        assertEquals(List.of("Ann", "Cid", "Dee"), col(q, "name"));
        assertEquals(List.of("10000", "8000", "7000"), col(q, "doubled"));
        assertEquals(2, q.getColumnNames().length);

        // strings compare case-sensitively, positions and aliases order, IN / BETWEEN / NOT
        assertEquals(List.of("Ann", "Cid"), col(run("SELECT name FROM emp WHERE upper(name) IN ('ANN','CID') ORDER BY 1"), "name"));
        assertEquals(List.of("Dee", "Cid"), col(run("SELECT name AS n FROM emp WHERE salary BETWEEN 3500 AND 4000 ORDER BY n DESC"), "n"));
        assertEquals(List.of("bob"), col(run("SELECT name FROM emp WHERE NOT (name < 'a') AND name LIKE 'b%'"), "name"));
        assertEquals(List.of("50%"), col(run("SELECT '50%' AS p FROM dept WHERE code = 'IT' AND '50%' LIKE '50!%' ESCAPE '!'"), "p"));
        // a boolean column tested with a number or text
        vars.put("flags", table("name,active", new Object[] {"Ann", true}, new Object[] {"Bob", false}));
        assertEquals(List.of("Ann"), col(run("SELECT name FROM flags WHERE active = 1"), "name"));
        assertEquals(List.of("Bob"), col(run("SELECT name FROM flags WHERE active = 'false' OR 'no' = active"), "name"));
    }

    /** A date column compared with a date written as text, on every row (the text stays text). */
    @Test
    void datesComparedWithText() throws Exception
    {
        vars.put("hired", table("name,since", new Object[] {"Ann", java.sql.Date.valueOf("2019-05-01")},
                new Object[] {"Bob", java.sql.Date.valueOf("2021-03-10")}, new Object[] {"Cid", java.sql.Date.valueOf("2022-07-04")}));
        assertEquals(List.of("Bob", "Cid"), col(run("SELECT name FROM hired WHERE since > '2020-01-01' ORDER BY name"), "name"));
        assertEquals(List.of("Ann", "Bob"), col(run("SELECT name FROM hired WHERE since BETWEEN '2019-01-01' AND '2021-12-31'"), "name"));
        // a time column compared with a time written as text: by the time of day
        vars.put("shift", table("name,starts", new Object[] {"Ann", java.sql.Time.valueOf("10:30:00")},
                new Object[] {"Bob", java.sql.Time.valueOf("08:00:00")}));
        assertEquals(List.of("Ann"), col(run("SELECT name FROM shift WHERE starts = '10:30:00'"), "name"));
        // on a server outside the US, a date written as text after the 50 rows that fix the
        // column's type is read as a date in the server's locale (05/01/2001 is 5 January), one
        // the locale doesn't read as on a US server (2001-01-06)
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            Object[][] rows = new Object[52][];
            for (int i = 0; i < 50; i++) {
                rows[i] = new Object[] {"r" + i, java.sql.Date.valueOf(LocalDate.of(2000, 1, 1).plusDays(i))};
            }
            rows[50] = new Object[] {"Zed", "05/01/2001"};
            rows[51] = new Object[] {"Yan", "2001-01-06"};
            vars.put("many", table("name,since", rows));
            assertEquals(List.of("Zed", "Yan"), col(run("SELECT name FROM many WHERE since BETWEEN '2001-01-01' AND '2001-01-31'"), "name"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void groupingAggregatesAndNulls() throws Exception
    {
        QueryTable q = run("SELECT dept, COUNT(*) AS n, COUNT(DISTINCT salary) AS paid, SUM(salary) AS total, MIN(name) AS first"
                + " FROM emp WHERE dept IS NOT NULL GROUP BY dept HAVING COUNT(*) > 1 ORDER BY dept");
        assertEquals(List.of("HR", "IT"), col(q, "dept"));
        assertEquals(List.of("2", "2"), col(q, "n"));
        assertEquals(List.of("1", "2"), col(q, "paid"));
        assertEquals(List.of("3000", "9000"), col(q, "total"));
        assertEquals(List.of("Eve", "Ann"), col(q, "first"));

        // an aggregate over no rows is one row; nulls sort first; DISTINCT
        assertEquals(List.of("0"), col(run("SELECT COUNT(*) AS n FROM emp WHERE salary > 9999"), "n"));
        assertEquals(List.of("null", "HR", "HR", "IT", "IT"), col(run("SELECT dept FROM emp ORDER BY dept"), "dept"));
        assertEquals(List.of("null", "HR", "IT"), col(run("SELECT DISTINCT dept FROM emp"), "dept"));
        assertEquals(List.of("HR", "IT"), col(run("SELECT DISTINCT dept FROM emp WHERE dept IS NOT NULL GROUP BY dept, name ORDER BY dept"), "dept"));
        assertEquals(List.of("Dee"), col(run("SELECT name FROM emp WHERE dept IS NULL"), "name"));
        assertNull(run("SELECT AVG(salary) AS a FROM emp WHERE name = 'Eve'").getRow(0).getColumn(0));
        // COUNT(column) counts the rows whose value is not null
        assertEquals(List.of("4"), col(run("SELECT COUNT(dept) AS n FROM emp"), "n"));
        assertEquals(List.of("1", "2"), col(run("SELECT COUNT(salary) AS n FROM emp WHERE dept = 'HR' OR dept = 'IT' GROUP BY dept ORDER BY dept"), "n"));
        // an aggregate over only nulls leaves the group's rows to the aggregate after it
        assertEquals(List.of("1"), col(run("SELECT COUNT(salary) + COUNT(name) AS n FROM emp WHERE salary IS NULL"), "n"));
        // AVG divides by the non-null values
        assertEquals(List.of("3000", "4500"), col(run("SELECT AVG(salary) AS a FROM emp WHERE dept IS NOT NULL GROUP BY dept ORDER BY dept"), "a"));
        assertEquals(List.of("3875"), col(run("SELECT AVG(salary) AS a FROM emp"), "a"));
        // on a server outside the US too, the values of a column take the type guessed for it
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        try {
            vars.put("prices", table("item,price", new Object[] {"pen", new BigDecimal("1.50")}, new Object[] {"ink", "2.25"},
                    new Object[] {"pad", 3}));
            assertEquals(List.of("6.75"), col(run("SELECT SUM(price) AS total FROM prices"), "total"));
        } finally {
            Locale.setDefault(locale);
        }
        // a negated aggregate, grouped and ordered, and in HAVING
        QueryTable neg = run("SELECT dept, -SUM(salary) AS s FROM emp WHERE dept IS NOT NULL GROUP BY dept HAVING -SUM(salary) < -4000 ORDER BY dept");
        assertEquals(List.of("IT"), col(neg, "dept"));
        assertEquals(List.of("-9000"), col(neg, "s"));

        // a selected column must be grouped
        imqException e = assertThrows(imqException.class, () -> run("SELECT name, COUNT(*) FROM emp GROUP BY dept"));
        assertTrue(e.getCause() instanceof ImqInvalidGroupbyColumnException, e.getMessage());
    }

    @Test
    void joinsAndUnions() throws Exception
    {
        QueryTable q = run("SELECT e.name, d.title FROM emp e, dept d WHERE e.dept = d.code ORDER BY e.name");
        assertEquals(List.of("Ann", "Cid", "Eve", "bob"), col(q, "name"));
        assertEquals(List.of("Computing", "Computing", "People", "People"), col(q, "title"));
        assertEquals(2, q.getRow(0).getRowData().length); // no hidden ORDER BY e.name left in the rows
        QueryTable j = run("SELECT name, title FROM emp INNER JOIN dept ON dept = code WHERE salary > 3000 ORDER BY name");
        assertEquals(List.of("Ann", "Cid"), col(j, "name"));

        assertEquals(List.of("HR", "IT", "IT", "IT"), col(run("SELECT code AS c FROM dept UNION ALL SELECT dept FROM emp WHERE dept = 'IT' ORDER BY c"), "c"));
        assertEquals(List.of("HR", "IT"), col(run("SELECT code FROM dept UNION SELECT dept FROM emp WHERE dept IS NOT NULL"), "code"));
    }

    @Test
    void errors()
    {
        assertTrue(assertThrows(imqException.class, () -> run("SELECT nope FROM emp")).getCause() instanceof ImqColumnNotInTablesException);
        assertTrue(assertThrows(imqException.class, () -> run("SELECT name FROM emp WHERE name + 1 > 2 AND salary - name > 0"))
                .getMessage().length() > 0);
        assertTrue(assertThrows(imqException.class, () -> run("SELEC name FROM emp")).getMessage().contains("syntax error"));
        assertTrue(assertThrows(imqException.class, () -> run("SELECT name FROM missing")).getMessage().contains("missing"));
        assertEquals("Division by zero exception", assertThrows(imqException.class, () -> run("SELECT 7 % 0 AS m FROM dept")).getMessage());
        // a % operand of the wrong type is named by its SQL type
        assertTrue(assertThrows(imqException.class, () -> run("SELECT 7 % {d '2024-01-01'} AS m FROM dept")).getMessage()
                .contains("right operand of the operator % is of type DATE"));
        // comparing a number with a date is a type mismatch
        assertThrows(imqException.class, () -> run("SELECT name FROM emp WHERE salary = {d '2024-01-01'}"));
    }
}
