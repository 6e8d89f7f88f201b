/*
 * Groups tuples under one row source; resolving a table returns that table's row from the group's
 * first tuple.
 */
package coldfusion.sql.imq;

import java.util.List;

public class Group implements RowResolvable {

    public List<RowTuple> list;

    Group(List<RowTuple> theList) {
        this.list = theList;
    }

    @Override
    public Row resolve(int tab) {
        return this.list.get(0).resolve(tab);
    }

    public int size(){
        return this.list.size();
    }
}
