package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

/**
 * Holds one current row for each table and advances each table along its linked rows.
 */
class TableListIterator /* which iterates over list of tables and naturally forms tuple */
// This iterator can iterate over rows in different groups, in which case it can hold the resulting value Object representing fields from the grouped records 
// It wraps around a TableList and is the object which represents the current row that is being evaluated
{
        protected TableList tblList;
        
        protected RowTuple  currTuple;
        
        private int         size;

        // By default, TableListIterator will iterate over tuple of rows.
        static final int    EVAL_NORMAL = 0;
        /**
         * The HAVING mode makes ExprColumn read stored column values instead of evaluating.
         */
        static final int    EVAL_HAVING = 1;
        static final int    EVAL_GROUP_BY = 2;

        private int   evalMode;
        
        TableListIterator(TableList tableList)
        {
            this(tableList, EVAL_NORMAL);
        }
         
        TableListIterator(TableList tableList, int mode)
        {
            this.tblList = tableList;
            size = tblList.size();
            currTuple = new RowTuple(size);
            
            // Every table starts at its first row.
            for (int i = 0; i < size; ++i)
                currTuple.set(i, getImqTable(i).firstRow());
            this.evalMode = mode;
        }
        
        QueryTable getQueryTable(int tableId) 
        {
            return this.tblList.getQueryTable(tableId);
        }

        imqTable getImqTable(int tableId)
        {
            return tblList.getImqTable(tableId);
        }

        Row getCurrentRow(int tableId)
        {
            return currTuple.get(tableId);
        }

        RowTuple getCurrentTuple()
        {
            return currTuple;
        }

        void setCurrentTuple(RowTuple rowTuple)
        {
            currTuple = rowTuple;
        }
        
        int getEvaluationMode()
        {
            return this.evalMode;
        }
        
        boolean hasNext(int tableId)
        {
            // True while the table still has a current row, including at its last row.
            return currTuple.get(tableId) != null;
        }

        void next(int tableId)
        {
            currTuple.next(tableId);
        }

        void resetWithinGroup(int tableId)
        {
            //do nothing for iterator
        }
        
        void reset(int tableId)
        {
            // Puts the table back at its first row.
            currTuple.set(tableId, this.getImqTable(tableId).firstRow() );
        }
        
        void reset( int tableId, Row currRow )
        {
        	currTuple.set( tableId, currRow );
        }
    }
