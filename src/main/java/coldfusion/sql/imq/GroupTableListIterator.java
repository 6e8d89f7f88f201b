/*
 * Walks a list of row tuples group by group, where a group is a run of consecutive tuples that the
 * sorter compares as equal, or the whole list, or each single tuple. Callers check hasNextGroup,
 * call nextGroup, and then step within the group with hasNext and next, rewinding with
 * resetWithinGroup; the table id arguments are ignored. A group is the half-open range from
 * firstTupleId to lastTupleId, which starts empty, so no tuple is visited before the first
 * nextGroup.
 */
package coldfusion.sql.imq;

import java.util.List;

// GroupTableListIterator. Instead of iterating over rows, iterates over groups of rows. As well, GroupTableListIterator is able to iterate within group (if needed)
class GroupTableListIterator extends TableListIterator
{
    private TupleSorter		tupleSorter;
    private int             currTupleId = 0;
    private int             firstTupleId = 0;
    private int             lastTupleId = 0;
    private List<RowTuple> tupleVect;
    private int             tupleVectSize;
    private boolean         oneGroup;

    GroupTableListIterator(TableList tableList, TupleSorter sorter)
    {
        super(tableList, TableListIterator.EVAL_GROUP_BY);
        this.tupleSorter = sorter;
        this.tupleVect = tupleSorter.getSortedTupleVector();
        this.tupleVectSize = tupleVect.size();
        this.currTuple = tupleVectSize == 0? null: getRowTuple(currTupleId);
    }

    GroupTableListIterator(TableList tableList, List<RowTuple> tuples, boolean isOneGroup)
    {
        super(tableList, TableListIterator.EVAL_GROUP_BY);
        this.tupleSorter = null;
        this.tupleVect = tuples;
        this.tupleVectSize = tuples.size();
        this.currTuple = tupleVectSize == 0? null: getRowTuple(currTupleId);
        this.oneGroup = isOneGroup;
    }
    
    private RowTuple getRowTuple(int tupleId)
    {
        return tupleVect.get(tupleId);
    }
    
    @Override
    boolean hasNext(int tableId)
    {
        return currTupleId < lastTupleId;
    }

    @Override
    void next(int tableId)
    {
        currTupleId++;
        currTuple = currTupleId < lastTupleId? getRowTuple(currTupleId): null;
    }

    @Override
    void resetWithinGroup(int tableId)
    {
        // Rewinds to the group's first tuple so each select column can scan the same group again.
        currTupleId = firstTupleId;
        if (!tupleVect.isEmpty())
        {
            currTuple = getRowTuple(currTupleId);
        }
        else
        {
            currTuple = null;
        }
    }

    int getGroupSize()
    {
        return lastTupleId - firstTupleId;
    }
    
    boolean hasNextGroup()
    {
        return lastTupleId < tupleVectSize;
    }
    
    void nextGroup()
    {
        currTupleId = lastTupleId;
        firstTupleId = lastTupleId;
        // Precondition: hasNextGroup was true; otherwise this index is past the end of the list.
        currTuple = getRowTuple(lastTupleId);
        RowTuple firstRowTuple = currTuple;
        if (tupleSorter != null)
        {
        	if (imqTable.enforceOldBehaviour)
        	{
	            do
	            {
	                lastTupleId++;
	            }
	            while(lastTupleId < tupleVectSize && tupleSorter.compareTo(firstRowTuple, getRowTuple(lastTupleId)) == 0);
        	}
        	else
        	{
        		// Binary search to find the last row
        	    int left = lastTupleId;
        	    int right = tupleVectSize - 1;
        	    while (left <= right) 
        	    {
        	        int mid = left + (right - left)/2; 
        	        if (tupleSorter.compareTo(firstRowTuple, getRowTuple(mid)) == 0) 
        	        {
        	        	left = mid + 1;
        	        } 
        	        else 
        	        {
        	            // If target is less, ignore right half 
        	            right = mid - 1; 
        	        } 
        	    }
        	    lastTupleId = right + 1;
        	}
        }
        else if (oneGroup)
        {
            // With no sorter and oneGroup set, all tuples form a single group; otherwise each
            // tuple is its own group.
            lastTupleId = tupleVectSize;
        }
        else
        {
            lastTupleId = lastTupleId + 1;  
        }
    }
}
