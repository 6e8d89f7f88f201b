/*
 * Generates a JVM class for one ColdFusion function definition. assemble starts a class extending
 * the closure or UDF base class and emits runFunction through function(). function() binds
 * ARGUMENTS, THIS and each var-declared name in the local scope, then walks the body, with
 * parameter, argument, var and nested-function statements routed through assembleStatement.
 * functionMetaData then adds getParamList, getName, getMetaData, optional access and attribute
 * getters, and a static initializer that fills a metadata AttributeCollection. Variable reads and
 * writes are overridden to use JVM locals bound in the prologue or the static scope, and fall back
 * to superclass symbol-table lookup otherwise. The fields localScopeParam, argumentsParam and
 * functionVar are set by function(), and every later emitter reads them.
 */
package coldfusion.compiler;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.UndefinedStaticVariableException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bytecode is emitted through the StmtAssembler helpers (load, invoke, store and so on). One
 * instance handles one function definition, and the class bytes go into the map passed to
 * assemble.
 */
public class FunctionAssembler extends StmtAssembler {

    static final Class LocalScopeClass = LocalScope.class;

    static final Class keyClass = Key.class;

    /**
     * The prologue calls this once for ARGUMENTS and once for THIS. Each call leaves the bound
     * Variable on the stack, and that Variable is kept in a JVM local.
     */
    static final Method bindInternalKeyValue = getInstanceMethod(LocalScopeClass, "bindInternal",
            new Class[] { keyClass, ObjectClass });

    /**
     * Binds one non-temporary var-declared name by its string in the prologue. The _Final variant
     * below is chosen instead when the name is listed as final for this function.
     */
    static final Method bindInternal = getInstanceMethod(LocalScopeClass,
            "bindInternal", new Class[] { StringClass });

    static final Method bindInternalFinal = getInstanceMethod(LocalScopeClass,
            "bindInternal_Final", new Class[] { StringClass });

    /**
     * Used only for parameters that have no cfargument node, after validation, to put the
     * resulting Variable into the local scope.
     */
    static final Method localPutVariable = getInstanceMethod(LocalScopeClass,
            "putVariable", new Class[] { VariableClass });

    /**
     * Called once at the start of runFunction when static support is on. Its result is cached in a
     * private static field, which later static lookups read with getstatic.
     */
    private static final Method getStaticScope = getDeclaredMethod(UDFMethodClass, "getStaticScope", new Class[0]);
    
    /**
     * The parameter names given to implementMethod must follow this order: local scope, instance,
     * parent page, arguments.
     */
    static Method runFunction = getDeclaredMethod(UDFMethodClass,
            "runFunction",
            new Class[] { LocalScopeClass, ObjectClass, CFPageClass,
                    ArgumentCollectionClass });

    static Method getParamList = getDeclaredMethod(UDFMethodClass,
            "getParamList", new Class[] {});

    static Method getName = getDeclaredMethod(UDFMethodClass, "getName",
            new Class[] {});

    /**
     * Static and takes only the function name, so the interface stub can call it with a single
     * constant pushed.
     */
    static Method throwUnsupportedException = getStaticMethod(UDFMethodClass,
            "throwUnSupportedException", new Class[] { StringClass });

    static Field THIS = getStaticField(keyClass, "THIS");

    static Field ARGUMENTS = getStaticField(keyClass, "ARGUMENTS");

    /**
     * Only applied when the declared argument type is in TYPED_ARGUMENT_TYPES. It receives the
     * default value and the lower-cased type name.
     */
    final static Method typedArgumentDefault = getStaticMethod(Cast.class,
            "_typedDefault", new Class[] { ObjectClass, StringClass });

    /**
     * Holds lower-case names, and the type is lower-cased before the lookup, so "Numeric" and
     * "numeric" both match.
     */
    private static final Set<String> TYPED_ARGUMENT_TYPES = 
			new HashSet<>(Arrays.asList("boolean", "numeric", "integer", "float"));


    private ASTfunctionDefinition function;

    /**
     * Built from the page class name plus "$func" plus the code-gen name, for example "pageClass"
     * and "FOO" give "pageClass$funcFOO". argumentDefStmt uses the same pattern to instantiate
     * closure defaults.
     */
    private final String className;
    /**
     * Created on demand by initializeASTDeStructParamValidator. This happens only when the
     * parameter definition contains destructured arguments, and the destructuring paths
     * dereference it without a null check.
     */
    private ASTDestructParamValidator astDestructParamValidator = null;

    /**
     * These three hold handles to runFunction's local scope parameter, arguments parameter and
     * receiver. They stay null until function() or the interface branch of assemble runs.
     */
    Object localScopeParam;
    Object argumentsParam;
    Object functionVar;

    public FunctionAssembler(NeoTranslationContext tc,
            ASTfunctionDefinition function) {
        this.tc = tc;
        this.function = function;

        className = tc.getClassName() + "$func" + function.getCodeGenName();

    }

    String getClassName() {

        return className;
    }

    void assemble(Map classes) throws IOException {

        assemble(classes, false);
    }
    
