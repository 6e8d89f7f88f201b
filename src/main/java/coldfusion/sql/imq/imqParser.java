/*
 * Parses one query of queries SELECT statement, with its unions, joins and ORDER BY, into the run
 * time tree headed by rttSelectStmt. tokenize first turns the whole SQL into a token list ending
 * in an EOF token. Recursive descent methods then move pos through that list, building conditions
 * directly as rttExprCond nodes and expressions first as small Node trees. any, num and str turn
 * each Node into the run time node its place needs, so the same column becomes a plain, numeric or
 * string reference depending on where it stands. Parameter markers take their values from the
 * ParameterList in order, counted by paramIndex, and the count must match at the end;
 * getSelectExpr gives the result after parseStatement.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.QueryFunction;
import coldfusion.sql.ParameterList;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The parser of query of queries SQL: it reads one SELECT statement (unions of selects and an
 * ORDER BY) into the run time tree that rttSelectStmt heads. What it reads:
 *
 * <pre>
 * statement  := select { UNION [ALL | DISTINCT] select } [ORDER BY order {, order}] [;]
 * select     := SELECT [DISTINCT | ALL] item {, item} FROM table {(, | [INNER | CROSS] JOIN) table [ON cond]}
 *               [WHERE cond] [GROUP BY column {, column}] [HAVING cond]  |  ( select ... )
 * item       := * | name.* | expr [[AS] alias]
 * order      := (column | alias | position) [ASC | DESC]
 * cond       := cond OR cond | cond AND cond | NOT cond | ( cond ) | TRUE | FALSE | cond IS [NOT] (TRUE | FALSE)
 *             | expr (= | &lt;&gt; | != | &lt; | &lt;= | &gt; | &gt;=) expr | expr [NOT] LIKE expr [ESCAPE 'c']
 *             | expr [NOT] IN (expr {, expr}) | expr [NOT] BETWEEN expr AND expr | expr IS [NOT] NULL
 * expr       := literals ('text', numbers, NULL, ?, {d|t|ts 'value'}), columns (column, table.column),
 *               + - * / % (arithmetic), &amp; | ^ ~ &lt;&lt; &gt;&gt; (bitwise), || (concatenation), unary - and ~,
 *               COUNT(*), COUNT|SUM|AVG|MIN|MAX([DISTINCT] expr), UPPER|LOWER|UCASE|LCASE(expr),
 *               CAST(expr AS type), ( expr )
 * </pre>
 *
 * At most two tables are joined. The text first becomes a small syntax tree; each of its
 * expressions then becomes the run time node that its place needs: a number, a string or any
 * value.
 */
final class imqParser
{
    /**
     * IDENT covers both keywords and plain names, which isKw and isName tell apart later. QIDENT
     * is a name in quotes, brackets or backticks. EOF always ends the list, so lookahead never
     * runs past it.
     */
    private static final int IDENT = 0, QIDENT = 1, STRING = 2, NUMBER = 3, PARAM = 4, SYM = 5, EOF = 6;

    /** Words that end a select item or table reference rather than naming its alias. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "HAVING",
            "ORDER", "BY", "UNION", "ALL", "DISTINCT", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS",
            "AND", "OR", "NOT", "LIKE", "IN", "BETWEEN", "IS", "NULL", "ESCAPE", "ASC", "DESC", "TRUE", "FALSE"));

    /**
     * Both != and <> become NOTEQUAL.
     */
    private static final List<String> COMPARISONS = Arrays.asList("<", "<=", ">", ">=", "=", "<>", "!=");

    /**
     * offset is the 0-based position where the token starts in the SQL; messages report it plus
     * one.
     */
    private static final class Tok
    {
        final int kind;
        final String text;
        final int offset;

        Tok(int kind, String text, int offset)
        {
            this.kind = kind;
            this.text = text;
            this.offset = offset;
        }
    }

    private abstract static class Node
    {
    }

    /** A literal: a number, a string (its text as written, quotes doubled), NULL, a date or a parameter. */
    private static final class Lit extends Node
    {
        /**
         * NUM keeps the digits as written, including a folded leading minus. STR keeps the text
         * between the quotes. VALUE holds an object already converted from a parameter or a date
         * literal.
         */
        static final int NUM = 0, STR = 1, NULL = 2, VALUE = 3;
        final int kind;
        final Object value;
        final String text;
        /** The java type code of a VALUE (a date literal or a parameter). */
        final int jt;

        Lit(int kind, Object value, String text, int jt)
        {
            this.kind = kind;
            this.value = value;
            this.text = text;
            this.jt = jt;
        }
    }

    private static final class Col extends Node
    {
        /**
         * table is null for an unqualified column; otherwise it holds every part but the last,
         * joined by dots.
         */
        final String table, column;

        Col(String table, String column)
        {
            this.table = table;
            this.column = column;
        }
    }

    private static final class Op extends Node
    {
        /**
         * right is null for the unary - and ~.
         */
        final String op;
        final Node left, right;

        Op(String op, Node left, Node right)
        {
            this.op = op;
            this.left = left;
            this.right = right;
        }
    }

    /** A function: an aggregate (arg null for COUNT(*)), UPPER or LOWER, or CAST (type set). */
    private static final class Fn extends Node
    {
        final String name;
        final boolean distinct;
        final Node arg;
        final String type;

        Fn(String name, boolean distinct, Node arg, String type)
        {
            this.name = name;
            this.distinct = distinct;
            this.arg = arg;
            this.type = type;
        }

