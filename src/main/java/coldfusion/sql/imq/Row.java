/*
 * Holds one record's column values in an array, linked to neighbouring rows through prev and next
 * and tagged with an id. Rows compare column by column, can grow their array, report value changes
 * to an optional memory tracker, and serialize by being replaced with a RowWrapper, which the
 * wrapper constructor turns back into a Row with only the prev link rebuilt.
 */
package coldfusion.sql.imq;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.RowWrapper;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Row implements Serializable, RowResolvable 
{
    private final static int INITIAL_SIZE = 16;

    private Object[]     rowData;
    Row                  prev;
    Row                  next;
    int                  id;
    private MemoryTrackerProxy mtProxy;

    public Row()
    {
        this (INITIAL_SIZE, true);
    }

    public Row( int initSize, boolean exact )
    {
        // When exact is false the array gets spare slots from findGrowSize, e.g. a request for 5
        // gives 20.
        int size = exact? initSize : findGrowSize(initSize);
        rowData = new Object[size];
        this.next = null;
        this.prev = null;
        this.id = 0;
    }

    public Row( Object[] data )
    {
        rowData   = data;
        this.next = null;
        this.prev = null;
        this.id = 0;
    }
    
    public Row( RowWrapper rowWrapper )
    {
    	this (INITIAL_SIZE, true);
    	initFromWrapper( rowWrapper );
    }

    private void initFromWrapper( RowWrapper row )
    {
        RowWrapper rw = null;
    	id = row.getId();
        
    	// A previous row still in wrapper form is rebuilt from its data alone, so its own prev
    	// link and id are not restored.
    	if( row.getPrev() != null )
    	{
    		if( row.getPrev() instanceof RowWrapper )
        	{
        		rw = (RowWrapper)row.getPrev();
        		prev = new Row( rw.getRowData() );
        	}
    		else
    		{
    			prev = (Row)row.getPrev();
    		}
    	}
    	
    	rowData = row.getRowData();
    }
    
    /**
     * returns the data for this row
     */
    public Object[] getRowData()
    {
    	return rowData;
    }
    
    @Override
	public boolean equals(Object obj) 
    {
		if( obj instanceof Row )
		{
			// Any comparison failure, such as a type mismatch, makes the rows unequal instead of
			// propagating.
			try
			{
			return this.compareTo ((Row) obj) == 0;
			}
			catch( Exception ex )
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
    
    boolean equals(Row row) throws imqException // All columns
    {        
        return equals(row, rowData.length);
    }
    
    boolean equals(Row row, int colCount) throws imqException
    {        
    	// A colCount of -1 means all columns.
    	if (colCount == -1)
    		colCount = rowData.length;
    	
        return compareTo(row, colCount) == 0;
    }

    int compareTo(Row row) throws imqException // compare ALL columns. We assume rows are of the same len
    {    
        return compareTo(row, rowData.length); 
    }
    
    int compareTo(Row row, int colCount) throws imqException
    {    
    	// Nulls sort before non-null values and two nulls are equal; values that are neither
    	// Comparable nor both Boolean add nothing to the result. The other row's array must have
    	// at least as many slots as are compared.
    	for (int i = 0; i < rowData.length && i < colCount; i++)
        {
            Object objL = rowData[i];
            Object objR = row.rowData[i];

            if (objL == null)
            {
                if(objR != null)
                    return -1;
            }
            else if (objR == null)
                return 1;
            else if(objL instanceof Comparable)
            {
                try
                {
                    int returnVal = ((Comparable)objL).compareTo(objR);
                    if(returnVal == 0)
                        continue;
                    return returnVal;
                }
                catch(Throwable e)
                {
                    ImqTypeMismatchException ex = new ImqTypeMismatchException("compare", rttExpr.getSqlTypeName(objL), rttExpr.getSqlTypeName(objR));
                    throw ex;
                }
            }
            else if( objL instanceof  Boolean && objR instanceof Boolean )
            {
                boolean bL = (Boolean) objL;
                boolean bR = (Boolean) objR;
                if( bL == bR  )
                    continue;

               	int returnVal = bL ? 1 : -1;

               	return returnVal;
            }
        }
        
        return 0;
    }

    private int findGrowSize( int size )
    {
        int gsize = INITIAL_SIZE;

        // Pads the request with fifteen spare slots, with 16 as the minimum: 0 gives 16, 5 gives
        // 20.
        if (size > 0) gsize = (size-1) + INITIAL_SIZE;

        return gsize;
    }

    public Object getColumn( int colId )
    {
        return rowData[colId];
    }

    public void setColumn( int colId, Object obj )
    {
    	Object oldObj = rowData[colId];
    	rowData[colId] = obj;
    	if ( mtProxy != null )
    	{
    		mtProxy.onReplace( obj, oldObj);
    	}
    }

    public void deleteColumn( int colId, int colCount )
    {
        // Shifts the columns after colId one slot left, up to colCount; e.g. colId 1 and colCount
        // 4 move slots 2 and 3 to 1 and 2 and then clear slot 3. When colCount exceeds the array
        // length, the loop stops at the length and no slot is cleared.
        int i = 0;
        for ( i = colId + 1; i < rowData.length && i < colCount; i++)
        {
            rowData[i-1] = rowData[i];
        }

        if (i == colCount)
        {
            // delete last column
            setColumn(i-1, null);
        }
    }

    public int getSize()
    {
        return rowData.length;
    }

    public void setSize( int size )
    {
        // Only grows, keeping existing values; a smaller size leaves the array as it is.
        if( size > rowData.length )
        {
            int gsize = findGrowSize(size);
            Object[] tempData = new Object[gsize];
            System.arraycopy(rowData, 0, tempData, 0, rowData.length);
            rowData = tempData;
        }
    }

    public MemoryTrackerProxy getMemoryTrackerProxy( )
    {
    	return mtProxy;
    }
    
    public void setMemoryTrackerProxy( MemoryTrackerProxy mtp )
    {
    	// Registers the current array with a new tracker only when it differs from the one already
    	// set.
    	if ( mtp != null && mtp != mtProxy )
    	{
    		mtp.onAddObject( rowData );
    	}
    	mtProxy = mtp;
    }
    
    public Iterator valuesIterator()
    {
        return new Iterator()
        {
            int index = -1;
            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext()
            {
                // Yields every slot of the array, including unused trailing nulls.
                return index < (rowData.length - 1);
            }

            @Override
            public Object next()
            {
                if(index == (rowData.length - 1))
                    throw new NoSuchElementException();
                return rowData[++index];
            }
        };
    }
    
    public Object writeReplace()
    {
    	// Serialization stores this wrapper instead of the Row; the linked next row is not
    	// carried.
    	RowWrapper rowWrapper = new RowWrapper();
    	
    	rowWrapper.setId( this.id );
    	rowWrapper.setPrev( this.prev );
    	rowWrapper.setRowData( this.rowData );
    	
    	return rowWrapper;
    }

	@Override
	public Row resolve(int tab) {
		return this;
	}
}