    /**
     * Returns true only when some tag attribute in the function's attribute list has a literal
     * "default" whose first token equals TRUE, ignoring case. For example, default="true" gives
     * true, while default="yes" or a non-literal default gives false.
     */
    private boolean isInterfaceDefaultFunction() {
    	boolean isDefault = false;
    	ASTexprlist exprList = function.attrList;
    	if(exprList != null) {
    		Node[] nodeAr = exprList.children;
    		if(nodeAr != null) {
    			for(Node node : nodeAr) {
    				if(node instanceof ASTtagAttribute) {
    					ASTtagAttribute astTagAttr = (ASTtagAttribute) node;
    					Node valNode = astTagAttr.getNamedAttribute("default");
    					if(valNode != null 
    							&& (valNode instanceof ASTliteral)) {
    						ASTliteral literal = (ASTliteral) valNode;
    						if(literal != null && literal.tokens != null && literal.tokens.size() > 0) {
    							if("TRUE".equalsIgnoreCase((String)literal.tokens.get(0))) {
    								isDefault = true;
    							}
    						}
    						
    					}
    				}
    			}
    		}
    	}
    	return isDefault;
    }

    /**
     * The order is fixed: the class is started, runFunction is emitted, metadata methods and the
     * static initializer are added, and only then are the bytes taken.
     */
    void assemble(Map classes, boolean isInterface) throws IOException {
        // The code-gen name alone decides whether the class extends the closure base class or the
        // UDF method base class.
        Class superClass = isUDFClosure(function.getCodeGenName()) ? ClosureClass : UDFMethodClass;
        String pagePath = coldfusion.tools.Compiler.removeAndGetBuildPathIfAdminPage(tc.getPagePath());
        startClass(className, superClass, new Class[] {}, pagePath);
        // An interface function without default=true gets a stub runFunction instead of its body.
        // The stub throws, naming the function.
        if(isInterface) {
        	boolean isDefaultMethod = isInterfaceDefaultFunction();
        	if(isDefaultMethod) {
        		function();
        	} else {
        		// Called on an interface instance, the function says so (not an AbstractMethodError).
        		implementMethod(runFunction, new String[] { "__localScope", "instance", "parentPage", "__arguments" });
        		aconst(function.functionName.image);
        		invoke(throwUnsupportedException);
        		// The throw happens inside a call, so the bytecode still needs a return path after
        		// it. Pushing null and returning keeps the method complete.
        		aconst(null);
        		mreturn(runFunction.getReturnType());
        	}
        } else {
        	function();
        }

        // Metadata is emitted for interface and ordinary functions alike, after runFunction.
        functionMetaData();
        classes.put(className, getBytes());
    }

    /**
     * Emits runFunction's body and returns the label of its first instruction, which loads the
     * local scope. That label gets the function's start line.
     */
    private Object function() {

        Object instanceParam;
        Object argumentsVar;
        Object thisVar;
        Object label;

        // The names given here are what the findLocal calls below look up, so the strings must
        // match exactly.
        implementMethod(runFunction, new String[] { "__localScope", "instance",
                "parentPage", "__arguments" });

        // The function object itself. Validation calls, static variable resolution and
        // factored-method calls use it as a receiver or argument.
        functionVar = findLocal("this");
        pageVar = findLocal("parentPage");
        outVar = createLocal(JspWriterClass, "out");
        valueVar = createLocal(ObjectClass, "value");
        parentVar = createLocal(TagClass, "parent");
        localScopeParam = findLocal("__localScope");
        argumentsParam = findLocal("__arguments");
        instanceParam = findLocal("instance");

        // The static scope is cached before any body statement runs. resolveStatic and simpleref
        // read it through findField with the same getStaticScopeVarName, so the two names must
        // agree.
        if (tc.staticSupport()) {
            // access flags 10: private static
            Object staticScopeField = createField(StaticScopeClass, getStaticScopeVarName(), 10);
            load(findLocal("this"));	
            invoke(getStaticScope);		
            putstatic(staticScopeField);
		}
        
        declareImports();

        // ARGUMENTS is bound first. The label of its first instruction becomes this method's
        // return value and carries the start line.
        argumentsVar = createLocal(VariableClass, "ARGUMENTS");
        label = load(localScopeParam);
        getstatic(ARGUMENTS);
        load(argumentsParam);
        invoke(bindInternalKeyValue);
        store(argumentsVar);

        thisVar = createLocal(VariableClass, "THIS");
        load(localScopeParam);
        getstatic(THIS);
        load(instanceParam);
        invoke(bindInternalKeyValue);
        store(thisVar);

        addLineNumber(label, function.getStartToken().beginLine);

        // The map is keyed by the upper-cased function name, and names inside it are upper-cased
        // too. It is null when this function has no final variables, and every name then uses
        // plain bindInternal.
        Map functionlocalFinalVars = (Map) tc.getFunctionFinalVariables().get(function.functionName.image.toUpperCase());

        Iterator it = function.localVars.keySet().iterator();

        // Creates one Variable local per var-declared name. The later get, assignVar and
        // varDefStmt calls find these locals with findLocal by that same name.
        while (it.hasNext()) {
            String name = (String) it.next();
            ASTvariableDefinition vardef = (ASTvariableDefinition) function.localVars
                    .get(name);
            // LOCAL is the local scope itself, not a variable in it, so no Variable is created for
            // it.
            if ("LOCAL".equalsIgnoreCase(vardef.name))
                continue;

            Object var = createLocal(VariableClass, vardef.name);

            // A temporary gets a fresh Variable that is never registered in the local scope. Every
            // other name is bound in the scope, and finals are bound through bindInternal_Final.
            if (vardef.isTemporary()) {
                newinstance(VariableClass);
                aconst(vardef.name);
                invokespecial(newVariableClass);
            } else {
                load(localScopeParam);
                aconst(vardef.name);

                if (functionlocalFinalVars != null
                        && functionlocalFinalVars.containsKey(name
                                .toUpperCase())) {
                    invoke(bindInternalFinal);
                } else
                    invoke(bindInternal);
            }

            store(var);

        }

        // Initialize our standard local variables

        load(pageVar);
        // out comes from the page context's getOut, and parent from the page's parent field. Body
        // code reads both through outVar and parentVar.
        getfield(pageContext);
        invoke(getOut);
        store(outVar);

        load(pageVar);
        getfield(pageParent);
        store(parentVar);

        // allowAllProcessing is on only while the body is emitted and is switched off right after.
        tc.setallowAllProcessing(true);
        block(function.children);
        tc.setallowAllProcessing(false);
        // Breaks and continues not caught inside the body are patched to this end label, where the
        // method returns null.
        Object end = label();
        patchBreaks(function, end);
        patchContinues(function, end);

        // A body that falls through without a return statement makes the function return null.
        aconst(null);
        mreturn(runFunction.getReturnType());

        return label;
    }

