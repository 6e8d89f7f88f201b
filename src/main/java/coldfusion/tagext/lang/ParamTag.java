/*
 * Makes sure a variable exists and then checks it. CFPage._checkParam sets the default when the
 * variable is undefined, and the value is read back. The type, min/max, maxLength and pattern
 * tests then run in that order, and each one raises InvalidParameterException naming what failed.
 * Type names are folded to lower case and their aliases mapped before isOfType, which handles
 * cfparam's text forms itself and hands every other type to UDFMethod.isOfType.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.time.YearMonth;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * cfparam with a type, or inside a function (the compiler turns the others into
 * CFPage.checkSimpleParameter): the variable gets the default when it isn't defined, and its value
 * must then be of the type (range: a number from min to max; regex: a string matching pattern),
 * no longer than maxLength and within min and max when those are given.
 */
public class ParamTag extends GenericTag
{
    /** usdate (month/day/year) and eurodate (day/month/year), separated by /, - or . */
    private static final Pattern DATE = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4}|\\d{2})");

    /** The types whose values are text of a form. */
    private static final Map<String, Pattern> FORMS = Map.of(
            "email", Pattern.compile("[\\w.%+'-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}"),
            "url", Pattern.compile("(?i)((https?|ftp|file)://|(mailto|news):)\\S+"),
            "zipcode", Pattern.compile("\\d{5}([- ]\\d{4})?"),
            "telephone", Pattern.compile("(1[-. ]?)?(\\([2-9]\\d\\d\\)|[2-9]\\d\\d)[-. ]?\\d{3}[-. ]?\\d{4}( ?(x|ext\\.?) ?\\d+)?", Pattern.CASE_INSENSITIVE),
            "ssn", Pattern.compile("\\d{3}[- ]?\\d{2}[- ]?\\d{4}"));

    private String name;
    private Object defaultValue;
    private String type;
    /**
     * These are boxed so that null means the attribute was not given; a min of 0 is still a bound.
     */
    private Double min;
    private Double max;
    /**
     * -1 means no length limit; 0 allows only the empty string.
     */
    private int maxLength = -1;
    private String pattern;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDefault(Object value)
    {
        this.defaultValue = value;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setMin(double min)
    {
        this.min = min;
    }

    public void setMax(double max)
    {
        this.max = max;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        CFPage page = (CFPage) ((NeoPageContext) pageContext).getPage();
        page._checkParam(name, defaultValue, page);
        Object value = page._get(name);
        // With no type, the name any is checked, which falls through to UDFMethod.isOfType.
        String t = type == null ? "any" : type.trim().toLowerCase();
        if (t.equals("range"))
            t = "numeric";
        else if (t.equals("regex") || t.equals("regular_expression"))
            t = "string";
        else if (t.equals("social_security_number"))
            t = "ssn";
        // The message uses the type as it was written, for example Range, not its mapped form.
        if (!isOfType(value, t))
            throw new InvalidParameterException(name, "of type " + type);
        if (min != null || max != null) {
            // A min or max implies a numeric check, even when type="string".
            if (!UDFMethod.isOfType(value, "numeric"))
                throw new InvalidParameterException(name, "of type numeric");
            if (min != null && Cast._double(value) < min)
                throw new InvalidParameterException(name, "at least " + Cast._String(min.doubleValue()));
            if (max != null && Cast._double(value) > max)
                throw new InvalidParameterException(name, "at most " + Cast._String(max.doubleValue()));
        }
        // The value's text form is measured, so the number 12345 fails a maxLength of 4.
        if (maxLength >= 0 && Cast._String(value).length() > maxLength)
            throw new InvalidParameterException(name, "at most " + maxLength + " characters long");
        // matches() needs the whole text to match: the pattern \d+ accepts 42 but not 42a. The
        // pattern is compiled again on every call.
        if (pattern != null && !Pattern.compile(pattern).matcher(Cast._String(value)).matches())
            throw new InvalidParameterException(name, "matching " + pattern);
        return SKIP_BODY;
    }

    /**
     * True when value is of the type t (in lower case): a type of function arguments, or one of
     * the forms of text that cfparam knows (email, url, zipcode, telephone, ssn, usdate, eurodate,
     * creditcard, variableName).
     */
    private static boolean isOfType(Object value, String t)
    {
        // Complex values such as structs or arrays get empty text, so every text form rejects
        // them.
        String text = CFPage.IsSimpleValue(value) ? Cast._String(value).trim() : "";
        Pattern form = FORMS.get(t);
        if (form != null)
            return form.matcher(text).matches();
        switch (t) {
            case "integer":
                // On top of UDFMethod's own integer test, the value must have no fraction: 3 and
                // 3.0 pass, and 3.5 fails.
                return UDFMethod.isOfType(value, t) && Cast._double(value) == Math.rint(Cast._double(value));
            case "variablename":
                return CFPage.IsSimpleValue(value) && CFVariableLexer.isValidVariableName(Cast._String(value));
            case "usdate":
            case "eurodate":
                Matcher date = DATE.matcher(text);
                if (!date.matches())
                    return false;
                // usdate takes the month from the first group and eurodate from the second, so
                // 03/04/2024 is March 4 as usdate and April 3 as eurodate.
                int month = Integer.parseInt(date.group(t.equals("usdate") ? 1 : 2));
                int day = Integer.parseInt(date.group(t.equals("usdate") ? 2 : 1));
                // The day is checked against the real length of the month: 02/30/2024 fails as
                // usdate, and 02/29/2024 passes. A two-digit year is used as that year number as
                // it stands, for example 24, when the month length is looked up.
                return month >= 1 && month <= 12 && day >= 1 && day <= YearMonth.of(Integer.parseInt(date.group(3)), month).lengthOfMonth();
            case "creditcard":
                // 13 to 19 digits (spaces and dashes between them) whose Luhn check sum ends in 0
                String digits = text.replaceAll("[ -]", "");
                int sum = 0;
                for (int i = 0; i < digits.length(); i++) {
                    // i counts from the rightmost digit; even positions add the digit, and odd
                    // positions add it doubled, less 9 when the double is above 9.
                    int d = 2 * (digits.charAt(digits.length() - 1 - i) - '0');
                    sum += i % 2 == 0 ? d / 2 : d > 9 ? d - 9 : d;
                }
                // Example: 4111 1111 1111 1111 gives 8 from the even positions, 14 from seven
                // doubled 1s and 8 from the doubled 4, 30 in all, so it passes. Text with other
                // characters still runs the loop but then fails the digit pattern.
                return digits.matches("\\d{13,19}") && sum % 10 == 0;
            default:
                return UDFMethod.isOfType(value, t);
        }
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        name = null;
        defaultValue = null;
        type = null;
        min = null;
        max = null;
        maxLength = -1;
        pattern = null;
        super.release();
    }

    /**
     * The value of the parameter {name} is not valid: it must be {requirement}.
     */
    public static class InvalidParameterException extends ApplicationException
    {
        public String name;
        public String requirement;

        public InvalidParameterException(String name, String requirement)
        {
            this.name = name;
            this.requirement = requirement;
        }
    }
}
