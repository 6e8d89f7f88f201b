/*
 * Wraps a condition so it can act as an integer expression: true becomes 1 and false 0, typed as
 * INT and SQL INTEGER. Validation and aggregate checks pass straight through to the condition.
 */
package coldfusion.sql.imq;

public class rttExprBoolean extends rttExpr {
    private rttExprCond condition;

    public rttExprBoolean(rttExprCond condition){
        this.condition = condition;
        this.javaType = INT;
        this.sqlType = java.sql.Types.INTEGER;
    }

    void validate(TableList tableList) throws imqException {


        condition.validate(tableList);
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {



        condition.validateGroupBy(selectSpec);
    }

    boolean hasAggrExpr(){

        return condition.hasAggrExpr();
    }

    void evaluate(TableListIterator tblListIter) throws imqException {

        condition.evaluate(tblListIter);
        boolean result = condition.booleanValue();

        this.resultObj = (result == true ? Integer.valueOf(1) : Integer.valueOf(0));
    }

    /**
     * A null result from the condition counts as false and gives 0.
     */
    public Object evaluate(RowResolvable row) throws imqException {

        Boolean result = condition.evaluate(row);
        return (result != null && result) ? 1 : 0;
    }

}