    /**
     * Handles parameter definitions, cfargument, var definitions and nested function definitions.
     * Every other node type goes to the superclass.
     */
    Object assembleStatement(Node node) {

        Object label;

        switch (node.id) {
            case 22: // parameter definition
                label = paramDef((ASTparameterDefinition) node);
                // without parameters the label is the first statement's, which keeps its own line
                if (((ASTparameterDefinition) node).params.size() > 0)
                    addLineNumber(label, node.getLine());
                break;
            // The type attribute is evaluated at compile time. The marker type
            // "ASTObjectDestructuring" selects the destructuring path, and any other type, or
            // none, goes to argumentDefStmt.
            case 23: // cfargument
                ASTcfargument cfargumentNode = (ASTcfargument) node;
                ExprNode typeNode = cfargumentNode.getAttrNode("type");
                String type = typeNode != null ? EvaluateEngine._String(typeNode) : null;
                if(type != null && type.equalsIgnoreCase("ASTObjectDestructuring")) {
                	label = complexArgumentDefStmt(cfargumentNode, type);
                } else {
                	label = argumentDefStmt(cfargumentNode, type);
                }
                
                if (!disableLineFeed)
                    addLineNumber(label, node.getLine());
                break;
            // The initializer is emitted first. Any cfscript statements nested under the
            // definition are then emitted in child order through the superclass.
            case 6: // variable definition
                label = varDefStmt((ASTvariableDefinition) node);
                
                if (!disableLineFeed)
                    addLineNumber(label, node.getLine());

                int numOfChildren = node.jjtGetNumChildren();
                for (int i = 0; i < numOfChildren; i++) {
                    Node child = node.jjtGetChild(i);
                    if (child instanceof ASTcfscriptStatement) {
                        super.assembleStatement(child);
                    }
                }

                break;
            // A nested function becomes an assignment of a closure to LOCAL.<name>. A synthetic
            // structure reference with stem LOCAL is built and given the definition's parent, so
            // it sits at the same place in the tree.
            case 18: // nested function definition
            case 43334:
                ASTfunctionDefinition tempNode = (ASTfunctionDefinition) node;
                Token localToken = Token.newToken(0);
                localToken.image = "LOCAL";
                VariableReference parent = new ASTsimpleVariableReference(localToken);

				ASTstructureReference struct = new ASTstructureReference(new String[] {tempNode.getNameToken().image});
				struct.jjtSetParent(node.jjtGetParent());
        		struct.setStem(parent);
                label = assignClosureToStruct(struct,tempNode);
				break;
            default:
                return super.assembleStatement(node);
        }
        return label;
    }

    /**
     * Without an initializer, no code is emitted and only a fresh label is returned, so the caller
     * still has a point for the line number. With one, the value is cast to Object and stored
     * through Variable.set on the var's local.
     */
    private Object varDefStmt(ASTvariableDefinition var) {
        if (var.initializer != null) {
            Object variable = findLocal(var.name);
            Object label = load(variable);
            cast(var.initializer, ObjectClass);
            invokeVoid(variableSet);
            return label;
        } else
            return label();
    }

    static Method variableSet = getInstanceMethod(VariableClass, "set",
            new Class[] { ObjectClass });

    /**
     * get returns the raw value at an index, and getVariable returns it wrapped as a Variable. The
     * default check uses get, and validation uses getVariable.
     */
    static Method argumentGet = getInstanceMethod(ArgumentCollectionClass,
            "get", new Class[] { intClass });

    static Method argumentGetVar = getInstanceMethod(ArgumentCollectionClass,
            "getVariable", new Class[] { intClass });

    static Method argumentPut = getInstanceMethod(ArgumentCollectionClass,
            "put", new Class[] { ObjectClass, ObjectClass });

    static Method validateArg = getDeclaredMethod(UDFMethodClass,
            "_validateArg", new Class[] { StringClass, booleanClass,
                    StringClass, ObjectClass });

    static Method validateArgVar = getDeclaredMethod(UDFMethodClass,
            "_validateArg", new Class[] { StringClass, booleanClass,
                    StringClass, VariableClass });

    /**
     * The stack layout must match this list: initArgumentCodeGen pushes the receiver, name, type
     * and Variable, and generateValidationCode adds the validator and then the isJava flag.
     */
    static Method validateArgVarWithValidator = getDeclaredMethod(UDFMethodClass,
            "_validateArgWithValidator", new Class[] { StringClass, StringClass,
                    VariableClass, CFTYpeValidatorClass, booleanClass});

    /**
     * Takes the same operands as the validator variant but without the isJava flag.
     */
    static Method validateRequiredArg = getDeclaredMethod(UDFMethodClass,
            "_validateRequiredArg", new Class[] {StringClass, StringClass,
                    VariableClass, CFTYpeValidatorClass});

