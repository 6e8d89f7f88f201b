/*
 * Parse-tree node for a call's argument list. Its type starts as Object and becomes the method's
 * return type once setMethod binds a built-in method; getParamType then gives the conversion
 * target for each argument. The function name falls back to the name of the parent runtime call.
 */
package coldfusion.compiler;

import java.lang.reflect.Method;

/**
 * The arguments of a call: expressions in order, or ASTtagAttribute children for named
 * arguments. For a call of a built-in function it also holds the Java method that implements
 * the function, whose return type is the call's type.
 */
public class ASTfuncparams extends ExprNode
{
    private String functionName;

    private Method method;

    /** True when the arguments are passed to the method as one String[] or Object[]. */
    boolean isVariadic;

    private Boolean isTyped;

    private ExprNode typeDeclaration;

    ASTfuncparams(int id)
    {
        super(id);
        setType(Object.class);
    }

    public String getFunctionName()
    {
        // The parent's name is used only while no name is set here, and it is not stored.
        if (functionName == null && jjtGetParent() instanceof ASTruntimeCall) {
            return ((ASTruntimeCall) jjtGetParent()).getFunctionName();
        }
        return functionName;
    }

    void setFunctionName(String name)
    {
        functionName = name;
    }

    Method getMethod()
    {
        return method;
    }

    /**
     * The built-in method the call runs; the call then has the method's return type.
     */
    void setMethod(Method m)
    {
        method = m;
        // Passing null leaves the previous type in place rather than resetting it to Object.
        if (m != null)
            setType(m.getReturnType());
    }

    void setVariadic(boolean variadic)
    {
        isVariadic = variadic;
    }

    /**
     * The Java type argument i is converted to: the method's parameter type, or for a variadic
     * call the element type of its array parameter; Object without a method.
     */
    Class getParamType(int i)
    {
        if (method == null)
            return Object.class;
        Class[] types = method.getParameterTypes();
        // For example, a variadic method taking String[] gives String for every index; if the last
        // parameter is not an array, the index rule below applies instead.
        if (isVariadic && types.length > 0 && types[types.length - 1].isArray())
            return types[types.length - 1].getComponentType();
        // An index past the last parameter gives Object rather than failing.
        return i < types.length ? types[i] : Object.class;
    }

    int getParamCount()
    {
        return jjtGetNumChildren();
    }

    /**
     * True for a typed array constructor (arrayNew["type"](...)); null when not set.
     */
    Boolean getIsTyped()
    {
        return isTyped;
    }

    void setIsTyped(boolean typed)
    {
        isTyped = Boolean.valueOf(typed);
    }

    ExprNode getTypeDeclaration()
    {
        return typeDeclaration;
    }

    void setTypeDeclaration(ExprNode type)
    {
        typeDeclaration = type;
        if (type != null)
            type.jjtSetParent(this);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
