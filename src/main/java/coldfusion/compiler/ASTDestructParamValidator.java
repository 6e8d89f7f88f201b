/*
 * Keeps one set of upper-cased names for the function being compiled. setFunctionName starts a
 * fresh set when the function changes, setParamKeys adds plain parameter names, and
 * validateAndAddParam adds every target name in a destructuring pattern. A name seen twice, in any
 * case, throws DuplicateDestructuredParameterException carrying the name and the function.
 * setFunctionName must be called before each function's names are recorded.
 */
package coldfusion.compiler;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks, while a function is compiled, that the names a destructured parameter introduces
 * ({a, b: c}) differ from each other and from the function's plain parameters.
 */
final class ASTDestructParamValidator
{
    private String functionName;

    private final Set<String> names = new HashSet<String>();

    void setFunctionName(String functionName)
    {
        // Repeating the same name keeps the names collected so far, so parameters reported across
        // several calls are still compared with each other.
        if (this.functionName == null || !this.functionName.equals(functionName))
            names.clear();
        this.functionName = functionName;
    }

    /**
     * Records the name of a plain parameter.
     */
    void setParamKeys(String paramName)
    {
        add(paramName, null);
    }

    /**
     * Records every name the pattern introduces.
     *
     * @exception DuplicateDestructuredParameterException when a name is already taken
     */
    void validateAndAddParam(ASTObjectDestructuring pattern)
    {
        addNames(pattern);
    }

    private void addNames(ASTDestructring pattern)
    {
        // Nested patterns are walked recursively, so {a: {b, c}} contributes b and c but not the
        // key a.
        for (ASTDestructring.AssignmentElement element : pattern.getElements()) {
            if (element.value instanceof ASTDestructring) {
                addNames((ASTDestructring) element.value);
                continue;
            }
            ExprNode target = element.value;
            // A property without a value takes its name from the label when there is one,
            // otherwise from the key.
            if (target == null && element instanceof ASTObjectDestructuring.ObjectAssignmentProperty) {
                ASTObjectDestructuring.ObjectAssignmentProperty property = (ASTObjectDestructuring.ObjectAssignmentProperty) element;
                target = (property.label != null) ? property.label : property.key;
            }
            add(nameOf(target), target);
        }
        // The rest element also introduces a name that must not clash.
        if (pattern.getRestOpKeyName() != null)
            add(nameOf(pattern.getRestOpKeyName()), pattern.getRestOpKeyName());
    }

    private static String nameOf(ExprNode node)
    {
        // A variable contributes its codegen name; a literal key contributes its constant string,
        // upper-cased.
        if (node instanceof ASTsimpleVariableReference)
            return ((ASTsimpleVariableReference) node).getCodegenVariableName();
        if (node instanceof ASTliteral) {
            try {
                return EvaluateEngine._String(node).toUpperCase();
            } catch (NonConstantExpressionException dynamicKey) {
                return null;
            }
        }
        return null;
    }

    private void add(String name, Node at)
    {
        // Names that cannot be known at compile time are skipped rather than rejected.
        if (name == null)
            return;
        // Upper-casing makes A and a clash: parameter a followed by the pattern {A} throws for A.
        // A plain parameter has no node, so that exception carries no start token.
        if (!names.add(name.toUpperCase()))
            throw new DuplicateDestructuredParameterException(at == null ? null : at.getStartToken(), name, functionName);
    }

    /**
     * The parameter {name} of the function {functionName} is declared more than once.
     */
    public static class DuplicateDestructuredParameterException extends ParseException
    {
        public String name;

        public String functionName;

        DuplicateDestructuredParameterException(Token t, String name, String functionName)
        {
            // With no token, the exception keeps its default position.
            if (t != null)
                setStartToken(t);
            this.name = name;
            this.functionName = functionName;
        }
    }
}
