/*
 * Orders or groups joined row tuples by a list of column expressions rather than fixed column
 * indexes. The constructor records each expression's direction and a case-sensitive comparator
 * chosen from its SQL type, and keeps the caller's tuple list as rowVectors. mergeSort() sorts
 * that list, evaluating each expression on both tuples at every comparison. The sequential path
 * evaluates through one shared TableListIterator, while the parallel path evaluates directly on
 * each tuple. groupBy() buckets tuples by the array of their evaluated expression values and wraps
 * each bucket in a Group.
 */
package coldfusion.sql.imq;

import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class TupleSorter {

	TableList tblList;
	List<RowTuple> tupleVect;
    int[] colOrder;
	int colCount;
	Comparator[] colComparator;
	ColumnList colList;
	
	List<RowTuple> rowVectors;
	TableListIterator tblListIter;
	
	public TupleSorter( TableList tableList,
						List<RowTuple> tupleVector,
						ColumnList columnIdList)
	{
	    tblList = tableList;
		// One iterator serves every evaluate call, and each call repoints it at a tuple, so that
		// path cannot run on several threads at once.
		tblListIter = new TableListIterator( tableList );
		tupleVect = tupleVector;
		colList = columnIdList;
		colCount = columnIdList.size();
		colOrder = new int[colCount];
		colComparator = new Comparator[colCount];
		ListIterator iter = columnIdList.listIterator();
		int i = 0;
		while(iter.hasNext()){
			OrderedColumn colObj = (OrderedColumn) iter.next();
			colOrder[i] = (colObj.isDescendingOrder() ? TableSorter.DESCENDING : TableSorter.ASCENDING);
			int sqlType = colObj.getSqlType();
			// Unlike TableSorter, comparators here are always case-sensitive.
			colComparator[i] = Comparator.createComparator(sqlType,true);
			i++;
		}
		// This aliases the caller's list, so a sequential sort reorders the caller's list in
		// place.
		rowVectors = tupleVector;
	}
	
	List<RowTuple> getSortedTupleVector() {
		return rowVectors;
	}
	
	int compareTo(Vector vect, int rowId1, int rowId2)
	{
		return compareTo((RowTuple)vect.get(rowId1), (RowTuple)vect.get(rowId2));
	}
	
	//*************************************************************************
	private Object evaluate(OrderedColumn col, RowTuple rt) {
		// The value is read back from col after evaluation, and a thrown imqException is
		// swallowed, so getResult is returned even when evaluation failed.
		tblListIter.setCurrentTuple( rt );
		
		try{
			col.evaluate( tblListIter );
		}
		catch(imqException e){
			//Ignore Exception
		}
		return col.getResult();
	}
    //*************************************************************************
	private Object evaluateSafe(OrderedColumn col, RowTuple rt) {
		try{
			return col.evaluate( rt );
		}
		catch(imqException e){
			//Ignore Exception
		}
		// A failed evaluation yields null, which the comparator or group key then receives.
		return null;
	}
    //*************************************************************************
	// THIS IS ONLY APPLICABLE FOR CASE SENSITIVE ORDERING
    int compareTo(RowTuple rt1, RowTuple rt2){
		// Uses the shared-iterator evaluation, so only callers on a single thread may use it.
		return compareTo(rt1,rt2,false);
	}
    //*************************************************************************
	
	Stream<Group> groupBy() {
		Stream<RowTuple> stream = rowVectors.stream();
		if (imqTable.executeParallel(rowVectors.size())) stream = stream.parallel();
		// Tuples whose keys are equal map keys land in one group; group order is not fixed, and
		// the stream of groups is parallel whatever the size.
		return stream.collect(Collectors.groupingByConcurrent(groupByClause)).values().parallelStream().map(l -> new Group(l));
	}
	
	Function<RowTuple,RowObjectKey> groupByClause = r -> {
		return eval(r);
	};
	
    private RowObjectKey eval(RowTuple rowTuple) {
		// One slot per expression, in colList order, matching the comparator order.
		Object[] arr = new Object[colCount];
		int i = 0;
		ListIterator iter = colList.listIterator();
		while(iter.hasNext()){
			OrderedColumn colObj = (OrderedColumn) iter.next();
			arr[i++] = evaluateSafe( colObj, rowTuple);
		}
		return new RowObjectKey(arr);
	}
    //*************************************************************************
	
	final static int PARALLEL_SORT_THRESHOLD = 10;
	
	/**
	 * The flag selects the evaluation path; expressions are re-evaluated for both tuples at each
	 * comparison. For example, ascending values 3 and 5 give a negative result, so rt1 sorts
	 * first.
	 */
	int compareTo(RowTuple rt1, RowTuple rt2, boolean threadSafe) {
		ListIterator iter = colList.listIterator();
		int result = 0;
		int i = 0;
		while(iter.hasNext()){
			OrderedColumn colObj = (OrderedColumn) iter.next();
			Object obj1, obj2;
			if (threadSafe) {
				obj1 = evaluateSafe( colObj, rt1 );
				obj2 = evaluateSafe( colObj, rt2 );				
			}
			else {
				obj1 = evaluate( colObj, rt1 );
				obj2 = evaluate( colObj, rt2 );
			}
			result = colComparator[i].compare( obj1, obj2 );
			if(result!=0) return result * colOrder[i];
			i++;
		}
		return 0;
	}
	
	//*************************************************************************
	
	private void merge(Vector fromVector, Vector toVector, int Ls, int LeRs, int Re)
	{
		int Ti = Ls;          // ToIndex
		int Li = Ls, Ri = LeRs; // Left element index and Right element index
		while (Li < LeRs && Ri < Re)
			if (compareTo(fromVector, Li, Ri) <= 0)
				toVector.set(Ti++, fromVector.get(Li++));
			else
				toVector.set(Ti++, fromVector.get(Ri++));
		while (Li < LeRs)
			toVector.set(Ti++, fromVector.get(Li++));
		while (Ri < Re)
			toVector.set(Ti++, fromVector.get(Ri++));
	}
	
	private void mergeSort(Vector fromVector, Vector toVector, int fromRowId, int toRowId, boolean level)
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
	
	void mergeSort() {
		int size = rowVectors.size();
		// The parallel branch must pass threadSafe true because the shared iterator would be
		// overwritten across threads; it also replaces rowVectors with a new list instead of
		// sorting the caller's list.
		if (imqTable.executeParallel(size)) {
			java.util.Comparator<RowTuple> rowComparator = (row1,row2) -> compareTo(row1,row2,true);
			rowVectors = rowVectors.parallelStream().sorted(rowComparator).collect(Collectors.toList());
		}
		else {
			java.util.Comparator<RowTuple> rowComparator = (row1,row2) -> compareTo(row1,row2,false);
			rowVectors.sort(rowComparator);
		}
	}
}
