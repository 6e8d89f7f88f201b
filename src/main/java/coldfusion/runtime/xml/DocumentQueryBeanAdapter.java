/*
 * Adapts a document-literal query bean to the rpc QueryBean: the column list passes through
 * unchanged, and the rows are reshaped into a two-dimensional table before the superclass
 * constructor runs.
 */
package coldfusion.runtime.xml;

import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

/**
 * A document-literal query bean read as an rpc query bean: its rows become the rows of the data
 * table (a row that is not an array becomes a row of one value).
 */
public class DocumentQueryBeanAdapter extends QueryBean
{
    public DocumentQueryBeanAdapter(DocumentQueryBean bean) {
        super(bean.getColumnList(), toTable(bean.getRows()));
    }

    /**
     * This is static because the table must exist before super is called. A null rows array gives
     * an empty table, an array row is reused as it is, and a List row is copied. Example: rows
     * {"a", a List of 1 and 2} give {{"a"}, {1, 2}}.
     */
    private static Object[][] toTable(Object[] rows) {
        Object[][] data = new Object[rows == null ? 0 : rows.length][];
        for (int i = 0; i < data.length; i++) {
            Object row = rows[i];
            if (row instanceof Object[]) {
                data[i] = (Object[]) row;
            } else if (row instanceof java.util.List) {
                data[i] = ((java.util.List) row).toArray();
            } else {
                data[i] = new Object[] { row };
            }
        }
        return data;
    }
}
