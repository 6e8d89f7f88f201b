/*
 * Holds a query for rpc-encoded web services as a bean with a no-argument constructor and getters
 * and setters. data[r][c] is the value of column columnList[c] in row r, and by default there are
 * no columns and no rows.
 */
package coldfusion.xml.rpc;

import java.io.Serializable;

/**
 * A query as a web service passes it (rpc encoding): its column names and its rows, each row the
 * values of the columns in order.
 */
public class QueryBean implements Serializable
{
    private String[] columnList;
    private Object[][] data;

    public QueryBean() {
        this(new String[0], new Object[0][]);
    }

    public QueryBean(String[] columnList, Object[][] data) {
        this.columnList = columnList;
        this.data = data;
    }

    public String[] getColumnList() {
        return columnList;
    }

    public void setColumnList(String[] columnList) {
        this.columnList = columnList;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