    /**
     * Walks declared parameters by index. Index i is assembled from child i when that child
     * exists, and otherwise is validated inline as required with no type. For example, params
     * [a,b] with one child gives a from its cfargument and b inline. The first label is returned,
     * or a fresh one when there are no parameters.
     */
    private Object paramDef(ASTparameterDefinition paramdef) {
        int count = paramdef.params.size();
        // The validator must exist before any child is assembled, because both argument paths
        // dereference it when destructuring is present.
        if (paramdef.isContainsDestructArguments()) {
            initializeASTDeStructParamValidator();
        }
        if (count > 0) {
            Object label = null;
            for (int i = 0; i < count; i++) {
                if (paramdef.children != null && i < paramdef.children.length) {
                    Object l1 = assembleStatement(paramdef.children[i]);
                    if (label == null)
                        label = l1;
                    if (label == null) {
                        System.out.println("null from " + paramdef.children[i]);
                        throw new NullPointerException();
                    }
                } else {
                    // parameter without a cfargument node: validate and bind it to the local scope
                    String pName = paramdef.params.elementAt(i);
                    Object pVar = createLocal(VariableClass, pName);
                    load(functionVar);
                    aconst(pName);
                    zconst(true);
                    aconst(null);
                    load(argumentsParam);
                    iconst(i);
                    invoke(argumentGetVar);
                    invoke(validateArgVar);
                    store(pVar);
                    Object l1 = load(localScopeParam);
                    load(pVar);
                    invoke(localPutVariable);
                    if (label == null)
                        label = l1;
                    if (label == null)
                        throw new NullPointerException();
                }
            }
            return label;
        } else
            return label();
    }

    /**
     * Generates bytecode for a destructured argument: the argument value is read
     * from the argument collection and unpacked into its target variables.
     *
     * @param cfargument The exprNode which corresponds to the destructured argument.
     * @param type
     * @return The Object for instruction object.
     */
    private Object complexArgumentDefStmt(ASTcfargument cfargument, String type) {
        Object label = null;
        Object paramVar = createLocal(VariableClass, cfargument.paramName);
        // the argument index follows the internal name prefix
        int functionCallParamIndex = Integer.valueOf(cfargument.paramName.toLowerCase()
                .replace("__cf_internal_sdref_", ""));
        // The raw Variable at that index is stored, and the label of that store is what this
        // method returns.
        load(argumentsParam);
        iconst(functionCallParamIndex);
        invoke(argumentGetVar);
        label = store(paramVar);

        ASTparameterDefinition paramDef = (ASTparameterDefinition) cfargument.jjtGetParent();
        // The stored Variable is reloaded, passed through getValueOfVar, and the result is written
        // back to the same local. That local is what the destructuring code unpacks.
        load(findLocal(cfargument.paramName));
        invoke(getValueOfVar);
        store(paramVar);
        
        // complexParams is indexed by paramIndex. An entry is either the destructuring node itself
        // or a script statement whose LVAL is one, and in the second case that statement's
        // assignment is emitted first.
        Object funcParam = paramDef.complexParams.get(cfargument.paramIndex);
        if(funcParam instanceof ASTDestructring) {
        	ASTObjectDestructuring deStructuringParams = (ASTObjectDestructuring) paramDef.complexParams
                    .get(cfargument.paramIndex);
            astDestructParamValidator.validateAndAddParam(deStructuringParams);
            deStructuringParams.handle(this, paramVar, false, 0, null);
        } else if(funcParam instanceof ASTcfscriptStatement) {
        	ASTcfscriptStatement cfscriptStatement = (ASTcfscriptStatement)funcParam;
        	assignStatement(cfscriptStatement.getExpression("LVAL"), cfscriptStatement.getNode("RVAL"));
        	ASTObjectDestructuring deStructuringParams = (ASTObjectDestructuring) cfscriptStatement.getExpression("LVAL");
            astDestructParamValidator.validateAndAddParam(deStructuringParams);
            deStructuringParams.handle(this, paramVar, false, 0, null);
        }
        return label;
    }
    
    /**
     * At most one validator exists per assembler, but its function name is reset on every call.
     */
    private void initializeASTDeStructParamValidator() {

        if(astDestructParamValidator == null){
            astDestructParamValidator = new ASTDestructParamValidator();
        }
        astDestructParamValidator.setFunctionName(function.functionName.image);
    }

