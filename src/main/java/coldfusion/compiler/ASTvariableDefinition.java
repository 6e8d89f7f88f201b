/*
 * Holds one var declaration: the upper-cased name, its token and an optional initializer
 * expression. register records it as a local of the enclosing function after checking that the
 * name is not a parameter. checkPosition and checkCfscript apply placement rules, and the nested
 * exception types carry the offending name for each kind of error.
 */
package coldfusion.compiler;

public class ASTvariableDefinition extends StatementNode {
    /**
     * Upper-cased, so the checks against parameters and locals ignore case.
     */
    String name;
    ExprNode initializer = null;
    Token variableNameToken;

    private boolean isTemp = false;

    ASTvariableDefinition(int id) {
        super(id);
    }

    /**
     * A null token or an empty image throws a wrapped InvalidVarName instead of setting the name.
     */
    void setVariableName(Token tName) {
        this.variableNameToken = tName;
        if (tName != null && !tName.image.isEmpty()) {
            this.name = tName.image.toUpperCase();
        } else {
            throw ParseException.wrap(new InvalidVarName(variableNameToken), this, variableNameToken);
        }
    }

    /**
     * Passing null throws before any attribute is set, because the parent is set on the value
     * first.
     */
    void setInitializer(ExprNode newInitializer) {
        initializer = newInitializer;
        newInitializer.jjtSetParent(this);
        setNamedAttribute("INITIALIZER", newInitializer);
    }

    /**
     * The key "INITIALIZER" is matched case-sensitively and kept in the field as well, so the
     * field and the attribute agree whichever setter is used.
     */
    public void setNamedAttribute(String key, Node value) {
        if (key.equals("INITIALIZER")) {
            initializer = (ExprNode) value;
        }
        super.setNamedAttribute(key, value);
    }

    /**
     * For "INITIALIZER" the field is returned and the parent's storage is not read.
     */
    public Node getNamedAttribute(String key) {
        if (key.equals("INITIALIZER")) {
            return initializer;
        }
        return super.getNamedAttribute(key);
    }

    /**
     * Requires setVariableName first. Outside a function it throws InvalidVarDefinition, and a
     * name equal to a parameter throws VarAlreadyDefinedException. A name that is already local,
     * or LOCAL itself, is silently not added again.
     */
    void register() {
        ASTfunctionDefinition func = getFunctionDef();
        if (func == null) {
            throw ParseException.wrap(new InvalidVarDefinition(variableNameToken), this, variableNameToken);
        }
        if (func.isParameter(name)) {
            throw ParseException.wrap(new VarAlreadyDefinedException(name), this, getStartToken());
        } else if (!func.isLocalReference(name) && !"LOCAL".equals(name)) {
            func.addLocalVariable(this);
        }
    }

    private void checkPosition(ASTfunctionDefinition func) {
        if (func.isLocalReference(name)) {
            throw ParseException.wrap(new CannotRedefineException(variableNameToken), this, getStartToken());
        }
    }

    /**
     * Scans children in order: any child whose id is not 6 before this node is reached throws
     * VarPositionException. It returns true when this node is found, and false when every child
     * has id 6 and none is this node.
     */
    private boolean checkCfscript(ASTcfscript cfscript) {
        for (int i = 0; i < cfscript.children.length; i++) {
            switch (cfscript.children[i].id) {
                case 6: {
                    if (cfscript.children[i] != this) {
                        continue;
                    } else {
                        return true;
                    }
                }
                default:
                    throw ParseException.wrap(new VarPositionException(variableNameToken), this, variableNameToken);
            }
        }
        return false;
    }

    public static final class VarPositionException extends AbstractParseException {

        public String varname;

        public VarPositionException(Token t) {
            super(t);
            varname = t.image;

        }
    }

    public static final class CannotRedefineException extends AbstractParseException {

        public String varname;

        CannotRedefineException(Token name) {
            varname = name.image;
        }

        CannotRedefineException(String name) {
            varname = name;
        }
    }


    public static final class VarAlreadyDefinedException extends AbstractParseException {
        public String m_sName = "";

        VarAlreadyDefinedException(String name) {
            m_sName = name;
        }
    }

    public static final class InvalidVarDefinition extends AbstractParseException {
        public String varname;

        InvalidVarDefinition(Token name) {
            super(name);
            varname = name.image;
        }

    }

    public static final class InvalidVarName extends AbstractParseException {

        InvalidVarName(Token name) {
            super(name);
        }
    }

    public static final class InvalidDestructuringVarDefinition extends AbstractParseException {
        InvalidDestructuringVarDefinition(Token name) {
            super(name);
        }
    }

    /**
     * The flag is only ever set, never cleared, and only isTemporary reads it.
     */
    public void markTemporary() {
        isTemp = true;
    }

    public boolean isTemporary() {
        return isTemp;
    }
}
