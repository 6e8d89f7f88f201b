/*
 * Base for expressions that are either a column reference or a value held on this node. Each
 * accessor and each evaluate or validate method forwards to colRefExpr when one is set and
 * otherwise uses this node's own fields. A literal's result, types and metadata flag must
 * therefore be set on this node. For a column reference, evaluate(TableListIterator) leaves the
 * value in colRefExpr, where getResult reads it.
 */
package coldfusion.sql.imq;

class rttExprRef extends rttExpr {
    protected rttExprColumnref colRefExpr;

    /**
     * With no column reference, the result and type fields of this node must be set before use.
     */
    rttExprRef() {
        colRefExpr = null;
    }

    rttExprRef(rttExprColumnref colExpr) {
        colRefExpr = colExpr;
    }

    rttExprColumnref getColumnrefExpr() {
        return colRefExpr;
    }

    public boolean isColumnReference() {
        return (colRefExpr != null);
    }

    boolean isMetaDataKnown() {
        return colRefExpr == null ? this.metaDataKnown : colRefExpr.isMetaDataKnown();
    }

    String getName() {
        if (this.colRefExpr != null)
            return this.colRefExpr.getName();
        else
            return "";
    }

    boolean getCase() {
        if (this.colRefExpr != null)
            return this.colRefExpr.getCase();
        else
            return false;
    }

    Object getResult() {
        if (this.colRefExpr != null)
            return this.colRefExpr.getResult();
        else
            return this.resultObj;
    }

    int getJavaType() {
        if (this.colRefExpr != null)
            return this.colRefExpr.getJavaType();
        else
            return this.javaType;
    }

    int getSqlType() {
        if (this.colRefExpr != null)
            return this.colRefExpr.getSqlType();
        else
            return sqlType;
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        // With no column reference nothing runs; the value already held in resultObj is the
        // result.
        if (this.colRefExpr != null)
            this.colRefExpr.evaluate(tblListIter);
    }

    Object evaluate(RowResolvable row) throws imqException {
        if (this.colRefExpr != null)
            return this.colRefExpr.evaluate(row);
        else
            return this.resultObj;
    }

    void validate(TableList tableList) throws imqException {
        // A node holding its own value has nothing to validate.
        if (this.colRefExpr != null)
            this.colRefExpr.validate(tableList);
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
        // Without a column reference, GROUP BY validation does nothing.
        if (this.colRefExpr != null)
            this.colRefExpr.validateGroupBy(selectSpec);
    }

    void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
        // Without a column reference, HAVING validation does nothing.
        if (this.colRefExpr != null)
            this.colRefExpr.validateHaving(selectSpec);
    }
}
