/*
 * Records a function's parameter list as the parser reads it. Each parameter's upper-cased name
 * goes into params in declaration order, and a destructured one also adds its pattern to
 * complexParams. Final names go into a separate set, and the rest parameter token is kept apart.
 * Lookups by name upper-case their argument, so hasParameter and isFinalParameter ignore case.
 */
package coldfusion.compiler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The parameter list of a function. params holds the upper-cased names in order; the children
 * are the cfargument nodes that describe them. A destructured parameter ({a, b}) gets a synthetic
 * name and its pattern in complexParams.
 */
public class ASTparameterDefinition extends Node
{
    /** Parameter names, upper-cased, in order. */
    Vector<String> params = new Vector<String>();

    /** The destructuring patterns (or pattern = default statements) of destructured parameters. */
    List<Node> complexParams = new Vector<Node>();

    /**
     * Upper-cased names of parameters declared final; because this is a set, adding a duplicate
     * changes nothing.
     */
    private final Set<String> finalParams = new HashSet<String>();

    /** The name of the rest parameter (...name), the last one, or null. */
    private Token restParameter;

    ASTparameterDefinition(int id)
    {
        super(id);
    }

    /**
     * Adds a parameter and returns its position.
     */
    int addParameter(Token name)
    {
        params.add(name.image.toUpperCase());
        // The index into params, which counts every parameter. After one plain and one
        // destructured parameter, adding b returns 2, while addComplexParam returned 0 for the
        // destructured one, so the two numberings differ.
        return params.size() - 1;
    }

    /**
     * Adds a destructured parameter and returns the position of its pattern in complexParams.
     */
    int addComplexParam(Token name, Node complexRef)
    {
        params.add(name.image.toUpperCase());
        complexParams.add(complexRef);
        // The pattern only gets this node as its parent; it is not added to the child list.
        complexRef.jjtSetParent(this);
        return complexParams.size() - 1;
    }

    void addFinalParameter(Token name)
    {
        finalParams.add(name.image.toUpperCase());
    }

    boolean isFinalParameter(String name)
    {
        return finalParams.contains(name.toUpperCase());
    }

    boolean hasParameter(String name)
    {
        return params.contains(name.toUpperCase());
    }

    Token getRestParameter()
    {
        return restParameter;
    }

    void setRestParameter(Token name)
    {
        restParameter = name;
    }

    boolean isContainsDestructArguments()
    {
        return !complexParams.isEmpty();
    }
}
