package coldfusion.sql.imq;

/* a row or a tuple of rows - some resolvable row - RowTuple or Group from having
 * Cannot be resolved at compile time, is source for resolution at runtime
 * */
public interface RowResolvable {
    /**
     * Returns the row that belongs to table index tab.
     */
    Row resolve(int tab);
}
