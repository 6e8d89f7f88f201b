/*
 * Models a named variable reference and answers code generation's questions about it: its dotted
 * and code-generation names, whether it is static, and whether it can use a page field or function
 * local slot or must be looked up by name. Names come from the start token, recursing through
 * stems that are themselves simple references. declareVariable registers the variable with the
 * parser's translation context, choosing function-final, static, implicit, final-key or page
 * declarations in that order.
 */
package coldfusion.compiler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A variable named by an identifier, possibly qualified by simple stems (a.b.c is the reference c
 * with the stem a.b). Such names are resolved by the runtime through the scopes, or, when the
 * compiler can, through a page field or a function local of the same name.
 */
public final class ASTsimpleVariableReference extends VariableReference
{
    /**
     * Scope names. A variable named by one of these is always looked up by name and never gets a
     * page field.
     */
    private static final Set<String> BUILTIN_SCOPES = new HashSet<String>(Arrays.asList(
            "VARIABLES", "URL", "FORM", "COOKIE", "CGI", "SESSION", "APPLICATION", "CLIENT", "SERVER",
            "REQUEST", "ARGUMENTS", "LOCAL", "THIS", "ATTRIBUTES", "CALLER", "THISTAG", "FLASH",
            "THREAD", "CFTHREAD", "SUPER", "CFCATCH", "ERROR", "STATIC"));

    /**
     * Set by the parser through setImplicitVariable; declareVariable declares implicit variables
     * as implicit page or static variables.
     */
    private boolean implicitVariable;

    private boolean safePreHook;

    ASTsimpleVariableReference(Token name)
    {
        super(10002);
        super.setStartToken(name);
        setEndToken(name);
    }

    /**
     * The start token of a simple reference is its name token, set when it is made (the code that
     * reads references takes the name from it); later calls leave it unchanged.
     */
    public void setStartToken(Token t)
    {
        if (getStartToken() == null)
            super.setStartToken(t);
    }

    /**
     * The name as written, with its stems: "a.b.c".
     */
    public String getVariableName()
    {
        String own = getStartToken().image;
        VariableReference stem = getStem();
        if (stem instanceof ASTsimpleVariableReference)
            return ((ASTsimpleVariableReference) stem).getVariableName() + "." + own;
        return own;
    }

    /**
     * The upper-cased name that generated code uses for the variable: the dotted name without a
     * leading static qualifier ("STATIC.X" becomes "X").
     */
    public String getCodegenVariableName()
    {
        String own = getStartToken().image.toUpperCase();
        VariableReference stem = getStem();
        if (stem instanceof ASTsimpleVariableReference) {
            ASTsimpleVariableReference s = (ASTsimpleVariableReference) stem;
            // Stopping at the static keyword drops it. For static.x.y, x's stem is the keyword, so
            // x returns "X" and y returns "X.Y".
            if (s.isStaticKeyword())
                return own;
            return s.getCodegenVariableName() + "." + own;
        }
        return own;
    }

    boolean isStaticKeyword()
    {
        // static counts as the keyword only as the first name of a chain and only when the parser
        // supports static; otherwise it is an ordinary variable name.
        return getStem() == null && "static".equalsIgnoreCase(getStartToken().image)
                && parser != null && parser.supportStatic();
    }

    /**
     * True when the reference is qualified by the static keyword (static.x), the form that is
     * always resolved in the static scope.
     */
    public boolean isTruelyStatic()
    {
        // A reference through a static accessor never counts, even when it is qualified by static.
        if (isStaticAccessor())
            return false;
        VariableReference stem = getStem();
        if (stem instanceof ASTsimpleVariableReference) {
            ASTsimpleVariableReference s = (ASTsimpleVariableReference) stem;
            // Recurses up the stem chain: c in static.b.c is static because its stem b has the
            // keyword as its stem.
            return s.isStaticKeyword() || s.isTruelyStatic();
        }
        return false;
    }

    public boolean isImplicitVariable()
    {
        return implicitVariable;
    }

    void setImplicitVariable(boolean implicitVariable)
    {
        this.implicitVariable = implicitVariable;
    }

    /**
     * True for a reference followed by the safe navigation operator (a?.b).
     */
    public boolean isSafePreHook()
    {
        return safePreHook;
    }

    void setSafePreHook(boolean safePreHook)
    {
        this.safePreHook = safePreHook;
    }

    /**
     * True when the declaration that introduced the variable is marked final.
     */
    public boolean isFinalVariable()
    {
        return getNamedAttribute("IS_FINAL_VARIABLE") != null;
    }

    public static boolean isBuiltinScopeName(String name)
    {
        return name != null && BUILTIN_SCOPES.contains(name.toUpperCase());
    }