    private Object argumentDefStmt(ASTcfargument cfargument, String type) {
        ExprNode defaultNode = cfargument.getAttrNode("default");
        ExprNode requiredNode = cfargument.getAttrNode("required");
        // A closure default is only looked for when there is no expression default. It is taken as
        // a function node, whose class is instantiated below.
        Object closure = null;
        if(defaultNode == null) {
            closure = cfargument.getNamedAttribute("default");
        }

        // A missing required attribute means false. Otherwise the compile-time string goes through
        // Cast._boolean.
        boolean required = requiredNode != null ? Cast._boolean(EvaluateEngine._String(requiredNode)) : false;

        Object label = null;
        if (defaultNode != null || closure != null) {
            // Default code is guarded by a conditional branch on the value that
            // arguments.get(index) returns. The branch target is set just past the default code
            // once that code is emitted.
            label = load(argumentsParam);
            iconst(cfargument.paramIndex);
            invoke(argumentGet);
            Object ifstart = ifacmpne(null, null);

            if (closure != null) {
                load(argumentsParam);
                aconst(cfargument.paramName);
                String funcClassName = tc.getClassName() + "$func" + ((ASTcffunction) closure).getCodeGenName();
                newinstance(funcClassName);
                invokespecial(funcClassName, "<init>");
                invokeVoid(argumentPut);
            }

            if (defaultNode != null) {
                if (defaultNode.getType() == null)
                    defaultNode.setType(ObjectClass);
                load(argumentsParam);
                aconst(cfargument.paramName);
                // For example, type="Numeric" with default="5" casts "5" to Object, pushes
                // "numeric" and stores the result of _typedDefault. Types outside the set, such as
                // "string", store the default as is.
                if (type != null && TYPED_ARGUMENT_TYPES.contains(
                        type.toLowerCase())) {
                    cast(defaultNode, ObjectClass);
                    aconst(type.toLowerCase());
                    invoke(typedArgumentDefault);
                } else {
                    cast(defaultNode, ObjectClass);
                }
                
                invokeVoid(argumentPut);
            }

            setTarget(ifstart, label());
        }

        // The Variable left on the stack by generateValidationCode is stored here under the
        // parameter name.
        Object paramVar = createLocal(VariableClass, cfargument.paramName);

        // Without default code the label is the validation's first instruction, so its errors
        // name this cfargument's line.
        if (label == null)
            label = label();

        generateValidationCode(required, type, cfargument);

        store(paramVar);

        ASTparameterDefinition paramDef = (ASTparameterDefinition) cfargument.jjtGetParent();

        // Records the argument name with the destructuring validator only when destructured
        // arguments share this parameter definition.
        if (paramDef.isContainsDestructArguments()) {
            astDestructParamValidator.setParamKeys(cfargument.paramName);
        }

        return label;
    }

    /**
     * Every branch leaves one Variable on the stack for the caller to store. A required argument
     * always goes through _validateRequiredArg, with a null validator for "any" or when there is
     * no type. An optional one with no type or type "any" is read unvalidated. Any other optional
     * type uses _validateArgWithValidator plus the isJava flag. For example, required "numeric"
     * pushes the receiver, "a", "numeric", the Variable and the factory's validator field.
     */
    private void generateValidationCode(boolean required, String type, ASTcfargument cfargument) {
        boolean isJava = isJavaFunction(cfargument);
		if (type != null) {
            if (required) {

                initArgumentCodeGen(type, cfargument);
                if (type.equalsIgnoreCase("any")) {
                    nullconst();
                    invoke(validateRequiredArg);
                } else {
                    // The factory maps the type to the name of one of its static fields. The field
                    // is loaded by reflection at compile time, and a null is pushed when there is
                    // no mapping.
                    String validator = CFTypeValidatorFactory.getValidatorString(type);
                    if (validator != null)
                        getstatic(getStaticField(CFTypeValidatorFactory.class, validator));
                    else {
                        nullconst();
                    }
                    invoke(validateRequiredArg);
                }
            } else {
                if (type.equalsIgnoreCase("any")) {
                    load(argumentsParam);
                    iconst(cfargument.paramIndex);
                    invoke(argumentGetVar);
                } else {
                    initArgumentCodeGen(type, cfargument);
                    String validator = CFTypeValidatorFactory.getValidatorString(type);
                    if (validator != null)
                        getstatic(getStaticField(CFTypeValidatorFactory.class, validator));
                    else {
                        nullconst();
                    }
                    zconst(isJava);
                    invoke(validateArgVarWithValidator);
                }
            }
        } else {
            if (required) {
                initArgumentCodeGen(type, cfargument);
                nullconst();
                invoke(validateRequiredArg);
            } else {
                load(argumentsParam);
                iconst(cfargument.paramIndex);
                invoke(argumentGetVar);
            }
        }
	}

	/**
	 * Goes from the cfargument to its parameter definition and then to that node's parent. It
	 * returns true only when that parent is a tag function whose literal type attribute's first
	 * token equals "java", ignoring case.
	 */
	private boolean isJavaFunction(ASTcfargument cfargument) {
		boolean isJava = false;
		if(cfargument != null && cfargument.jjtGetParent() != null){
    		Node functionNode = cfargument.jjtGetParent().jjtGetParent();
    		if(functionNode != null && functionNode instanceof ASTcffunction) {
    			ASTexprlist node = ((ASTcffunction) functionNode).attrList;
    			if(null != node) {
					List<Node> childs = node.getAllChildren();
					if(childs != null) {
						for(Node child : childs){
							if ( child instanceof ASTtagAttribute ){
					            ASTtagAttribute tagAtr = ((ASTtagAttribute)child);
					            String attrName = tagAtr.getName() ;
					            if ( ( attrName != null ) && attrName.equalsIgnoreCase("type")){
					                Node typeNode = tagAtr.getValueNode();
					                if(typeNode instanceof ASTliteral){
					                	ASTliteral literalNode = (ASTliteral) typeNode; 
					                	if(literalNode.tokens != null) {
						                	int index = 0;
						                	String stype = (String)literalNode.tokens.get(index);
						                	if(stype != null && stype.equalsIgnoreCase("java")) {
						                		isJava = true;
						                		break;
						                	}
						                }
					                }
					            }
					        }
						}
					}
    			}
    		}
    	}
		return isJava;
	}

    /**
     * Pushes the receiver, parameter name, type (null when absent) and the Variable at paramIndex.
     * The caller must then push the validator, and the isJava flag where needed, before invoking.
     */
    public void initArgumentCodeGen(String type, ASTcfargument cfargument) {
        load(functionVar);
        aconst(cfargument.paramName);
        aconst(type);
        load(argumentsParam);
        iconst(cfargument.paramIndex);
        invoke(argumentGetVar);
    }

