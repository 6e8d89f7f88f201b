/*
 * Holds the shared state and steps for destructuring patterns in the compiler tree: the ordered
 * assignment elements, the rest-operator target, and the final, static, local and
 * function-parameter flags. Before code generation, preTransformRoot checks where a local pattern
 * may appear, registers local targets, and lifts array or struct literal defaults into statements
 * on an implicit variable; optimize then declares the target variables. Code generation enters
 * through handle(rvalNode, assembler), which evaluates the right-hand side, converts it with the
 * subclass's getRHSMethod, stores it in a generated local, and passes that local to the subclass's
 * abstract handle. The helpers push keys, key paths and scope objects for the runtime setters the
 * subclasses call.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFVariableLexer;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ASTDestructring extends ExprNode {

	/**
	 * Name of a shared Object local that getInitializerDefaultLocal finds or creates, so repeated
	 * calls on one assembler reuse the same slot.
	 */
	private static final String CF_DREF_INITIALIZER_DEFAULT_LOCAL = "__cf_dref_initdef_local";

	/**
	 * Targets in source order; the subclasses read them in this order during code generation.
	 */
	protected List<AssignmentElement> assignmentElements = new ArrayList<>();

	private boolean hasRestOp;

	/**
	 * Target of the rest operator. It may be null: registerLocalVar and optimize then do nothing,
	 * and handleScopeVariable pushes null instead.
	 */
	protected ExprNode restOpKeyName;

	/**
	 * Besides being passed down by handle, this flag is read by optimize for child variable
	 * references, which are declared with the parent's flag.
	 */
	private boolean isFinal;

	private boolean isStatic;

	private boolean isLocal;

	private boolean isFunctionParam;

	ASTDestructring(int id) {
		super(id);

	}

	public void setIsFinal(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public void setIsStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public void setIsLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public boolean isFunctionParam() {
		return isFunctionParam;
	}

	// Marks a destructuring definition used as a function parameter, e.g.
	// function foo ([x,y],[a,b])
	public void setFunctionParam(boolean isFunctionParam) {
		this.isFunctionParam = isFunctionParam;
	}

	public boolean isFinal() {
		return isFinal;
	}

	@Override
	public boolean isStatic() {
		return isStatic;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public boolean isHasRestOp() {
		return hasRestOp;
	}

	public void setHasRestOp(boolean hasRestOp) {
		this.hasRestOp = hasRestOp;
	}

	public ExprNode getRestOpKeyName() {
		return restOpKeyName;
	}

	public void setRestOpKeyName(ExprNode restOpKeyName) {
		this.restOpKeyName = restOpKeyName;
	}

	public void addElement(AssignmentElement property) {
		if (assignmentElements == null) {
			assignmentElements = new LinkedList<AssignmentElement>();
		}
		assignmentElements.add(property);
	}

	public List<AssignmentElement> getElements() {
		return assignmentElements;
	}

	public abstract Class<?> getLocalVariableClass();

	public abstract String getCodeGenVariablePrefix();

	public Object handle(ExprNode rvalNode, ExprAssembler assembler) {
		// Maps the flags to the value passed down: TRUE when local, otherwise FALSE when static,
		// otherwise null; local wins if both are set. Depth 0 and index -1 give the bare variable
		// prefix.
		return handle(rvalNode, assembler, isFinal, 0, -1, (isLocal ? Boolean.TRUE : (isStatic ? Boolean.FALSE : null)));
	}

	protected Object handle(ExprNode rvalNode, ExprAssembler assembler, boolean isFinal,
			int depth, int index, Boolean isLocalOrStatic) {
		String varName = getDerefVariableName(getCodeGenVariablePrefix(), depth, index);

		// A local with the same generated name is reused rather than created again.
		Object localVar = assembler.findLocal(varName);
		if (localVar == null) {
			localVar = assembler.createLocal(getLocalVariableClass(), varName);
		}

		// A null rvalNode means the value is already on the operand stack, as happens for nested
		// patterns.
		if (rvalNode != null) {
			assembler.assembleExpr(rvalNode);
		}

		// The subclass's converter turns the value on the stack into the walked form before it is
		// stored.
		assembler.invoke(getRHSMethod());
		assembler.store(localVar);

		return handle(assembler, localVar, isFinal, depth, isLocalOrStatic);
	}

	protected abstract Object handle(ExprAssembler assembler, Object localVarRef, boolean isFinal, int depth, Boolean isLocalOrStatic);

	protected String getDerefVariableName(String prefix, int depth, int index) {
		// Depth 2 and index 3 append "2" and then "3", giving the prefix followed by 23; depth 0
		// and index -1 leave the prefix unchanged.
		if (depth > 0) { // First object will not have the number
			prefix += depth;
		}
		if (index > -1) {
			prefix += index;
		}
		return prefix;
	}

	/**
	 * @return The method that converts the RHS object into the value walked during destructuring
	 */
	public abstract Method getRHSMethod();

	/**
	 * One target in a pattern: value is a variable, a reference or a nested pattern. When
	 * preTransformDefault lifts an array or struct literal into defaultValueInitializerStmt,
	 * defaultValue is replaced by an implicit variable.
	 */
	public static class AssignmentElement {

		public ExprNode value;

		public Node defaultValue;

		public ASTcfscriptStatement defaultValueInitializerStmt;

		public AssignmentElement(ExprNode value, Node defaultValue) {
			this.value = value;
			this.defaultValue = defaultValue;
		}
	}

	protected void handleKey(ExprNode keyExpr, ExprAssembler assembler) {
		handleKey(keyExpr, assembler, java.lang.String.class);
	}

	protected void handleKey(ExprNode keyExpr, ExprAssembler assembler, Class<?> cls) {
		String fullVarName;
		// Simple dotted names are validated and pushed as a single string constant.
		if ((keyExpr instanceof ASTsimpleVariableReference)
				&& ((fullVarName = getFullVariableName((ASTsimpleVariableReference) keyExpr)) != null)) {
			assembler.aconst(validateVariable(fullVarName, keyExpr));
		} else if (keyExpr instanceof ASTstructureReference
				&& (((ASTstructureReference) keyExpr).getStem() instanceof ASTsimpleVariableReference)) {

			String[] keys = ((ASTstructureReference) keyExpr).getStructureKeys();
			StringBuilder newKey = new StringBuilder();

			// Each key is inserted at the front, starting from the last: keys {b, c} give ".b.c",
			// and the stem a is then prepended to make "a.b.c".
			for (int i = keys.length - 1; i > -1; i--) {
				newKey.insert(0, "." + keys[i]);
			}

			newKey.insert(0, ((ASTstructureReference) keyExpr).getStem().getStartToken().image);

			assembler.aconst(newKey.toString());

		} else if (keyExpr instanceof ASTarrayReference
				&& (((ASTarrayReference) keyExpr).getStem() instanceof ASTsimpleVariableReference)) {
			// Array references push the upper-cased stem name and an Object[] of the index
			// expressions, and are marked as left-hand side.
			ASTarrayReference arrayRef = (ASTarrayReference) keyExpr;
			assembler.aconst(((ASTsimpleVariableReference) arrayRef.getStem()).getCodegenVariableName().toUpperCase());
			assembler.newarray(ExprAssembler.ObjectClass, arrayRef.indices.toArray());
			arrayRef.setIsLHS();
		} else if (cls != null) {
			assembler.cast(keyExpr, cls);
		} else {
			assembler.assembleExpr(keyExpr);
		}
	}

	protected Node preTransformRoot(NeoTranslationContext tc) {
		// A local destructuring outside a function is rejected at this stage.
		if (isLocal && getFunctionDef() == null) {
			throw new ASTvariableDefinition.InvalidDestructuringVarDefinition(getStartToken());
		}

		return preTransform(tc, isLocal);
	}

	/**
	 * Defaults are lifted first, nested patterns recurse with the same isLocal, and only leaf
	 * targets are registered as locals; the rest key is registered after all elements.
	 */
	protected Node preTransform(NeoTranslationContext tc, boolean isLocal) {
		for (AssignmentElement element : assignmentElements) {
			preTransformDefault(tc, element);
			if (element.value instanceof ASTDestructring) {
				((ASTDestructring) element.value).preTransform(tc, isLocal);
			} else if (isLocal) {
				registerLocalVar(element.value);
			}

			// Hook for subclasses, called whether or not the definition is local
			preTransform(tc, element, isLocal);

		}

		if (isLocal) {
			registerLocalVar(restOpKeyName);
		}

		return this;
	}

	protected void preTransform(NeoTranslationContext tc, AssignmentElement element, boolean isLocal) {
	}

	/**
	 * Only a simple reference whose full name resolves gets a synthetic variable definition, built
	 * from its token and parent; other node kinds and null are ignored.
	 */
	protected void registerLocalVar(ExprNode node) {
		if (node == null) {
			return;
		}

		String fullVarName;
		if (node instanceof ASTsimpleVariableReference
				&& (fullVarName = getFullVariableName((ASTsimpleVariableReference) node)) != null) {
			// 6: variable definition node id
			ASTvariableDefinition varDef = new ASTvariableDefinition(6);
			ASTsimpleVariableReference ref = (ASTsimpleVariableReference) node;
			varDef.setVariableName(ref.getStartToken());
			varDef.jjtSetParent(ref.jjtGetParent());
			varDef.register();
		}
	}

	/**
	 * Wraps every RVAL expression found among the statement's children in a cast to type.
	 */
	private void insertCast(ASTcfscriptStatement cfscriptStatement, Class type) {

		for (Node parent : cfscriptStatement.children) {
			Node rvalNode = parent.getNamedAttribute("RVAL");
			if (rvalNode instanceof ExprNode) {
				if (rvalNode == null) {
					rvalNode = new ASTliteral(null, parent);
				}
				rvalNode = ASTtoolkit.cast(rvalNode, type);
				parent.setNamedAttribute("RVAL", rvalNode);
			}
		}

	}

	/**
	 * Only array or struct literal defaults are rewritten. A generated statement assigns the
	 * literal to a fresh implicit variable, whose number comes from the translation context
	 * counter, and the element's default then points at that variable.
	 */
	protected void preTransformDefault(NeoTranslationContext tc, AssignmentElement element) {
		Node n = element.defaultValue;
		if (n instanceof ArrayStructInitializer) {

			String varName = "___IMPLICITARRYSTRUCTVAR" + tc.getImplicitArrayStructCount();
			Token varNameTok = Token.newToken(0);
			varNameTok.image = varName;

			// 3: cfscript statement node id and variable definition statement type
			ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
			statement.insertedNode = true;
			statement.implicitArrayStructVarName = varName;
			statement.parser = n.parser;
			statement.setStatementType(3);
			statement.setStartToken(n.getStartToken());

			ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
			implictVar.setImplicitVariable(true);
			implictVar.parser = n.parser;
			statement.setNamedAttribute("LVAL", implictVar);
			statement.setNamedAttribute("RVAL", n);

			statement.jjtSetParent(this.jjtGetParent());
			ImplicitInitializerTransformer.pretransformInitializer(statement);

			/*
			 * Insert a cast for type conversion so that conversion can happen during variable reading
			 */
			insertCast(statement, Object.class);
			// 4: cfscript expression statement node id
			statement.id = 4;

			element.defaultValueInitializerStmt = statement;
			// From here on the setter reads the implicit variable instead of the literal, so the
			// statement must be emitted before the setter.
			element.defaultValue = implictVar;

			// The static type selects optimize(ASTsimpleVariableReference), which declares the
			// implicit variable as not final.
			optimize(implictVar);
		}
	}

	/**
	 * Walks the targets, the expression defaults and the subclass hook for each element, and
	 * finally the rest key.
	 */
	protected void optimize() {
		for (AssignmentElement element : assignmentElements) {
			optimize(element.value);
			if (element.defaultValue instanceof ExprNode) {
				optimize(((ExprNode) element.defaultValue));
			}
			// Hook for subclasses
			optimize(element);
		}
		optimize(restOpKeyName);
	}

	protected void optimize(AssignmentElement n) {

	}

	/**
	 * Nested patterns recurse; id 10001 runtime calls and id 10002 simple references are handled,
	 * and other ids are left alone. A simple reference directly under a destructuring node is
	 * declared with that node's final flag.
	 */
	protected void optimize(ExprNode n) {
		if (n != null) {
			if (n instanceof ASTDestructring) {
				((ASTDestructring) n).optimize();
			} else {
				switch (n.id) {
				case 10001: // runtime call
					optimize((ASTruntimeCall) n);
					break;
				case 10002: // simple variable reference
					ASTsimpleVariableReference varRef = (ASTsimpleVariableReference) n;
					if (n.jjtGetParent() instanceof ASTDestructring) {
						ASTDestructring parent = (ASTDestructring) n.jjtGetParent();
						varRef.declareVariable(varRef.getCodegenVariableName(), parent.isFinal);
					}
					break;
				}
			}
		}
	}

	protected void optimize(ASTruntimeCall call) {
		// For non-builtin calls the stem variable is declared non-final; built-in calls resolve
		// their method instead.
		if (!call.isBuiltin()) {
			VariableReference stem = call.getStem();
			if (stem instanceof ASTsimpleVariableReference) {
				optimize((ASTsimpleVariableReference) stem);
			}
		} else {
			call.setMethod();
		}
	}

	protected void optimize(ASTsimpleVariableReference varRef) {
		varRef.declareVariable(varRef.getCodegenVariableName(), false);
	}

	protected String validateVariable(String image, Node n) {
		// Rejects an empty name, a leading digit or dot, or anything the lexer does not accept,
		// wrapping the error with the node. The name is returned unchanged so callers can push it.
		if (image.length() == 0 || Character.isDigit(image.charAt(0)) || image.charAt(0) == '.' || !CFVariableLexer.isValidVariableName(image)) {
			throw ParseException.wrap(new CFTypeValidatorFactory.InvalidVariableNameException(image), n);
		}
		return image;
	}

	protected static Object getInitializerDefaultLocal(ExprAssembler assembler) {
		return getInitializerLocal(assembler, CF_DREF_INITIALIZER_DEFAULT_LOCAL);
	}

	protected static Object getInitializerLocal(ExprAssembler assembler, String name) {
		// Find-or-create, so each name maps to one Object slot per assembler.
		Object localVar = assembler.findLocal(name);
		if (localVar == null) {
			return assembler.createLocal(Object.class, name);
		}

		return localVar;
	}

	protected void handleInitializerDefaultValue(ExprAssembler assembler, AssignmentElement element) {
		// Only statement defaults are emitted, as an assignment of RVAL to LVAL; other defaults
		// produce no code here.
		if (element.defaultValue instanceof ASTcfscriptStatement) {
			ASTcfscriptStatement stmt = (ASTcfscriptStatement) element.defaultValue;
			assembler.assignStatement((ExprNode) stmt.getNamedAttribute("LVAL"), stmt.getNamedAttribute("RVAL"));
		}
	}

	// Gets the full variable for the expression simpleVariableReference from AST
	// Returns null if the variable reference contains non String token after . like,
	// var '#x#'.key is not allowed for destructuring
	protected String getFullVariableName(ASTsimpleVariableReference varRef) {
		// Walks the stem chain, prepending each name: a reference c with stems b and then a gives
		// "a.b.c".
		StringBuilder fullVarName = new StringBuilder(varRef.getStartToken().image);
		while (varRef.getStem() instanceof ASTsimpleVariableReference) {
			varRef = (ASTsimpleVariableReference) varRef.getStem();
			fullVarName.insert(0, varRef.getStartToken().image + ".");
		}
		// return null if the variable reference contains non String token after . like,
		// var '#x#'.key is not allowed for destructuring
		if (varRef.getStem() == null) {
			return fullVarName.toString();
		}
		return null;
	}

	protected void handleScopeVariable(ExprNode keyExpr, ExprAssembler assembler) {
		// Pushes the key as an Object[] path for the scope setters.
		if (keyExpr != null) {
			String fullVarName;
			if ((keyExpr instanceof ASTsimpleVariableReference)
					&& ((fullVarName = getFullVariableName((ASTsimpleVariableReference) keyExpr)) != null)) {
				validateVariable(fullVarName, keyExpr);
				// A dotted name such as a.b becomes {"a", "b"} after validation.
				assembler.newarray(ExprAssembler.ObjectClass, fullVarName.split("\\."));
			} else if (keyExpr instanceof ASTstructureReference
					&& (((ASTstructureReference) keyExpr).getStem() instanceof ASTsimpleVariableReference)) {

				String[] keys = ((ASTstructureReference) keyExpr).getStructureKeys();
				String[] newKeys = new String[keys.length + 1];
				newKeys[0] = ((ASTstructureReference) keyExpr).getStem().getStartToken().image;
				int j = 1;
				// The keys are copied after the stem in order: stem "a" with keys
				// {"b","c"} gives {"a","b","c"}.
				for (int i = 0; i < keys.length; i++) {
					newKeys[j++] = keys[i];
				}
				assembler.newarray(ExprAssembler.ObjectClass, newKeys);
			} else {
				// Any other key becomes the only element of the path array.
				assembler.newarray(ExprAssembler.ObjectClass, new Object[] { keyExpr });
			}
		} else {
			// Load null to indicate there is no variable value
			assembler.aconst(null);
		}
	}

	protected void loadScopeForDestructuring(ExprAssembler assembler, boolean isLocalOrStatic) {
		// For a local declaration the __localScope local is used when it exists, otherwise the
		// static scope field is loaded; static declarations always load that field.
		if (isLocalOrStatic) {
			Object localScope = assembler.findLocal("__localScope");
			if (localScope != null) {
				assembler.load(localScope);
			} else {
				assembler.getstatic(assembler.findField(assembler.getStaticScopeVarName()));
			}
		} else {
			assembler.getstatic(assembler.findField(assembler.getStaticScopeVarName()));
		}
	}
}
