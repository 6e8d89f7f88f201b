/*
 * Holds an in-memory query result whose rows are kept twice: in an indexed list and in a doubly
 * linked chain through each Row's next and prev. row_count is the count both views are expected to
 * agree on. Builders add rows through addRowLast, which updates both views and hands each row the
 * table's memory tracker. Removal, sorting, merging and de-duplication rewrite one view and then
 * rebuild the other with resetRowVector or resetRowLinks. Column names live in col_names up to
 * col_count, beside a separate metadata object, and serialization swaps the table for an
 * ImqTableWrapper.
 */
package coldfusion.sql.imq;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.ImqTableWrapper;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFNumberFormat;
import coldfusion.sql.QueryTableMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class imqTable implements Serializable, MemoryTrackable {
    private static final int INITIAL_COLUMN_NUMBER = 8;
    private static final int VECTOR_INIT_CAPACITY = 64;
    private static final int VECTOR_CAPACITY_INCR = 64;
    protected QueryTableMetaData meta;
    protected String[] col_names;
    protected int col_count;
    /**
     * These three settings are read from system properties once, when the class loads, so changing
     * the properties later has no effect.
     */
    public final static boolean enforceOldBehaviour = Boolean.valueOf(System.getProperty("coldfusion.qoq.enforceOldBehaviour", "false"));
    public static final boolean parallelExecution = Boolean.valueOf(System.getProperty("coldfusion.qoq.parallel", "true"));
    public static final int parallelThreshold = Integer.valueOf(System.getProperty("coldfusion.qoq.parallel.threshold", "10000"));
    /**
     * Index-ordered view of the rows; after a shallow copy it can hold more entries than
     * row_count, so code that must stop at the table's last row should bound its loop by
     * row_count.
     */
    protected List<Row> list;
    protected int row_count;
    /**
     * Ends of the linked chain; addRowLast treats a null tail as an empty table.
     */
    private Row head;
    private Row tail;
    private MemoryTrackerProxy mtProxy;
    private QueryStat queryStat;

    /**
     * Decides only from the row list of the first table in the iterator: with the default
     * threshold, 10000 rows there turn parallel work on and 9999 do not.
     */
    public static boolean executeParallel(TableListIterator it) {

        return parallelExecution && it.getImqTable(0).list.size() >= parallelThreshold;
    }

    public static boolean executeParallel(int size) {

        return parallelExecution && size >= parallelThreshold;
    }
    /**
     * Carried across serialization by writeReplace and the wrapper-taking constructor.
     */
    private boolean cached = false;


    public imqTable(){
        this(0,0);
    }

    /**
     * Columns get generated names, so two columns become COMPUTED_COLUMN_1 and COMPUTED_COLUMN_2.
     */
    public imqTable(int rows, int columns){
        col_count = columns;

        col_names = new String[columns];
        for (int i = 0; i < col_count; i++)
            col_names[i] = "COMPUTED_COLUMN_" + (i + 1);

        createRows(rows);

        createMetaData(col_names);
    }


    /**
     * The names are copied into a new array, so later changes to the caller's array do not reach
     * this table.
     */
    public imqTable(String[] columns){

        col_count = columns.length;
        col_names = new String[col_count];

        for (int i = 0; i < col_count; i++)
            col_names[i] = columns[i];

        createRows(0);

        createMetaData(col_names);
    }

    public imqTable(int rows, String[] columns){

        col_count = columns.length;
        col_names = new String[col_count];

        for (int i = 0; i < col_count; i++)
            col_names[i] = columns[i];

        createRows(rows);

        createMetaData(col_names);
    }

    /**
     * Each type name is turned into a type code with QueryFunction.isValidColumnType, so
     * sqlColTypeNames must be at least as long as columns.
     */
    public imqTable(int rows, String[] columns, String[] sqlColTypeNames){

        col_count = columns.length;
        col_names = new String[col_count];
        int[] sqlColTypes = new int[col_count];

        for (int i = 0; i < col_count; i++)
        {
            col_names[i] = columns[i];

            sqlColTypes[i] = QueryFunction.isValidColumnType(sqlColTypeNames[i]);
        }

        createRows(rows);

        meta = new QueryTableMetaData(columns, sqlColTypeNames, sqlColTypes);
    }
    public imqTable(int rows, String[] columns, String[] sqlColTypeNames, int[] sqlColTypes){

        col_count = columns.length;
        col_names = new String[col_count];

        for (int i = 0; i < col_count; i++)
            col_names[i] = columns[i];

        createRows(rows);

        meta = new QueryTableMetaData(columns, sqlColTypeNames, sqlColTypes);
    }


    /**
     * StringTokenizer skips empty tokens and each name is trimmed, so "a, b,,c" gives the three
     * columns a, b and c.
     */
    public imqTable(int rows, String collist){
        StringTokenizer t = new StringTokenizer(collist, ",");

        col_count = t.countTokens();
        col_names = new String[col_count];

        int i = 0;
        while (t.hasMoreTokens())
            col_names[i++] = t.nextToken().trim();

        createRows(rows);

        createMetaData(col_names);
    }



    /**
     * this(0, 0) first builds empty fields, and the wrapper's values then replace them.
     */
    public imqTable(ImqTableWrapper imqWrapper) {
        this(0, 0);
        initImqTableFromWrapper(imqWrapper);
    }



    private void initImqTableFromWrapper(ImqTableWrapper imqWrapper) {
        this.cached = imqWrapper.isCached();
        this.col_count = imqWrapper.getCol_count();
        this.col_names = imqWrapper.getCol_names();
        this.head = (Row) imqWrapper.getHead();
        this.meta = (QueryTableMetaData) imqWrapper.getMetaData();
        this.row_count = imqWrapper.getRow_count();
        this.list = imqWrapper.getRowVector();
        // The loop re-chains each row to the one after it in list order, while head and tail come
        // from the wrapper.
        if (this.list != null) {
            Iterator itr = this.list.iterator();
            Row rowObj = null;
            Row prevRow = null;

            while (itr.hasNext()) {
                rowObj = (Row) itr.next();
                if (prevRow != null) {
                    prevRow.next = rowObj;
                }
                prevRow = rowObj;
            }
        }

        this.tail = (Row) imqWrapper.getTail();

    }



    /**
     * A count of zero or less gives an empty list with spare capacity 64; otherwise the list is
     * sized exactly and filled with blank rows of col_count columns.
     */
    private void createRows(int rows){
        if (rows <= 0){
            row_count = 0;
            this.list = new ArrayList<Row>(VECTOR_INIT_CAPACITY);
            return;
        }

        this.list = new ArrayList<Row>(rows);
        addRows(rows, true);
    }


    private void createMetaData(String[] names) {

        meta = new QueryTableMetaData(names);
    }




    public int getRowCount(){
        return row_count;
    }

    public String[] getColumnNames(){
        return col_names;
    }

    public Struct getResult(){
        return getMeta().getExtendedMetaData();
    }


    /**
     * A negative count adds nothing, and the return value is the row count after adding. Rows go
     * through addRowLast, so each one is linked, listed and given the tracker.
     */
    protected int addRows(int rows, boolean exactColCount){
        if (rows < 0)
            return row_count;

        for (int i = 0; i < rows; i++)
            addRowLast(new Row(col_count, exactColCount));


        return row_count;
    }


    public void setColumnNames(String[] names) {

        setColumnNames(names, false);
    }


    /**
     * Replaces only the name array and col_count; meta keeps its own column list. Unless
     * caseSensitive is true, names are stored upper-cased, so "id" becomes "ID".
     */
    public void setColumnNames(String[] names, boolean caseSensitive) {

        col_count = names.length;
        col_names = new String[col_count];
        for (int i = 0; i < col_count; i++) {
            if (caseSensitive) {
                col_names[i] = names[i];
            } else {
                col_names[i] = names[i].toUpperCase();
            }
        }
    }


    /**
     * Pre-sizing happens only when the list is an ArrayList; other List types are left as they
     * are.
     */
    protected void ensureCapacity(int newCap) {
        if (this.list instanceof ArrayList)
            ((ArrayList)this.list).ensureCapacity(newCap);

    }


    /**
     * Names are nulled only up to col_count, and meta is not touched.
     */
    public void clear(){
        for (int i = 0; i < col_count; i++){
            col_names[i] = null;
        }

        list.clear();

        tail = head = null;
        col_count = 0;
        row_count = 0;
    }


    /**
     * The array grows by one slot only when it is full. After deleteColumnnNameAndType it may have
     * a spare slot, which is reused without growing.
     */
    public void addColumnName(String column_name) {

        if (col_names.length <= col_count) {
            String[] tempColNames = new String[col_names.length + 1];
            System.arraycopy(col_names, 0, tempColNames, 0, col_names.length);
            col_names = tempColNames;
        }

        col_names[col_count++] = column_name;


        meta.addColumnName(column_name, false);
    }




    /**
     * colId is zero-based. The names after it shift left by one and the freed last slot is nulled:
     * for A, B, C with colId 1, the loop copies C into slot 1 and stops at i = 3, which equals
     * col_count, so slot 2 becomes null and col_count drops to 2. The array keeps its length.
     */
    public void deleteColumnnNameAndType(int colId) {

        int i = 0;

        for (i = colId + 1; i < col_names.length && i < col_count; i++) {
            col_names[i - 1] = col_names[i];
        }

        if (i == col_count) {
            col_names[i - 1] = null;
        }

        meta.deleteColumnNameAndType(colId);

        col_count--;
    }


    public Row getRow(int rowId){

        return list.get(rowId);
    }

    /**
     * rowId is one-based. Values of 0 or less, and values above the row count, throw; a valid row
     * is removed at list index rowId - 1, and the table itself is returned.
     */
    public Object deleteRow(int rowId) {

        if (rowId <= 0) {
            throw new QueryFunction.InvalidRowNumberException(1, rowId, "deleteRow");
        }


        int count = getRowCount();

        if (rowId > count) {
            throw new QueryFunction.RowNumberOutOfBoundException(rowId);
        }





        getRow(rowId - 1);
        removeRows(rowId - 1, 1);
        return this;
    }

    /**
     * Columns are one-based here. A null row, or a column outside 1..col_count, reads as null
     * rather than failing.
     */
    protected Object getField(Row row, int column){

        return (row == null || column < 1 || column > col_count) ? null : row.getColumn(column - 1);
    }


    /**
     * Uses the same one-based bounds as getField, and out-of-range writes are ignored without
     * error.
     */
    void setField(Row row, int column, Object value){
        if (row == null || column < 1 || column > col_count)
            return;

        row.setColumn(column - 1, value);
    }


    public Row firstRow(){
        return head;
    }


    public Row lastRow(){
        return tail;
    }


    /**
     * Returns null past the last row, which is where a loop started at firstRow stops.
     */
    public Row nextRow(Row currRow){
        return currRow.next;
    }


    public Row previousRow(Row currRow){
        return currRow.prev;
    }


    /**
     * Splices addedRow into the chain right after currRow, and moves tail when currRow was last.
     * With updateVector the row is appended to the end of list whatever its chain position, so
     * list order matches chain order only when currRow is the tail, as in addRowLast.
     */
    void addRowAfter(Row currRow, Row addedRow, boolean updateVector){

        if (currRow.next != null) {
            currRow.next.prev = addedRow;
            addedRow.next = currRow.next;
        }
        else{
            tail = addedRow;
            addedRow.next = null;
        }

        currRow.next = addedRow;
        addedRow.prev = currRow;

        row_count++;

        if (updateVector)
            this.list.add(addedRow);


        addedRow.setMemoryTrackerProxy(this.mtProxy);
    }


    /**
     * A null tail marks an empty table, so the count is set to 1 rather than incremented.
     */
    protected void addRowLast(Row addedRow, boolean updateVector){
        if (tail == null){
            head = addedRow;
            tail = addedRow;

            addedRow.next = null;
            addedRow.prev = null;

            row_count = 1;

            if (updateVector)
                this.list.add(addedRow);



            addedRow.setMemoryTrackerProxy(this.mtProxy);

        }
        else
            addRowAfter(tail, addedRow, updateVector);
    }


    protected void addRowLast(Row addedRow) {

        this.addRowLast(addedRow, true);
    }

    protected void addRow(Object[] rowA) {
        Row row = new Row(rowA);
        this.addRowLast(row, true);
    }


    /**
     * rowIndex is zero-based. Each row is unlinked first, while the list can still be read by
     * index, and then the whole span is cut from the list in one call: rowIndex 2 with numRows 3
     * unlinks and removes entries 2, 3 and 4.
     */
    public void removeRows(int rowIndex, int numRows) {

        for (int i = rowIndex ; i < rowIndex + numRows ; i++) {
            Row row = this.list.get(i);
            this.removeRow(row);
        }

        this.list.subList(rowIndex, rowIndex + numRows).clear();
    }

    /**
     * Unlinks the row from the chain and lowers the count, but leaves list alone; callers such as
     * removeRows must take it out of the list themselves.
     */
    void removeRow(Row row) {

        if (row.next != null)
            row.next.prev = row.prev;
        else
            tail = row.prev;


        if (row.prev != null)
            row.prev.next = row.next;
        else
            head = row.next;

        row_count--;

        // The tracker is told the row's data is gone, and the row's own proxy reference is
        // cleared.
        if (this.mtProxy != null) {
            this.mtProxy.onRemoveObject(row.getRowData());
            row.setMemoryTrackerProxy(null);
        }

    }

    /**
     * Rebuilds list from the chain, head to tail, after steps that relink rows directly.
     */
    protected void resetRowVector() {

        ensureCapacity(row_count);


        list.clear();
        for (Row currRow = head ; currRow != null ; currRow = currRow.next)
            list.add(currRow);


    }


    /**
     * Rebuilds the chain from the first row_count list entries and fixes head and tail; with 0
     * rows, head and tail are left as they were.
     */
    protected void resetRowLinks(){
        for (int i = 0; i < row_count - 1; i++){
            int j = i + 1;

            Row row = list.get(i);
            Row rowNext = list.get(j);

            row.next = rowNext;
            rowNext.prev = row;
        }

        if (row_count > 0) {
            head = list.get(0);
            head.prev = null;

            tail = list.get(row_count - 1);
            tail.next = null;
        }
    }


    /**
     * Shares qt's name array, row list and Row objects instead of copying them, and the tracker is
     * reset and charged with qt. A maxrows of -1 means no limit. With 10 rows in qt and maxrows 3,
     * row_count becomes 3 and tail is list entry 2, whose next link is cut. Because the rows are
     * shared, qt's chain sees that cut too, and list still holds all 10 entries.
     */
    protected void makeShallowCopy(imqTable qt, int maxrows){


        if (this.mtProxy != null) {
            this.mtProxy.resetMemory();

            this.mtProxy.onAddObject(qt);

        }

        col_names = qt.col_names;
        col_count = qt.col_count;


        this.list = qt.list;



        if ((maxrows != -1) && (qt.row_count >= maxrows))
        {
            this.row_count = maxrows;


            this.tail = qt.list.get(maxrows - 1);

            this.tail.next = null;
        }
        else
        {
            row_count = qt.row_count;


            tail = qt.tail;
        }

        head = qt.head;
    }



    /**
     * Picks one type for the column at zero-based index colId by widening the guessed type over a
     * sample with getMaxCompatible. It then converts every row's value to that type in place and
     * returns the matching SQL type code. Rows beyond the sample are converted to the type the
     * sample chose, and an empty table returns Types.OTHER without changing anything.
     */
    public int guessColumnType(int colId) throws imqException {

        if (row_count < 1)
            return java.sql.Types.OTHER;

        Object obj = (getRow(0)).getColumn(colId);
        int javaType = rttExpr.guesstimateJavaType(obj);

        // only the first 50 rows are sampled to pick the column type
        for (int rowId = 0; rowId < row_count && rowId < 50; rowId++) {

            obj = (getRow(rowId)).getColumn(colId);
            int tmpJavaType = rttExpr.guesstimateJavaType(obj);
            javaType = rttExpr.getMaxCompatible(javaType, tmpJavaType);
        }






        for (int rowId = 0; rowId < row_count; rowId++) {
            obj = (getRow(rowId)).getColumn(colId);
            // String targets and servers with a US default locale go straight to castTo. In other
            // locales, strings meant to become DOUBLE, DATE or TIMESTAMP are first parsed by that
            // locale's own number or date rules.
            if (javaType == rttExpr.STRING)
                obj = rttExpr.castTo(obj, javaType);
            else if (Locale.getDefault().getCountry().compareToIgnoreCase("US") == 0)
                obj = rttExpr.castTo(obj, javaType);
            else if (obj instanceof String) {

                if (javaType == rttExpr.DOUBLE)
                    obj = new Double(CFNumberFormat.LsParseNumber((String)obj, Locale.getDefault()));
                else if (javaType == rttExpr.TIMESTAMP || javaType == rttExpr.DATE) {
                    try {
                        obj = CFPage.internal_LSParseDateTime((String)obj, Locale.getDefault());
                    } catch (CFLocaleBase.InvalidDateTimeException notInLocale) {
                        // text the locale doesn't read (ISO, {ts ...}) is read as on a US server
                    }
                    // Runs whether or not the locale parse succeeded: a parsed value is cast from
                    // its parsed form, and text the locale rejected is cast from the original
                    // string.
                    obj = rttExpr.castTo(obj, javaType);
                }
                else
                    obj = rttExpr.castTo(obj, javaType);
            }
            else
                obj = rttExpr.castTo(obj, javaType);
            (getRow(rowId)).setColumn(colId, obj);
        }

        return rttExpr.JavaToSqlMapping(javaType);
    }

    /**
     * Any exception from the lookup yields the name UNKNOWN instead of failing.
     */
    public static String getColumnTypeName(int sqlType){
        String typeName;
        try
        {
            typeName = rttExpr.getSqlTypeName(sqlType);
        }
        catch (Exception sqlException)
        {
            typeName = "UNKNOWN";
        }
        return typeName;
    }



    /**
     * Takes the sorted rows as the new list, sets row_count from its size and relinks the chain,
     * so both views agree.
     */
    private void sort(TableSorter tblSorter){

        tblSorter.mergeSort();

        this.list = tblSorter.getRows();
        row_count = this.list.size();

        resetRowLinks();
    }



    public void sort(OrderByColumnList orderByList){

        // A table with fewer than two rows is already in order, so no sorter is built.
        if (row_count < 2)
            return;


        TableSorter tblSorter = new TableSorter(this, orderByList);
        sort(tblSorter);
    }


    public void sort(OrderByColumnList orderByList, boolean isCaseSensitive){

        if (row_count < 2)
            return;


        TableSorter tblSorter = new TableSorter(this, orderByList, isCaseSensitive);
        sort(tblSorter);
    }


    void sort(int colCount){

        if (row_count < 2)
            return;

        TableSorter tblSorter = new TableSorter(this, colCount);
        sort(tblSorter);
    }


    /**
     * colIdx is one-based and becomes a zero-based index for the sorter. direction true maps to
     * order 1 and false to -1, so sort(2, false) sorts the second column with order -1.
     */
    public void sort(int colIdx, boolean direction, boolean caseSensitive) {

        if (row_count < 2)
            return;

        int colId[] = new int[1]; colId[0] = colIdx - 1;
        int colOrder[] = new int[1]; colOrder[0] = direction ? 1 : -1;




        TableSorter tblSorter = new TableSorter(this, colId, colOrder, caseSensitive);
        sort(tblSorter);
    }

    /**
     * Sorting is case-sensitive by default.
     */
    public void sort(int colIdx, boolean direction) {
        sort(colIdx, direction, true);
    }


    /**
     * Appends tbl's chain after this table's tail, so both tables now share those Row objects,
     * then rebuilds list from the joined chain. An empty tbl changes nothing.
     */
    void mergeAll(imqTable tbl){

        if (tbl.head == null)
            return;

        if (tail != null){
            tail.next = tbl.head;
            tbl.head.prev = tail;
            tail = tbl.tail;
        }
        else{
            head = tbl.head;
            tail = tbl.tail;
        }
        row_count += tbl.row_count;


        resetRowVector();


        if (this.mtProxy != null) {
            this.mtProxy.onAddObject(tbl);
        }
    }


    /**
     * Merges two lists by Row.compareTo, taking the smaller row at each step and keeping one row
     * when the two compare equal. The result is ordered and free of duplicates only if both inputs
     * are already ordered that way. If this table is empty, it takes over tbl's rows and list as
     * they are.
     */
    void mergeDistinct(imqTable tbl) throws imqException {

        if (head == null){
            head = tbl.head;
            tail = tbl.tail;
            row_count = tbl.row_count;


            list = tbl.list;




            if (this.mtProxy != null) {
                this.mtProxy.onAddObject(tbl);
            }

            return;
        }

        if (tbl.head == null)
            return;


        // Clearing the ends makes addRowLast start a fresh chain, which relinks the reused rows
        // one by one.
        head = null;
        tail = null;

        List list1 = list;

        List list2 = tbl.list;
        int rowCount1 = row_count;
        int rowCount2 = tbl.row_count;

        list = new ArrayList(rowCount1 + rowCount2);
        row_count = 0;

        // The tracker is reset because addRowLast passes the proxy to every kept row again.
        if (this.mtProxy != null) {
            this.mtProxy.resetMemory();
        }
        int i1 = 0;
        int i2 = 0;
        // With keys 1, 3, 5 and 3, 4, the loop adds 1, then 3 once with both indexes advancing,
        // then 4; the leftover 5 is added by the loop below.
        for (; i1 < rowCount1 && i2 < rowCount2;) {
            Row row1 = (Row)list1.get(i1);
            Row row2 = (Row)list2.get(i2);

            int diff = row1.compareTo(row2);

            if (diff < 0) {
                this.addRowLast(row1);
                i1++;
            } else if (diff > 0) {
                this.addRowLast(row2);
                i2++;
            } else {
                this.addRowLast(row1);
                i1++; i2++;
            }


        }

        for (; i1 < rowCount1; i1++) {

            Row row1 = (Row)list1.get(i1);
            this.addRowLast(row1);
        }

        for (; i2 < rowCount2; i2++) {

            Row row2 = (Row)list2.get(i2);
            this.addRowLast(row2);
        }
    }


    void removeDuplicateRows() throws imqException {
        removeDuplicateRows(-1);
    }


    /**
     * Drops each row that equals the last row kept, passing colCount to Row.equals, so only
     * adjacent duplicates go: A, A, B, A becomes A, B, A, and a sorted table ends up fully
     * distinct. Kept rows are relinked as the loop runs, and list is rebuilt from the chain at the
     * end.
     */
    void removeDuplicateRows(int colCount) throws imqException {

        int i = 0;
        if (row_count == 0)
            return;

        Row row = this.list.get(0);
        head = row;
        row.prev = null;



        i++;

            int newRowCount = 1;
        for (; i < row_count;) {
            Row rowNext = this.list.get(i++);

            if (rowNext.equals(row, colCount)){

                // Dropped rows are removed from the tracker and detached from it.
                if (this.mtProxy != null) {
                    this.mtProxy.onRemoveObject(rowNext.getRowData());
                    rowNext.setMemoryTrackerProxy(null);
                }

                continue;
            }

            row.next = rowNext;
            rowNext.prev = row;
            row = rowNext;
            newRowCount++;
        }

        tail = row;
        row.next = null;

        row_count = newRowCount;

        resetRowVector();
    }

    public void setCached(boolean cached){
        this.cached = cached;
    }
    public boolean isCached(){
        return this.cached;
    }

    public int getScopeType() {
        return -1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }

    /**
     * A new, different proxy is pushed to every row in list, and a set query statistic gets its
     * size refreshed from the proxy's estimate. A null proxy is stored without touching the rows.
     */
    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        if (mtp != null && mtp != this.mtProxy) {
            for (int i = 0; i < this.list.size(); i++)
                ((Row)this.list.get(i)).setMemoryTrackerProxy(mtp);

            if (this.queryStat != null) {
                this.queryStat.setSize(mtp.getBuiltInMemoryTracker().getEstimatedMemory());
            }
        }

        this.mtProxy = mtp;
    }

    /**
     * Returns an iterator over a snapshot of each row's data, built from every list entry.
     */
    public Iterator valuesIterator() {

        ArrayList rowData = new ArrayList(list.size());

        for (int i = 0 ; i < list.size() ; i++) {
            rowData.add(list.get(i).getRowData());
        }

        return rowData.iterator();
    }

    public QueryStat getQueryStat() {
        return queryStat;
    }

    public void setQueryStat(QueryStat queryStat) {
        this.queryStat = queryStat;
    }

     public QueryTableMetaData getMeta() {
        return meta;
    }

    public void setMeta(QueryTableMetaData meta) {
        this.meta = meta;
    }

    public int getCol_count() {
        return col_count;
    }

    public void setCol_count(int col_count) {
        this.col_count = col_count;
    }

    public List getRowVector() {
        return list;
    }

    /**
     * Relinks the chain from the new list using the current row_count, so the count must be set
     * first when it changes.
     */
    public void setRowVector(List rows) {
        this.list = rows;
        resetRowLinks();
    }

    public int getRow_count() {
        return row_count;
    }

    public void setRow_count(int row_count) {
        this.row_count = row_count;
    }

    public Row getTail() {
        return tail;
    }

    public void setTail(Row tail) {
        this.tail = tail;
    }

    public Row getHead() {
        return head;
    }

    public void setHead(Row head) {
        this.head = head;
    }

    /**
     * Java serialization writes this wrapper in place of the table, and the wrapper-taking
     * constructor rebuilds a table from such an object.
     */
    public Object writeReplace() {

        ImqTableWrapper imqWrapper = new ImqTableWrapper();
        imqWrapper.setCached(cached);
        imqWrapper.setCol_count(col_count);
        imqWrapper.setCol_names(col_names);
        imqWrapper.setHead(head);
        imqWrapper.setMetaData(meta);
        imqWrapper.setRow_count(row_count);
        imqWrapper.setRowVector(list);
        imqWrapper.setTail(tail);

        return imqWrapper;

    }


}