    /**
     * getParamList returns the declared parameter names, or an empty array when there is no
     * parameter definition. getName returns the function name, and getMetaData returns a static
     * final field that the static initializer assigns.
     */
    private void functionMetaData() {
        String name = function.functionName.image;

        implementMethod(getParamList, new String[] {});

        ASTparameterDefinition astParamDef = function.getParameterdefinition();
        Object[] paramArray = (astParamDef == null) ? (new String[0])
                : (astParamDef.params.toArray());

        newarray(StringClass, paramArray);
        areturn();

        implementMethod(getName, new String[] {});
        aconst(name);
        areturn();

        // access flags 24: static final
        Object metaDataField = createField(ObjectClass, "metaData", 24);
        implementMethod(getMetaData, new String[] {});
        getstatic(metaDataField);
        areturn();
        ASTcffunction cffunction;

        // Only tag-style functions get getAccess and the ReturnType, Roles and Output getters.
        if (function instanceof ASTcffunction) {
            cffunction = (ASTcffunction) function;
            createAccessor(cffunction.attrMap);
            attrGetter(cffunction.attrMap, "ReturnType");
            attrGetter(cffunction.attrMap, "Roles");
            attrGetter(cffunction.attrMap, "Output");
        }

        // The emitter switches to the static initializer here and is restored to the saved method
        // at the end of this method.
        String oldMethod = setMethod("<clinit>");
        // Begin assembly :)
        newinstance(AttributeCollectionClass);

        // attrData is a flat list of alternating keys and values, starting with the function's
        // attributes. Name is added when there is no attribute list or the function is an
        // anonymous closure.
        ArrayList attrData = beginAttrMetadata(function.attrList);
        if (function.attrList == null || function.isAnonymousClosure()) {
            attrData.add("Name");
            attrData.add(name);
        }


        ASTparameterDefinition paramDef = function.getParameterdefinition();

        // The value for "Parameters" is an array holding one AttributeCollection per parameter.
        // When there are no cfargument children, each name gets only Name and Required "true", for
        // example params x and y give two collections.
        attrData.add("Parameters");

        ArrayList paramData = new ArrayList();

        boolean first = true;

        if (paramDef != null) {
            if (paramDef.children != null) {
                for (int i = 0; i < paramDef.children.length; i++) {
                    if (first)
                        first = false;
                    // Assumes every child of the parameter definition is a cfargument node, so any
                    // other child type fails the cast.
                    ASTcfargument cfargument = (ASTcfargument) paramDef.children[i];
                    paramData.add(new AttributeCollection(
                            cfargumentMetadata(cfargument).toArray()));
                }
            } else {
                int count = paramDef.params.size();
                for (int i = 0; i < count; i++) {
                    String paramName = paramDef.params.get(i).toString();
                    paramData.add(new AttributeCollection(new Object[] { "Name",
                            paramName, "Required", "true" }));
                }
            }
        }

        attrData.add(paramData.toArray());
        // The collected keys and values become an Object array constant. That array is the
        // constructor argument of the AttributeCollection created at the top of the initializer.
        newarray(ObjectClass, attrData.toArray());
        invokespecial(newAttributeCollection);
        putstatic(metaDataField);

        setMethod(oldMethod);

    }

    /**
     * Emits a public final getAccess only when the Access attribute is an expression node. Values
     * other than private, package or remote, including public, map to 0, and for example
     * access="Remote" returns 3.
     */
    private void createAccessor(FastHashtable attrMap) {
        Object attrValueObj = attrMap.get("Access");
        if (attrValueObj != null && attrValueObj instanceof ExprNode) {
            String value = EvaluateEngine._String((ExprNode) attrValueObj);
            // 0 public, 1 package, 2 private, 3 remote
            int accessor = 0;
            if (value.equalsIgnoreCase("private"))
                accessor = 2;
            else if (value.equalsIgnoreCase("package"))
                accessor = 1;
            else if (value.equalsIgnoreCase("remote"))
                accessor = 3;
            String methodName = "getAccess";
            // access flags 17: public final
            startMethod(methodName, new Class[] {}, new String[] {}, intClass, 17);
            setMethod(methodName);
            iconst(accessor);
            ireturn();
        }
    }

    /**
     * Returns alternating attribute names and compile-time values. A name with no node gets an
     * empty string, and an attribute that can't be evaluated at compile time gets the text
     * "[runtime expression]".
     */
    ArrayList cfargumentMetadata(ASTcfargument cfargument) {
        ArrayList argData = new ArrayList();

        Enumeration i = cfargument.getAttrNames();
        while (i.hasMoreElements()) {
            String name = (String) i.nextElement();
            argData.add(name);
            ExprNode expr = cfargument.getAttrNode(name);
            try {
                String value = "";
                if(expr != null)
                    value = EvaluateEngine._String(expr);
                argData.add(value);
            } catch (NeoException ex) {
                argData.add("[runtime expression]");
            }
        }

        return argData;
    }
    
