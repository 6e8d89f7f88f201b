/*
 * Abstract base of variable references, linked through a STEM named attribute into chains that can
 * be walked inward to a base reference. It tracks leaf status, static-scope access and static
 * accessor names, decides whether the reference is assigned to, and rejects assignments to final
 * parameters. Static factories build simple, structure or array references and attach their stems,
 * choosing the node type by whether the chain touches the static scope.
 */
package coldfusion.compiler;

/**
 * A reference to a variable, struct member, array element or function result. References form a
 * chain through their stem (the reference on the left of ".", "[" or "("): the outermost one is
 * the leaf reference whose value the expression uses; the stems are evaluated as containers.
 */
public abstract class VariableReference extends ExprNode implements NamedAttributeNode
{
    static final String STEM = "STEM";

    /** False when the reference is the stem of another reference. */
    boolean isLeafReference = true;

    /** The component name of a static accessor reference Name::member, else null. */
    private String accessorReference;

    /** The access modifier of a static variable that this reference declares. */
    private int accessModifier = AccessModifier.PUBLIC;

    VariableReference(int id)
    {
        super(id);
        setType(Object.class);
    }

    public VariableReference getStem()
    {
        return (VariableReference) getNamedAttribute(STEM);
    }

    /**
     * Makes stem the container this reference is read from; the stem stops being a leaf.
     */
    public void setStem(VariableReference stem)
    {
        setNamedAttribute(STEM, stem);
        // Setting a stem clears its leaf flag; setting a null stem leaves a previous stem's flag
        // unchanged.
        if (stem != null)
            stem.isLeafReference = false;
    }

    public boolean isLeafReference()
    {
        return isLeafReference;
    }

    /**
     * True when the reference reads from or writes to the static scope of the component.
     */
    public boolean isStatic()
    {
        // Static status propagates outward through the chain, checked recursively; for static.a.b,
        // b's stem a has the static keyword as its stem, so both a and b are static.
        if (super.isStatic())
            return true;
        VariableReference stem = getStem();
        return stem != null && (stem.isStatic() || stem.isStaticKeyword());
    }

    /**
     * True for the bare keyword static (the static scope itself) in a parser with static support.
     */
    boolean isStaticKeyword()
    {
        // The base class is never the static keyword; only an override can make this true.
        return false;
    }

    /**
     * True for a static accessor reference Name::member (a static variable or function of the
     * component Name).
     */
    public boolean isStaticAccessor()
    {
        return accessorReference != null;
    }

    public String getAccessorReference()
    {
        return accessorReference;
    }

    void setAccessorReference(String component)
    {
        accessorReference = component;
    }

    public int getAccessModifier()
    {
        return accessModifier;
    }

    public void setAccessModifier(int accessModifier)
    {
        this.accessModifier = accessModifier;
    }

    /**
     * The innermost reference of the chain (the one without a stem).
     */
    VariableReference getBaseReference()
    {
        VariableReference ref = this;
        // Follows stems inward; a reference without a stem returns itself.
        while (ref.getStem() != null)
            ref = ref.getStem();
        return ref;
    }

    /**
     * True when the reference is assigned to: the LVAL of an assignment statement, the left operand
     * of an assignment expression, or the operand of ++ or --.
     */
    public boolean isLval()
    {
        Node p = jjtGetParent();
        // An assignment statement marks its target by storing it under LVAL, and the comparison is
        // by identity.
        if (p instanceof ASTcfscriptStatement && p.getNamedAttribute("LVAL") == this)
            return true;
        // An operator with id 241 counts only when this reference is its first child.
        if (p instanceof ASToperator && p.id == 241 && p.jjtGetNumChildren() > 0 && p.jjtGetChild(0) == this)
            return true;
        // An operator with id 226 between the reference and the test is looked through, so its
        // parent is checked instead; ids 231 to 234 then mark the reference as assigned.
        Node op = (p instanceof ASToperator && p.id == 226) ? p.jjtGetParent() : p;
        return op instanceof ASToperator && op.id >= 231 && op.id <= 234;
    }

    /**
     * Rejects an assignment to a parameter that its function declares final.
     */
    void checkForFinalArgumentOverride()
    {
        // Only assignments are checked; reading a final parameter is allowed.
        if (!isLval())
            return;
        // The base getAssignedParameterName returns null, so the check runs only in subclasses
        // that override it.
        String name = getAssignedParameterName();
        if (name == null)
            return;
        ASTfunctionDefinition function = getFunctionDef();
        // Nothing is thrown outside a function or when the function has no parameter definition.
        if (function != null && function.getParameterdefinition() != null
                && function.getParameterdefinition().isFinalParameter(name)) {
            throw new FinalArgumentModificationException(getStartToken(), name);
        }
    }

    /**
     * The parameter name this reference assigns: a bare name or arguments.name; null otherwise.
     */
    String getAssignedParameterName()
    {
        // By default no parameter is assigned, which turns the final-parameter check off.
        return null;
    }

    /**
     * A reference to name inside stem: a dotted simple reference when the stem is a simple
     * reference (or absent) or the keyword static, a structure reference otherwise and when the
     * stem is static or in a static block (the static scope knows only whole names, not dotted ones).
     */
    static VariableReference createSimpleReference(Token name, VariableReference stem, CFMLParserBase parser)
    {
        VariableReference ref;
        // Example: with a stem x that is a simple, non-static reference outside a static block,
        // name y gives a simple reference; with x being the static keyword, also simple; with x
        // static, a Name:: accessor, any other reference type, or the parser inside a static
        // block, y becomes a structure reference. A null parser counts as outside a static block.
        if (stem == null || stem instanceof ASTsimpleVariableReference && (stem.isStaticKeyword() || !stem.isStatic()
                && !stem.isStaticAccessor() && (parser == null || !parser.isWithinStaticBlock()))) {
            ref = new ASTsimpleVariableReference(name);
        } else {
            // The structure reference spans only the name token.
            ref = new ASTstructureReference(new String[] { name.image });
            ref.setStartToken(name);
            ref.setEndToken(name);
        }
        ref.parser = parser;
        // Attaching the stem last also turns the stem into a non-leaf.
        if (stem != null)
            ref.setStem(stem);
        return ref;
    }

    /**
     * stem[index].
     */
    static ASTarrayReference createArrayReference(ExprNode index, VariableReference stem, CFMLParserBase parser)
    {
        ASTarrayReference ref = new ASTarrayReference(stem, index, parser);
        // The range runs from the stem's start to the index's end, falling back to the stem's end
        // when the index has no end token; without a stem no range is set here.
        if (stem != null) {
            ref.setStartToken(stem.getStartToken());
            ref.setEndToken(index.getEndToken() != null ? index.getEndToken() : stem.getEndToken());
        }
        return ref;
    }

    /**
     * name[index], where name (inside stem, if any) is made from the token.
     */
    static ASTarrayReference createArrayReference(Token name, ExprNode index, VariableReference stem, CFMLParserBase parser)
    {
        // The name first becomes a simple or structure reference inside stem, which then serves as
        // the stem of the array reference.
        return createArrayReference(index, createSimpleReference(name, stem, parser), parser);
    }

    /**
     * An assignment to a function parameter that is declared final.
     */
    public static class FinalArgumentModificationException extends ParseException
    {
        public String argName;

        FinalArgumentModificationException(Token t, String argName)
        {
            super(t);
            this.argName = argName;
        }
    }
}
