/*
 * Parse-tree node for one switch case, for tag cases and script labels alike. A script value lives
 * in caseValue and is mirrored into the VALUE attribute, and setNamedAttribute keeps both in step
 * when a pass replaces it. Default detection tries the explicit flag, then the tag name, then the
 * start token. normalizedConstant turns case text into a key so that numerically equal values
 * match.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

/**
 * A case of a switch. The tag forms are cfcase (VALUE and DELIMITERS attributes, body as
 * children, an implied break) and cfdefaultcase; the script form is a label (case value: or
 * default:) followed by the statements of the enclosing block.
 */
public class ASTcfcase extends TagNode
{
    /** True for the tag forms. */
    boolean isCfcase;

    private ExprNode caseValue;

    private boolean isDefault;

    ASTcfcase(int id)
    {
        super(id);
    }

    /**
     * The switch this case belongs to.
     */
    ASTcfswitch getSwitch()
    {
        // Any ancestor is accepted, so a case nested inside the script switch's block child still
        // finds the switch; reaching the root throws instead.
        for (Node p = jjtGetParent(); p != null; p = p.jjtGetParent()) {
            if (p instanceof ASTcfswitch)
                return (ASTcfswitch) p;
        }
        throw new CaseOutsideSwitchException(getStartToken());
    }

    /**
     * Sets the value of a script case.
     */
    void setCaseValue(ExprNode value)
    {
        caseValue = value;
        super.setNamedAttribute("VALUE", value);
        value.jjtSetParent(this);
    }

    void setDefaultcase(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public void setNamedAttribute(String key, Node value)
    {
        // Only a script case, whose caseValue is already set, tracks the replacement; a tag case
        // reads VALUE from the attributes each time.
        if (caseValue != null && "VALUE".equals(key))
            caseValue = (ExprNode) value;
        super.setNamedAttribute(key, value);
        if (value != null && "VALUE".equals(key))
            value.jjtSetParent(this);
    }

    boolean isDefaultcase()
    {
        if (isDefault)
            return true;
        // For tag forms only the tag name decides; the start-token test below is for script
        // labels.
        if (isCfcase)
            return "cfdefaultcase".equalsIgnoreCase(getTagName());
        Token t = getStartToken();
        return t != null && "default".equalsIgnoreCase(t.image);
    }

    /**
     * The case value as an expression: the script case value, or the tag's VALUE attribute;
     * null for a default case.
     */
    ExprNode getDynamicCaseValue()
    {
        if (isDefaultcase())
            return null;
        return isCfcase ? getAttrNode("VALUE") : caseValue;
    }

    /**
     * The constant text of the case value.
     *
     * @exception RequiredAttributeException when a tag case has no VALUE
     */
    String getCasespec()
    {
        ExprNode value = isCfcase ? getRequiredAttrNode("VALUE") : caseValue;
        return EvaluateEngine._String(value);
    }

    /**
     * The key a case value is looked up by: a number when the text is numeric (so 1 and 1.0
     * match), otherwise the text itself.
     */
    Object normalizedConstant(String spec)
    {
        String s = spec.trim();
        // Only text that starts like a number is converted: "1" and "1.0" both become Double 1.0
        // and share a key, while "abc" is never tried.
        if (s.length() > 0 && (Character.isDigit(s.charAt(0)) || s.charAt(0) == '-' || s.charAt(0) == '+' || s.charAt(0) == '.')) {
            try {
                return Double.valueOf(Cast._double(s));
            } catch (RuntimeException notNumeric) {
                // falls back to the text
            }
        }
        // Also reached when the conversion fails; the untrimmed text is returned, so " a" and "a"
        // are different keys.
        return spec;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        if (isCfcase)
            visitor.visit((TagNode) this);
        walkChildren(visitor);
    }

    /**
     * A case that is not inside a switch.
     */
    public static class CaseOutsideSwitchException extends ParseException
    {
        CaseOutsideSwitchException(Token t)
        {
            super(t);
        }
    }
}