        boolean isAggregate()
        {
            // CAST is told apart by its type, and function() renames UCASE and LCASE to UPPER and
            // LOWER, so whatever else is left is COUNT, SUM, AVG, MIN or MAX.
            return type == null && !name.equals("UPPER") && !name.equals("LOWER");
        }
    }

    /** A condition used as a value (1 or 0). */
    private static final class CondNode extends Node
    {
        final rttExprCond cond;

        CondNode(rttExprCond cond)
        {
            this.cond = cond;
        }
    }

    private final String sql;
    private final ParameterList params;
    /**
     * The number of ? markers that have taken a parameter so far, which is also the index of the
     * next parameter.
     */
    private int paramIndex;
    private final List<Tok> toks = new ArrayList<>();
    /**
     * Index into toks of the next token to read.
     */
    private int pos;
    private rttSelectExpr selectExpr;

    imqParser(String sql, ParameterList params)
    {
        this.sql = sql;
        this.params = params;
    }

    /** The select expression of the statement parsed last. */
    rttSelectExpr getSelectExpr()
    {
        return selectExpr;
    }

    rttSelectStmt parseStatement() throws imqException
    {
        tokenize();
        rttSelectExpr expr = parseUnion();
        OrderByColumnList orderBy = null;
        // ORDER BY follows the whole union, so it orders the combined result and not a single
        // select.
        if (acceptKw("ORDER")) {
            expectKw("BY");
            orderBy = new OrderByColumnList();
            do {
                orderBy.add(parseOrderItem());
            } while (accept(","));
        }
        // A trailing semicolon is optional; after it only EOF may follow, so a second statement is
        // an error.
        accept(";");
        if (peek().kind != EOF) {
            throw error("the end of the statement");
        }
        // parameter() already fails when there are too few parameters, so this check catches too
        // many: with WHERE a = ? and two parameters given, paramIndex is 1 against 2.
        int given = params == null ? 0 : params.length();
        if (paramIndex != given) {
            throw new imqException("The SQL has " + paramIndex + " parameter markers (?), but " + given + " parameters were given.");
        }
        // Set only when the whole statement has parsed and the parameter counts agree.
        selectExpr = expr;
        return new rttSelectStmt(expr, orderBy);
    }

    // ---------------------------------------------------------------- tokens

