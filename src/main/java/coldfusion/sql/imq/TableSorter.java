/*
 * Sorts the rows of an in-memory query table by a list of result columns, each ascending or
 * descending. Every constructor fills the column index and direction arrays and then calls
 * createSortingVectors, which copies the table's rows into a separate list and picks one
 * comparator per column from that column's SQL type. mergeSort() then orders the list with a row
 * comparator that checks the columns in turn until one differs. getRows() returns the ordered
 * list.
 */
package coldfusion.sql.imq;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

class TableSorter {
	
	/**
	 * Default ordering: Ascending order
	 */
	static final int DESCENDING =-1,ASCENDING=1;
	
	/**
	 * Read once from a JVM system property, and true only when that property is set to "true";
	 * only the two-argument constructor consults it.
	 */
	static final boolean ORDER_BY_CASEINSENSITIVE =
		Boolean.getBoolean("coldfusion.application.orderby.caseinsensitive");
	
	imqTable tbl;
	
	/** Columns sort table in this order 
	*/
	int[] colId,colOrder;
	
	Comparator[] colComparator;
	
	/**
	 * Number of columns
	 */
	int colCount;

	List<Row> rows;
	
	/**
	 *  If true, sort the rows case sensitively
	 */
	boolean caseSensitive;
	
	/**
	 * Must run last in each constructor, because it reads colCount, colId and caseSensitive; the
	 * rows go into a new list, so sorting rearranges this list rather than tbl.list.
	 */
	private void createSortingVectors() {
		int size = tbl.list.size();
		rows = new ArrayList<Row>(size);
		for(int i=0;i<size;i++)
			rows.add(tbl.getRow(i));
		
		// Find comparators.
		colComparator = new Comparator[colCount];
		for (int i=0; i<colCount; i++){
			// Column ids here are zero-based but the metadata lookup is one-based, so colId 0
			// reads the type of column 1.
			int sqlType = tbl.meta.getColumnType(colId[i]+1);
			colComparator[i]=Comparator.createComparator(sqlType,caseSensitive);
		}
	}
	
	public TableSorter( imqTable imqTbl,
						ColumnList columnIdList)
	{
		tbl = imqTbl;
		colCount = columnIdList.size();
		colId = new int[colCount];
		colOrder = new int[colCount];
		// Ordering is case-sensitive unless the system property turns it off.
		caseSensitive = !ORDER_BY_CASEINSENSITIVE;
		ListIterator iter = columnIdList.listIterator();
		int i = 0;
		while(iter.hasNext()){
			OrderedColumn colObj = (OrderedColumn) iter.next();
			colId[i] = colObj.getResultColumnId();
			colOrder[i] = (colObj.isDescendingOrder() ? DESCENDING : ASCENDING);
			i++;
		}
		createSortingVectors();
	}
	
	public TableSorter( imqTable imqTbl,
						ColumnList columnIdList, 
						boolean isCaseSensitive)
	{
		tbl = imqTbl;
		colCount = columnIdList.size();
		colId = new int[colCount];
		colOrder = new int[colCount];
		caseSensitive = isCaseSensitive;
		ListIterator iter = columnIdList.listIterator();
		int i = 0;
		while(iter.hasNext()){
			OrderedColumn colObj = (OrderedColumn) iter.next();
			colId[i] = colObj.getResultColumnId();
			colOrder[i] = (colObj.isDescendingOrder() ? DESCENDING : ASCENDING);
			i++;
		}
		createSortingVectors();
	}
	
	/**
	 * Sorts by every result column in index order, all ascending and case-sensitive; for example,
	 * resultColCount 3 gives colId {0,1,2} and colOrder {1,1,1}.
	 */
	public TableSorter(imqTable imqTbl, int resultColCount )
	{
		tbl = imqTbl;
		colCount = resultColCount;
		colId = new int[colCount];
		colOrder = new int[colCount];
		caseSensitive = true;
		for(int i = 0; i< colCount; i++)
		{	
			colId[i] = i;
			colOrder[i] = ASCENDING;
		}
		
		createSortingVectors();
		
	}
	/**
	 * The arrays are kept as given, so ColumnOrder needs at least ColumnId.length entries, each
	 * DESCENDING or ASCENDING.
	 */
	public TableSorter(imqTable imqTbl, int[] ColumnId, int[] ColumnOrder, boolean CaseSensitive)
	{
		tbl = imqTbl;
		colCount = ColumnId.length;
		colId = ColumnId;
		colOrder = ColumnOrder;
		caseSensitive = CaseSensitive;
		
		createSortingVectors();
											
	}

	int compareTo(List vect, int rowId1, int rowId2)
	{
		return compareTo((Row)vect.get(rowId1), (Row)vect.get(rowId2));
	}
	
	//*************************************************************************
	
    int compareTo(Row row1, Row row2){
        int result = 0;
		// Later columns are only consulted when all earlier ones tie, and rows equal on every
		// column compare as 0.
		for(int i=0; i<colCount; i++){
			Object obj1 = row1.getColumn(colId[i]);
			Object obj2 = row2.getColumn(colId[i]);
			result = colComparator[i].compare( obj1, obj2 );
			// Multiplying by the direction flips the sign for descending columns: a comparator
			// result of -1 on a DESCENDING column becomes 1, so that row sorts later.
			if(result!=0) return result * colOrder[i];
		}
		return 0;
	}
	
	//*************************************************************************
	
	private void merge(List fromVector, List toVector, int Ls, int LeRs, int Re)
	{
		int Ti = Ls;          // ToIndex
		int Li = Ls, Ri = LeRs; // Left element index and Right element index
		while (Li < LeRs && Ri < Re)
			if (compareTo(fromVector, Li, Ri) <= 0)
				toVector.set(Ti++, fromVector.get(Li++));
			else toVector.set(Ti++, fromVector.get(Ri++));
		while (Li <LeRs)  toVector.set(Ti++, fromVector.get(Li++));
		while (Ri <Re)    toVector.set(Ti++, fromVector.get(Ri++));
	}
	
	private void mergeSort(List fromVector, List toVector, int fromRowId, int toRowId, boolean level)
	{
		int rowId;
		if(fromRowId+1 < toRowId)
		{
			rowId = (int)Math.floor((fromRowId+toRowId)/2);
			mergeSort(fromVector, toVector, fromRowId, rowId, !level);
			mergeSort(fromVector, toVector, rowId, toRowId, !level);
			if(level)
				merge(toVector,fromVector,fromRowId, rowId, toRowId);
			else
				merge(fromVector,toVector,fromRowId, rowId, toRowId);
		}
		else
		if(fromRowId+1 == toRowId)
			toVector.set(fromRowId, fromVector.get(fromRowId));
	}
	
	List getRows()
	{
		return rows;
	}
	
	//*************************************************************************
	
	void mergeSort() {
		int size = rows.size();
		java.util.Comparator<Row> rowComparator = (row1,row2) -> compareTo(row1,row2);
		// Large tables sort through a parallel stream into a new list that replaces rows, while
		// smaller ones are sorted in place; both sorts are stable, so rows equal on every key keep
		// their table order.
		if (imqTable.executeParallel(size)) {
			rows = rows.parallelStream().sorted(rowComparator).collect(Collectors.toList());
		}
		else rows.sort(rowComparator);
	}
	
	//*************************************************************************

}
