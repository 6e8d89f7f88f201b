package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.util.regex.Pattern;

/**
 * cfparam with a type, or inside a function (the compiler turns the others into
 * CFPage.checkSimpleParameter): the variable gets the default when it isn't defined, and its value
 * must then be of the type (range: a number from min to max; regex: a string matching pattern),
 * no longer than maxLength and within min and max when those are given.
 */
public class ParamTag extends GenericTag
{
    private String name;
    private Object defaultValue;
    private String type;
    private Double min;
    private Double max;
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
        String t = type == null ? "any" : type.trim().toLowerCase();
        if (t.equals("range"))
            t = "numeric";
        else if (t.equals("regex") || t.equals("regular_expression"))
            t = "string";
        if (!UDFMethod.isOfType(value, t) || (t.equals("integer") && Cast._double(value) != Math.rint(Cast._double(value))))
            throw new InvalidParameterException(name, "of type " + type);
        if (min != null || max != null) {
            if (!UDFMethod.isOfType(value, "numeric"))
                throw new InvalidParameterException(name, "of type numeric");
            if (min != null && Cast._double(value) < min)
                throw new InvalidParameterException(name, "at least " + Cast._String(min.doubleValue()));
            if (max != null && Cast._double(value) > max)
                throw new InvalidParameterException(name, "at most " + Cast._String(max.doubleValue()));
        }
        if (maxLength >= 0 && Cast._String(value).length() > maxLength)
            throw new InvalidParameterException(name, "at most " + maxLength + " characters long");
        if (pattern != null && !Pattern.compile(pattern).matcher(Cast._String(value)).matches())
            throw new InvalidParameterException(name, "matching " + pattern);
        return SKIP_BODY;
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
