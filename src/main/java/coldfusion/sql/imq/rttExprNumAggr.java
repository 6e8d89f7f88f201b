/*
 * Provides the shared machinery for aggregate functions over a group of rows. validate fixes the
 * result type from the operand type; at evaluation the operand is run on each row of the group,
 * nulls are dropped and, with DISTINCT, duplicates removed. aggrGroup then folds the collected
 * values with the subclass's aggrOperator for that type. When the iterator is in evaluation mode 1
 * the value is read from the expression column instead, and validateHaving adds the aggregate to
 * the expanded select list.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

abstract class rttExprNumAggr extends rttExprNum 
{
	/**
	 * Operand evaluated once per row; it is null after the no-argument constructor, so code that
	 * reads it needs the two-argument constructor or setNumExpr first.
	 */
	protected rttExprNum		expr;
	protected boolean			distinctFlag;

	/**
	 * Values for validate's type argument, which decide which operand types are accepted.
	 */
	static final int			SUM_AVG = 0;
	static final int			MIN_MAX = 1;
	static final int			COUNT_EXPR = 2;

    rttExprNumAggr()
    {
		expr = null;
		distinctFlag = false;
    }

    rttExprNumAggr(rttExprNum Expr, boolean AllDistinct)
    {
		expr = Expr;
		distinctFlag = AllDistinct;
    }

    boolean isAggrExpr() { return true; }

    void setNumExpr(rttExprNum numExpr)
    {
        expr = numExpr;
    }

    void setDistinctFlag()
    {
        distinctFlag = true;
    }

    @Override
    boolean hasAggrExpr() { return true; }

    @Override
    rttExprString asRttExprString()
    {
		return new rttExprStringAggr(this);
    }

	abstract String getAggrFuncName();

	abstract Object aggrOperator(Comparable n1, Comparable n2);

	abstract double aggrOperator(double n1, double n2);

	abstract long aggrOperator(long n1, long n2);

	abstract BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2);

    /**
     * Start value of the long and double folds; subclasses may override it, since those folds
     * begin from the seed and not from the first value.
     */
    double getDoubleAggrSeed() 
    {
        return 0.0;
    }

    long getLongAggrSeed() 
    {
        return 0L;
    }

	/**
	 * Derives the result type from the operand type; non-numeric operands
	 * are only accepted for MIN/MAX and COUNT.
	 */
    void validate(TableList tableList, int type) throws imqException 
    {
	    // The operand is validated first so its Java type is known before the switch.
	    expr.validate(tableList);
        /*
         * validation to prevent non numeric input for SUM and AVG functions
         */
        int jType = expr.getJavaType();
        switch( jType )
        {
            case NULL_TYPE:
                javaType = NULL_TYPE;
                break;

            case INT:
            case LONG:
                // Integer inputs are folded as long and floating inputs as double, so an aggregate
                // over INT values yields a LONG result.
                javaType = LONG;
                break;

            case FLOAT:
            case DOUBLE:
                javaType = DOUBLE;
                break;
                
            case BIGDECIMAL:
                javaType = BIGDECIMAL;
                break;
            
            case TIME:
            case TIMESTAMP:
            case DATE:
            case STRING:
                // Strings and date/time types keep their type for MIN_MAX, become LONG for
                // COUNT_EXPR, and are rejected for SUM_AVG.
                if ( type == MIN_MAX )
                    javaType = jType;
		else if(type == COUNT_EXPR)
	            javaType = LONG;
                else {
                    String SqlTypeName = rttExpr.getSqlTypeName(rttExpr.JavaToSqlMapping(jType));
                    throw new imqException(
                        new ImqInvalidAggrFuncOperandTypeException(getAggrFuncName(),SqlTypeName));
                }
                break;

            // Any type not listed above is rejected, even for MIN_MAX and COUNT_EXPR.
            default:
                throw new imqException(
                    new ImqInvalidAggrFuncOperandTypeException(getAggrFuncName(),rttExpr.getSqlTypeName(rttExpr.JavaToSqlMapping(jType))));
        }
        // sqlType follows from the chosen javaType, not from the operand's SQL type.
        sqlType = rttExpr.JavaToSqlMapping(javaType);        
    }

    @Override
    void validateHaving(rttSelectExprSpec selectSpec) throws imqException 
    {
	    validate(selectSpec.getTableList());
	    // After validation the aggregate is added to the expanded select list as a new ExprColumn
	    // wrapping this expression.
	    ExprColumn exprCol = new ExprColumn(this, '\b');
	    selectSpec.getExpandedSelectList().addColumn(exprCol);
    }

    @SuppressWarnings("unchecked")
    Object aggrGroup(List<Object> aggrVect) throws imqException 
    {
        // An empty list, which includes a group whose values were all null, gives null before any
        // seed is used, so a sum over only nulls is null, not 0.
        if ( aggrVect.isEmpty() ) return null;

        Object aggregate = null;
        switch ( javaType ) {
        case LONG:
            long lval = getLongAggrSeed(); 
            for( int i = 0; i < aggrVect.size(); i++ ) {
                Object obj = aggrVect.get(i);
				// Each value must be a Number; e.g. with an adding operator, seed 0 and values 3
				// and 5 give 0+3=3, then 3+5=8.
				lval = aggrOperator(lval, ((Number)obj).longValue());
			}
			aggregate = new Long(lval);
            break;

        case DOUBLE:
            double dval = getDoubleAggrSeed();
            for ( int i = 0; i < aggrVect.size(); i++ ) {
                Object obj = aggrVect.get(i);
                dval = aggrOperator(dval, ((Number)obj).doubleValue());
            }
            aggregate = new Double(dval);
            break;
            
        case BIGDECIMAL:
            if ( aggrVect.size() > 0 ) {
                // BigDecimal and comparable values start from the first element and fold from the
                // second on, so no seed is involved.
                aggregate = (BigDecimal)aggrVect.get(0);    // first element
                for ( int i = 1; i < aggrVect.size(); i++ ) {
                    BigDecimal aggregateBigDecimal = (BigDecimal) aggregate ;
                    BigDecimal incomingValue = (BigDecimal) ( aggrVect.get( i ) ) ;
                    aggregate = aggrOperator( aggregateBigDecimal, incomingValue ) ;
                }
            }
	    break;

        case TIME:
        case TIMESTAMP:
        case DATE:
        case STRING:
            if ( aggrVect.size() > 0 ) {
                aggregate = aggrVect.get(0);    // first element
                for ( int i = 1; i < aggrVect.size(); i++ ) {
                    Object obj = aggrVect.get(i);
                    aggregate = aggrOperator((Comparable)aggregate, 
                                             (Comparable)obj);
				}
            }
            break;
        }
        // Any other javaType, e.g. NULL_TYPE, leaves aggregate null.
        return aggregate;
    }
    
    /**
     * distinct compares with equals and keeps the first of each equal set in encounter order, so
     * 1, 2, 1 becomes 1, 2; BigDecimal 2.0 and 2.00 are not equal and both stay.
     */
    @SuppressWarnings("unchecked")
    private List<Object> removeDuplicates(List<Object> aggrVect) {
        //By default this should remove the List element which are equal, while returning only 1 duplicate instance
        return(aggrVect.stream().distinct().collect(Collectors.toCollection(ArrayList::new)));
    }

    /**
     * Moves the group iterator through the group and skips null results; the iterator is then
     * reset within the group, so the next expression walks the group from its first row again.
     */
    @SuppressWarnings("unchecked")
    List<Object> evaluateGroup(GroupTableListIterator giter) throws imqException 
    {
        //This will store the non-null evaluated values of the expression within the group
        List<Object> aggrVect = new ArrayList<Object>(giter.getGroupSize());
        // Cursor 0 is walked to the end of the group; the operand stores each row's value, which
        // is read back with getResult.
        while ( giter.hasNext(0) ) {
        	expr.evaluate(giter);
            if(expr.getResult() != null) {
                aggrVect.add(expr.getResult());
            }
            giter.next(0);
        }
        
        if( aggrVect.size() > 0) { //Check if this contains at least one or more than one entries.			
        	// DISTINCT is applied after nulls are dropped, so null never counts as a distinct
        	// value.
        	if(distinctFlag) { //If distinct keywords is specified, we have to remove all the duplicate values.
        		aggrVect = removeDuplicates(aggrVect);
        	}
        }
        giter.resetWithinGroup(0);
        
        return(aggrVect);
    }

    List<Object> evaluateGroup(Group group) throws imqException {
        List<Object> aggrVect = new ArrayList<Object>();
        // This form takes each row's value from evaluate's return value instead of a stored
        // result, and moves no shared cursor, so no reset is needed.
        Iterator<RowTuple> giter = group.list.listIterator();
        while(giter.hasNext()) {
            Object obj = expr.evaluate(giter.next());
            if(obj != null) {
                aggrVect.add(obj);
            }
        }
        if(aggrVect.size() > 0 && distinctFlag) {
            aggrVect = removeDuplicates(aggrVect);
        }
        return(aggrVect);
    }

    @SuppressWarnings("unchecked")
    @Override
    void evaluate(TableListIterator tblListIter) throws imqException 
    {
        // In evaluation mode 1 no group is folded; the value comes from the expression column.
        if ( tblListIter.getEvaluationMode() == 1 )
        {
    	    setResult(getExprColumn().evaluate(tblListIter));
            return;
        }
    	
        // In any other mode the iterator must be a GroupTableListIterator, or the cast fails.
        GroupTableListIterator giter = (GroupTableListIterator) tblListIter;
        Object aggregate = aggrGroup(evaluateGroup(giter));
        setResult(aggregate);
    }

    @SuppressWarnings("unchecked")
    @Override
    Object evaluate(RowResolvable rowResolvable) throws imqException {
        // The row must be a Group; its values are collected and folded without touching any
        // iterator cursor.
        Group grp = (Group)rowResolvable;
        return aggrGroup(evaluateGroup(grp));
    }
}
