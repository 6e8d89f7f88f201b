/*
 * Holds the ORDER BY entries in clause order and adds nothing to ColumnList.
 */
package coldfusion.sql.imq;

/**
 * The ORDER BY clause: columns, aliases and select-list positions (rttExprOrderedcolumnref),
 * each ascending or descending.
 */
class OrderByColumnList extends ColumnList
{
    private static final long serialVersionUID = 1L;
}