    String getAssignedParameterName()
    {
        // ARGUMENTS.X gives X and a plain Y gives Y, but A.B gives null because only an undotted
        // name can be a parameter.
        String name = getCodegenVariableName();
        if (name.startsWith("ARGUMENTS."))
            name = name.substring("ARGUMENTS.".length());
        return name.indexOf('.') == -1 ? name : null;
    }

    /**
     * True when the page code must look the variable up by name instead of through a page field:
     * scope names, dotted names, static and implicit names.
     */
    boolean referenceNeedsSymTabSupport(TemplateAssembler assembler)
    {
        String name = getCodegenVariableName();
        // Only a plain, valid identifier that is not a scope name gets a page field. FOO does;
        // VARIABLES.FOO and URL do not.
        return name.indexOf('.') != -1 || isBuiltinScopeName(name) || isStaticKeyword()
                || !CFMLParserBase.isValidSimpleIdentifier(name);
    }

    boolean referenceNeedsSymTabSupport(FunctionAssembler assembler)
    {
        return referenceNeedsSymTabSupport(assembler, false);
    }

    /**
     * True when function code must look the variable up by name: the function has no local slot
     * for it, it is static, or the reference comes before the var declaration that creates the
     * slot. For an assignment the declaration itself (same line, up to its start) already counts
     * as declared.
     */
    boolean referenceNeedsSymTabSupport(FunctionAssembler assembler, boolean forAssignment)
    {
        if (isStatic() || isStaticAccessor() || isStaticKeyword())
            return true;
        String name = getCodegenVariableName();
        // Without a local slot the name is unknown to the function, so it must be resolved through
        // the scopes.
        if (assembler.findLocal(name) == null)
            return true;
        ASTfunctionDefinition function = assembler.getFunction();
        // Only a var declaration is checked for position; a local with any other origin counts as
        // declared throughout the function.
        Object origin = (function == null) ? null : function.localVars.get(name);
        if (origin instanceof ASTvariableDefinition) {
            ASTvariableDefinition def = (ASTvariableDefinition) origin;
            Token start = def.getStartToken();
            Token mine = getStartToken();
            // Positions are compared only when both tokens have real line numbers; otherwise the
            // slot is used.
            if (start != null && mine != null && mine.beginLine > 0 && start.beginLine > 0) {
                if (mine.beginLine < start.beginLine)
                    return true;
                // On the declaration's line, a read before the declaration's column still uses the
                // scopes. An assignment there is the declaration's own target, so it uses the
                // slot.
                if (mine.beginLine == start.beginLine && !forAssignment && mine.beginColumn < start.beginColumn)
                    return true;
            }
        }
        return false;
    }

    /**
     * Records the variable with the translation context so that code generation gives it a
     * field: page variables (final ones apart), implicit initializer variables and static
     * variables at page level; final declarations inside functions.
     */
    void declareVariable(String name, boolean isFinal)
    {
        // Without a translation context nothing is recorded, and static accessors are never
        // declared.
        if (parser == null || parser.translationContext == null || isStaticAccessor())
            return;
        NeoTranslationContext tc = parser.translationContext;
        String upper = name.toUpperCase();
        ASTfunctionDefinition function = getFunctionDef();
        // Inside a function only final declarations are recorded; plain function variables are not
        // recorded here.
        if (function != null) {
            if (isFinal)
                tc.declareFunctionFinalVariable(function, upper, function.isLocalReference(upper));
            return;
        }
        // A reference is static when it goes through the static keyword, or when it is marked
        // static, static is supported and it is not the keyword itself. Dotted static names are
        // not declared.
        if (isTruelyStatic() || (isStatic() && tc.staticSupport() && !isStaticKeyword())) {
            if (upper.indexOf('.') == -1)
                tc.declareStaticVariable(upper, isImplicitVariable(), isFinal, getAccessModifier());
            return;
        }
        if (isImplicitVariable()) {
            tc.declarePageVariable(upper, true, false, false);
            return;
        }
        if (upper.indexOf('.') != -1) {
            // a final struct member (final variables.x) is remembered as a final key
            if (isFinal)
                tc.declareFinalKey(upper.substring(upper.lastIndexOf('.') + 1));
            return;
        }
        // Scope names, the static keyword and names that are not valid identifiers get no field.
        if (isBuiltinScopeName(upper) || isStaticKeyword() || !CFMLParserBase.isValidSimpleIdentifier(upper))
            return;
        tc.declarePageVariable(upper, false, isFinal, false);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit(this);
        // The node is visited before its children.
        walkChildren(visitor);
    }
}