    private void tokenize() throws imqException
    {
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    throw syntax("a comment that isn't closed", i);
                }
                i = end + 2;
            } else if (c == '\'') {
                int start = i++;
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (i >= n) {
                        throw syntax("a string that isn't closed", start);
                    }
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            b.append("''");
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    b.append(sql.charAt(i++));
                }
                toks.add(new Tok(STRING, b.toString(), start));
            } else if (c == '"' || c == '[' || c == '`') {
                // A [ name closes at ], and a " or ` name at the same character. The closing
                // character can't be escaped inside, and the text is taken as is, so it may hold
                // spaces or reserved words.
                char close = c == '[' ? ']' : c;
                int end = sql.indexOf(close, i + 1);
                if (end < 0) {
                    throw syntax("a quoted name that isn't closed", i);
                }
                toks.add(new Tok(QIDENT, sql.substring(i + 1, end), i));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int start = i;
                while (i < n && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                if (i < n && sql.charAt(i) == '.') {
                    i++;
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    int e = i + 1;
                    if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-')) {
                        e++;
                    }
                    if (e < n && Character.isDigit(sql.charAt(e))) {
                        i = e;
                        while (i < n && Character.isDigit(sql.charAt(i))) {
                            i++;
                        }
                    }
                }
                toks.add(new Tok(NUMBER, sql.substring(start, i), start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
                    i++;
                }
                toks.add(new Tok(IDENT, sql.substring(start, i), start));
            } else if (c == '?') {
                toks.add(new Tok(PARAM, "?", i++));
            } else {
                // Two-character symbols are tried first, so <= is one token rather than < followed
                // by =.
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")
                        || two.equals("<<") || two.equals(">>")) {
                    toks.add(new Tok(SYM, two, i));
                    i += 2;
                } else if ("(),.*+-/%=<>&|^~;{}".indexOf(c) >= 0) {
                    toks.add(new Tok(SYM, String.valueOf(c), i++));
                } else {
                    throw syntax("the character " + c, i);
                }
            }
        }
        // EOF sits at offset n, so an error there reports the character just past the SQL.
        toks.add(new Tok(EOF, "", n));
    }

    private Tok peek()
    {
        return toks.get(pos);
    }

    /**
     * Looking past the end gives the EOF token, so a lookahead of two or three tokens never
     * indexes beyond the list.
     */
    private Tok peek(int ahead)
    {
        return toks.get(Math.min(pos + ahead, toks.size() - 1));
    }

    private static boolean isKw(Tok t, String kw)
    {
        return t.kind == IDENT && t.text.equalsIgnoreCase(kw);
    }

    private static boolean isSym(Tok t, String sym)
    {
        return t.kind == SYM && t.text.equals(sym);
    }

    private boolean acceptKw(String kw)
    {
        if (isKw(peek(), kw)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectKw(String kw) throws imqException
    {
        if (!acceptKw(kw)) {
            throw error(kw);
        }
    }

    private boolean accept(String sym)
    {
        if (isSym(peek(), sym)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String sym) throws imqException
    {
        if (!accept(sym)) {
            throw error("\"" + sym + "\"");
        }
    }

    private imqException syntax(String what, int offset)
    {
        return new imqException("Query Of Queries syntax error: encountered " + what + " at character " + (offset + 1)
                + " of the SQL.");
    }

    private imqException error(String expected)
    {
        Tok t = peek();
        // Describes the current token: a string in single quotes, any other token in double
        // quotes, and EOF as the end of the SQL.
        String found = t.kind == EOF ? "the end of the SQL" : t.kind == STRING ? "'" + t.text + "'" : "\"" + t.text + "\"";
        return new imqException("Query Of Queries syntax error: encountered " + found + " at character " + (t.offset + 1)
                + " of the SQL, where " + expected + " was expected.");
    }

    /** A name: an identifier that is no reserved word, or a quoted name. */
    private boolean isName(Tok t)
    {
        return t.kind == QIDENT || (t.kind == IDENT && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT)));
    }

    private String name(String what) throws imqException
    {
        if (!isName(peek())) {
            throw error(what);
        }
        // Consumes the name token and returns its text as written, still quoted-free and with its
        // case kept.
        return toks.get(pos++).text;
    }

    // ---------------------------------------------------------------- select

    private rttSelectExpr parseUnion() throws imqException
    {
        // Unions chain to the left: A UNION B UNION ALL C becomes union(union(A, B, distinct), C,
        // all). UNION DISTINCT reads the same as plain UNION.
        rttSelectExpr left = parseSelectTerm();
        while (acceptKw("UNION")) {
            boolean all = acceptKw("ALL");
            if (!all) {
                acceptKw("DISTINCT");
            }
            left = new rttSelectExprUnion(left, parseSelectTerm(), all);
        }
        return left;
    }

    private rttSelectExpr parseSelectTerm() throws imqException
    {
        // A parenthesis starts a nested select only when SELECT follows it; otherwise
        // parseSelectSpec reports that SELECT was expected.
        if (isSym(peek(), "(") && isKw(peek(1), "SELECT")) {
            pos++;
            rttSelectExpr e = parseUnion();
            expect(")");
            return e;
        }
        return parseSelectSpec();
    }

    private rttSelectExprSpec parseSelectSpec() throws imqException
    {
        expectKw("SELECT");
        rttSelectExprSpec spec = new rttSelectExprSpec();
        // ALL is accepted but sets nothing, because it is the default.
        if (acceptKw("DISTINCT")) {
            spec.setDistinctFlag();
        } else {
            acceptKw("ALL");
        }
        SelectColumnList list = new SelectColumnList();
        do {
            list.addColumn(parseSelectItem());
        } while (accept(","));
        spec.setSelectList(list);

        expectKw("FROM");
        TableList tables = new TableList();
        parseTableRef(tables);
        rttExprCond joinCond = null;
        // A comma or CROSS JOIN adds a table with no condition, while INNER JOIN or JOIN requires
        // an ON; several ON conditions are combined with AND. Outer join keywords are refused at
        // once with their own message.
        while (true) {
            if (accept(",")) {
                parseTableRef(tables);
            } else if (acceptKw("CROSS")) {
                expectKw("JOIN");
                parseTableRef(tables);
            } else if (isKw(peek(), "INNER") || isKw(peek(), "JOIN")) {
                acceptKw("INNER");
                expectKw("JOIN");
                parseTableRef(tables);
                expectKw("ON");
                rttExprCond on = parseCondition();
                joinCond = joinCond == null ? on : new rttExprCondAnd(joinCond, on);
            } else if (isKw(peek(), "LEFT") || isKw(peek(), "RIGHT") || isKw(peek(), "FULL") || isKw(peek(), "OUTER")) {
                throw new imqException("Query Of Queries supports inner joins only, not " + peek().text.toUpperCase(Locale.ROOT) + " joins.");
            } else {
                break;
            }
        }
        // Counted only after all references are read, so FROM a, b, c fails here with three.
        if (tables.size() > 2) {
            throw new imqException("A query of queries can join at most two tables; this one names " + tables.size() + ".");
        }
        spec.setTableList(tables);

        rttExprCond where = acceptKw("WHERE") ? parseCondition() : null;
        // The join condition is ANDed in before the WHERE, so an inner join filters just as a
        // comma join would with that condition in its WHERE.
        if (joinCond != null) {
            where = where == null ? joinCond : new rttExprCondAnd(joinCond, where);
        }
        if (where != null) {
            spec.setWhereCondition(where);
        }
        // GROUP BY takes only column references, which are stored as references into the result.
        if (acceptKw("GROUP")) {
            expectKw("BY");
            GroupByColumnList groupBy = new GroupByColumnList();
            do {
                Col c = parseColumnRef("a column of the GROUP BY");
                groupBy.add(new rttResultcolumnref(c.table, c.column));
            } while (accept(","));
            spec.setGroupByList(groupBy);
        }
        if (acceptKw("HAVING")) {
            spec.setHavingCondition(parseCondition());
        }
        return spec;
    }

    private SelectColumn parseSelectItem() throws imqException
    {
        // A bare * or a one-part qualifier followed by .* is a star item; variables.q.* isn't
        // recognized here and fails later as a column reference.
        if (accept("*")) {
            return new SelectStarColumn(null);
        }
        if (isName(peek()) && isSym(peek(1), ".") && isSym(peek(2), "*")) {
            String table = name("a table");
            // Skips the . and the * that the lookahead already checked.
            pos += 2;
            return new SelectStarColumn(table);
        }
        Node n = parseExpr();
        // An item that goes on with a comparison, LIKE, IN, BETWEEN or IS becomes a condition used
        // as a value. orFrom lets AND and OR follow, so SELECT a > 1 AND b = 2 AS ok yields one
        // column named ok.
        if (startsPredicate()) {
            n = new CondNode(orFrom(parsePredicateRest(n)));
        }
        String alias = null;
        // AS is optional: a name that isn't a reserved word right after the item is its alias, as
        // in SELECT a total FROM q.
        if (acceptKw("AS")) {
            alias = name("an alias");
        } else if (isName(peek())) {
            alias = name("an alias");
        }
        rttExpr e = any(n);
        return alias == null ? new ExprColumn(e, ExprColumn.RESULT) : new ExprColumn(e, alias, ExprColumn.RESULT);
    }

    private void parseTableRef(TableList tables) throws imqException
    {
        // A dotted table name keeps all its parts, e.g. variables.q, for TableList.validate to
        // look up.
        StringBuilder table = new StringBuilder(name("a table"));
        while (accept(".")) {
            table.append('.').append(name("a table"));
        }
        String alias = null;
        if (acceptKw("AS")) {
            alias = name("an alias");
        } else if (isName(peek())) {
            alias = name("an alias");
        }
        tables.addTableName(table.toString(), alias);
    }

    private Col parseColumnRef(String what) throws imqException
    {
        List<String> parts = new ArrayList<>();
        parts.add(name(what));
        while (accept(".")) {
            parts.add(name(what));
        }
        // The last part is the column and the rest is the table: variables.q.a gives table
        // variables.q and column a, and a single part gives a null table.
        String column = parts.remove(parts.size() - 1);
        return new Col(parts.isEmpty() ? null : String.join(".", parts), column);
    }

    private rttExprOrderedcolumnref parseOrderItem() throws imqException
    {
        rttExprOrderedcolumnref ref;
        // A number names a position in the select list. Text that fails parseInt, such as 1.5 or a
        // value beyond the int range, becomes a syntax error at that token.
        if (peek().kind == NUMBER) {
            Tok t = toks.get(pos++);
            int position;
            try {
                position = Integer.parseInt(t.text);
            } catch (NumberFormatException ex) {
                throw syntax("the position " + t.text + " in the ORDER BY", t.offset);
            }
            ref = new rttExprOrderedcolumnref(position, false);
        } else {
            Col c = parseColumnRef("a column, alias or position of the ORDER BY");
            ref = new rttExprOrderedcolumnref(new rttExprColumnref(c.table, c.column));
        }
        if (acceptKw("DESC")) {
            ref.setDescendingOrder();
        } else {
            acceptKw("ASC");
        }
        return ref;
    }

    // ---------------------------------------------------------------- conditions

    private rttExprCond parseCondition() throws imqException
    {
        // NOT binds tighter than AND, and AND tighter than OR: a OR b AND NOT c reads as a OR (b
        // AND (NOT c)).
        return orFrom(parseNot());
    }

    /**
     * Takes its first operand already parsed, so parseSelectItem can start a condition from an
     * expression it has already read.
     */
    private rttExprCond orFrom(rttExprCond first) throws imqException
    {
        rttExprCond c = andFrom(first);
        while (acceptKw("OR")) {
            c = new rttExprCondOr(c, andFrom(parseNot()));
        }
        return c;
    }

    private rttExprCond andFrom(rttExprCond first) throws imqException
    {
        rttExprCond c = first;
        while (acceptKw("AND")) {
            c = new rttExprCondAnd(c, parseNot());
        }
        return c;
    }

    private rttExprCond parseNot() throws imqException
    {
        if (acceptKw("NOT")) {
            return new rttExprCondNot(parseNot());
        }
        rttExprCond c = parsePredicate();
        // IS TRUE, IS FALSE and their NOT forms are found by lookahead, so any other IS is not
        // consumed here. The tests can repeat, as in a = 1 IS TRUE IS NOT FALSE.
        while (isKw(peek(), "IS") && (isKw(peek(1), "TRUE") || isKw(peek(1), "FALSE")
                || (isKw(peek(1), "NOT") && (isKw(peek(2), "TRUE") || isKw(peek(2), "FALSE"))))) {
            pos++;
            boolean not = acceptKw("NOT");
            // value is true unless FALSE was read, and NOT flips it: IS NOT FALSE gives true, the
            // same test as IS TRUE, while IS NOT TRUE gives false.
            boolean value = acceptKw("TRUE") || !acceptKw("FALSE");
            c = new rttExprCondTest(c, value != not);
        }
        return c;
    }

    private rttExprCond parsePredicate() throws imqException
    {
        if (acceptKw("TRUE")) {
            return new rttExprCondBoolLiteral(true);
        }
        if (acceptKw("FALSE")) {
            return new rttExprCondBoolLiteral(false);
        }
        // A parenthesis may open either a condition or an expression. It is tried as a condition
        // first; for (a + 1) > 2 that fails at the ), where a comparison was expected, so pos goes
        // back to the ( and the text is read again as an expression. paramIndex is restored as
        // well, or the markers inside would take their parameters twice.
        if (isSym(peek(), "(")) {
            int mark = pos, marker = paramIndex;
            try {
                pos++;
                rttExprCond c = parseCondition();
                expect(")");
                return c;
            } catch (imqException notACondition) {
                pos = mark;
                paramIndex = marker;
            }
        }
        return parsePredicateRest(parseExpr());
    }

    private boolean startsPredicate()
    {
        // Tells whether the next tokens carry an expression on into a predicate; a NOT counts only
        // when LIKE, IN or BETWEEN follows it.
        Tok t = peek();
        if (t.kind == SYM) {
            return COMPARISONS.contains(t.text);
        }
        return isKw(t, "LIKE") || isKw(t, "IN") || isKw(t, "BETWEEN") || isKw(t, "IS")
                || (isKw(t, "NOT") && (isKw(peek(1), "LIKE") || isKw(peek(1), "IN") || isKw(peek(1), "BETWEEN")));
    }

    private rttExprCond parsePredicateRest(Node left) throws imqException
    {
        Tok t = peek();
        if (t.kind == SYM && COMPARISONS.contains(t.text)) {
            pos++;
            int op;
            switch (t.text) {
                case "<": op = rttExprCondComp.LESS; break;
                case "<=": op = rttExprCondComp.LESSEQUAL; break;
                case ">": op = rttExprCondComp.GREATER; break;
                case ">=": op = rttExprCondComp.GREATEREQUAL; break;
                case "=": op = rttExprCondComp.EQUAL; break;
                default: op = rttExprCondComp.NOTEQUAL; break;
            }
            // Both sides are built with any, so columns stay plain references.
            return new rttExprCondComp(any(left), any(parseExpr()), op);
        }
        // After IS, only NULL or NOT NULL is accepted here, so a IS TRUE on a plain expression
        // fails at TRUE.
        if (acceptKw("IS")) {
            boolean not = acceptKw("NOT");
            expectKw("NULL");
            return new rttExprCondNull(any(left), not);
        }
        // A NOT here negates the LIKE, IN or BETWEEN that must follow it; if none does, the
        // message lists only those three.
        boolean not = acceptKw("NOT");
        if (acceptKw("LIKE")) {
            Node pattern = parseExpr();
            char escape = '\0';
            if (acceptKw("ESCAPE")) {
                // ESCAPE takes a string literal whose text, after
                // rttExprString.escapeSingleQuotes, is exactly one character. With no ESCAPE, the
                // character passed on is '\0'.
                if (peek().kind != STRING || rttExprString.escapeSingleQuotes(peek().text).length() != 1) {
                    throw error("a one-character string after ESCAPE");
                }
                escape = rttExprString.escapeSingleQuotes(toks.get(pos++).text).charAt(0);
            }
            // A column on the left is wrapped in a VARCHAR cast; any other left side is built by
            // str.
            rttExprString l = left instanceof Col ? new rttExprStringCast(any(left), "VARCHAR") : str(left);
            return new rttExprCondLike(l, likePattern(pattern), not, escape);
        }
        if (acceptKw("IN")) {
            expect("(");
            // Only a list of expressions is read, and a SELECT right after the ( is refused.
            if (isKw(peek(), "SELECT")) {
                throw new imqException("Query Of Queries does not support subqueries: IN takes a list of values.");
            }
            List<rttExpr> values = new ArrayList<>();
            do {
                values.add(any(parseExpr()));
            } while (accept(","));
            expect(")");
            return new rttExprCondIn(any(left), values, not);
        }
        if (acceptKw("BETWEEN")) {
            Node from = parseExpr();
            // This AND belongs to BETWEEN, because parseExpr stops before AND; in a BETWEEN 1 AND
            // 2 AND b = 3, the second AND is left to andFrom.
            expectKw("AND");
            Node to = parseExpr();
            return new rttExprCondBetween(any(left), any(from), any(to), not);
        }
        throw error(not ? "LIKE, IN or BETWEEN" : "a comparison, LIKE, IN, BETWEEN or IS [NOT] NULL");
    }

    // ---------------------------------------------------------------- expressions

    private Node parseExpr() throws imqException
    {
        return binary(0);
    }

    /** The binary operators by precedence, lowest first. */
    private static final String[][] LEVELS = {
        {"||"}, {"|"}, {"^"}, {"&"}, {"<<", ">>"}, {"+", "-"}, {"*", "/", "%"},
    };

    private Node binary(int level) throws imqException
    {
        // Past the tightest level come the unary operators and the primaries.
        if (level == LEVELS.length) {
            return parseUnary();
        }
        Node n = binary(level + 1);
        while (true) {
            String op = null;
            // Checks the current token against each operator of this level; at most one can match.
            for (String s : LEVELS[level]) {
                if (isSym(peek(), s)) {
                    op = s;
                }
            }
            if (op == null) {
                return n;
            }
            pos++;
            n = new Op(op, n, binary(level + 1));
        }
    }

    private Node parseUnary() throws imqException
    {
        if (accept("-")) {
            Node e = parseUnary();
            // A minus before a number literal is folded into it, so -2147483648 is read as one int
            // literal rather than as the negation of 2147483648, which alone would be a long.
            if (e instanceof Lit && ((Lit) e).kind == Lit.NUM) {
                Lit l = (Lit) e;
                return number("-" + l.text, toks.get(pos - 1).offset);
            }
            return new Op("-", e, null);
        }
        // Unary plus is dropped.
        if (accept("+")) {
            return parseUnary();
        }
        if (accept("~")) {
            return new Op("~", parseUnary(), null);
        }
        return parsePrimary();
    }

    private Node parsePrimary() throws imqException
    {
        Tok t = peek();
        switch (t.kind) {
            case NUMBER:
                pos++;
                return number(t.text, t.offset);
            case STRING:
                pos++;
                return new Lit(Lit.STR, null, t.text, rttExpr.STRING);
            case PARAM:
                pos++;
                return parameter();
            case SYM:
                if (accept("(")) {
                    // A ( that starts a SELECT inside an expression would be a subquery, which
                    // isn't supported.
                    if (isKw(peek(), "SELECT")) {
                        throw new imqException("Query Of Queries does not support subqueries.");
                    }
                    Node n = parseExpr();
                    expect(")");
                    return n;
                }
                if (accept("{")) {
                    return dateLiteral();
                }
                throw error("an expression");
            case IDENT:
                String word = t.text.toUpperCase(Locale.ROOT);
                // NULL is the one reserved word that is read as a value.
                if (word.equals("NULL")) {
                    pos++;
                    return new Lit(Lit.NULL, null, "NULL", rttExpr.NULL_TYPE);
                }
                // A name directly followed by ( is a function call, and this is checked before
                // column references.
                if (isSym(peek(1), "(")) {
                    return function(word);
                }
                break;
            default:
                break;
        }
        // Any other reserved word can't start an expression.
        if (!isName(t)) {
            throw error("an expression");
        }
        return parseColumnRef("a column");
    }

    private Node number(String text, int offset) throws imqException
    {
        try {
            // Integer text is read as a long and kept as an int when it fits: 42 gives an int and
            // 3000000000 a long. Text with a point or an exponent is a double. Integer text beyond
            // the long range makes parseLong throw and becomes a BigDecimal.
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                long v = Long.parseLong(text);
                Object value = v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
                return new Lit(Lit.NUM, value, text, value instanceof Integer ? rttExpr.INT : rttExpr.LONG);
            }
            return new Lit(Lit.NUM, Double.parseDouble(text), text, rttExpr.DOUBLE);
        } catch (NumberFormatException ex) {
            return new Lit(Lit.NUM, new BigDecimal(text), text, rttExpr.BIGDECIMAL);
        }
    }

    private Node parameter() throws imqException
    {
        // Markers take their parameters in the order they appear in the SQL, and running out of
        // parameters is an error at once.
        if (params == null || paramIndex >= params.length()) {
            throw new imqException("The SQL has more parameter markers (?) than the " + (params == null ? 0 : params.length())
                    + " parameters given.");
        }
        ParameterList.Parameter p = params.get(paramIndex++);
        // The parameter's SQL type gives the java type; when that maps to OBJECT, the type is
        // guessed from the value instead.
        int jt = rttExpr.SqlToJavaMapping(p.sqlType);
        if (jt == rttExpr.OBJECT) {
            jt = rttExpr.guesstimateJavaType(p.value);
        }
        // A null value becomes a NULL literal whatever its declared type.
        if (p.value == null) {
            return new Lit(Lit.NULL, null, "NULL", rttExpr.NULL_TYPE);
        }
        try {
            // The value is converted to that java type now; a failed conversion ends the parse
            // with an imqException carrying the runtime error.
            return new Lit(Lit.VALUE, rttExpr.castTo(p.value, jt), String.valueOf(p.value), jt);
        } catch (NeoException ex) {
            throw new imqException(ex);
        }
    }

    private Node dateLiteral() throws imqException
    {
        Tok kind = peek();
        // A JDBC escape {d '...'}, {t '...'} or {ts '...'}, with the letter matched without case.
        // The quoted text is trimmed and read by the valueOf of java.sql.Date, Time or Timestamp,
        // in the forms yyyy-[m]m-[d]d, hh:mm:ss and yyyy-[m]m-[d]d hh:mm:ss[.f].
        String k = kind.kind == IDENT ? kind.text.toLowerCase(Locale.ROOT) : "";
        if (!k.equals("d") && !k.equals("t") && !k.equals("ts")) {
            throw error("d, t or ts");
        }
        pos++;
        if (peek().kind != STRING) {
            throw error("a date or time in quotes");
        }
        Tok value = toks.get(pos++);
        expect("}");
        try {
            switch (k) {
                case "d": return new Lit(Lit.VALUE, java.sql.Date.valueOf(value.text.trim()), value.text, rttExpr.DATE);
                case "t": return new Lit(Lit.VALUE, Time.valueOf(value.text.trim()), value.text, rttExpr.TIME);
                default: return new Lit(Lit.VALUE, Timestamp.valueOf(value.text.trim()), value.text, rttExpr.TIMESTAMP);
            }
        } catch (IllegalArgumentException ex) {
            // valueOf rejects text in any other form with IllegalArgumentException, which is
            // reported at the string's position.
            throw syntax("the invalid " + k + " value '" + value.text + "'", value.offset);
        }
    }

    private Node function(String word) throws imqException
    {
        switch (word) {
            case "COUNT": case "SUM": case "AVG": case "MIN": case "MAX": {
                // Skips the name and the ( that parsePrimary saw by lookahead.
                pos += 2;
                // COUNT(*) is the only form with a null argument.
                if (word.equals("COUNT") && accept("*")) {
                    expect(")");
                    return new Fn(word, false, null, null);
                }
                boolean distinct = acceptKw("DISTINCT");
                if (!distinct) {
                    acceptKw("ALL");
                }
                Node arg = parseExpr();
                expect(")");
                // An aggregate anywhere in the argument is refused, inside arithmetic too: both
                // SUM(MAX(a)) and SUM(a + COUNT(*)) fail.
                if (containsAggregate(arg)) {
                    throw new imqException("Aggregate functions can't be nested: " + word + " holds another aggregate.");
                }
                return new Fn(word, distinct, arg, null);
            }
            case "UPPER": case "UCASE": case "LOWER": case "LCASE": {
                pos += 2;
                Node arg = parseExpr();
                expect(")");
                // UCASE and LCASE are stored as UPPER and LOWER, the names that isAggregate and
                // str test for.
                return new Fn(word.equals("UPPER") || word.equals("UCASE") ? "UPPER" : "LOWER", false, arg, null);
            }
            case "CAST": {
                pos += 2;
                Node arg = parseExpr();
                expectKw("AS");
                Tok type = peek();
                if (type.kind != IDENT) {
                    throw error("a type name");
                }
                pos++;
                // Arguments after the type, such as the 20 of VARCHAR(20), are skipped and not
                // kept.
                if (accept("(")) {
                    while (!accept(")")) {
                        if (peek().kind == EOF) {
                            throw error("\")\"");
                        }
                        pos++;
                    }
                }
                expect(")");
                try {
                    // QueryFunction's check refuses unknown type names, and its exception is
                    // wrapped as an imqException.
                    QueryFunction.isValidColumnType(type.text);
                } catch (QueryFunction.InvalidColumnTypeException ex) {
                    throw new imqException(ex);
                }
                return new Fn("CAST", false, arg, type.text);
            }
            default:
                throw new imqException("Query Of Queries does not support the function " + word
                        + "; it supports COUNT, SUM, AVG, MIN, MAX, UPPER, LOWER and CAST.");
        }
    }

    private static boolean containsAggregate(Node n)
    {
        // Looks through function arguments and both operands of operators; columns, literals and
        // conditions used as values are taken to hold no aggregate.
        if (n instanceof Fn) {
            Fn f = (Fn) n;
            return f.isAggregate() || (f.arg != null && containsAggregate(f.arg));
        }
        if (n instanceof Op) {
            Op o = (Op) n;
            return containsAggregate(o.left) || (o.right != null && containsAggregate(o.right));
        }
        return false;
    }

    // ---------------------------------------------------------------- run time nodes

    private static int castTypeCode(String type)
    {
        // isValidColumnType gives the type's SQL code, which is then mapped to the java type code
        // that picks the cast node.
        return rttExpr.SqlToJavaMapping(QueryFunction.isValidColumnType(type));
    }

    /** The node for a place that takes any value: columns stay column references. */
    private rttExpr any(Node n) throws imqException
    {
        if (n instanceof Col) {
            Col c = (Col) n;
            // A bare column is wrapped in no cast, so it keeps the column's own type.
            return new rttExprColumnref(c.table, c.column);
        }
        if (n instanceof Lit) {
            Lit l = (Lit) n;
            switch (l.kind) {
                case Lit.NUM: return num(n);
                case Lit.STR: return new rttExprString(l.text);
                // NULL in a place that takes any value becomes a numeric node with a null value.
                case Lit.NULL: return new rttExprNum((Object) null);
                default:
                    // A string parameter becomes a string node, a date value a date node, and
                    // anything else a number.
                    if (l.jt == rttExpr.STRING) {
                        return str(n);
                    }
                    return rttExpr.isDateType(l.jt) ? new rttExprDate((java.util.Date) l.value, l.jt) : num(n);
            }
        }
        if (n instanceof Fn) {
            Fn f = (Fn) n;
            // The target type of a CAST picks the node: a string cast, a date cast or a numeric
            // cast.
            if (f.type != null) {
                int jt = castTypeCode(f.type);
                if (jt == rttExpr.STRING) {
                    return new rttExprStringCast(any(f.arg), f.type);
                }
                return rttExpr.isDateType(jt) ? new rttExprDateCast(any(f.arg), f.type) : new rttExprNumCast(any(f.arg), f.type);
            }
            // UPPER and LOWER give strings, and aggregates give numbers.
            return f.isAggregate() ? num(n) : str(n);
        }
        if (n instanceof CondNode) {
            return new rttExprBoolean(((CondNode) n).cond);
        }
        // Operators give numbers, except ||, which gives a string.
        return ((Op) n).op.equals("||") ? str(n) : num(n);
    }

    /** The node for a place that takes a number (arithmetic, aggregates). */
    private rttExprNum num(Node n) throws imqException
    {
        if (n instanceof Col) {
            Col c = (Col) n;
            return new rttExprNum(new rttExprColumnref(c.table, c.column));
        }
        if (n instanceof Lit) {
            Lit l = (Lit) n;
            switch (l.kind) {
                case Lit.NUM:
                    // The boxed type of the value picks the constructor; a BigDecimal goes through
                    // the Object constructor, so typed marks it as BIGDECIMAL.
                    if (l.value instanceof Integer) {
                        return new rttExprNum((Integer) l.value);
                    } else if (l.value instanceof Long) {
                        return new rttExprNum((Long) l.value);
                    } else if (l.value instanceof Double) {
                        return new rttExprNum((Double) l.value);
                    }
                    return typed(new rttExprNum(l.value), rttExpr.BIGDECIMAL);
                // A string literal in a numeric place is passed its text as written.
                case Lit.STR: return new rttExprNum(l.text);
                case Lit.NULL: return new rttExprNum((Object) null);
                default: return typed(new rttExprNum(l.value), l.jt);
            }
        }
        if (n instanceof Op) {
            Op o = (Op) n;
            // Unary ~ is built as a bitwise node whose right side is a placeholder 0.
            if (o.right == null) {
                return o.op.equals("-") ? new rttExprNumMinus(num(o.left))
                        : new rttExprNumBitwiseOp(num(o.left), new rttExprNum(Integer.valueOf(0)), "~");
            }
            switch (o.op) {
                case "+": return new rttExprNumBinaryAdd(num(o.left), num(o.right));
                case "-": return new rttExprNumBinarySub(num(o.left), num(o.right));
                case "*": return new rttExprNumBinaryMult(num(o.left), num(o.right));
                case "/": return new rttExprNumBinaryDiv(num(o.left), num(o.right));
                case "%": return new rttExprNumBinaryModulus(num(o.left), num(o.right));
                case "||": throw new imqException("A string concatenation (||) can't be used where a number is expected.");
                // What remains are the bitwise &, |, ^, << and >>, passed on by their symbol.
                default: return new rttExprNumBitwiseOp(num(o.left), num(o.right), o.op);
            }
        }
        if (n instanceof Fn) {
            Fn f = (Fn) n;
            // A CAST in a numeric place is always built as a numeric cast, whatever its target
            // type.
            if (f.type != null) {
                return new rttExprNumCast(any(f.arg), f.type);
            }
            switch (f.name) {
                case "COUNT":
                    // COUNT(*), with its null argument, gets its own node, while COUNT of an
                    // expression carries the DISTINCT flag.
                    return f.arg == null ? new rttExprNumAggrCountstar() : new rttExprNumAggrCount(num(f.arg), f.distinct);
                case "SUM": return new rttExprNumAggrSum(num(f.arg), f.distinct);
                case "AVG": {
                    // AVG is built through setters, unlike the other aggregates.
                    rttExprNumAggrAvg avg = new rttExprNumAggrAvg();
                    avg.setNumExpr(num(f.arg));
                    if (f.distinct) {
                        avg.setDistinctFlag();
                    }
                    return avg;
                }
                case "MIN": return new rttExprNumAggrMin(num(f.arg), f.distinct);
                case "MAX": return new rttExprNumAggrMax(num(f.arg), f.distinct);
                default:
                    throw new imqException("The string function " + f.name + " can't be used where a number is expected.");
            }
        }
        // Only a condition used as a value gets this far.
        throw new imqException("A condition can't be used where a number is expected.");
    }

    private static rttExprNum typed(rttExprNum n, int jt)
    {
        n.javaType = jt;
        n.sqlType = rttExpr.JavaToSqlMapping(jt);
        return n;
    }

    /** The node for a place that takes a string (LIKE, ||, UPPER, LOWER). */
    private rttExprString str(Node n) throws imqException
    {
        if (n instanceof Col) {
            Col c = (Col) n;
            // A column is read with mode NONE, so its text is not changed to upper or lower case.
            return new rttExprString(new rttExprColumnref(c.table, c.column), rttExprString.NONE);
        }
        if (n instanceof Lit) {
            Lit l = (Lit) n;
            switch (l.kind) {
                // A number in a string place is its source text: 1.50 stays 1.50, and a folded -5
                // stays -5.
                case Lit.NUM: case Lit.STR: return new rttExprString(l.text);
                case Lit.NULL: return new rttExprString((String) null);
                // A parameter or date value is turned into text now and held as a fixed string
                // result.
                default: return stringValue(rttExpr.castToString(l.value));
            }
        }
        if (n instanceof Op && ((Op) n).op.equals("||")) {
            return new rttExprStringConcat(str(((Op) n).left), str(((Op) n).right));
        }
        if (n instanceof Fn) {
            Fn f = (Fn) n;
            if (f.type != null) {
                return new rttExprStringCast(any(f.arg), f.type);
            }
            // An aggregate is built as a number and then viewed as a string.
            if (f.isAggregate()) {
                return num(n).asRttExprString();
            }
            rttExprString s = str(f.arg);
            // UPPER and LOWER set the mode of the node built for their argument, so in
            // UPPER(LOWER(a)) the outer mode replaces the inner one on that same node.
            s.setMode(f.name.equals("UPPER") ? rttExprString.UPPER : rttExprString.LOWER);
            return s;
        }
        // Anything else, such as arithmetic or a condition, is built with any and cast to VARCHAR.
        return new rttExprStringCast(any(n), "VARCHAR");
    }

    private static rttExprString stringValue(String value)
    {
        rttExprString s = new rttExprString();
        // The result and its types are set directly on a bare node instead of being built from a
        // column or literal text.
        s.resultObj = value;
        s.javaType = rttExpr.STRING;
        s.sqlType = Types.VARCHAR;
        return s;
    }

    /**
     * The pattern of a LIKE. The condition reads quotes in the pattern as written in SQL (a
     * doubled quote stands for one), so a literal's or a parameter's quotes are doubled for it.
     */
    private rttExprString likePattern(Node n) throws imqException
    {
        if (n instanceof Lit && ((Lit) n).kind == Lit.STR) {
            return new rttExprString(((Lit) n).text.replace("'", "''"));
        }
        if (n instanceof Lit && ((Lit) n).kind == Lit.VALUE) {
            return stringValue(rttExpr.castToString(((Lit) n).value).replace("'", "''"));
        }
        // Columns and other expressions go through str without any quote doubling.
        return str(n);
    }
}
