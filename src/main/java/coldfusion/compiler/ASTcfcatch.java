/*
 * Parse-tree node for a catch block, holding the exception types it handles and the token naming
 * its variable. Tag catches derive both from their TYPE and NAME attributes on request; script
 * catches have them set directly through the setters.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A catch block (cfcatch tag with its type attribute, or script catch (type name)). Its children
 * run with the caught exception bound to the catch variable (CFCATCH for the tag).
 */
public class ASTcfcatch extends TagNode
{
    private Vector<String> exceptionTypes;

    private Token varname;

    ASTcfcatch(int id)
    {
        super(id);
    }

    /**
     * The exception types this block catches; "ANY" when none is given. A tag type attribute may
     * list several types separated by commas.
     */
    Vector<String> getExceptionTypes()
    {
        // Built once and cached, so a later change to the TYPE attribute is not seen;
        // setExceptionType replaces the cache outright.
        if (exceptionTypes == null) {
            exceptionTypes = new Vector<String>();
            ExprNode type = getAttrNode("TYPE");
            String spec = (type == null) ? "ANY" : EvaluateEngine._String(type);
            StringTokenizer st = new StringTokenizer(spec, ",");
            while (st.hasMoreTokens()) {
                // Blank entries are dropped, so "a, ,b" gives [a, b] and " , " leaves the list
                // empty until ANY is added below.
                String t = st.nextToken().trim();
                if (t.length() > 0)
                    exceptionTypes.add(t);
            }
            if (exceptionTypes.isEmpty())
                exceptionTypes.add("ANY");
        }
        return exceptionTypes;
    }

    /**
     * Sets the type of a script catch.
     */
    void setExceptionType(String type)
    {
        exceptionTypes = new Vector<String>();
        exceptionTypes.add(type == null || type.trim().length() == 0 ? "ANY" : type.trim());
    }

    void setVarname(Token name)
    {
        varname = name;
    }

    /**
     * The variable the caught exception is bound to, upper-cased: the script catch's name, or
     * the tag's NAME attribute, or CFCATCH.
     */
    String getVarname()
    {
        // A script catch variable takes precedence over any NAME attribute.
        if (varname != null)
            return varname.image.toUpperCase();
        ExprNode name = getAttrNode("NAME");
        if (name != null)
            return Cast._String(EvaluateEngine._String(name)).toUpperCase();
        return "CFCATCH";
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        walkChildren(visitor);
    }
}
