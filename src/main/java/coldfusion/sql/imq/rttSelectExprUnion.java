/*
 * Combines two select expressions into one result table. Both sides are validated and evaluated,
 * then cut down to their visible columns, and the right side's values are cast to the left side's
 * column types before the merge. For UNION, each side is sorted and deduplicated on all visible
 * columns and then merged distinct; UNION ALL just appends the rows. Nested unions take their
 * column count and select list from the leftmost side.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.sql.SQLException;
import java.util.ListIterator;

/******************************************************************************
 * rtt - Run time Tree
 * UNION [ALL] of two select expressions. Both must select the same number of columns; the
 * result has the columns (names and types) of the left one, the right one's values converted to
 * them. UNION ALL keeps every row of both; UNION keeps each distinct row once, in sorted order.
 * An ORDER BY of a union names result columns, by name or position.
 ***************************************************************************** */
class rttSelectExprUnion extends rttSelectExpr
{
    private final rttSelectExpr left;
    private final rttSelectExpr right;
    private final boolean all;

    rttSelectExprUnion(rttSelectExpr left, rttSelectExpr right, boolean all)
    {
        this.left = left;
        this.right = right;
        this.all = all;
    }

    @Override
    void setParentStmt(rttSelectStmt stmt)
    {
        // The parent statement is passed down both sides, so the nested select expressions see the
        // same statement.
        parentStmt = stmt;
        left.setParentStmt(stmt);
        right.setParentStmt(stmt);
    }

    @Override
    SelectColumnList getExpandedSelectList()
    {
        // The union's column names and order are the left side's; for a nested union this recurses
        // to the leftmost select spec.
        return left.getExpandedSelectList();
    }

    /** The number of columns the select expression shows (hidden grouping columns left out). */
    static int visibleColumnCount(rttSelectExpr expr)
    {
        // Only the left side is counted; validate has checked that it equals the right.
        if (expr instanceof rttSelectExprUnion) {
            return visibleColumnCount(((rttSelectExprUnion) expr).left);
        }
        int n = 0;
        // Any select expression that is not a union is cast to rttSelectExprSpec. A star column
        // counts as its expanded width, so SELECT *, x over a three-column table gives 4.
        ListIterator it = ((rttSelectExprSpec) expr).getSelectList().colList.listIterator();
        while (it.hasNext()) {
            Object col = it.next();
            n += col instanceof SelectStarColumn ? ((SelectStarColumn) col).getExpandedCount() : 1;
        }
        return n;
    }

    @Override
    void validate() throws imqException
    {
        left.validate();
        right.validate();
        if (visibleColumnCount(left) != visibleColumnCount(right)) {
            throw new imqException("The queries of a UNION must select the same number of columns: "
                    + visibleColumnCount(left) + " and " + visibleColumnCount(right) + ".");
        }
    }

    @Override
    void validateOrderBy(OrderByColumnList orderByList) throws imqException
    {
        // Order-by columns are resolved against the left side's expanded list, which can also hold
        // hidden grouping columns past the visible count.
        SelectColumnList columns = getExpandedSelectList();
        for (OrderedColumn c : orderByList) {
            rttExprOrderedcolumnref ref = (rttExprOrderedcolumnref) c;
            rttExprColumnref named = ref.getExprColumnref();
            // A named column is refused when a table qualifies it, when it is not in the result,
            // or when it is a hidden column at or past the visible count. Positional references
            // have no named column, so they skip this check and are left to ref.validate.
            if (named != null && (named.getTableName() != null || columns.getColumnId(named.getColumnName()) < 0
                    || columns.getColumnId(named.getColumnName()) >= visibleColumnCount(left))) {
                throw new imqException("The ORDER BY of a UNION must name a column of its result: "
                        + named.getQualifiedColumnName() + " is not one.");
            }
            ref.validate(columns, null);
        }
    }

    @Override
    void evaluate() throws imqException
    {
        left.evaluate();
        right.evaluate();
        // Both sides are evaluated before either table is read. count is the left side's visible
        // width, which validate made the right side's too.
        int count = visibleColumnCount(left);
        QueryTable l = visible(left.getResultTable(), count);
        // The right side is cut down first and then converted, so the merged rows carry the left
        // side's column types.
        QueryTable r = converted(visible(right.getResultTable(), count), l);
        // The QueryTable objects are used as imqTable for sorting, deduplicating and merging. l is
        // changed in place and becomes the result.
        imqTable lt = l, rt = r;
        if (all) {
            lt.mergeAll(rt);
        } else {
            // Sorting puts equal rows next to each other so removeDuplicateRows can drop them:
            // left rows [2],[1],[2] become [1],[2]. Both inputs are sorted and distinct before
            // mergeDistinct.
            lt.sort(count);
            lt.removeDuplicateRows(count);
            rt.sort(count);
            rt.removeDuplicateRows(count);
            lt.mergeDistinct(rt);
        }
        setResultTable(l);
    }

    /** The table with only its first count columns (the shown ones), and their metadata. */
    static QueryTable visible(QueryTable t, int count) throws imqException
    {
        // With no hidden columns the table itself is returned, not a copy, so later steps change
        // that side's own result table.
        if (t.getCol_count() == count) {
            return t;
        }
        String[] names = new String[count];
        System.arraycopy(t.getColumnNames(), 0, names, 0, count);
        QueryTable v = new QueryTable(0, names);
        int[] types = new int[count];
        String[] typeNames = new String[count];
        boolean[] cases = new boolean[count];
        try {
            for (int i = 0; i < count; i++) {
                // JDBC metadata numbers columns from 1, hence i + 1 for the 0-based arrays.
                types[i] = t.getMetaData().getColumnType(i + 1);
                typeNames[i] = t.getMetaData().getColumnTypeName(i + 1);
                cases[i] = t.getMetaData().isCaseSensitive(i + 1);
            }
        } catch (SQLException ex) {
            throw new imqException(ex.getMessage());
        }
        v.getMetaData().setColumnType(types);
        v.getMetaData().setColumnTypeNames(typeNames);
        v.getMetaData().setColumnCase(cases);
        // Only the first count cells of each row are copied; arraycopy copies references, so the
        // new table shares the cell objects.
        for (int i = 0; i < t.getRowCount(); i++) {
            Object[] data = new Object[count];
            System.arraycopy(t.getRow(i).getRowData(), 0, data, 0, count);
            v.addRow(data);
        }
        return v;
    }

    /** The right table's values converted to the types of the left table's columns. */
    private static QueryTable converted(QueryTable r, QueryTable l) throws imqException
    {
        try {
            for (int c = 0; c < l.getCol_count(); c++) {
                // A column is left alone when the left type maps to NULL_TYPE or OBJECT, or maps
                // the same as the right column. Otherwise every right cell in that column is cast
                // in place to the Java type of the left column.
                int jt = rttExpr.SqlToJavaMapping(l.getMetaData().getColumnType(c + 1));
                if (jt == rttExpr.NULL_TYPE || jt == rttExpr.OBJECT || jt == rttExpr.SqlToJavaMapping(r.getMetaData().getColumnType(c + 1))) {
                    continue;
                }
                for (int i = 0; i < r.getRowCount(); i++) {
                    Row row = r.getRow(i);
                    row.setColumn(c, rttExpr.castTo(row.getColumn(c), jt));
                }
            }
        } catch (ImqRuntimeException ex) {
            // A failed cast comes out as imqException, the checked type that validate and evaluate
            // declare.
            throw new imqException(ex);
        }
        return r;
    }
}