	/**
	 * Returns null when the variable is neither truly static nor a static accessor (Name::x), so
	 * the caller falls back to its normal lookup.
	 */
	private Object getStaticVars(ASTsimpleVariableReference var) {
		boolean staticRes = var.isTruelyStatic() || var.isStaticAccessor();
		if (staticRes) {
			// The page pushed first is the receiver of the getter call, and resolveStatic pushes
			// the resolved Variable as its argument.
			Object label = load(pageVar);
			resolveStatic(var,null);
			if (var.isLeafReference) {
				callAutoscalarizeVar(var);
			} else {
				callAutoscalarizeVarNonLeafRef(var);
			}
			return label;
		}
		return null;
	} 
    /**
     * Both paths first try a static read. The symbol-table path then enforces the static-function
     * rule and defers to the superclass. The other path loads the page and the Variable local
     * named by the code-gen name and calls the matching getter.
     */
    Object get(ASTsimpleVariableReference var) {

        if (var.referenceNeedsSymTabSupport(this)) {

            Object staticVar = getStaticVars(var);
            if(staticVar != null)
                return staticVar;
            else
                checkNonStaticAccess(var);
            return super.get(var);
        } else {

            String varReference = var.getCodegenVariableName();
            Object label;
            Object staticVar = getStaticVars(var);
            if(staticVar != null)
                return staticVar;
            Object varLocal = findLocal(varReference);

            if (var.isLeafReference) {
                label = load(pageVar);

                load(varLocal);
                callAutoscalarizeVar(var);
            } else {
                label = load(pageVar);

                load(varLocal);
                callAutoscalarizeVarNonLeafRef(var);
            }

            return label;
        }
    }

	/**
	 * In a static function, a name other than a parameter, a var, LOCAL, ARGUMENTS, static or a
	 * literal's implicit variable that reaches symbol-table lookup fails compilation; a dotted
	 * name (x.k, local.x, a literal's members) counts by its first part.
	 */
	private void checkNonStaticAccess(ASTsimpleVariableReference var) {
		// Only the part before the first dot is checked, so "local.x" passes through LOCAL.
		// "foo.bar" in a static function, where foo is not a local reference, throws
		// UndefinedStaticVariableException at compile time.
		String head = var.getCodegenVariableName().split("\\.")[0];
		if(isStaticMethodVar(var) && !"LOCAL".equalsIgnoreCase(head) && !"static".equalsIgnoreCase(head)
				&& !var.getFunctionDef().isLocalReference(head) && !head.startsWith(SemanticAnalyzer.IMPLICIT_ARRAY_STRUCT_VAR))
			throw new UndefinedStaticVariableException(var.getCodegenVariableName(), "It must be a static or local/var scoped variable.");
	}

	/**
	 * Returns false only when the reference is neither a static accessor nor static. Otherwise it
	 * pushes the page, the static scope, and a key (a field or the name), then either declares the
	 * variable with its access modifier, for an assignment inside a function, or resolves it with
	 * the function object.
	 */
	private boolean resolveStatic(ASTsimpleVariableReference var, Object varField) {

        if(var.isStaticAccessor()) {
            resolveStaticAccessorVariable(var);
        } else {
            if (!var.isStatic())
                return false;

            load(pageVar);
            getstatic(findField(getStaticScopeVarName()));
            if(varField != null)
                getstatic(varField);
            else
                aconst(var.getCodegenVariableName());
            
            if (var.getFunctionDef() != null && var.isLval()) {
            	aconst(var.getAccessModifier());
            	invoke(_declareStaticVariable);
            } else {
            	if (this instanceof FunctionAssembler)
            		load(functionVar);
            	else
            		aconst(null);
            	invoke(_resolveStaticVariable);
            }
        }
        return true;
    }

	private void callAutoscalarizeVarNonLeafRef(ASTsimpleVariableReference var) {
		// A safe-navigation hook uses getVarSafe with true, and every other non-leaf reference
		// uses getVar.
		if (var.isSafePreHook()) {
		    zconst(true);
		    invoke(getVarSafe);
		} else {
		    invoke(getVar);
		}
	}

	/**
	 * Increment and decrement operands pass their operator code to getScalarVarIncrDecr. The
	 * whole-value reference uses getVarSafe with the safe flag, and other leaves pick
	 * _getScalarVar when safe and getScalarVar otherwise.
	 */
	private void callAutoscalarizeVar(ASTsimpleVariableReference var) {
		int incrDecrOp = isIncrDecrOperand(var);
		if (isIncrDecrOperand(var) != -1) {
		    iconst(incrDecrOp);
		    invoke(getScalarVarIncrDecr);
		} else if (var == wholeValue) {
			zconst(isSafeOperator || var.isSafePreHook());
			invoke(getVarSafe);
		} else {
			invoke(isSafeOperator || var.isSafePreHook() ? _getScalarVar : getScalarVar);
		}
	}

    private boolean checkLineNumber(ASTsimpleVariableReference var, boolean forAssignment) {
        boolean useSuper = false;
        ASTvariableDefinition origin = (ASTvariableDefinition) function.localVars.get(var.getCodegenVariableName());
        StatementNode target = (origin != null)?(StatementNode)origin.jjtGetParent():null;
        while (target != null && !(target instanceof ASTstart) && !(target instanceof FactoredNodeAggregation)) {
            if (target instanceof ASTfunctionDefinition) {
                if (var.getLine() > origin.getLine())
                    break;
                boolean notAfterOrigin = forAssignment
                        ? var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getStartToken().beginColumn
                        : var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getEndToken().endColumn;
                if (!notAfterOrigin)
                    break;
                useSuper = true;
                break;
            }
            if (target instanceof ASTcfscriptStatement || target instanceof ASTcfcase) {
                StatementNode endPoint = (StatementNode) (target.children != null ? target.children[target.jjtGetNumChildren() - 1] : target);
                if (var.getLine() > origin.getLine() && var.getLine() < endPoint.getEndToken().endLine)
                    break;
                boolean notAfterOrigin = forAssignment
                        ? var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getStartToken().beginColumn
                        : var.getLine() != origin.getLine() || var.getStartToken().beginColumn <= origin.getEndToken().endColumn;
                if (!notAfterOrigin)
                    break;
                if (var.getLine() == endPoint.getEndToken().endLine && var.getStartToken().beginColumn < endPoint.getEndToken().endColumn)
                    break;
                useSuper = true;
                break;
            }

            target = (StatementNode) target.jjtGetParent();
        }
        return useSuper;
    }

