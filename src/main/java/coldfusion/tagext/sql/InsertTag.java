/*
 * Implements the cfinsert tag: it builds a parameterized INSERT for one table from FORM scope
 * values and runs it through the inherited query implementation. doStartTag drives a fixed
 * sequence: table identifiers are checked, the table's columns are read from JDBC metadata into
 * table_info, the column list is resolved from the formfields attribute or from the FORM keys, one
 * parameter per column is bound, and only then is the SQL text written. The fields, values and
 * fields_enum strings are shared state that setColumnList and setInParam rewrite as columns are
 * dropped, so the placeholder count has to stay equal to the column count. release resets this
 * state for tag reuse.
 */
package coldfusion.tagext.sql;

import coldfusion.filter.FieldValidator;
import coldfusion.filter.FormScope;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFNoResultSetTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTagPermission;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class InsertTag extends QueryTag {
    private static final long serialVersionUID = 1;
    /**
     * Returned by getPermission, so the cfinsert permission is the one the tag base checks.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfinsert");
    /**
     * The six control field names below are posted alongside data in FORM; isReservedFieldName
     * lets getFieldsEnum skip them instead of reporting them as unknown columns.
     */
    private static final String FLD_ODBC_DSN = "DATASOURCE";
    private static final String FLD_ODBC_TABLE = "TABLENAME";
    private static final String FLD_ODBC_TABLE_OWNER = "TABLEOWNER";
    private static final String FLD_ODBC_TABLE_QUALIFIER = "TABLEQUALIFIER";
    private static final String FLD_NEXTPAGE = "NEXTPAGE";
    private static final String FLD_NAMES = "FIELDNAMES";
    @Override
    protected Permission getPermission() {
        return tp;
    }

    /**
     * Comma-separated column list; values holds one "?" per entry in the same order, and both are
     * rewritten together whenever a column is added or dropped.
     */
    protected String fields = "";
    /**
     * Walks fields once during convertSqlType; setColumnList rebuilds it after trimming so the
     * walk sees the final list.
     */
    protected Enumeration fields_enum;
    protected String values = "";
    protected String table_name;
    protected String table_owner;
    protected String table_qualifier;
    /**
     * Column names and JDBC types of the target table, filled by retrieveDatabaseMetaData; its
     * column indexes are 1-based, hence the column + 1 in every loop.
     */
    protected QueryTableMetaData table_info;

    /**
     * Word characters plus $, # and @ only; the second pattern also allows '.', used just for
     * table_name, which may still hold "owner.table".
     */
    private static final Pattern UNQUOTED_IDENTIFIER = Pattern.compile("[\\w$#@]+");

    private static final Pattern UNQUOTED_IDENTIFIER_WITH_DOT = Pattern.compile("[\\w$#@.]+");

    /**
     * Read once when the class loads, so changing the system property later has no effect on a
     * running server.
     */
    private static final boolean ALLOW_UNSAFE_TABLE_IDENTIFIERS =
            Boolean.getBoolean("coldfusion.sql.allowUnsafeTableIdentifiers");

    private static final String debugDisplayName = "CFINSERT";

    /**
     * Holds a stack trace taken at tag start when debugging level 4 is on, handed to the debugger
     * together with the SQL timing.
     */
    private Exception loc = null;

    /**
     * Returns the debug display name for the current tag
     *
     * @return The debug display name
     */
    @Override
    protected String getDebugDisplayName() {
        return debugDisplayName;
    }

    /**
     * Outcomes of substituteForBoolean; BIT_INVALID is returned as "1", like BIT_TRUE.
     */
    private static final int BIT_TRUE = 1;
    private static final int BIT_FALSE = 2;
    private static final int BIT_INVALID = 3;

    /**
     * Makes one placeholder per comma-separated name: for "a,b,c" the loop appends "?," three
     * times (start, then commas at 1 and 3) and trims the last comma to "?,?,?". An empty string
     * still yields one "?". setColumnList later rebuilds both strings.
     */
    public void setFormfields(String f) {
        if (f != null) {
            int index = -1;
            StringBuffer b = new StringBuffer();
            do {
                b.append("?,");
            } while ((index = f.indexOf(',', index + 1)) != -1);
            fields = f;
            values = b.substring(0, b.length() - 1);
        }
    }

    public String getFormfields() {
        return fields;
    }

    /**
     * Splits on dots: "dbo.t" stays whole as table_name and clears owner and qualifier;
     * "cat.own.t" gives qualifier "cat", owner "own", name "t"; "a.b.c.d" gives qualifier "a",
     * owner "b.c", name "d". Without a dot, owner and qualifier keep any value set through their
     * own setters, but a dotted name overwrites them.
     */
    public void setTablename(String name) {
        if (name == null)
            this.table_name = null;
        else {
            int index = name.lastIndexOf(".");

            if (index != -1) {
                int firstdot = name.indexOf('.');
                if (firstdot == index) // only one dot
                {
                    this.table_name = name;
                    this.table_owner = null;
                    this.table_qualifier = null;
                } else {
                    this.table_name = name.substring(index + 1);
                    this.table_qualifier = name.substring(0, firstdot);
                    this.table_owner = name.substring(firstdot + 1, index);
                }
            } else {
                this.table_name = name;
            }
        }
    }

    public String getTablename() {
        return table_name;
    }

    public void setTableowner(String owner) {
        this.table_owner = owner;
    }

    public String getTableowner() {
        return table_owner;
    }

    public void setTablequalifier(String s) {
        table_qualifier = s;
    }

    public String getTablequalifier() {
        return table_qualifier;
    }

    @Override
    public void release() {
        fields = "";
        fields_enum = null;
        values = "";
        table_owner = null;
        table_qualifier = null;
        table_info = null;
        super.release();
    }

    /**
     * True for FieldValidator special names and for the six control names, compared
     * case-insensitively.
     */
    private boolean isReservedFieldName(String fn) {
        if (FieldValidator.isSpecialValidator(fn))
            return true;
        if (fn.equalsIgnoreCase(FLD_NAMES) || fn.equalsIgnoreCase(FLD_ODBC_DSN)
                || fn.equalsIgnoreCase(FLD_ODBC_TABLE) || fn.equalsIgnoreCase(FLD_ODBC_TABLE_OWNER)
                || fn.equalsIgnoreCase(FLD_ODBC_TABLE_QUALIFIER) || fn.equalsIgnoreCase(FLD_NEXTPAGE))
            return true;
        else
            return false;
    }

    /**
     * Pattern "%" asks for every column. Under a security manager the metadata call runs
     * privileged, and the wrapped exception is unwrapped back to an SQLException.
     */
    private ResultSet getColumns(final DatabaseMetaData meta, final String tname) throws SQLException {
        if (System.getSecurityManager() == null) {
            return meta.getColumns(table_qualifier, table_owner, tname, "%");
        }
        try {
            return (ResultSet) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return meta.getColumns(table_qualifier, table_owner, tname, "%");
                        }
                    });
        } catch (PrivilegedActionException ex) {
            throw (SQLException) ex.getException();
        }
    }

    /**
     * Zero columns, for instance when the driver finds no table matching the name as given, ends
     * in ColumnsNotFoundException before any SQL is built. The close in finally swallows every
     * exception, including the one raised when rset was never assigned.
     */
    protected void retrieveDatabaseMetaData() throws SQLException, ColumnsNotFoundException {
        Connection con = null;
        ResultSet rset = null;
        try {
            con = impl.getConnection();
            DatabaseMetaData meta = con.getMetaData();
            rset = getColumns(meta, table_name);
            table_info = new QueryTableMetaData(rset, this);
            if (table_info.getColumnCount() <= 0) {
                throw new ColumnsNotFoundException(table_name);
            }
        } finally {
            try {
                rset.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Case-insensitive match of one name against the table's columns; any metadata error is
     * reported as no match.
     */
    protected boolean validateGivenFormfields(String colname) {
        try {
            for (int column = 0; column < table_info.getColumnCount(); column++) {
                if (colname.equalsIgnoreCase(table_info.getColumnName(column + 1))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the name is also a FORM key; setColumnList uses this to choose between raising an
     * error and silently dropping the name.
     */
    protected boolean invalidFieldNameCheck(String fn) {
        FormScope obj = (FormScope) pageContext.findAttribute("FORM");
        if (obj != null) {
            Iterator e = obj.keys();
            while (e.hasNext()) {
                String tmpName = (String) e.next();
                if (tmpName.equalsIgnoreCase(fn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes one whole entry together with a comma: from "a,b,c", removing "a" gives "b,c", "c"
     * gives "a,b", and "b" gives "a" + ",c" = "a,c".
     */
    protected String stripInvalidStringFrFormfields(String fds, String invalidStr) {
        String tmpfields = fds;
        int i = indexFieldNameOf(fds, invalidStr);
        if (i == 0) {
            tmpfields = tmpfields.substring(i + invalidStr.length());
            tmpfields = tmpfields.substring(1);
        } else if (i == tmpfields.length() - invalidStr.length()) {
            tmpfields = tmpfields.substring(0, i - 1);
        } else {
            tmpfields = tmpfields.substring(0, i - 1) + tmpfields.substring(i + invalidStr.length());
        }
        return tmpfields;
    }

    /**
     * Used when no formfields were given: every FORM key that matches a column is kept once,
     * deduplicated case-insensitively through the upper-cased copies, and a key that is neither a
     * column nor reserved raises FieldNameNotFoundException.
     */
    protected String getFieldsEnum() throws SQLException {
        String composedList = "";
        FormScope obj = (FormScope) pageContext.findAttribute("FORM");
        if (obj != null) {
            Iterator e = obj.keys();
            while (e.hasNext()) {
                name = (String) e.next();
                boolean found = false;

                for (int column = 0; column < table_info.getColumnCount(); column++) {
                    if (name.equalsIgnoreCase(table_info.getColumnName(column + 1))) {
                        found = true;

                        if (composedList.length() == 0)
                            composedList = name;
                        else {
                            String tmpList = composedList.toUpperCase();
                            String uppername = name.toUpperCase();
                            if (indexFieldNameOf(tmpList, uppername) == -1)
                                composedList += "," + name;
                        }
                    }
                }
                if (!found && !isReservedFieldName(name)) {
                    throw new FieldNameNotFoundException(name, table_name);
                }
            }
        }

        return composedList;
    }

    /**
     * With formfields, a listed name that is not a column is an error if FORM holds it and is
     * otherwise silently removed; without formfields the list comes from the FORM keys. The tokens
     * are then trimmed and values rebuilt, so "a, b" becomes fields "a,b" and values "?,?".
     */
    protected void setColumnList() throws SQLException {
        String tmpStr;

        if (fields != null && fields.length() > 0) {
            Enumeration tmpe = new StringTokenizer(fields, ",");
            while (tmpe.hasMoreElements()) {
                tmpStr = (String) tmpe.nextElement();
                tmpStr = tmpStr.trim();

                if (!validateGivenFormfields(tmpStr)) {
                    if (invalidFieldNameCheck(tmpStr))
                        throw new InvalidColumnNameException(tmpStr, table_name);
                    else
                        fields = stripInvalidStringFrFormfields(fields, tmpStr);
                }
            }
        } else {
            fields = getFieldsEnum();
        }

        fields_enum = new StringTokenizer(fields, ",");

        StringBuffer b = new StringBuffer();
        StringBuffer v = new StringBuffer();

        while (fields_enum.hasMoreElements()) {
            b.append(((String) fields_enum.nextElement()).trim());
            b.append(',');
            v.append("?,");
        }

        fields = b.length() == 0 ? "" : b.substring(0, b.length() - 1);
        values = v.length() == 0 ? "" : v.substring(0, v.length() - 1);
        // Reset because the loop above exhausted the previous tokenizer; convertSqlType needs a
        // fresh one over the trimmed list.
        fields_enum = new StringTokenizer(fields, ",");
    }

    /**
     * Validates that table identifiers do not contain characters that could
     * enable SQL injection. Table identifiers cannot be parameterized,
     * so unsafe identifiers are rejected here.
     *
     * <p>
     * <b>Security Note:</b> Setting the system property
     * <code>coldfusion.sql.allowUnsafeTableIdentifiers=true</code> disables
     * this validation. Only do this if your application intentionally uses
     * special characters (e.g., hyphens, slashes, spaces, backslashes) in
     * table names and you have reviewed the SQL injection risk.
     */
    protected void validateTableIdentifiers() {
        // The property switches off all three checks, not only the dot handling.
        if (ALLOW_UNSAFE_TABLE_IDENTIFIERS) {
            return;
        }

        // Qualifier and owner are single segments, so no dot is allowed; table_name may keep a dot
        // because setTablename leaves "owner.table" whole.
        validateSqlIdentifier(table_qualifier, false);
        validateSqlIdentifier(table_owner, false);
        validateSqlIdentifier(table_name, true);
    }

    /**
     * Validates a single SQL identifier segment. Empty values are permitted.
     *
     * @param identifier
     *            The value to validate
     * @param allowDot
     *            Whether '.' is permitted as a delimiter in the identifier
     */
    private void validateSqlIdentifier(String identifier, boolean allowDot) {
        if (identifier == null || identifier.length() == 0) {
            return;
        }

        Pattern allowed = allowDot ? UNQUOTED_IDENTIFIER_WITH_DOT : UNQUOTED_IDENTIFIER;
        if (!allowed.matcher(identifier).matches()) {
            throw new InvalidTableNameException(identifier);
        }
    }

    /**
     * For qualifier "cat", owner "own", name "t", fields "a,b" and values "?,?" this sets "insert
     * into cat.own.t (a,b) values (?,?)". It must run after convertSqlType, which can still remove
     * blank columns from fields and values.
     */
    protected void setSql() {
        impl.setSql("insert into " + ((table_qualifier != null && table_qualifier.length() != 0) ? table_qualifier + '.' : "")
                + ((table_owner != null && table_owner.length() != 0) ? table_owner + '.' : "") + table_name + " (" + fields
                + ") values (" + values + ")");
    }

    protected void convertSqlType() throws SQLException {
        while (fields_enum.hasMoreElements()) {
            setInParam(((String) fields_enum.nextElement()).trim());
        }
    }

    /**
     * Maps "TRUE", "YES", "ON", "1", "-1" to "1" and "FALSE", "NO", "OFF", "0" to "0",
     * case-insensitively after trimming; anything else, such as "maybe", also becomes "1".
     */
    protected Object substituteForBoolean(Object pval, int stype) {
        String val = pval.toString().trim();
        int type = BIT_TRUE;

        if (val.equalsIgnoreCase("TRUE"))
            type = BIT_TRUE;
        else if (val.equalsIgnoreCase("YES"))
            type = BIT_TRUE;
        else if (val.equalsIgnoreCase("-1"))
            type = BIT_TRUE;
        else if (val.equalsIgnoreCase("ON"))
            type = BIT_TRUE;
        else if (val.equalsIgnoreCase("1"))
            type = BIT_TRUE;
        else if (val.equalsIgnoreCase("FALSE"))
            type = BIT_FALSE;
        else if (val.equalsIgnoreCase("NO"))
            type = BIT_FALSE;
        else if (val.equalsIgnoreCase("OFF"))
            type = BIT_FALSE;
        else if (val.equalsIgnoreCase("0"))
            type = BIT_FALSE;
        else
            type = BIT_INVALID;

        if (type != BIT_TRUE && type != BIT_INVALID) {
            return "0";
        } else {
            return "1";
        }
    }

    /**
     * Binds the FORM value for one column using the column's JDBC type, so parameters are bound in
     * the order of fields and line up with the placeholders. Date and time values go through
     * processSpecialSqlTypes, BIT and BOOLEAN through substituteForBoolean, null is bound as SQL
     * null, and a blank value binds nothing and removes the column. A name matching no column
     * binds nothing.
     */
    protected void setInParam(String col_name) throws SQLException {
        int sqltype = -1234;

        for (int column = 0; column < table_info.getColumnCount(); column++) {
            if (col_name.equalsIgnoreCase(table_info.getColumnName(column + 1))) {
                sqltype = table_info.getColumnType(column + 1);
                String tmp = "FORM." + col_name;
                Object param = pageContext.findAttribute(tmp);

                if (((sqltype == Types.TIMESTAMP) || (sqltype == Types.TIME) || (sqltype == Types.DATE))
                        && (param != null) && (!param.toString().equalsIgnoreCase(""))) {
                    param = processSpecialSqlTypes(param, sqltype);
                } else if ((sqltype == Types.BIT || sqltype == Types.BOOLEAN) && (param != null) && (!param.toString().equalsIgnoreCase(""))) {
                    param = substituteForBoolean(param, sqltype);
                }

                // blank fields are left out of the insert
                if (param == null) // explicitly declared null
                {
                    impl.setInParam(null, sqltype, -1, null, null);
                } else if (param.toString().equalsIgnoreCase("")) // blank field

                {
                    // The index is for a whole entry, so removing "b" from "a,b,c" deletes
                    // positions 2 to 3 and leaves "a,,c"; the ",," is then collapsed to give
                    // "a,c". Removing "a" leaves ",b,c", whose leading comma is dropped.
                    int begin = indexFieldNameOf(fields, col_name);
                    int end = col_name.length();
                    StringBuffer buf = new StringBuffer(fields);
                    buf = buf.delete(begin, begin + end);

                    if (buf.length() == 0) {
                        fields = "";
                        values = "";
                    } else {
                        if (buf.charAt(0) == ',') {
                            buf = buf.deleteCharAt(0);
                        } else if (buf.charAt(buf.length() - 1) == ',') {
                            buf = buf.deleteCharAt(buf.length() - 1);
                        } else if (buf.toString().indexOf(",,") != -1) {
                            buf = buf.deleteCharAt(buf.toString().indexOf(",,"));
                        }

                        fields = buf.toString();
                        int index = 0;
                        StringBuffer b = new StringBuffer();
                        // Counts the commas of the shortened list to rebuild values, so "a,c"
                        // gives "?,?" again and the placeholder count follows fields.
                        do {
                            b.append("?,");
                        } while ((index = fields.indexOf(',', index + 1)) != -1);
                        values = b.substring(0, b.length() - 1);
                    }
                } else {
                    impl.setInParam(param, sqltype, -1, null, null);
                }
                break;
            }
        }
    }

    /**
     * The order is fixed: identifiers are checked before the metadata lookup uses them, the column
     * list is resolved before binding, and the SQL text is built last because binding can still
     * drop blank columns. When no parameter was bound, for example because every field was blank,
     * nothing is executed and the result variable is not set.
     */
    public int doStartTag() throws JspException {
        onTagStart();
        DebuggingService debuggingService = (DebuggingService) ServiceFactory.getDebuggingService();
        if (debuggingService != null && debuggingService.check(4)) {
            loc = new Exception();
        }
        validate();

        try {
            impl.validate();
        } catch (SQLException ex) {
            throw new DataSourceException(this, ex, datasource);
        }

        try {
            validateTableIdentifiers();
            retrieveDatabaseMetaData();
            setColumnList();
            convertSqlType();
            setSql();

            // Tells execute whether a cftransaction block is active on this request, so the
            // statement runs in that transaction.
            boolean inTxn = TransactionTag.getCurrent() != null;
            if (impl.getParamList() != null && impl.getParamList().length() > 0) {
                Table rset = null;

                long startTime = System.currentTimeMillis();

                rset = impl.execute(inTxn, clientInfo);

                long endTime = System.currentTimeMillis();

                if (debuggingService != null && debuggingService.getDebugger() != null && debuggingService.check(4)) {
                    debuggingService.getDebugger().sql(impl.getSql(), this.getDebugDisplayName(), datasource, loc, startTime,
                            endTime);
                }

                // The result struct is built only when a result variable name was given; generated
                // keys and the update count are available only when execute returned a
                // CFNoResultSetTable.
                if (result != null) {
                    if (rset instanceof CFNoResultSetTable) {
                        this.autoKeyMap = ((CFNoResultSetTable) rset).getGeneratedKeysMap();
                        this.rowCount = ((CFNoResultSetTable) rset).getUpdateCount();
                    }
                    Struct s = prepareExtendedMetaDataInformation();
                    s.put("EXECUTIONTIME", new Long(endTime - startTime));
                    fetchClientInfo(s);
                    pageContext.setAttribute(result, s);
                }
            }
        } catch (RequestTimedOutException rte) {
            throw setRequestTimedOutTagName(rte);
        } catch (SQLException e) {
            if (impl.getSql() == null && table_info != null) {
                setSql(); // a value refused by convertSqlType: the error shows the insert
            }
            throw new DatabaseQueryException(this, e, impl, datasource);
        }
        onTagEnd();
        return Tag.SKIP_BODY;
    }

    /**
     * Labels the timeout with this tag's name before it is rethrown.
     */
    protected RequestTimedOutException setRequestTimedOutTagName(RequestTimedOutException rte) {
        rte.tname = "CFINSERT";
        return rte;
    }

    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

    /**
     * Carries the table name for the error message when the metadata lookup finds no columns.
     */
    public static class ColumnsNotFoundException extends DatabaseException {
        public String tblname;

        ColumnsNotFoundException(String name) {
            tblname = name;
        }
    }

    /**
     * Raised by validateSqlIdentifier with the segment that failed the pattern.
     */
    public static class InvalidTableNameException extends DatabaseException {
        public String tblname;

        InvalidTableNameException(String name) {
            tblname = name;
        }
    }

    /**
     * Non-static inner class, so it can only be created from an InsertTag instance, as
     * setColumnList does.
     */
    public class InvalidColumnNameException extends DatabaseException {
        public String colname, tblname;

        protected InvalidColumnNameException(String col, String tbl) {
            colname = col;
            tblname = tbl;
        }
    }

    /**
     * Raised by getFieldsEnum for a FORM key that is neither a column of the table nor a reserved
     * field name.
     */
    public class FieldNameNotFoundException extends DatabaseException {
        public String fieldname;
        public String tblname;

        protected FieldNameNotFoundException(String fn, String tbl) {
            fieldname = fn;
            tblname = tbl;
        }
    }

    /**
     * Wrapping both sides in commas matches only whole entries: for ("userid,id", "id") it
     * searches ",userid,id," for ",id," and returns 7, which is also the position of "id" in the
     * original list, and the "id" inside "userid" is not matched. The search is case-sensitive.
     */
    private int indexFieldNameOf(String wordlist, String word) {
        final String WORD_DELIM = ",";
        return (WORD_DELIM + wordlist + WORD_DELIM).indexOf(WORD_DELIM + word + WORD_DELIM);
    }
}
