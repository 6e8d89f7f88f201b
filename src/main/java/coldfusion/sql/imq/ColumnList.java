/*
 * Common base of the ORDER BY and GROUP BY lists; it adds nothing to ArrayList.
 */
package coldfusion.sql.imq;

import java.util.ArrayList;

/**
 * The columns of an ORDER BY or GROUP BY clause, in the order written.
 */
class ColumnList extends ArrayList<OrderedColumn>
{
    private static final long serialVersionUID = 1L;
}
