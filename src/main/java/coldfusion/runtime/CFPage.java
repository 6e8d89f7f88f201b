/*
 * Supplies the functions that compiled pages call by name, plus the helpers their generated code
 * relies on, as methods inherited by pages that extend this class. Most built-ins are thin
 * overloads that fill in defaults (a comma delimiter, ascending order, includeEmptyFields false,
 * the server's parallel thread count) and hand the work to ArrayUtil, ListFunc, StructUtils,
 * SetUtils, JSONUtils or SecurityUtils. The forms that only act on their argument discard the
 * helper's result and report true. Instance methods such as QueryExecute, WriteOutput and the
 * cfparam checks depend on the page's own state: pageContext, its current writer, variable lookup
 * and tag setup. QueryExecute drives a query tag and its parameter children through doStartTag, a
 * pushed body, doEndTag and doFinally, in that order. The nested exception classes carry the
 * values their message text names.
 */
package coldfusion.runtime;

import coldfusion.compiler.ParseException;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.java.JavaProxyFactory;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.security.ESAPIUtils;
import coldfusion.tagext.sql.QueryParamTag;
import coldfusion.tagext.sql.QueryTag;

import jakarta.servlet.jsp.JspWriter;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The base of compiled pages. Its public methods are also the built-in functions that pages call
 * by name (the compiler looks them up by name and argument count); the page runtime adds here
 * the functions its generated code calls.
 */
public class CFPage extends CfJspPage
{
    // ------------------------------------------------------------------ called by generated code

    /**
     * SetVariable(name, value): name may be a dotted or bracketed path.
     */
    public Object SetVariable(String name, Object value)
    {
        set(name, value, true, false);
        // Returns the value it stored, unchanged, so the call can sit inside a larger expression.
        // set receives the whole name, so a path such as a.b["c"] is resolved there rather than
        // here.
        return value;
    }

    /**
     * The value of a rest parameter (function f(a, ...more)): the arguments of the call from the
     * 0-based position from on, as an array; empty when none was passed there. A named call
     * that gives the rest parameter an array by its name gives that array.
     */
    public static Array _restArguments(Map arguments, int from)
    {
        // Starts empty, and stays empty when arguments is not an ArgumentCollection or holds no
        // slot at or after from; for example, from 3 with two slots skips the loop and returns [].
        Array rest = new Array();
        if (arguments instanceof ArgumentCollection) {
            List<Variable> slots = ((ArgumentCollection) arguments).slots;
            // A named call that put an Array into the rest slot gets that very Array back, not a
            // copy, so later changes through either name show in both. Any other value there falls
            // through to the loop.
            if (((ArgumentCollection) arguments).named && from < slots.size() && slots.get(from).getValue() instanceof Array)
                return (Array) slots.get(from).getValue();
            for (int i = from; i < slots.size(); i++) {
                // The slot at from is taken only when it is defined, so a call that passed nothing
                // there yields an empty array. Slots after it are added whether or not they are
                // defined. From 1 with slots [x, y, z] gives [y, z]; with the middle one undefined
                // it gives [z].
                if (i > from || slots.get(i).isDefined()) {
                    rest.add(slots.get(i).getValue());
                }
            }
        }
        return rest;
    }

    /**
     * A cfloop condition, compiled once per loop; a mistake in it is told at its place in the page
     * of the cfloop (its text starts at line and column), not in the page it is compiled to.
     */
    public static Object prepareCondition(String condition, int line, int column) throws IOException
    {
        // loadExpression compiles the condition text into a class once. evaluateCondition then
        // reruns that class on each pass, so a syntax error surfaces here before the first pass.
        try {
            return TemplateClassLoader.loadExpression(condition);
        } catch (ParseException e) {
            // The page file is taken from the Template entry of the first frame of the exception's
            // tag context, replacing the file of the compiled expression.
            e._setPageFile(new File((String) ((Map) ExceptionScope.tagContext(e).get(0)).get("Template")));
            if (e.line == 1)
                e.column += column - TemplateClassLoader.EXPRESSION_PREFIX.length() - 1;
            e.line += line - 1;
            // The same exception object is rethrown with its position rewritten, so callers see an
            // ordinary ParseException pointing into the page.
            throw e;
        }
    }

    /**
     * condition must be the Class that prepareCondition returned; the cast throws
     * ClassCastException for anything else. The compiled expression runs against this page, so on
     * each pass it sees the page's variables as they are then, and its value is passed through
     * Cast._boolean.
     */
    public boolean evaluateCondition(Object condition) throws Throwable
    {
        return Cast._boolean(TemplateClassLoader.evaluate((Class) condition, this));
    }

    public static Array ListToArray(String list)
    {
        // The one-argument form splits on a comma and leaves every other choice to
        // ListFunc.ListToArray.
        return ListFunc.ListToArray(list, ",");
    }

