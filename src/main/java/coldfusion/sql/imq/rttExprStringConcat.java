package coldfusion.sql.imq;

import java.sql.Types;

/**
 * <p>Description: Expression node for SQL string concat expression</p>
 */

class rttExprStringConcat extends rttExprString {

rttExprString Le;
rttExprString Re;

/**
 * Constructor
 */
rttExprStringConcat(rttExprString leftExpr, rttExprString rightExpr)
{
    // Both operands are kept as given; the node's type is fixed to VARCHAR whatever the operand
    // types.
    Le = leftExpr;
    Re = rightExpr;
    javaType = STRING;
    sqlType = Types.VARCHAR;
}

/**
 * Return whether any node under this expr node has Aggr expression
 */
boolean hasAggrExpr()
{
    return(Le.hasAggrExpr() || Re.hasAggrExpr());
}

/**
 * Compile Expression Node
 */
void validate(TableList tableList) throws imqException
{
    Le.validate(tableList);
    Re.validate(tableList);
}

void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
{
    Le.validateGroupBy(selectSpec);
    Re.validateGroupBy(selectSpec);
}

void validateHaving(rttSelectExprSpec selectSpec) throws imqException
{
    Le.validateHaving(selectSpec);
    Re.validateHaving(selectSpec);
}

// Handle null values to return empty string
private static String nullToEmpty(final Object s) {
    return s == null ? "" : String.valueOf(s);
}

private void setResultMetaData()
{
    // Metadata counts as known only when both operands report it. The type is reset to VARCHAR
    // either way.
    if(Le.isMetaDataKnown() && Re.isMetaDataKnown()) {
        setMetaDataKnown(true);
    }
    // ColdFusion Query Table Result Treat 'NULL' Column as String
    sqlType = Types.VARCHAR;
    javaType = STRING;
}

/**
 * Evaluate Expression Node
 */
void evaluate(TableListIterator tblListIter) throws imqException
{
    Le.evaluate(tblListIter);
    Re.evaluate(tblListIter);
    // A null operand adds an empty string instead of making the whole result null, so 'ab' joined
    // with null gives 'ab'.
    resultObj = nullToEmpty(Le.getResult()) + nullToEmpty(Re.getResult());
    UpperLower();
    setResultMetaData();
}

Object evaluate(RowResolvable row) throws imqException
{
    Object leRes = Le.evaluate(row);
    Object reRes = Re.evaluate(row);
    Object obj = UpperLower(nullToEmpty(leRes) + nullToEmpty(reRes));   
    setResultMetaData();
    return(obj);
}

/**
 * Set Evaluation Mode Normal or Grouped
 */
void setMode(int Mode)
{
    // The mode is passed to both operands so grouped evaluation reaches aggregates on either side.
    super.setMode(Mode);
    Le.setMode(Mode);
    Re.setMode(Mode);
}

}
