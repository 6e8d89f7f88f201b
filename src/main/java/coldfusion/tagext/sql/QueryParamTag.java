/*
 * Turns one cfqueryparam into ? markers in the SQL that the enclosing cfquery is building, and
 * passes the matching values to that QueryTag through addParam. doStartTag first checks that a
 * QueryTag encloses the tag and that a value was given, then builds the list of values (one null,
 * the list items, or the single value). It adds the values in order and writes as many markers to
 * the page output, which is the query's buffered body. release restores every attribute to its
 * default so that a reused handler starts clean.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.QueryFunction;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * cfqueryparam: inside cfquery, stands for a value of the SQL. It writes a ? marker into the SQL
 * and gives the value, with its SQL type (cfsqltype, as cf_sql_integer or integer; varchar when
 * none), to the query. null="yes" gives SQL NULL; list="yes" splits the value at separator (a
 * comma when none) into one marker per item, written as ?,?,?. maxlength limits a string's
 * length, and scale the decimal places of a decimal value.
 */
public class QueryParamTag extends GenericTag
{
    private static final long serialVersionUID = 1L;

    private Object value;
    /**
     * Tells a value that was never set apart from one set to null, so that value="#nullVar#" is
     * not taken as missing.
     */
    private boolean valueSet;
    private String cfsqltype;
    private Integer maxlength;
    /**
     * -1 means no scale was given; the value is passed to addParam as it is.
     */
    private int scale = -1;
    private boolean isNull;
    private boolean list;
    private String separator = ",";

    /**
     * The tag cfqueryparam must be inside the body of a cfquery tag.
     */
    public static class QueryParamOutsideQueryException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The tag cfqueryparam needs a value attribute, unless null is yes.
     */
    public static class ValueRequiredException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    public void setValue(Object value)
    {
        this.value = value;
        this.valueSet = true;
    }

    public void setCfsqltype(String type)
    {
        this.cfsqltype = type;
    }

    /** The same as cfsqltype. */
    public void setSqltype(String type)
    {
        this.cfsqltype = type;
    }

    public void setMaxlength(int maxlength)
    {
        this.maxlength = maxlength;
    }

    public void setScale(int scale)
    {
        this.scale = scale;
    }

    public void setNull(boolean isNull)
    {
        this.isNull = isNull;
    }

    public void setList(boolean list)
    {
        this.list = list;
    }

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // Searches every enclosing tag, not only the direct parent, so a cfqueryparam nested in
        // other tags inside cfquery still finds its query.
        QueryTag query = (QueryTag) TagSupport.findAncestorWithClass(this, QueryTag.class);
        if (query == null) {
            throw new QueryParamOutsideQueryException();
        }
        // With null="yes", no value is needed; any value given is then ignored.
        if (!valueSet && !isNull) {
            throw new ValueRequiredException();
        }
        String typeName = cfsqltype == null ? "CF_SQL_VARCHAR" : cfsqltype;
        // The name, defaulted or given, is passed to addParam next to this result, so the query
        // gets both forms of the type.
        int sqlType = QueryFunction.isValidColumnType(typeName);
        List<Object> values = new ArrayList<>();
        if (isNull) {
            values.add(null);
        } else if (list) {
            // Pattern.quote makes the separator literal, so "|" splits at the bar rather than
            // acting as a regex. Blank items are dropped after trimming: "1, 2,,3" gives "1", "2"
            // and "3", and the markers ?,?,?.
            for (String item : Cast._String(value).split(java.util.regex.Pattern.quote(separator), -1)) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
            // A list with no non-blank item still gives one NULL parameter, so "IN (#?#)" becomes
            // "IN (?)" and does not become "IN ()", which is invalid SQL.
            if (values.isEmpty()) {
                values.add(null);
            }
        } else {
            values.add(value);
        }
        StringBuilder markers = new StringBuilder();
        for (Object v : values) {
            // Parameters are added in the same order as the markers are written, which keeps each
            // value bound to its own ?.
            query.addParam(v, sqlType, scale, typeName, maxlength);
            markers.append(markers.length() == 0 ? "?" : ",?");
        }
        try {
            // Because cfquery buffers its body, this text becomes part of the SQL instead of going
            // to the page.
            pageContext.getOut().write(markers.toString());
        } catch (IOException ex) {
            throw new JspException(ex);
        }
        // Any body of cfqueryparam is never evaluated.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * The handler may be pooled and reused, so every attribute goes back to its declared default
     * before the next use.
     */
    public void release()
    {
        value = null;
        valueSet = false;
        cfsqltype = null;
        maxlength = null;
        scale = -1;
        isNull = false;
        list = false;
        separator = ",";
        super.release();
    }
}