    /**
     * The value encoded for the context named by format (html, htmlattribute, url, javascript,
     * css, xml), as cfoutput's encodefor attribute asks; the code of cfoutput gives the format
     * first.
     */
    public static String EncodeFor(Object format, String value)
    {
        // s is the text that every branch encodes, including the branch that returns it untouched.
        String s = Cast._String(value);
        String f = format == null ? "" : Cast._String(format).trim().toLowerCase(Locale.ENGLISH);
        switch (f) {
            // An empty format means no encoding: the text goes out as it came in.
            case "":
                return s;
            // xml and xmlattribute share the HTML encoder with html, with the same second
            // argument, so all three produce the same output.
            case "html":
            case "xml":
            case "xmlattribute":
                return ESAPIUtils.encodeForHTML(s, false);
            // Runs the HTML encoder first, then replaces any space, tab, line feed or carriage
            // return left in its output with a numeric reference: "a b" becomes "a&#x20;b".
            case "htmlattribute":
                // white space would end an unquoted attribute value
                return ESAPIUtils.encodeForHTML(s, false).replace(" ", "&#x20;").replace("\t", "&#x9;")
                        .replace("\n", "&#xa;").replace("\r", "&#xd;");
            case "url":
                // Form-style encoding in UTF-8: a space becomes + and other reserved characters
                // become %XX, so "a b&c" gives "a+b%26c". A non-ASCII character becomes one %XX
                // per UTF-8 byte, so é gives %C3%A9.
                return URLEncoder.encode(s, StandardCharsets.UTF_8);
            case "javascript":
            case "css":
                // The capacity is only a starting size; escapes grow the builder past it.
                StringBuilder sb = new StringBuilder(s.length() + 16);
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    // Character.isLetterOrDigit also accepts non-ASCII letters such as é, so those
                    // pass through along with space, comma and period. Everything else is escaped,
                    // including quotes, slashes, angle brackets and semicolons.
                    if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.') {
                        sb.append(c);
                    } else if (f.equals("css")) {
                        // CSS escape: a backslash, the char code in unpadded hex, then a space
                        // that ends the escape so a following hex-like letter or digit is not
                        // absorbed. An apostrophe, code 27 hex, becomes "\27 ".
                        sb.append('\\').append(Integer.toHexString(c)).append(' ');
                    } else {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                }
                return sb.toString();
            default:
                // An unknown format throws instead of falling back to some encoding. The exception
                // carries the format as given, before trimming and lower-casing.
                throw new InvalidEncodingFormatException(Cast._String(format));
        }
    }

    /** new Name(args), new java:a.b.C(args) */
    public Object _createObject(String name, Object[] args) throws Throwable
    {
        // The java: prefix is matched without regard to case, so JAVA:java.util.ArrayList also
        // makes a Java object. The class name is whatever follows the five prefix characters, and
        // init receives the positional arguments.
        if (name.regionMatches(true, 0, "java:", 0, 5)) {
            return JavaProxyFactory.getProxy(name.substring(5)).init(args);
        }
        // Any other name is a component, resolved through this page's pageContext and constructed
        // with the positional arguments and no named ones.
        TemplateProxy cfc = TemplateProxyFactory.resolveName(name, pageContext);
        return cfc.construct(args, null);
    }

    public Object _createObject(String name, Map namedArgs) throws Throwable
    {
        // The named-argument form has no java: branch: every name goes to component lookup, and
        // construct receives the map with no positional array.
        TemplateProxy cfc = TemplateProxyFactory.resolveName(name, pageContext);
        return cfc.construct(null, namedArgs);
    }

    /** The variadic forms the compiler uses for ArrayPush, ArrayUnshift and Evaluate. */
    public double arrayPushVariadic(Object[] args)
    {
        // args[0] is the target array and each later element is one value to push, stored through
        // _arrayAssign.
        List array = Cast._List(args[0]);
        for (int i = 1; i < args.length; i++) {
            array.add(_arrayAssign(args[i]));
        }
        // Returns the length after all pushes, as a double: pushing 2 and 3 onto [1] leaves [1, 2,
        // 3] and returns 3.
        return array.size();
    }

    public double arrayUnshiftVariadic(Object[] args)
    {
        List array = Cast._List(args[0]);
        // Walks the values from last to first and inserts each at index 0, so they end up in
        // argument order. Unshifting 1, 2 onto [9] first gives [2, 9], then [1, 2, 9], and returns
        // 3.
        for (int i = args.length - 1; i >= 1; i--) {
            array.add(0, _arrayAssign(args[i]));
        }
        return array.size();
    }

    public Object evaluateVariadic(String[] expressions) throws Throwable
    {
        // An empty list of expressions leaves this null, which is then returned.
        Object result = null;
        for (int i = 0; i < expressions.length; i++) {
            // Each expression is compiled and run against this page in turn. Assignments made by
            // earlier ones are visible to later ones, but only the last value is kept.
            result = TemplateClassLoader.evaluate(TemplateClassLoader.loadExpression(expressions[i]), this);
        }
        return result;
    }

    public Object precisionEvaluateVariadic(String[] expressions) throws Throwable
    {
        Object result = evaluateVariadic(expressions);
        // Only the final value changes type: a Number becomes a BigDecimal through
        // Cast._BigDecimal, while strings, structs and other results pass through. The arithmetic
        // inside the expressions is whatever evaluateVariadic performs.
        return result instanceof Number ? Cast._BigDecimal(result) : result;
    }

    // ------------------------------------------------------------------ built-in functions

    /** writeOutput writes to the page whatever cfsetting enablecfoutputonly says. */
    public void WriteOutput(String s) throws IOException
    {
        // pageContext.getOut() returns the innermost writer, which may be a body buffer pushed by
        // an enclosing tag rather than the response itself.
        JspWriter out = pageContext.getOut();
        // The output flag is switched on only around this one write and only on a CFOutput writer;
        // any other JspWriter is written to directly.
        if (out instanceof CFOutput)
            ((CFOutput) out).cfoutput(true);
        try {
            out.write(s);
        } finally {
            // The flag is reset in finally, so a write that throws does not leave the writer
            // switched on for the rest of the page.
            if (out instanceof CFOutput)
                ((CFOutput) out).cfoutput(false);
        }
    }

    /**
     * IsDefined("name"): whether the variable (a dotted path, the first part maybe a scope)
     * exists.
     */
    public boolean IsDefined(String name)
    {
        return !_isNull(name, false);
    }

    /** IsDefined("x") on a page, with the page's slot for x. */
    public boolean isDefinedCanonicalVariable(Variable v)
    {
        // When the page's slot is unset, the name is looked up by the slot's key, and any non-null
        // result counts as defined.
        return v.isDefined() || lookup((String) v.getKey(), true, true) != null;
    }

    /** IsDefined("x.key") on a page; name is the whole dotted name. */
    public boolean isDefinedCanonicalVariableAndKey(Variable v, String key, String name)
    {
        // The stem x comes from the slot when it is set, otherwise from lookup by the slot's key.
        // Either way a null stem ends the check as false.
        Object stem = v.isDefined() ? v.getValue() : lookup((String) v.getKey(), true, true);
        if (stem == null) {
            return false;
        }
        // Only a Map, or a value that isNotMap does not reject, is searched for the key. member
        // gets both the key and the whole dotted name. A plain string or number stem makes "x.key"
        // undefined without an error.
        if (stem instanceof Map || !isNotMap(stem)) {
            return member(stem, key, name, true) != null;
        }
        return false;
    }

    /** IsDefined("a.b.c") on a page. */
    public boolean isDefinedCanonicalName(String name)
    {
        return !_isNull(name, false);
    }

    /**
     * cfparam name="x" default="...": gives x the default when it is not defined; without a
     * default, x must be defined.
     */
    public void checkSimpleParameter(Variable v, Object defaultValue)
    {
        // A defined x keeps its value and the default is ignored. An undefined x with no default
        // (null) stops the page with MissingParameterException naming x, so a default of null
        // cannot be expressed: null means none was given.
        if (!isDefinedCanonicalVariable(v)) {
            if (defaultValue == null) {
                throw new MissingParameterException((String) v.getKey());
            }
            // Writes the default into the page's slot for x.
            v.set(defaultValue);
        }
    }

    /** cfparam name="x.key": the key of the struct x. */
    public void checkSimpleParameter(Variable v, String key, String name, Object defaultValue)
    {
        // The missing piece may be the key alone or x as well. The default is written through set
        // with the whole dotted name, not through the slot, so set handles the path from x down.
        if (!isDefinedCanonicalVariableAndKey(v, key, name)) {
            if (defaultValue == null) {
                throw new MissingParameterException(name);
            }
            set(name, defaultValue, true, false);
        }
    }

    /** cfparam whose name is computed or not a plain dotted name. */
    public void _checkParam(String name, Object defaultValue, CFPage page)
    {
        // Both the check and the write go to the page passed in, not to this.
        if (page._isNull(name, false)) {
            if (defaultValue == null) {
                throw new MissingParameterException(name);
            }
            page.set(name, defaultValue, true, false);
        }
    }

    public Object CreateObject(String type, String name) throws Throwable
    {
        // The type word is compared without case. A component name comes back as the resolved
        // proxy without a construct call, unlike _createObject, which constructs.
        if ("component".equalsIgnoreCase(type)) {
            return TemplateProxyFactory.resolveName(name, pageContext);
        }
        if ("java".equalsIgnoreCase(type)) {
            // A Java class comes back as its proxy without init, so the proxy holds the class and
            // no object yet.
            return JavaProxyFactory.getProxy(name);
        }
        // Any other type word throws InvalidObjectTypeException with the type exactly as given.
        throw new InvalidObjectTypeException(type);
    }

    /** A new struct; struct literals ({a: 1}) start with it. */
    public static Map StructNew()
    {
        return StructUtils.StructNew();
    }

    /** A new struct of a kind: ordered, casesensitive, ordered-casesensitive or normal. */
    public static Map StructNew(String type)
    {
        // A null or blank type gives a normal struct. The type is trimmed and lower-cased in the
        // English locale, so " Ordered " works.
        String t = type == null ? "" : type.trim().toLowerCase(Locale.ENGLISH);
        switch (t) {
            case "":
            case "normal":
                return StructUtils.StructNew();
            case "ordered":
            // linked is accepted as a second name for ordered.
            case "linked":
                return StructUtils.StructNewOrdered();
            case "casesensitive":
                return StructUtils.CaseSensitiveStructNew();
            case "ordered-casesensitive":
                return StructUtils.OrderedCaseSensitiveStructNew();
            default:
                // Any other word throws, carrying the type as passed, before trimming.
                throw new InvalidStructTypeException(type);
        }
    }

    /** A new array; array literals ([1, 2]) start with it. */
    public static Array ArrayNew(int dimension)
    {
        return new Array(dimension);
    }

    /** A new array whose elements must be of the type. */
    public static Array __ArrayImpl(int dimension, String type)
    {
        return new Array(dimension, type);
    }

    /**
     * Whether a component is, extends or implements the type, or a Java object (a createObject'd
     * class that holds no object yet: that class) is of that class or one of its supertypes.
     */
    public static boolean IsInstanceOf(Object value, String type)
    {
        // A JavaProxy is first passed through CfJspPage.columnValue. If the result is still a
        // proxy, its class (getClazz) is what gets tested, so a Java class that holds no object
        // yet can still answer.
        value = value instanceof JavaProxy ? CfJspPage.columnValue(value) : value;
        if (value instanceof TemplateProxy) {
            // Components answer for themselves through the proxy's isInstanceOf, and the Java
            // class walk is skipped for them.
            return ((TemplateProxy) value).isInstanceOf(type);
        }
        // null is an instance of nothing.
        if (value == null) {
            return false;
        }
        // Walks from the value's own class up through each superclass until getSuperclass returns
        // null after Object, so any non-null value matches java.lang.Object or Object.
        for (Class c = value instanceof JavaProxy ? ((JavaProxy) value).getClazz() : value.getClass(); c != null; c = c.getSuperclass()) {
            // Each class matches by its full or simple name, ignoring case: an ArrayList matches
            // "java.util.ArrayList", "arraylist" and its superclass name "AbstractList".
            if (c.getName().equalsIgnoreCase(type) || c.getSimpleName().equalsIgnoreCase(type)) {
                return true;
            }
            // getInterfaces returns only the interfaces a class declares itself, so each class's
            // own interfaces are checked as the walk goes up; super-interfaces of an interface are
            // not walked. ArrayList matches "List" because it declares List directly.
            for (Class i : c.getInterfaces()) {
                if (i.getName().equalsIgnoreCase(type) || i.getSimpleName().equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The metadata of a component instance or a function. */
    public static Object GetMetadata(Object value)
    {
        // Components and functions supply their own metadata. Any other value, null included, is
        // an error whose type text is the Java class name, or the word null.
        if (value instanceof TemplateProxy) {
            return ((TemplateProxy) value).getMetadata();
        }
        if (value instanceof UDFMethod) {
            return ((UDFMethod) value).getMetadata();
        }
        throw new NoMetadataException(value == null ? "null" : value.getClass().getName());
    }

    public static boolean IsSimpleValue(Object value)
    {
        // Strings, numbers, booleans, dates and single characters count as simple. Structs,
        // arrays, queries and components do not, and neither does a JavaProxy, because no proxy is
        // unwrapped here.
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof Character;
    }

    public static boolean IsArray(Object value)
    {
        // A Java array of any element type counts except byte[], which stands for binary: int[]
        // and String[] give true, byte[] false. A JavaProxy counts when the object it holds is a
        // List.
        return value instanceof List || value instanceof JavaProxy && ((JavaProxy) value).getObject() instanceof List
                || (value != null && value.getClass().isArray() && !(value instanceof byte[]));
    }

    public static int ArrayLen(Object array)
    {
        // Cast._List decides what can be read as an array; the count is that list's size.
        return Cast._List(array).size();
    }

    public static String Trim(String s)
    {
        // String.trim strips every char up to U+0020 (spaces, tabs, line breaks and other
        // controls) from both ends. Other Unicode white space, such as U+00A0, is kept.
        return s.trim();
    }

    public static double Len(Object value)
    {
        // value goes through CfJspPage.columnValue first, and the checks below apply to its
        // result.
        value = CfJspPage.columnValue(value);
        // Collections and maps count entries, binary counts bytes, and anything else counts the
        // UTF-16 chars of its string form. Len("abc") is 3, a two-key struct gives 2, and a
        // character beyond the BMP counts as 2.
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection) value).size();
        }
        if (value instanceof Map) {
            return ((Map) value).size();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        return Cast._String(value).length();
    }

    public static boolean IsQuery(Object value)
    {
        return value instanceof coldfusion.sql.QueryTable;
    }

    public static boolean IsNumeric(Object value)
    {
        // Any Number counts as numeric, including NaN and infinity.
        if (value instanceof Number) {
            return true;
        }
        // A non-string (a boolean, a date, null) or a blank string is not numeric, so "   " gives
        // false before any parse is attempted.
        if (!(value instanceof String) || ((String) value).trim().length() == 0) {
            return false;
        }
        // Any other string is numeric when Cast._double, called with all three options off,
        // returns a value rather than null.
        return Cast._double((String) value, false, false, false) != null;
    }

    /** Numbers and date values both count, as a date is a number of days. */
    public static boolean IsNumericDate(Object value)
    {
        // A number, a Date object, or a string that Cast._Date can read all count. A string is
        // tried as a date only after IsNumeric has refused it.
        return IsNumeric(value) || value instanceof Date
                || (value instanceof String && Cast._Date((String) value, false) != null);
    }

    /** A time span in days, as the application settings and cachedWithin take it. */
    public static double CreateTimeSpan(double days, double hours, double minutes, double seconds)
    {
        // Each part is added as a fraction of a day, using 24 hours, 1440 minutes and 86400
        // seconds per day. CreateTimeSpan(0, 1, 30, 0) is 1/24 + 30/1440 = 0.0625. Oversized parts
        // are simply added, so 36 hours makes 1.5 days.
        return days + hours / 24 + minutes / 1440 + seconds / 86400;
    }

    public static boolean IsCustomFunction(Object value)
    {
        return value instanceof UDFMethod;
    }

    public static boolean IsClosure(Object value)
    {
        return value instanceof Closure;
    }

    /**
     * A date and time written in the conventions of locale, in any of its full, long, medium or
     * short styles.
     */
    public static Date internal_LSParseDateTime(String s, Locale locale)
    {
        // Date styles are tried from FULL down to SHORT. For each date style, the four date-time
        // forms (one per time style) come first and the date-only form last, at most 20 formats;
        // the first that reads all of the text wins.
        int[] styles = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };
        // Surrounding white space is removed once here, so parse can require the whole remaining
        // text to be consumed.
        String text = s.trim();
        for (int i = 0; i < styles.length; i++) {
            for (int j = 0; j < styles.length; j++) {
                Date d = parse(DateFormat.getDateTimeInstance(styles[i], styles[j], locale), text);
                if (d != null) {
                    // The parsed Date is wrapped as an OleDateTime rather than returned as a plain
                    // Date.
                    return new OleDateTime(d);
                }
            }
            Date d = parse(DateFormat.getDateInstance(styles[i], locale), text);
            if (d != null) {
                return new OleDateTime(d);
            }
        }
        // The exception is thrown only after every format has failed, and it carries the untrimmed
        // input.
        throw new CFLocaleBase.InvalidDateTimeException(s);
    }

    private static Date parse(DateFormat format, String text)
    {
        // Non-lenient parsing refuses out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        // This form of parse returns null on failure instead of throwing, and leaves the index
        // where reading stopped.
        Date d = format.parse(text, pos);
        // A result counts only when the index reached the end of the text. A date followed by
        // extra words parses its prefix but stops short, so this returns null and the next format
        // is tried.
        return d != null && pos.getIndex() == text.length() ? d : null;
    }

    // ------------------------------------------------------------------ arrays (ArrayUtil)
    // The functions a page calls by name, and under a mapper's underscored name (_arrayAppend) the
    // member forms, which return the array so that calls can be chained. A parallel form takes
    // (parallel, maxThreads); without maxThreads the server's setting applies.

    public static boolean ArrayAppend(List array, Object value)
    {
        ArrayUtil.ArrayAppend(array, value);
        // The statement form discards ArrayUtil's result and reports true.
        return true;
    }

    public static boolean ArrayAppend(List array, Object value, boolean merge)
    {
        ArrayUtil.ArrayAppend(array, value, merge);
        return true;
    }

    public static List _arrayAppend(List array, Object value)
    {
        // The member form returns whatever ArrayUtil.ArrayAppend gives back.
        return ArrayUtil.ArrayAppend(array, value);
    }

    public static List _arrayAppend(List array, Object value, boolean merge)
    {
        return ArrayUtil.ArrayAppend(array, value, merge);
    }

    public static boolean ArrayPrepend(List array, Object value)
    {
        ArrayUtil.ArrayPrepend(array, value);
        return true;
    }

    public static List _arrayPrepend(List array, Object value)
    {
        return ArrayUtil.ArrayPrepend(array, value);
    }

    public static boolean ArrayInsertAt(List array, int position, Object value)
    {
        ArrayUtil.ArrayInsertAt(array, position, value);
        return true;
    }

    public static List _arrayInsertAt(List array, int position, Object value)
    {
        return ArrayUtil.ArrayInsertAt(array, position, value);
    }

    public static boolean ArrayDeleteAt(List array, int position)
    {
        ArrayUtil.ArrayDeleteAt(array, position);
        return true;
    }

    public static List _arrayDeleteAt(List array, int position)
    {
        return ArrayUtil.ArrayDeleteAt(array, position);
    }

    public static boolean ArrayDelete(List array, Object value)
    {
        ArrayUtil.ArrayDelete(array, value);
        return true;
    }

    public static List _arrayDelete(List array, Object value)
    {
        return ArrayUtil.ArrayDelete(array, value);
    }

    public static boolean ArrayDeleteNoCase(List array, Object value)
    {
        ArrayUtil.ArrayDeleteNoCase(array, value);
        return true;
    }

    public static List _arrayDeleteNoCase(List array, Object value)
    {
        return ArrayUtil.ArrayDeleteNoCase(array, value);
    }

    public static boolean ArrayClear(List array)
    {
        ArrayUtil.ArrayClear(array);
        return true;
    }

    public static List _arrayClear(List array)
    {
        return ArrayUtil.ArrayClear(array);
    }

    public static boolean ArrayResize(List array, int size)
    {
        ArrayUtil.ArrayResize(array, size);
        return true;
    }

    public static List _arrayResize(List array, int size)
    {
        return ArrayUtil.ArrayResize(array, size);
    }

    public static boolean ArraySet(List array, int start, int end, Object value)
    {
        ArrayUtil.ArraySet(array, start, end, value);
        return true;
    }

    public static List _arraySetVal(List array, int start, int end, Object value)
    {
        return ArrayUtil.ArraySet(array, start, end, value);
    }

    public static boolean ArraySwap(List array, int position1, int position2)
    {
        ArrayUtil.ArraySwap(array, position1, position2);
        return true;
    }

    public static List _arraySwap(List array, int position1, int position2)
    {
        return ArrayUtil.ArraySwap(array, position1, position2);
    }

    /** ArraySort(array, sortType) or ArraySort(array, callback). */
    public static boolean ArraySort(List array, Object sortTypeOrCallback)
    {
        // Delegates to _arraySort so that sort words and callbacks pass through the same test. The
        // array it returns is discarded and true is reported.
        _arraySort(array, sortTypeOrCallback);
        return true;
    }

    public static boolean ArraySort(List array, String sortType, String sortOrder)
    {
        ArrayUtil.ArraySort(array, sortType, sortOrder);
        return true;
    }

    public static boolean ArraySort(List array, String sortType, String sortOrder, boolean localeSensitive)
    {
        ArrayUtil.ArraySort(array, sortType, sortOrder, localeSensitive);
        return true;
    }

    public static List _arraySort(List array, Object sortTypeOrCallback)
    {
        // An Invokable (see isCallback) or a java.util.Comparator sorts by callback, and the same
        // array object that was passed in is returned.
        if (isCallback(sortTypeOrCallback) || sortTypeOrCallback instanceof java.util.Comparator) {
            ArrayUtil.ArraySort(array, sortTypeOrCallback);
            return array;
        }
        // Any other value is turned into a sort-type word by Cast._String and sorted ascending.
        return ArrayUtil.ArraySort(array, Cast._String(sortTypeOrCallback), "asc");
    }

    public static List _arraySort(List array, String sortType, String sortOrder)
    {
        return ArrayUtil.ArraySort(array, sortType, sortOrder);
    }

    public static List _arraySort(List array, String sortType, String sortOrder, boolean localeSensitive)
    {
        return ArrayUtil.ArraySort(array, sortType, sortOrder, localeSensitive);
    }

    public static double ArrayAvg(List array)
    {
        return ArrayUtil.ArrayAvg(array);
    }

    public static double ArrayAvg(List array, boolean parallel, int maxThreads)
    {
        // Without parallel the serial overload runs and maxThreads is ignored. The sum, max and
        // min forms below follow the same pattern.
        return parallel ? ArrayUtil.ArrayAvg(array, maxThreads) : ArrayUtil.ArrayAvg(array);
    }

    public static double ArraySum(List array)
    {
        return ArrayUtil.ArraySum(array);
    }

    /** With ignoreEmpty, null and empty-string elements are skipped. */
    public static double ArraySum(List array, boolean ignoreEmpty)
    {
        return ArrayUtil.ArraySum(array, ignoreEmpty);
    }

    public static double ArraySum(List array, boolean ignoreEmpty, boolean parallel, int maxThreads)
    {
        return parallel ? ArrayUtil.ArraySum(array, ignoreEmpty, maxThreads) : ArrayUtil.ArraySum(array, ignoreEmpty);
    }

    public static double ArrayMax(List array)
    {
        return ArrayUtil.ArrayMax(array);
    }

    public static double ArrayMax(List array, boolean parallel, int maxThreads)
    {
        return parallel ? ArrayUtil.ArrayMax(array, maxThreads) : ArrayUtil.ArrayMax(array);
    }

    public static double ArrayMin(List array)
    {
        return ArrayUtil.ArrayMin(array);
    }

    public static double ArrayMin(List array, boolean parallel, int maxThreads)
    {
        return parallel ? ArrayUtil.ArrayMin(array, maxThreads) : ArrayUtil.ArrayMin(array);
    }

    public static boolean ArrayIsEmpty(List array)
    {
        return ArrayUtil.ArrayIsEmpty(array);
    }

    public static boolean ArrayIsDefined(List array, int position)
    {
        return ArrayUtil.ArrayIsDefined(array, position);
    }

    public static boolean ArrayContains(List array, Object value)
    {
        return ArrayUtil.ArrayContains(array, value);
    }

    public static boolean ArrayContainsNoCase(List array, Object value)
    {
        return ArrayUtil.ArrayContainsNoCase(array, value);
    }

    /** The 1-based position of the value, or of the first element the callback accepts; 0 if none. */
    public static int ArrayFind(List array, Object valueOrCallback)
    {
        return ArrayUtil.find(array, valueOrCallback);
    }

    public static int ArrayFindNoCase(List array, Object value)
    {
        return ArrayUtil.findNoCase(array, value);
    }

    public static int ArrayFindLast(List array, Object valueOrCallback)
    {
        return ArrayUtil.findLast(array, valueOrCallback);
    }

    public static List ArrayFindAll(List array, Object valueOrCallback)
    {
        return ArrayUtil.findAll(array, valueOrCallback);
    }

    public static List ArrayFindAll(List array, Object callback, boolean parallel)
    {
        // The three-argument form takes the thread count from defaultMaxThreads.
        return ArrayFindAll(array, callback, parallel, defaultMaxThreads());
    }

    public static List ArrayFindAll(List array, Object callback, boolean parallel, int maxThreads)
    {
        // Only a UDFMethod runs in parallel. A value to match, or a callback of another kind,
        // falls back to the serial findAll, and maxThreads is dropped.
        return parallel && callback instanceof UDFMethod ? ArrayUtil.findAll(array, (UDFMethod) callback, maxThreads)
                : ArrayUtil.findAll(array, callback);
    }

    public static List ArrayFindAllNoCase(List array, Object value)
    {
        return ArrayUtil.findAllNoCase(array, value);
    }

    public static List ArraySlice(List array, int offset)
    {
        // -1 is passed as the length when the page gives none.
        return ArrayUtil.ArraySlice(array, offset, -1);
    }

    public static List ArraySlice(List array, int offset, int length)
    {
        return ArrayUtil.ArraySlice(array, offset, length);
    }

    /** Removes count elements from index on (all of them without count), inserts the replacements there, and returns the removed ones. */
    public static List ArraySplice(List array, int index)
    {
        // array.size() as the count is never smaller than the number of elements left from index,
        // so the whole tail from index is removed, with no replacements.
        return ArrayUtil.ArraySplice(array, index, array.size(), null);
    }

    public static List ArraySplice(List array, int index, int count)
    {
        return ArrayUtil.ArraySplice(array, index, count, null);
    }

    public static List ArraySplice(List array, int index, int count, List replacements)
    {
        return ArrayUtil.ArraySplice(array, index, count, replacements);
    }

    public static String ArrayToList(List array)
    {
        // A comma joins the elements when no delimiter is given.
        return ArrayUtil.ArrayToList(array, ",");
    }

    public static String ArrayToList(List array, String delimiter)
    {
        return ArrayUtil.ArrayToList(array, delimiter);
    }

    public static Object ArrayFirst(List array)
    {
        return ArrayUtil.ArrayFirst(array);
    }

    public static Object ArrayLast(List array)
    {
        return ArrayUtil.ArrayLast(array);
    }

    /** The element at position; a negative position counts from the end. */
    public static Object ArrayGetAt(List array, int position)
    {
        return ArrayUtil.ArrayGetAt(array, position);
    }

    public static Object ArrayPush(List array, Object value)
    {
        return ArrayUtil.ArrayPush(array, value);
    }

    public static Object ArrayUnshift(List array, Object value)
    {
        return ArrayUtil.ArrayUnshift(array, value);
    }

    public static Object ArrayPop(List array)
    {
        return ArrayUtil.ArrayPop(array);
    }

    public static Object ArrayShift(List array)
    {
        return ArrayUtil.ArrayShift(array);
    }

    public static void ArrayEach(List array, Object callback)
    {
        ArrayUtil.ArrayEach(array, callback);
    }

    public static void ArrayEach(List array, Object callback, boolean parallel)
    {
        // The parallel forms call ArrayUtil.each with the flag instead of ArrayUtil.ArrayEach. The
        // three-argument form uses the server's default thread count.
        ArrayUtil.each(array, callback, parallel, defaultMaxThreads());
    }

    public static void ArrayEach(List array, Object callback, boolean parallel, int maxThreads)
    {
        ArrayUtil.each(array, callback, parallel, maxThreads);
    }

    public static List ArrayMap(List array, Object callback)
    {
        return ArrayUtil.ArrayMap(array, callback);
    }

    public static List ArrayMap(List array, Object callback, boolean parallel)
    {
        return ArrayMap(array, callback, parallel, defaultMaxThreads());
    }

    public static List ArrayMap(List array, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? ArrayUtil.ArrayMap(array, callback, maxThreads) : ArrayUtil.ArrayMap(array, callback);
    }

    public static List ArrayFilter(List array, Object callback)
    {
        return ArrayUtil.ArrayFilter(array, callback);
    }

    public static List ArrayFilter(List array, Object callback, boolean parallel)
    {
        return ArrayFilter(array, callback, parallel, defaultMaxThreads());
    }

    public static List ArrayFilter(List array, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? ArrayUtil.ArrayFilter(array, callback, maxThreads) : ArrayUtil.ArrayFilter(array, callback);
    }

    public static boolean ArraySome(List array, Object callback)
    {
        return ArrayUtil.some(array, callback);
    }

    public static boolean ArraySome(List array, Object callback, boolean parallel)
    {
        return ArraySome(array, callback, parallel, defaultMaxThreads());
    }

    public static boolean ArraySome(List array, Object callback, boolean parallel, int maxThreads)
    {
        // some and every receive the parallel flag themselves; no serial-or-parallel choice is
        // made here.
        return ArrayUtil.some(array, callback, parallel, maxThreads);
    }

    public static boolean ArrayEvery(List array, Object callback)
    {
        return ArrayUtil.every(array, callback);
    }

    public static boolean ArrayEvery(List array, Object callback, boolean parallel)
    {
        return ArrayEvery(array, callback, parallel, defaultMaxThreads());
    }

    public static boolean ArrayEvery(List array, Object callback, boolean parallel, int maxThreads)
    {
        return ArrayUtil.every(array, callback, parallel, maxThreads);
    }

    public static Object ArrayReduce(List array, Object callback)
    {
        // A null initial value with false for the direction gives the left-to-right fold.
        // ArrayReduce(array, fn, null) therefore makes exactly the same call as the two-argument
        // form.
        return ArrayUtil.ArrayReduce(array, callback, null, false);
    }

    public static Object ArrayReduce(List array, Object callback, Object initialValue)
    {
        return ArrayUtil.ArrayReduce(array, callback, initialValue, false);
    }

    public static Object ArrayReduceRight(List array, Object callback)
    {
        // true selects right-to-left; otherwise this is the same call as ArrayReduce.
        return ArrayUtil.ArrayReduce(array, callback, null, true);
    }

    public static Object ArrayReduceRight(List array, Object callback, Object initialValue)
    {
        return ArrayUtil.ArrayReduce(array, callback, initialValue, true);
    }

    /** ArrayNew(dimension, isSynchronized): an Array, or without synchronization a FastArray. */
    public static FastArray ArrayNew(int dimension, boolean isSynchronized)
    {
        return ArrayUtil.createArray(dimension, isSynchronized);
    }

    public static FastArray __ArrayImpl(int dimension, boolean isSynchronized, String type)
    {
        return ArrayUtil.createArray(dimension, isSynchronized, type);
    }

    private static boolean isCallback(Object value)
    {
        // Callbacks are recognized by the Invokable type alone.
        return value instanceof Invokable;
    }

    private static int defaultMaxThreads()
    {
        // Asked of ParallelCallUtil on every call rather than stored here.
        return coldfusion.runtime.parallel.ParallelCallUtil.getMaxThreadCountForParallelCalls();
    }

    // ------------------------------------------------------------------ lists (ListFunc)
    // Delimiters default to a comma; empty elements are skipped unless includeEmptyFields.

    public static String ListAppend(String list, String value)
    {
        // ListFunc.defaultDelim stands in for missing delimiters. This form calls ListFunc's
        // three-parameter ListAppend, so no includeEmptyFields value is passed.
        return ListFunc.ListAppend(list, value, ListFunc.defaultDelim);
    }

    public static String ListAppend(String list, String value, String delimiters)
    {
        return ListFunc.ListAppend(list, value, delimiters);
    }

    public static String ListAppend(String list, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListAppend(list, value, delimiters, includeEmptyFields);
    }

    public static String ListPrepend(String list, String value)
    {
        return ListFunc.ListPrepend(list, value, ListFunc.defaultDelim);
    }

    public static String ListPrepend(String list, String value, String delimiters)
    {
        return ListFunc.ListPrepend(list, value, delimiters);
    }

    public static String ListPrepend(String list, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListPrepend(list, value, delimiters, includeEmptyFields);
    }

    public static String ListChangeDelims(String list, String newDelimiter)
    {
        // The two-argument form calls the two-parameter ListChangeDelims, while the three-argument
        // form fixes includeEmptyFields to false.
        return ListFunc.ListChangeDelims(list, newDelimiter);
    }

    public static String ListChangeDelims(String list, String newDelimiter, String delimiters)
    {
        return ListFunc.ListChangeDelims(list, newDelimiter, delimiters, false);
    }

    public static String ListChangeDelims(String list, String newDelimiter, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListChangeDelims(list, newDelimiter, delimiters, includeEmptyFields);
    }

    public static int ListContains(String list, String substring)
    {
        // The short forms of contains, find, first, last, rest, get, set and insert pass false for
        // includeEmptyFields explicitly, so empty elements are skipped unless the page asks
        // otherwise.
        return ListFunc.ListContains(list, substring, ListFunc.defaultDelim, false);
    }

    public static int ListContains(String list, String substring, String delimiters)
    {
        return ListFunc.ListContains(list, substring, delimiters, false);
    }

    public static int ListContains(String list, String substring, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListContains(list, substring, delimiters, includeEmptyFields);
    }

    public static int ListContainsNoCase(String list, String substring)
    {
        return ListFunc.ListContainsNoCase(list, substring, ListFunc.defaultDelim, false);
    }

    public static int ListContainsNoCase(String list, String substring, String delimiters)
    {
        return ListFunc.ListContainsNoCase(list, substring, delimiters, false);
    }

    public static int ListContainsNoCase(String list, String substring, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListContainsNoCase(list, substring, delimiters, includeEmptyFields);
    }

    public static String ListDeleteAt(String list, int position)
    {
        return ListFunc.ListDeleteAt(list, position, ListFunc.defaultDelim, false);
    }

    public static String ListDeleteAt(String list, int position, String delimiters)
    {
        return ListFunc.ListDeleteAt(list, position, delimiters, false);
    }

    public static String ListDeleteAt(String list, int position, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListDeleteAt(list, position, delimiters, includeEmptyFields);
    }

    public static int ListFind(String list, String value)
    {
        return ListFunc.ListFind(list, value, ListFunc.defaultDelim, false);
    }

    public static int ListFind(String list, String value, String delimiters)
    {
        return ListFunc.ListFind(list, value, delimiters, false);
    }

    public static int ListFind(String list, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListFind(list, value, delimiters, includeEmptyFields);
    }

    public static int ListFindNoCase(String list, String value)
    {
        return ListFunc.ListFindNoCase(list, value, ListFunc.defaultDelim, false);
    }

    public static int ListFindNoCase(String list, String value, String delimiters)
    {
        return ListFunc.ListFindNoCase(list, value, delimiters, false);
    }

    public static int ListFindNoCase(String list, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListFindNoCase(list, value, delimiters, includeEmptyFields);
    }

    public static int ListFindLast(String list, String value)
    {
        return ListFunc.ListFindLast(list, value, ListFunc.defaultDelim, false);
    }

    public static int ListFindLast(String list, String value, String delimiters)
    {
        return ListFunc.ListFindLast(list, value, delimiters, false);
    }

    public static int ListFindLast(String list, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListFindLast(list, value, delimiters, includeEmptyFields);
    }

    public static String ListFirst(String list)
    {
        return ListFunc.ListFirst(list, ListFunc.defaultDelim, false);
    }

    public static String ListFirst(String list, String delimiters)
    {
        return ListFunc.ListFirst(list, delimiters, false);
    }

    public static String ListFirst(String list, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListFirst(list, delimiters, includeEmptyFields);
    }

    public static String ListLast(String list)
    {
        return ListFunc.ListLast(list, ListFunc.defaultDelim, false);
    }

    public static String ListLast(String list, String delimiters)
    {
        return ListFunc.ListLast(list, delimiters, false);
    }

    public static String ListLast(String list, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListLast(list, delimiters, includeEmptyFields);
    }

    public static String ListRest(String list)
    {
        return ListFunc.ListRest(list, ListFunc.defaultDelim, false);
    }

    public static String ListRest(String list, String delimiters)
    {
        return ListFunc.ListRest(list, delimiters, false);
    }

    public static String ListRest(String list, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListRest(list, delimiters, includeEmptyFields);
    }

    public static String ListGetAt(String list, int position)
    {
        return ListFunc.ListGetAt(list, position, ListFunc.defaultDelim, false);
    }

    public static String ListGetAt(String list, int position, String delimiters)
    {
        return ListFunc.ListGetAt(list, position, delimiters, false);
    }

    public static String ListGetAt(String list, int position, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListGetAt(list, position, delimiters, includeEmptyFields);
    }

    public static String ListSetAt(String list, int position, String value)
    {
        return ListFunc.ListSetAt(list, position, value, ListFunc.defaultDelim, false);
    }

    public static String ListSetAt(String list, int position, String value, String delimiters)
    {
        return ListFunc.ListSetAt(list, position, value, delimiters, false);
    }

    public static String ListSetAt(String list, int position, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListSetAt(list, position, value, delimiters, includeEmptyFields);
    }

    public static String ListInsertAt(String list, int position, String value)
    {
        return ListFunc.ListInsertAt(list, position, value, ListFunc.defaultDelim, false);
    }

    public static String ListInsertAt(String list, int position, String value, String delimiters)
    {
        return ListFunc.ListInsertAt(list, position, value, delimiters, false);
    }

    public static String ListInsertAt(String list, int position, String value, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListInsertAt(list, position, value, delimiters, includeEmptyFields);
    }

    public static int ListLen(String list)
    {
        // ListLen without includeEmptyFields calls the two-parameter ListFunc.ListLen.
        return ListFunc.ListLen(list, ListFunc.defaultDelim);
    }

    public static int ListLen(String list, String delimiters)
    {
        return ListFunc.ListLen(list, delimiters);
    }

    public static int ListLen(String list, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListLen(list, delimiters, includeEmptyFields);
    }

    public static String ListQualify(String list, String qualifier)
    {
        // Qualifies all elements by default, skipping empty ones.
        return ListFunc.ListQualify(list, qualifier, ListFunc.defaultDelim, "all", false);
    }

    public static String ListQualify(String list, String qualifier, String delimiters)
    {
        return ListFunc.ListQualify(list, qualifier, delimiters, "all", false);
    }

    /** elements: all, or char for only the elements that are not numbers. */
    public static String ListQualify(String list, String qualifier, String delimiters, String elements)
    {
        return ListFunc.ListQualify(list, qualifier, delimiters, elements, false);
    }

    public static String ListQualify(String list, String qualifier, String delimiters, String elements, boolean includeEmptyFields)
    {
        return ListFunc.ListQualify(list, qualifier, delimiters, elements, includeEmptyFields);
    }

    public static String ListRemoveDuplicates(String list)
    {
        // The third parameter of ListFunc.ListRemoveDuplicates is ignoreCase, not
        // includeEmptyFields; the short forms pass false for it.
        return ListFunc.ListRemoveDuplicates(list, ListFunc.defaultDelim, false);
    }

    public static String ListRemoveDuplicates(String list, String delimiters)
    {
        return ListFunc.ListRemoveDuplicates(list, delimiters, false);
    }

    public static String ListRemoveDuplicates(String list, String delimiters, boolean ignoreCase)
    {
        return ListFunc.ListRemoveDuplicates(list, delimiters, ignoreCase);
    }

    public static String ListGetDuplicates(String list)
    {
        // Defaults: comma delimiter, ignoreCase false and includeEmptyFields false.
        return ListFunc.ListGetDuplicates(list, ListFunc.defaultDelim, false, false);
    }

    public static String ListGetDuplicates(String list, String delimiter)
    {
        return ListFunc.ListGetDuplicates(list, delimiter, false, false);
    }

    public static String ListGetDuplicates(String list, String delimiter, boolean ignoreCase)
    {
        return ListFunc.ListGetDuplicates(list, delimiter, ignoreCase, false);
    }

    public static String ListGetDuplicates(String list, String delimiter, boolean ignoreCase, boolean includeEmptyFields)
    {
        return ListFunc.ListGetDuplicates(list, delimiter, ignoreCase, includeEmptyFields);
    }

    public static int ListValueCount(String list, String value)
    {
        return ListFunc.ListValueCount(list, value, ListFunc.defaultDelim);
    }

    public static int ListValueCount(String list, String value, String delimiters)
    {
        return ListFunc.ListValueCount(list, value, delimiters);
    }

    public static int ListValueCountNoCase(String list, String value)
    {
        return ListFunc.ListValueCountNoCase(list, value, ListFunc.defaultDelim);
    }

    public static int ListValueCountNoCase(String list, String value, String delimiters)
    {
        return ListFunc.ListValueCountNoCase(list, value, delimiters);
    }

    /** The list without empty elements at its start and end. */
    public static String ListTrim(String list)
    {
        return ListFunc.ListTrim(list, ListFunc.defaultDelim);
    }

    public static String ListTrim(String list, String delimiters)
    {
        return ListFunc.ListTrim(list, delimiters);
    }

    public static Array ListToArray(String list, String delimiters)
    {
        return ListFunc.ListToArray(list, delimiters);
    }

    public static Array ListToArray(String list, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListToArray(list, delimiters, includeEmptyFields);
    }

    public static Array ListToArray(String list, String delimiters, boolean includeEmptyFields, boolean multiCharacterDelimiter)
    {
        return ListFunc.ListToArray(list, delimiters, includeEmptyFields, multiCharacterDelimiter);
    }

    /** ListSort(list, sortType) or ListSort(list, callback). */
    public static String ListSort(String list, Object sortType)
    {
        // A callback sorts with the default delimiter and empty fields skipped. Anything else is a
        // sort-type word, sorted ascending.
        if (isCallback(sortType)) {
            return ListFunc.ListSort(list, sortType, ListFunc.defaultDelim, false);
        }
        return ListFunc.ListSort(list, Cast._String(sortType), "asc", ListFunc.defaultDelim, false, false);
    }

    /** ListSort(list, sortType, sortOrder) or ListSort(list, callback, delimiters). */
    public static String ListSort(String list, Object sortType, String sortOrder)
    {
        if (isCallback(sortType)) {
            // With a callback, the third argument is taken as the delimiters, not the sort order:
            // ListSort("b;a", fn, ";") passes ";" as the delimiters.
            return ListFunc.ListSort(list, sortType, sortOrder, false);
        }
        return ListFunc.ListSort(list, Cast._String(sortType), sortOrder, ListFunc.defaultDelim, false, false);
    }

    /**
     * ListSort(list, sortType, sortOrder, delimiters), or ListSort(list, callback, delimiters,
     * includeEmptyFields) (the compiler gives a named callback call in this order too).
     */
    public static String ListSort(String list, Object sortType, String sortOrder, String delimiter)
    {
        if (isCallback(sortType)) {
            // With a callback, sortOrder holds the delimiters and delimiter holds
            // includeEmptyFields, read through Cast._boolean. ListSort("b;;a", fn, ";", "true")
            // passes ";" as the delimiters and the cast "true" as includeEmptyFields.
            return ListFunc.ListSort(list, sortType, sortOrder, Cast._boolean(delimiter));
        }
        // Without a callback, each argument means what its name says; empty fields are skipped and
        // the compare is not locale-sensitive.
        return ListFunc.ListSort(list, Cast._String(sortType), sortOrder, delimiter, false, false);
    }

    public static String ListSort(String list, String sortType, String sortOrder, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListSort(list, sortType, sortOrder, delimiters, includeEmptyFields, false);
    }

    public static String ListSort(String list, String sortType, String sortOrder, String delimiters, boolean includeEmptyFields, boolean localeSensitive)
    {
        return ListFunc.ListSort(list, sortType, sortOrder, delimiters, includeEmptyFields, localeSensitive);
    }

    public static void ListEach(String list, Object callback)
    {
        // The callback forms use a comma delimiter and skip empty fields unless told otherwise.
        ListFunc.ListEach(list, callback, ListFunc.defaultDelim, false);
    }

    public static void ListEach(String list, Object callback, String delimiters)
    {
        ListFunc.ListEach(list, callback, delimiters, false);
    }

    public static void ListEach(String list, Object callback, String delimiters, boolean includeEmptyFields)
    {
        ListFunc.ListEach(list, callback, delimiters, includeEmptyFields);
    }

    public static String ListMap(String list, Object callback)
    {
        return ListFunc.ListMap(list, callback, ListFunc.defaultDelim, false);
    }

    public static String ListMap(String list, Object callback, String delimiters)
    {
        return ListFunc.ListMap(list, callback, delimiters, false);
    }

    public static String ListMap(String list, Object callback, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListMap(list, callback, delimiters, includeEmptyFields);
    }

    public static String ListFilter(String list, Object callback)
    {
        return ListFunc.ListFilter(list, callback, ListFunc.defaultDelim, false);
    }

    public static String ListFilter(String list, Object callback, String delimiters)
    {
        return ListFunc.ListFilter(list, callback, delimiters, false);
    }

    public static String ListFilter(String list, Object callback, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListFilter(list, callback, delimiters, includeEmptyFields);
    }

    public static boolean ListSome(String list, Object callback)
    {
        return ListFunc.ListSome(list, callback, ListFunc.defaultDelim, false);
    }

    public static boolean ListSome(String list, Object callback, String delimiters)
    {
        return ListFunc.ListSome(list, callback, delimiters, false);
    }

    public static boolean ListSome(String list, Object callback, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListSome(list, callback, delimiters, includeEmptyFields);
    }

    public static boolean ListEvery(String list, Object callback)
    {
        return ListFunc.ListEvery(list, callback, ListFunc.defaultDelim, false);
    }

    public static boolean ListEvery(String list, Object callback, String delimiters)
    {
        return ListFunc.ListEvery(list, callback, delimiters, false);
    }

    public static boolean ListEvery(String list, Object callback, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListEvery(list, callback, delimiters, includeEmptyFields);
    }

    public static Object ListReduce(String list, Object callback)
    {
        // A null initial value and false select the left-to-right reduce. The ListReduceRight
        // forms below pass true instead and are otherwise the same call.
        return ListFunc.ListReduce(list, callback, null, ListFunc.defaultDelim, false, false);
    }

    public static Object ListReduce(String list, Object callback, Object initialValue)
    {
        return ListFunc.ListReduce(list, callback, initialValue, ListFunc.defaultDelim, false, false);
    }

    public static Object ListReduce(String list, Object callback, Object initialValue, String delimiters)
    {
        return ListFunc.ListReduce(list, callback, initialValue, delimiters, false, false);
    }

    public static Object ListReduce(String list, Object callback, Object initialValue, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListReduce(list, callback, initialValue, delimiters, includeEmptyFields, false);
    }

    public static Object ListReduceRight(String list, Object callback)
    {
        return ListFunc.ListReduce(list, callback, null, ListFunc.defaultDelim, false, true);
    }

    public static Object ListReduceRight(String list, Object callback, Object initialValue)
    {
        return ListFunc.ListReduce(list, callback, initialValue, ListFunc.defaultDelim, false, true);
    }

    public static Object ListReduceRight(String list, Object callback, Object initialValue, String delimiters)
    {
        return ListFunc.ListReduce(list, callback, initialValue, delimiters, false, true);
    }

    public static Object ListReduceRight(String list, Object callback, Object initialValue, String delimiters, boolean includeEmptyFields)
    {
        return ListFunc.ListReduce(list, callback, initialValue, delimiters, includeEmptyFields, true);
    }

    // ------------------------------------------------------------------ structs (StructUtils)

    public static boolean IsStruct(Object value)
    {
        // A JavaProxy is judged by the object it holds, so a wrapped map is tested as that map
        // would be.
        return StructUtils.IsStruct(value instanceof JavaProxy ? ((JavaProxy) value).getObject() : value);
    }

    public static boolean StructKeyExists(Map struct, String key)
    {
        return StructUtils.StructKeyExists(struct, key);
    }

    public static boolean StructAppend(Map struct1, Map struct2)
    {
        // The statement forms discard StructUtils' result and report true; the underscored forms
        // return it.
        StructUtils.StructAppend(struct1, struct2);
        return true;
    }

    public static boolean StructAppend(Map struct1, Map struct2, boolean overwrite)
    {
        StructUtils.StructAppend(struct1, struct2, overwrite);
        return true;
    }

    public static Map _structAppend(Map struct1, Map struct2)
    {
        return StructUtils.StructAppend(struct1, struct2);
    }

    public static Map _structAppend(Map struct1, Map struct2, boolean overwrite)
    {
        return StructUtils.StructAppend(struct1, struct2, overwrite);
    }

    public static boolean StructClear(Map struct)
    {
        StructUtils.StructClear(struct);
        return true;
    }

    public static Map _StructClear(Map struct)
    {
        return StructUtils.StructClear(struct);
    }

    /** StructDelete(struct, key): true; with indicateNotExisting, whether the key was there. */
    public static boolean StructDelete(Map struct, String key)
    {
        // Reports true whether or not the key was present; only the three-argument form returns
        // what StructUtils reports.
        StructUtils.StructDelete(struct, key);
        return true;
    }

    public static boolean StructDelete(Map struct, String key, boolean indicateNotExisting)
    {
        return StructUtils.StructDelete(struct, key, indicateNotExisting);
    }

    public static Map _StructDelete(Map struct, String key)
    {
        return StructUtils.StructDelete(struct, key);
    }

    public static boolean StructInsert(Map struct, String key, Object value)
    {
        // allowOverwrite defaults to false in the short statement and member forms.
        StructUtils.StructInsert(struct, key, value, false);
        return true;
    }

    public static boolean StructInsert(Map struct, String key, Object value, boolean allowOverwrite)
    {
        StructUtils.StructInsert(struct, key, value, allowOverwrite);
        return true;
    }

    public static Map _structInsert(Map struct, String key, Object value)
    {
        return StructUtils.StructInsert(struct, key, value, false);
    }

    public static Map _structInsert(Map struct, String key, Object value, boolean allowOverwrite)
    {
        return StructUtils.StructInsert(struct, key, value, allowOverwrite);
    }

    public static boolean StructUpdate(Map struct, String key, Object value)
    {
        StructUtils.StructUpdate(struct, key, value);
        return true;
    }

    public static Map _structUpdate(Map struct, String key, Object value)
    {
        return StructUtils.StructUpdate(struct, key, value);
    }

    public static Map StructCopy(Map struct) throws Throwable
    {
        return StructUtils.StructCopy(struct);
    }

    public static int StructCount(Map struct)
    {
        return StructUtils.StructCount(struct);
    }

    public static boolean StructIsEmpty(Map struct)
    {
        return StructUtils.StructIsEmpty(struct);
    }

    /** StructFind(struct, key), or the value of the first entry the callback accepts. */
    public static Object StructFind(Map struct, Object keyOrCallback)
    {
        return StructUtils.StructFind(struct, keyOrCallback);
    }

    public static Object StructFind(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        // maxThreads applies only with parallel; the serial overload ignores it.
        return parallel ? StructUtils.StructFind(struct, callback, maxThreads) : StructUtils.StructFind(struct, callback);
    }

    public static Array StructFindKey(Map struct, String key)
    {
        // Asks for one match by default; pass all to get every match.
        return StructUtils.StructFindKey(struct, key, "one");
    }

    /** scope: one (the first match) or all. */
    public static Array StructFindKey(Map struct, String key, String scope)
    {
        return StructUtils.StructFindKey(struct, key, scope);
    }

    public static Array StructFindValue(Map struct, String value)
    {
        return StructUtils.StructFindValue(struct, value, "one");
    }

    public static Array StructFindValue(Map struct, String value, String scope)
    {
        return StructUtils.StructFindValue(struct, value, scope);
    }

    public static Array StructKeyArray(Map struct)
    {
        return StructUtils.StructKeyArray(struct);
    }

    public static Array StructValueArray(Map struct)
    {
        return StructUtils.StructValueArray(struct);
    }

    public static String StructKeyList(Map struct)
    {
        return StructUtils.StructKeyList(struct);
    }

    public static String StructKeyList(Map struct, String delimiter)
    {
        return StructUtils.StructKeyList(struct, delimiter);
    }

    /** Each entry as a struct {key, value}. */
    public static Array StructGetEntries(Map struct)
    {
        return StructUtils.StructGetEntries(struct);
    }

    /** StructSort(struct): the keys by their values, as text ascending. */
    public static Array StructSort(Map struct)
    {
        // The defaults are text ascending, an empty path and no locale-sensitive compare.
        return StructUtils.StructSort(struct, "text", "asc", "", false);
    }

    /** StructSort(struct, sortType) or StructSort(struct, callback comparing two values). */
    public static Array StructSort(Map struct, Object sortTypeOrCallback)
    {
        // Only a UDFMethod is taken as a callback here, unlike _arraySort, which also accepts any
        // Invokable or a Comparator. Any other value becomes a sort-type word sorted ascending.
        if (sortTypeOrCallback instanceof UDFMethod) {
            return StructUtils.StructSort(struct, (UDFMethod) sortTypeOrCallback);
        }
        return StructUtils.StructSort(struct, Cast._String(sortTypeOrCallback), "asc", "", false);
    }

    public static Array StructSort(Map struct, String sortType, String sortOrder)
    {
        return StructUtils.StructSort(struct, sortType, sortOrder, "", false);
    }

    /** path: a dotted path to the value inside each entry, which is then a struct. */
    public static Array StructSort(Map struct, String sortType, String sortOrder, String path)
    {
        return StructUtils.StructSort(struct, sortType, sortOrder, path, false);
    }

    public static Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive)
    {
        return StructUtils.StructSort(struct, sortType, sortOrder, path, localeSensitive);
    }

    /** StructNew("ordered", callback): a struct kept sorted by the callback comparing two keys. */
    public static Map StructNew(String type, Object sortTypeOrCallback)
    {
        // The type must be ordered. The struct's order then comes from the callback, or else from
        // the sort-type word, ascending and not locale-sensitive.
        checkSortedStructType(type);
        if (sortTypeOrCallback instanceof UDFMethod) {
            return StructUtils.StructNewSorted((UDFMethod) sortTypeOrCallback);
        }
        return StructUtils.StructNewSorted(Cast._String(sortTypeOrCallback), "asc", false);
    }

    /** StructNew("ordered", sortType, sortOrder): a struct kept sorted by its keys. */
    public static Map StructNew(String type, String sortType, String sortOrder)
    {
        checkSortedStructType(type);
        return StructUtils.StructNewSorted(sortType, sortOrder, false);
    }

    public static Map StructNew(String type, String sortType, String sortOrder, boolean localeSensitive)
    {
        checkSortedStructType(type);
        return StructUtils.StructNewSorted(sortType, sortOrder, localeSensitive);
    }

    private static void checkSortedStructType(String type)
    {
        // type is trimmed and compared without case, so " ORDERED " passes. linked, which
        // StructNew(type) accepts as ordered, throws here, and a null type fails at trim with
        // NullPointerException.
        if (!"ordered".equalsIgnoreCase(type.trim())) {
            throw new InvalidStructTypeException(type);
        }
    }

    public static void StructEach(Map struct, Object callback)
    {
        StructUtils.StructEach(struct, callback);
    }

    public static void StructEach(Map struct, Object callback, boolean parallel)
    {
        StructEach(struct, callback, parallel, defaultMaxThreads());
    }

    public static void StructEach(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        // parallel selects the StructUtils overload that takes maxThreads; the serial overload has
        // no thread count.
        if (parallel) {
            StructUtils.StructEach(struct, callback, maxThreads);
        } else {
            StructUtils.StructEach(struct, callback);
        }
    }

    public static Map StructMap(Map struct, Object callback)
    {
        return StructUtils.StructMap(struct, callback);
    }

    public static Map StructMap(Map struct, Object callback, boolean parallel)
    {
        return StructMap(struct, callback, parallel, defaultMaxThreads());
    }

    public static Map StructMap(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? StructUtils.StructMap(struct, callback, maxThreads) : StructUtils.StructMap(struct, callback);
    }

    public static Map StructFilter(Map struct, Object callback)
    {
        return StructUtils.StructFilter(struct, callback);
    }

    public static Map StructFilter(Map struct, Object callback, boolean parallel)
    {
        return StructFilter(struct, callback, parallel, defaultMaxThreads());
    }

    public static Map StructFilter(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? StructUtils.StructFilter(struct, callback, maxThreads) : StructUtils.StructFilter(struct, callback);
    }

    public static boolean StructSome(Map struct, Object callback)
    {
        return StructUtils.StructSome(struct, callback);
    }

    public static boolean StructSome(Map struct, Object callback, boolean parallel)
    {
        return StructSome(struct, callback, parallel, defaultMaxThreads());
    }

    public static boolean StructSome(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? StructUtils.StructSome(struct, callback, maxThreads) : StructUtils.StructSome(struct, callback);
    }

    public static boolean StructEvery(Map struct, Object callback)
    {
        return StructUtils.StructEvery(struct, callback);
    }

    public static boolean StructEvery(Map struct, Object callback, boolean parallel)
    {
        return StructEvery(struct, callback, parallel, defaultMaxThreads());
    }

    public static boolean StructEvery(Map struct, Object callback, boolean parallel, int maxThreads)
    {
        return parallel ? StructUtils.StructEvery(struct, callback, maxThreads) : StructUtils.StructEvery(struct, callback);
    }

    public static Object StructReduce(Map struct, Object callback)
    {
        // Passes null as the initial value.
        return StructUtils.StructReduce(struct, callback, null);
    }

    public static Object StructReduce(Map struct, Object callback, Object initialValue)
    {
        return StructUtils.StructReduce(struct, callback, initialValue);
    }

    // ------------------------------------------------------------------ sets (SetUtils)

    /** SetNew(type) or SetNew(threadSafe); types: normal, ordered, caseInsensitive, ordered-caseInsensitive. */
    public static CFSet SetNew(Object typeOrThreadSafe)
    {
        if (typeOrThreadSafe instanceof Boolean) {
            // A Boolean argument is the thread-safe flag for a normal set. Any other value is read
            // as a type word, and that set is not thread-safe: SetNew(true) and SetNew("ordered")
            // take different paths.
            return SetUtils.SetNew(((Boolean) typeOrThreadSafe).booleanValue());
        }
        return SetNew(Cast._String(typeOrThreadSafe), false);
    }

    public static CFSet SetNew()
    {
        return SetUtils.SetNew();
    }

    public static CFSet SetNew(String type, boolean threadSafe)
    {
        // The type is trimmed and lower-cased in the English locale, so caseInsensitive and
        // CaseInsensitive both reach the caseinsensitive label. A null type fails at trim.
        switch (type.trim().toLowerCase(Locale.ENGLISH)) {
            case "":
            case "normal":
                // An empty type and normal give the same plain set.
                return SetUtils.SetNew(threadSafe);
            case "ordered":
                return SetUtils.SetNewOrdered(threadSafe);
            case "caseinsensitive":
                return new CFSetCaseInsensitive(threadSafe);
            case "ordered-caseinsensitive":
                return new CFSetOrderedCaseInsensitive(threadSafe);
            default:
                // An unknown word throws with the type as given, before trimming.
                throw new InvalidSetTypeException(type);
        }
    }

    public static CFSet SetNewOrdered()
    {
        return SetUtils.SetNewOrdered();
    }

    public static CFSet SetNewOrdered(boolean threadSafe)
    {
        return SetUtils.SetNewOrdered(threadSafe);
    }

    /** The set functions refuse a value that is not a set instead of converting it. */
    private static java.util.Set asSet(Object value)
    {
        if (value instanceof java.util.Set) {
            return (java.util.Set) value;
        }
        throw new SetUtils.SetTypeException(value);
    }

    public static boolean IsSet(Object value)
    {
        return SetUtils.isSet(value);
    }

    public static boolean SetAdd(Object set, Object value)
    {
        // Each single-set function checks its first argument through asSet, so an array or struct
        // throws SetTypeException instead of being converted. The values argument of the All forms
        // is passed on unchecked.
        return SetUtils.SetAdd(asSet(set), value);
    }

    public static boolean SetAddAll(Object set, Object values)
    {
        return SetUtils.SetAddAll(asSet(set), values);
    }

    public static boolean SetRemove(Object set, Object value)
    {
        return SetUtils.SetRemove(asSet(set), value);
    }

    public static boolean SetRemoveAll(Object set, Object values)
    {
        return SetUtils.SetRemoveAll(asSet(set), values);
    }

    public static boolean SetRemoveIf(Object set, Object callback)
    {
        return SetUtils.SetRemoveIf(asSet(set), callback);
    }

    public static boolean SetRetainAll(Object set, Object values)
    {
        return SetUtils.SetRetainAll(asSet(set), values);
    }

    public static java.util.Set SetDelete(Object set, Object value)
    {
        return SetUtils.SetDelete(asSet(set), value);
    }

    public static java.util.Set SetClear(Object set)
    {
        return SetUtils.SetClear(asSet(set));
    }

    public static boolean SetContains(Object set, Object value)
    {
        return SetUtils.SetContains(asSet(set), value);
    }

    public static boolean SetContainsAll(Object set, Object values)
    {
        return SetUtils.SetContainsAll(asSet(set), values);
    }

    public static boolean SetHas(Object set, Object value)
    {
        return SetUtils.SetHas(asSet(set), value);
    }

    public static int SetCount(Object set)
    {
        return SetUtils.SetCount(asSet(set));
    }

    public static boolean SetIsEmpty(Object set)
    {
        return SetUtils.SetIsEmpty(asSet(set));
    }

    public static java.util.Set SetCopy(Object set) throws Throwable
    {
        return SetUtils.SetCopy(asSet(set));
    }

    public static java.util.Set SetClone(Object set)
    {
        return SetUtils.SetClone(asSet(set));
    }

    public static java.util.Set SetDuplicate(Object set)
    {
        return SetUtils.SetDuplicate(asSet(set));
    }

    public static Array SetToArray(Object set)
    {
        return SetUtils.SetToArray(asSet(set));
    }

    public static String SetToList(Object set)
    {
        return SetUtils.SetToList(asSet(set), ",");
    }

    public static String SetToList(Object set, String delimiter)
    {
        return SetUtils.SetToList(asSet(set), delimiter);
    }

    public static java.util.Iterator SetValues(Object set)
    {
        return SetUtils.SetValues(asSet(set));
    }

    public static java.util.Iterator SetKeys(Object set)
    {
        return SetUtils.SetKeys(asSet(set));
    }

    public static java.util.Iterator SetValuesIterator(Object set)
    {
        return SetUtils.SetValuesIterator(asSet(set));
    }

    public static Map SetGetMetaData(Object set)
    {
        return SetUtils.SetGetMetaData(asSet(set));
    }

    public static Map SetSetMetaData(Object set, Object metadata)
    {
        return SetUtils.SetSetMetaData(asSet(set), metadata);
    }

    public static CFSet SetUnion(Object set1, Object set2)
    {
        // Union and the other two-set operations pass both arguments straight to SetUtils, without
        // an asSet check here.
        return SetUtils.union(set1, set2);
    }

    public static CFSet SetIntersection(Object set1, Object set2)
    {
        return SetUtils.intersection(set1, set2);
    }

    public static CFSet SetDifference(Object set1, Object set2)
    {
        return SetUtils.difference(set1, set2);
    }

    public static CFSet SetSymmetricDifference(Object set1, Object set2)
    {
        return SetUtils.symmetricDifference(set1, set2);
    }

    public static boolean SetIsDisjointFrom(Object set1, Object set2)
    {
        return SetUtils.isDisjointFrom(set1, set2);
    }

    public static boolean SetIsSubsetOf(Object set1, Object set2)
    {
        return SetUtils.isSubsetOf(set1, set2);
    }

    public static boolean SetIsSupersetOf(Object set1, Object set2)
    {
        return SetUtils.isSupersetOf(set1, set2);
    }

    public static void SetEach(Object set, Object callback)
    {
        SetUtils.each(asSet(set), callback);
    }

    public static CFSet SetMap(Object set, Object callback)
    {
        return SetUtils.map(asSet(set), callback);
    }

    public static CFSet SetFilter(Object set, Object callback)
    {
        return SetUtils.filter(asSet(set), callback);
    }

    public static Object SetReduce(Object set, Object callback)
    {
        // Passes null as the initial value.
        return SetUtils.reduce(asSet(set), callback, null);
    }

    public static Object SetReduce(Object set, Object callback, Object initialValue)
    {
        return SetUtils.reduce(asSet(set), callback, initialValue);
    }

    public static boolean SetSome(Object set, Object callback)
    {
        return SetUtils.some(asSet(set), callback);
    }

    public static boolean SetEvery(Object set, Object callback)
    {
        return SetUtils.every(asSet(set), callback);
    }

    // ------------------------------------------------------------------ queries (cfquery)

    public Object QueryExecute(String sql) throws Throwable
    {
        // The short forms pass null for params, options and queryName.
        return QueryExecute(sql, null, null, null);
    }

    public Object QueryExecute(String sql, Object params) throws Throwable
    {
        return QueryExecute(sql, params, null, null);
    }

    public Object QueryExecute(String sql, Object params, Object options) throws Throwable
    {
        return QueryExecute(sql, params, options, null);
    }

    /**
     * queryExecute(sql, params, options): runs sql as the body of a cfquery whose attributes are
     * the options (datasource, result, maxrows...). The values of params, an array, stand for the
     * ? markers of sql in turn; those of a struct for its :name markers. Each is a value or a
     * struct of cfqueryparam's attributes (value, cfsqltype, null, list...). A marker inside quotes
     * is text. queryName is the query's name, a trailing literal argument. The value is the query,
     * or null for a statement without rows.
     */
    public Object QueryExecute(String sql, Object params, Object options, String queryName) throws Throwable
    {
        // The query tag is set up as a child of this page's current parent tag.
        QueryTag query = (QueryTag) _initTag(QueryTag.class, 0, parent);
        // options are applied as the tag's attribute collection, so a struct such as {datasource:
        // "main", maxrows: 10} sets those attributes.
        if (options != null)
            query._setArguments("options", options, true);
        // queryName becomes the tag's name attribute and is set after the options have been
        // applied.
        if (queryName != null)
            query.setName(queryName);
        try {
            // The value doStartTag returns selects how the body is buffered. _pushBody returns the
            // writer the SQL text goes to, and _popBody later takes the same mode and writer.
            int mode = query.doStartTag();
            JspWriter out = _pushBody(query, mode, pageContext.getOut());
            try {
                // params as an array feeds ? markers and as a struct feeds :name markers. Any
                // other value, null included, leaves both null, so every ? and : is written as
                // text.
                List list = params instanceof List ? (List) params : null;
                Map named = params instanceof Map ? (Map) params : null;
                // quote holds the quote character that opened the current literal, or 0 outside
                // one.
                char quote = 0;
                for (int i = 0, next = 0; i < sql.length(); i++) {
                    char c = sql.charAt(i);
                    if (quote != 0 || c == '\'' || c == '"') {
                        // Outside a literal, ' or " opens one; inside, only the same character
                        // closes it, so " inside '...' is text. The character itself is always
                        // written. A doubled '' closes and reopens at once, so in 'it''s ?' the ?
                        // stays inside the literal.
                        quote = quote == 0 ? c : c == quote ? 0 : quote;
                    } else if (c == '?' && list != null && next < list.size()) {
                        queryParam(query, list.get(next++));
                        // continue skips the write, so the marker character itself never reaches
                        // the SQL text.
                        continue;
                    } else if (c == ':' && named != null && (i == 0 || sql.charAt(i - 1) != ':')) {
                        int end = i + 1;
                        // The name runs over Java identifier characters, so in ":id, :name" the
                        // first name is id and stops at the comma.
                        while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
                            end++;
                        String key = sql.substring(i + 1, end);
                        // An empty name, or one the struct does not contain, is text: the colon is
                        // written and the name characters follow through the normal path.
                        // containsKey uses the map's own key matching.
                        if (!key.isEmpty() && named.containsKey(key)) {
                            queryParam(query, named.get(key));
                            // Setting i to end - 1 lets the loop's i++ land on the character after
                            // the name, so the name is consumed with its colon; for ":id," i moves
                            // to the comma.
                            i = end - 1;
                            continue;
                        }
                    }
                    out.write(c);
                }
            } finally {
                // The body writer is popped in finally even when a parameter throws, so the page's
                // writer stack stays balanced.
                _popBody(mode, out);
            }
            // doEndTag is reached only when the body was built without error, while doFinally runs
            // in every case.
            query.doEndTag();
        } finally {
            query.doFinally();
        }
        // The result is read after doFinally, so it has to survive that call.
        return query.getResult();
    }

    /** A cfqueryparam of the query for a value of queryExecute's params. */
    private void queryParam(QueryTag query, Object param) throws Exception
    {
        // Each parameter tag is a child of the query, created and closed at the point in the body
        // where its marker stood.
        QueryParamTag tag = (QueryParamTag) _initTag(QueryParamTag.class, 0, query);
        // A struct is applied as the tag's attribute collection; anything else, an array included,
        // becomes the value alone.
        if (param instanceof Map)
            tag._setArguments("param", param, true);
        else
            tag.setValue(param);
        // Start and end run back to back because the parameter tag has no body.
        tag.doStartTag();
        tag.doEndTag();
    }

    /** valueList(query.column): the column's values, separated by the delimiter (a comma). */
    public static String ValueList(List column)
    {
        return ArrayUtil.ArrayToList(column, ",");
    }

    public static String ValueList(List column, String delimiter)
    {
        return ArrayUtil.ArrayToList(column, delimiter);
    }

    /** quotedValueList(query.column): as valueList, each value in single quotes. */
    public static String QuotedValueList(List column)
    {
        return QuotedValueList(column, ",");
    }

    public static String QuotedValueList(List column, String delimiter)
    {
        // Each value goes through Cast._String and is wrapped in single quotes, with the delimiter
        // placed only between values: ["a", "b"] gives 'a','b', and an empty column gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < column.size(); i++)
            sb.append(i == 0 ? "" : delimiter).append('\'').append(Cast._String(column.get(i))).append('\'');
        return sb.toString();
    }

    /** In a cfquery body, the string as it is: its single quotes are not escaped. */
    public static String PreserveSingleQuotes(String s)
    {
        return s;
    }

    // ------------------------------------------------------------------ duplicate, JSON, runAsync

    /** A deep copy; values referenced twice stay shared in the copy. */
    public static Object Duplicate(Object value) throws IllegalAccessException
    {
        return ObjectDuplicator.duplicate(value);
    }

    public static byte[] ToBinary(Object value)
    {
        return Cast.ToBinary(value);
    }

    public static String SerializeJSON(Object value)
    {
        return JSONUtils.serializeJSON(value);
    }

    /** queryFormat: row, column or struct (or true for column, false for row). */
    public static String SerializeJSON(Object value, Object queryFormat)
    {
        return JSONUtils.serializeJSON(value, queryFormat);
    }

    public static String SerializeJSON(Object value, Object queryFormat, boolean useSecureJSONPrefix)
    {
        return JSONUtils.serializeJSON(value, queryFormat, useSecureJSONPrefix);
    }

    public static String SerializeJSON(Object value, Object queryFormat, boolean useSecureJSONPrefix, boolean useCustomSerializer)
    {
        return JSONUtils.serializeJSON(value, queryFormat, useSecureJSONPrefix, useCustomSerializer);
    }

    public static Object DeserializeJSON(Object json)
    {
        return JSONUtils.deserializeJSON(json);
    }

    /** strictMapping false turns a query's JSON back into a query. */
    public static Object DeserializeJSON(Object json, Object strictMapping)
    {
        return JSONUtils.deserializeJSON(json, strictMapping);
    }

    public static Object DeserializeJSON(Object json, Object strictMapping, boolean useCustomSerializer)
    {
        return JSONUtils.deserializeJSON(json, strictMapping, useCustomSerializer);
    }

    public static boolean IsJSON(Object value)
    {
        return JSONUtils.isJSON(value);
    }

    /** runAsync() with no function: an empty future for the page to complete. */
    public static coldfusion.runtime.async.Future RunAsync()
    {
        return coldfusion.runtime.async.Future.runAsync();
    }

    /**
     * runAsync(fn): fn runs on the async pool with a copy of the request's context. The compiler
     * adds errorHandler: whether the chain has an error() handler of its own.
     */
    public static coldfusion.runtime.async.Future RunAsync(Object function, boolean errorHandler) throws Exception
    {
        // The function runs with no arguments (an empty array); udf rejects anything that is not a
        // UDFMethod first.
        return coldfusion.runtime.async.Future.runAsync(udf(function), new Object[0], errorHandler);
    }

    /** runAsync(fn, timeout): the future fails when fn takes longer than timeout milliseconds. */
    public static coldfusion.runtime.async.Future RunAsync(Object function, long timeout, boolean errorHandler) throws Exception
    {
        return coldfusion.runtime.async.Future.runAsync(udf(function), timeout, errorHandler);
    }

    private static UDFMethod udf(Object function)
    {
        // Only a UDFMethod is accepted. Any other value, null too, throws NotAFunctionException
        // with its String.valueOf text, which is "null" for null.
        if (function instanceof UDFMethod) {
            return (UDFMethod) function;
        }
        throw new NotAFunctionException(String.valueOf(function));
    }

    // ------------------------------------------------------------------ CSRF and sessions (SecurityUtils)

    /** The session's CSRF token for the default key, made on first use and then kept. */
    public static String GenerateCSRFToken()
    {
        // The default key is the empty string and forceNew is false; the CSRF-prefixed forms below
        // use the same defaults.
        return coldfusion.security.SecurityUtils.generateCSRFToken("", false);
    }

    public static String GenerateCSRFToken(String key)
    {
        return coldfusion.security.SecurityUtils.generateCSRFToken(key, false);
    }

    /** forceNew replaces the key's token with a new one. */
    public static String GenerateCSRFToken(String key, boolean forceNew)
    {
        return coldfusion.security.SecurityUtils.generateCSRFToken(key, forceNew);
    }

    public static boolean VerifyCSRFToken(String token)
    {
        return coldfusion.security.SecurityUtils.verifyCSRFToken(token, "");
    }

    public static boolean VerifyCSRFToken(String token, String key)
    {
        return coldfusion.security.SecurityUtils.verifyCSRFToken(token, key);
    }

    /** CSRFGenerateToken and CSRFVerifyToken: the names of the security analyzer for the two above. */
    public static String CSRFGenerateToken()
    {
        // These make the same SecurityUtils calls as GenerateCSRFToken and VerifyCSRFToken with
        // the same defaults, so a token made under one name verifies under the other.
        return coldfusion.security.SecurityUtils.generateCSRFToken("", false);
    }

    public static String CSRFGenerateToken(String key)
    {
        return coldfusion.security.SecurityUtils.generateCSRFToken(key, false);
    }

    public static String CSRFGenerateToken(String key, boolean forceNew)
    {
        return coldfusion.security.SecurityUtils.generateCSRFToken(key, forceNew);
    }

    public static boolean CSRFVerifyToken(String token)
    {
        return coldfusion.security.SecurityUtils.verifyCSRFToken(token, "");
    }

    public static boolean CSRFVerifyToken(String token, String key)
    {
        return coldfusion.security.SecurityUtils.verifyCSRFToken(token, key);
    }

    /** The session keeps its variables under new ids (and cookies). */
    public static void SessionRotate()
    {
        coldfusion.security.SecurityUtils.sessionRotate();
    }

    public static void SessionInvalidate()
    {
        coldfusion.security.SecurityUtils.sessionInvalidate();
    }

    /** A struct with the session's startTime. */
    public static Struct GetSessionMetadata()
    {
        return coldfusion.security.SecurityUtils.getSessionMetadata();
    }

    // ------------------------------------------------------------------ hashes (SecurityUtils)

    /** The MD5 of the value (a string or binary) in upper-case hex. */
    public static String Hash(Object value) throws IOException
    {
        // Each Hash form passes null for every argument the page left out, and null in the fourth
        // position in every form.
        return coldfusion.security.SecurityUtils.hash(value, null, null, null);
    }

    /** algorithm: a MessageDigest name such as SHA-256. */
    public static String Hash(Object value, String algorithm) throws IOException
    {
        return coldfusion.security.SecurityUtils.hash(value, algorithm, null, null);
    }

    public static String Hash(Object value, String algorithm, String encoding) throws IOException
    {
        return coldfusion.security.SecurityUtils.hash(value, algorithm, encoding, null);
    }

    /** The digest is taken numIterations more times. */
    public static String Hash(Object value, String algorithm, String encoding, int numIterations) throws IOException
    {
        // The iteration count goes through the five-parameter hash, still with null in the fourth
        // position.
        return coldfusion.security.SecurityUtils.hash(value, algorithm, encoding, null, numIterations);
    }

    /** The HmacMD5 of the message under key, in upper-case hex. */
    public static String Hmac(Object message, Object key) throws IOException
    {
        return coldfusion.security.SecurityUtils.hmac(message, key, null, null);
    }

    /** algorithm: a Mac name such as HmacSHA256. */
    public static String Hmac(Object message, Object key, String algorithm) throws IOException
    {
        return coldfusion.security.SecurityUtils.hmac(message, key, algorithm, null);
    }

    public static String Hmac(Object message, Object key, String algorithm, String encoding) throws IOException
    {
        return coldfusion.security.SecurityUtils.hmac(message, key, algorithm, encoding);
    }

    public static String GenerateBCryptHash(String input)
    {
        // null options leave rounds and version to SecurityUtils.BCrypt; the SCrypt and Argon2
        // forms below do the same with their own options.
        return coldfusion.security.SecurityUtils.BCrypt(input, null);
    }

    /** options: rounds, version. */
    public static String GenerateBCryptHash(String input, Struct options)
    {
        return coldfusion.security.SecurityUtils.BCrypt(input, options);
    }

    public static boolean VerifyBCryptHash(String input, String hash)
    {
        return coldfusion.security.SecurityUtils.verifyBCrypt(input, hash);
    }

    public static String GenerateSCryptHash(String input)
    {
        return coldfusion.security.SecurityUtils.SCrypt(input, null);
    }

    /** options: cpuCost, memoryCost, parallel, keyLength, saltLength. */
    public static String GenerateSCryptHash(String input, Struct options)
    {
        return coldfusion.security.SecurityUtils.SCrypt(input, options);
    }

    public static boolean VerifySCryptHash(String input, String hash)
    {
        return coldfusion.security.SecurityUtils.verifySCrypt(input, hash);
    }

    public static String GenerateArgon2Hash(String input)
    {
        return coldfusion.security.SecurityUtils.argon2(input, null);
    }

    /** options: saltLength, hashLength, parallel, memoryCost, cpuCost. */
    public static String GenerateArgon2Hash(String input, Struct options)
    {
        return coldfusion.security.SecurityUtils.argon2(input, options);
    }

    public static boolean Argon2CheckHash(String input, String hash)
    {
        return coldfusion.security.SecurityUtils.verifyArgon2(input, hash);
    }

    // ------------------------------------------------------------------ exceptions

    /**
     * {date} is an invalid date or time string for function {function}.
     */
    public static class InvalidDateException extends ExpressionException
    {
        /**
         * The field names match the {function} and {date} places in the message text above.
         */
        public String function;
        /**
         * date starts as the words The value, for throwers that have no date text to supply.
         */
        public String date = "The value";

        public InvalidDateException(String function)
        {
            this.function = function;
        }
    }

    /**
     * The sorting criteria are invalid. The sort type must be numeric, text or textnocase, and the sort order asc or desc.
     */
    public static class InvalidSortingCriteriaException extends ExpressionException
    {
    }

    /**
     * The value {value} is not valid binary data.
     */
    public static class InvalidBinaryValueException extends ExpressionException
    {
        public String value;

        public InvalidBinaryValueException(String value)
        {
            this.value = value;
        }
    }

    /**
     * The encoding format {format} is not supported. Use html, htmlattribute, url, javascript, css or xml.
     */
    public static class InvalidEncodingFormatException extends ExpressionException
    {
        public String format;

        /**
         * EncodeFor passes the format as Cast._String produced it, before trimming.
         */
        public InvalidEncodingFormatException(String format)
        {
            this.format = format;
        }
    }

    /**
     * The required parameter {name} was not provided. This page uses the cfparam tag to declare the parameter {name} as required for this page. The parameter is not available.
     */
    public static class MissingParameterException extends ApplicationException
    {
        public String name;

        /**
         * The name is the slot's key, or the whole dotted or computed name, depending on which
         * cfparam check threw.
         */
        public MissingParameterException(String name)
        {
            this.name = name;
        }
    }

    /**
     * A value of type {type} has no metadata. GetMetadata takes a component instance or a function.
     */
    public static class NoMetadataException extends ExpressionException
    {
        public String type;

        /**
         * GetMetadata passes the value's Java class name, or the text null.
         */
        public NoMetadataException(String type)
        {
            this.type = type;
        }
    }

    /**
     * The struct type {type} is not supported. Use normal, ordered, casesensitive or ordered-casesensitive.
     */
    public static class InvalidStructTypeException extends ExpressionException
    {
        public String type;

        /**
         * StructNew and checkSortedStructType pass the type exactly as the page wrote it.
         */
        public InvalidStructTypeException(String type)
        {
            this.type = type;
        }
    }

    /**
     * The object type {type} is not supported here. Use component or java.
     */
    public static class InvalidObjectTypeException extends ApplicationException
    {
        public String type;

        /**
         * CreateObject passes the type word unchanged.
         */
        public InvalidObjectTypeException(String type)
        {
            this.type = type;
        }
    }
}