    /**
     * The returned method tells the caller what is on the stack. varMethod is returned whenever a
     * Variable has been pushed here, and the superclass decides when neither the static nor the
     * local path applies.
     */
    Method simpleref(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {

    	Node parentNode = ref.jjtGetParent();
    	// A parent structure or array reference forces symbol-table handling, even for names that
    	// would otherwise resolve to a local.
    	boolean needSymTabSupport = (parentNode instanceof ASTstructureReference) || (parentNode instanceof ASTarrayReference);
        if (ref.referenceNeedsSymTabSupport(this, needSymTabSupport)) {

        	if(ref.isStaticAccessor()) {
        		resolveStaticAccessorVariable(ref);
        		return varMethod;
        	}
            else if (ref.isTruelyStatic() && !ASTsimpleVariableReference.isBuiltinScopeName(ref.getCodegenVariableName())) {
                load(pageVar);
                getstatic(findField(getStaticScopeVarName()));
                aconst(ref.getCodegenVariableName());
                if (ref.getFunctionDef() != null && ref.isLval()) {
                	aconst(ref.getAccessModifier());
                	invoke(_declareStaticVariable);
                } else {
                	if (this instanceof FunctionAssembler)
                		load(functionVar);
                	else
                		aconst(null);
                	invoke(_resolveStaticVariable);
                }
                return varMethod;
            }
            else
            	checkNonStaticAccess(ref);
            return super.simpleref(ref, stringMethod, varMethod);
        } else {
        	
            Object local = findLocal(ref.getCodegenVariableName());
            load(local);
            return varMethod;
        }

    }

    /**
     * True when the enclosing function is static and the full code-gen name is not one of its
     * parameters.
     */
    private boolean isStaticMethodVar(ASTsimpleVariableReference ref) {
    	ASTfunctionDefinition def;
    	if((def = ref.getFunctionDef()) != null && def.isStatic() && !def.isParameter(ref.getCodegenVariableName())) 
    		return true;
    	return false;
	}

	/**
	 * Pushes the page, the accessor's reference part (Name in Name::x), the variable name and the
	 * function object, then calls the accessor resolver. The result is left on the stack.
	 */
	private void resolveStaticAccessorVariable(ASTsimpleVariableReference ref) {
		load(pageVar);
		aconst(ref.getAccessorReference());
		aconst(ref.getCodegenVariableName());
		if(this instanceof FunctionAssembler)
			load(functionVar);
		else
			aconst(null);
		invoke(_resolveStaticAccessorVariable);
 	}

	Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
    	// Assignment to LOCAL itself, i.e. reassignment of the complete LOCAL scope, is merged into the local scope
    	if ("LOCAL".equalsIgnoreCase(var.getCodegenVariableName()) && var.getFunctionDef() != null) {
    		Object label = load(pageVar);
            load(pageVar);
            aconst(var.getCodegenVariableName().toUpperCase());
            invoke(get);
            assembleExpr(rval);
            invokeVoid(mergeToLocal);
    		return label;
    	}

        // Non-static symbol-table names go to the superclass after the static-function check.
        // Static names, accessors and prologue-bound locals are handled below.
        if (var.referenceNeedsSymTabSupport(this, true) && !var.isStatic() && !var.isStaticAccessor()) {
          checkNonStaticAccess(var);
          return super.assignVar(var, rval);
        } else {
            Object varLocal = var.isStaticAccessor() ? null : findLocal(var.getCodegenVariableName());
            if (varLocal != null) {
                Object label = load(varLocal);
                Method methodToInvoke = generateSetVarCode(rval);
                invokeVoid(methodToInvoke);
                return label;
            } 
            // With no local, the static path resolves or declares the Variable and sets it. When
            // the name is neither local nor static, only a label is emitted.
            if(resolveStatic(var, null)) {
                invokeVoid(generateSetVarCode(rval));
            }
            return label();
        }
    }

    // Emit a call to a factored method
    protected Object factoredNode(FactoredNodeAggregation factor) {

        Object method = createFactoredMethod(factor);

        Object label = load(functionVar);
        load(tagParentVar(factor));
        load(outVar);
        load(pageVar);
        invokespecial(method);
        Object factorIf = ifacmpne(null, null);
        aconst(null);
        doReturn(factor);
        setTarget(factorIf, label());

        return label;
    }

    @Override
    protected Object createFactoredMethod(FactoredNodeAggregation factor) {
        String parentVarName = factor.getParentVar();

        Object method = startMethod(factor.callSite, new Class[] { TagClass,
                JspWriterClass, CFPageClass }, new String[] { parentVarName,
                "out", "parentPage" }, ObjectClass, ACC_PRIVATE);

        String oldMethod = setMethod(factor.callSite);

        Object oldValueVar = valueVar;
        Object oldParentVar = parentVar;
        Object oldOutVar = outVar;
        Object oldPageVar = pageVar;

        valueVar = createLocal(ObjectClass, "value");
        parentVar = findLocal(parentVarName);
        outVar = findLocal("out");
        pageVar = findLocal("parentPage");

        block(factor.children);

        // A block that completes normally returns the page object, and factoredNode's comparison
        // checks the call's result against that.
        load(pageVar);

        areturn();

        setMethod(oldMethod);
        valueVar = oldValueVar;
        parentVar = oldParentVar;
        outVar = oldOutVar;
        pageVar = oldPageVar;

        return method;
    }
    
    public ASTfunctionDefinition getFunction(){
        return this.function;
    }
}
