/*
 * Negates a numeric subexpression for unary minus. validate copies the operand's Java and SQL
 * types onto this node and rejects non-numeric operands; validateHaving copies the types as well.
 * Evaluation passes a null operand through as null and otherwise negates it as a long or as a
 * double.
 */
package coldfusion.sql.imq;

final class rttExprNumMinus extends rttExprNum {

    rttExprNum expr;

    public rttExprNumMinus(rttExprNum numExpr){
        expr = numExpr;
    }

    boolean hasAggrExpr(){
        return expr.hasAggrExpr();
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        expr.evaluate(tblListIter);
                // minus null = null
        if (expr.getResult() == null) {
            resultObj = null;
            return;
        }

        switch(expr.getJavaType()){
        case INT:
        case LONG:
            {
                // Negating Long.MIN_VALUE overflows and gives Long.MIN_VALUE back.
                long lval = - expr.getLong();
                resultObj = new Long(lval);
            }
            break;
        case FLOAT:
        case DOUBLE:
                // BigDecimal operands are negated through getDouble, so the result is a Double and
                // digits beyond double precision are lost.
                case BIGDECIMAL:
            {
                double dval = - expr.getDouble();
                resultObj = new Double(dval);
            }
            break;
        }
    }

       Object evaluate(RowResolvable row) throws imqException {
        Object obj = expr.evaluate(row);
              if (obj != null) {
                      // Operand types outside these cases fall through to the null return below.
                      switch(expr.getJavaType()){
                      case INT:
                      case LONG:
                          {
                                     return - expr.getLong(obj);
                          }
                      case FLOAT:
                      case DOUBLE:
                      case BIGDECIMAL:
                              {
                                      return - expr.getDouble(obj);
                              }
                      }
              }

              return null;
       }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
        expr.validateGroupBy(selectSpec);
    }

    void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
        expr.validateHaving(selectSpec);
        // Unlike validate, this copies the operand's types without checking that they are numeric.
        javaType = expr.getJavaType();
        sqlType = JavaToSqlMapping(javaType);
    }

    void validate(TableList tableList) throws imqException {
        expr.validate(tableList);

        // The types are copied before the check, so the error names the operand's SQL type.
        javaType = expr.getJavaType();
        sqlType = JavaToSqlMapping(javaType);

        if (!isNumeric(javaType)) {
            ImqInvalidOperatorForTypeException ex = new ImqInvalidOperatorForTypeException("Minus", getSqlTypeName(sqlType));
            throw new imqException(ex);
        }
    }

}
