/*
 * Generates the bytecode for a compiled page or component class from its parsed tree and returns
 * the class bytes keyed by class name, together with the classes FunctionAssembler adds for each
 * function. assemble runs a fixed sequence: class header, then static-scope fields, then
 * per-variable fields bound in bindPageVariables, then the static block for components, then the
 * runPage body, then function registration, then the metaData collection. Code is emitted into
 * whichever method is current, switched with implementMethod or setMethod, so field initializers
 * from several steps accumulate in one <clinit>. Variable reads and writes are overridden so
 * top-level variables use generated fields and static variables go through the shared static scope
 * field.
 */
package coldfusion.compiler;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.ImplementationUtil;
import coldfusion.runtime.Variable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.bcel.generic.InstructionFactory;

/**
 * Adds page-level code generation to the statement assembler; the reflected Method and Field
 * constants below name the runtime hooks that the generated class overrides, calls or assigns.
 */
final class TemplateAssembler extends StmtAssembler {

	/**
	 * Looked up once when this class initializes; implementMethod later uses its signature for the
	 * page body.
	 */
	private static final Method runPage = getDeclaredMethod(CfJspPageClass, "runPage", new Class[] {});

	private static final Method registerUDFs = getDeclaredMethod(CfJspPageClass, "registerUDFs", new Class[] {});
	private static final Method registerUDF = getDeclaredMethod(CfJspPageClass, "registerUDF",
			new Class[] { StringClass, UDFMethodClass });

	private static final Method bindPageVariables = getDeclaredMethod(CfJspPageClass, "bindPageVariables",
			new Class[] { VariableScopeClass, LocalScopeClass });
	/**
	 * Called once per ordinary top-level variable; its result is stored in a private field of the
	 * same name so later reads skip a scope lookup.
	 */
	private static final Method bindPageVariable = getDeclaredMethod(CfJspPageClass, "bindPageVariable",
			new Class[] { StringClass, VariableScopeClass, LocalScopeClass });
	private static final Method bindFinalPageVariable = getDeclaredMethod(CfJspPageClass, "bindFinalPageVariable",
			new Class[] { StringClass, VariableScopeClass, LocalScopeClass });
	/**
	 * Invoked at the start of each static block run, so static variables are rebuilt from an empty
	 * scope.
	 */
	private static final Method clearStaticScope = getDeclaredMethod(StaticScopeClass, "clear", new Class[] {});
	private static final Method createImplicitVariable = getDeclaredMethod(CfJspPageClass, "createImplicitVariable",
			new Class[] { StringClass, VariableScopeClass });

	/**
	 * Set to false in <init> only for components whose top-level nodes all produce no runnable
	 * code.
	 */
	private static final Field hasPseudoConstructor = getInstanceField(CfJspPageClass, "hasPseudoConstructor");

	private static final Method getImplicitMethods = getDeclaredMethod(CfJspPageClass, "_getImplicitMethods",
			new Class[] {});

	private static final Method setImplicitMethods = getDeclaredMethod(CfJspPageClass, "_setImplicitMethods",
			new Class[] { MapClass });

	private static final Method runStaticBlock = getDeclaredMethod(CfComponentClass, "runStaticBlock", new Class[] {});

	private static final Method getStaticScope = getDeclaredMethod(CfComponentClass, "getStaticScope", new Class[] {});

	private static final Method registerStaticUDFs = getDeclaredMethod(CfJspPageClass, "registerStaticUDFs",
			new Class[] {});

	private static final Method createImplicitVariableInStaticScope = getDeclaredMethod(CfJspPageClass,
			"createImplicitVariable", new Class[] { StringClass, StaticScopeClass, booleanClass });

	/**
	 * Called after a non-static function is registered, passing the class's static scope field,
	 * whenever that field exists.
	 */
	private static final Method linkStaticScope = getDeclaredMethod(CfJspPageClass, "linkStaticScope",
			new Class[] { UDFMethodClass, StaticScopeClass });

	private static final Method registerUDFInScope = getDeclaredMethod(CfJspPageClass, "registerUDFinScope",
			new Class[] { StringClass, UDFMethodClass, LocalScopeClass });

	private static final Method reAssemble = getDeclaredMethod(CfComponentClass, "reAssemble", new Class[] {});

	private static final Method getPropertyDefault = getDeclaredMethod(CfComponentClass, "getPropertyDefault",
			new Class[] { StringClass });

	/**
	 * Returns a map from class name to bytes. Everything runs while holding compileLock because
	 * this.tc, pageVar and the other local-variable fields are shared assembler state that later
	 * steps read.
	 */
	Map assemble(ASTstart start, NeoTranslationContext tc) throws IOException {
		Map classes;
		synchronized (compileLock) {
			classes = new HashMap();
			this.tc = tc;
			String fileName = tc.getPageFile().getName();
			// Takes the last three characters, e.g. "Widget.cfc" gives "cfc"; names of three
			// characters or fewer give "", so isCFC is false.
			String fileExt = fileName.length() > 3 ? fileName.substring(fileName.length() - 3) : "";
			boolean isCFC = fileExt.equalsIgnoreCase("cfc");

			String className = tc.getClassName();
			long sourceModTime = tc.lastModified;
			String pagePath = coldfusion.tools.Compiler.removeAndGetBuildPathIfAdminPage(tc.getPagePath());
			// dump the file header, including the various import
			// declarations
			startClass(className, tc.getBaseClass(), new Class[] {}, pagePath);
			// now for the properties, top level page variables, and the
			// implicit
			// methods that we create on-the-fly
			if (start.parser.supportStatic()) {
				// Must precede the static block, function registration and variable access, which
				// all find the static scope field and the two flags with findField.
				declareStaticVars(isCFC);
			}
			declareVars();
			// Runs before the page body so the <init> assignment is in place whatever statements
			// follow.
			setConstructorFlagField(start);
			declareStatics();
			setSourceModified(sourceModTime);
			// now for the page code!
			// but don't try run me if i'm an interface!
			if (!start.parser.isInterface()) {
				// Only components with static support get a static block; runPage then gets a
				// guard that checks the same flag.
				boolean declareStatic = isCFC && start.parser.supportStatic();
				if (declareStatic) {
					declareStaticBlock(start);
				}
				Object label = assemblePage(start, declareStatic);
				// map the start of the page code to source line 1
				addLineNumber(label, 1);

			}
			// ok, now for the UDF's on the page
			assembleFunctions(classes, isCFC);
			// we'll cons up the metadata for the page
			dumpStartMetadata(start);
			// complete the codegen phase for the page code
			classes.put(className, getBytes());
		}
		return classes;
	}

	/**
	 * Emits runStaticBlock. At runtime it returns null at once if the block already finished or is
	 * already running. Otherwise it marks itself running, clears the static scope, sets up the
	 * same locals runPage uses, registers static UDFs, binds static variables, runs the top-level
	 * statements in static-processing mode, then sets isStaticInitialized and clears
	 * withinStaticBlock.
	 */
	private void declareStaticBlock(ASTstart start) {
		implementMethod(runStaticBlock, new String[] {});
		getstatic(findField("isStaticInitialized"));
		getstatic(findField("withinStaticBlock"));
		// ORs the two boolean flags; a zero result means neither is set and the body must run.
		ior();
		// The branch target is unknown yet and is patched two lines down to the start of the body.
		Object ifEq = ifeq(null);
		aconst(null);
		mreturn(runStaticBlock.getReturnType());
		setTarget(ifEq, label());
		aconst(true);
		putstatic(findField("withinStaticBlock"));
		getstatic(findField(getStaticScopeVarName()));
		invoke(clearStaticScope);
		// block() and the variable accessors read these fields, so they must point at this
		// method's locals before any statement is assembled.
		pageVar = findLocal("this");
		outVar = createLocal(JspWriterClass, "out");
		valueVar = createLocal(ObjectClass, "value");
		parentVar = createLocal(TagClass, "parent");
		load(pageVar);
		getfield(pageContext);
		invoke(getOut);
		store(outVar);
		load(pageVar);
		getfield(pageParent);
		store(parentVar);
		this.declareImports();
		pageVar = findLocal("this");
		load(pageVar);
		invoke(registerStaticUDFs);
		createStaticVariables(tc.getStaticVariables());
		try {
			tc.setStaticProcessing(true);
			// The same top-level children that runPage assembles are assembled here with static
			// processing on; if block throws, the flag is not reset and the exception is rethrown
			// unchanged.
			block(start.children);
			tc.setStaticProcessing(false);
		} catch (ParseException pex) {
			throw pex;
		}
		Object staticFlag = findField("isStaticInitialized");
		aconst(true);
		putstatic(staticFlag);
		aconst(false);
		putstatic(findField("withinStaticBlock"));
		aconst(null);
		mreturn(runStaticBlock.getReturnType());
	}

	/**
	 * For each name-to-Class entry in tc.getStaticObjects, adds a static final field and fills it
	 * in <clinit>. The emitted code calls <init> with no arguments, so each mapped Class needs a
	 * no-argument constructor.
	 */
	private void declareStatics() {
		Map statics = tc.getStaticObjects();
		if (!statics.isEmpty()) {
			setMethod("<clinit>");
			Iterator i = statics.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
				Class type = (Class) statics.get(key);
				// static final
				Object field = createField(type, key, 24);
				newinstance(type);
				invokespecial(type.getName(), "<init>");
				putstatic(field);
			}
		}
	}

	/**
	 * For components only, creates three private static fields in <clinit>: a new static scope,
	 * and isStaticInitialized and withinStaticBlock, both false.
	 */
	private void declareStaticVars(boolean isCFC) {
		if (!isCFC) {
			return;
		}
		setMethod("<clinit>");
		// private static
		Object staticField = createField(StaticScopeClass, getStaticScopeVarName(), 10);
		newinstance(StaticScopeClass);
		invokespecial(StaticScopeClass.getName(), "<init>");
		putstatic(staticField);
		Object initFlag = createField(booleanClass, "isStaticInitialized", 10);
		aconst(false);
		putstatic(initFlag);
		Object withinStatic = createField(booleanClass, "withinStaticBlock", 10);
		aconst(false);
		putstatic(withinStatic);
	}

	private void declareVars() {
		Map variables = tc.getVariables();
		Map finalvariables = tc.getFinalVariables();
		Map implicitVars = tc.getImplicitVariables();
		Map staticVars = tc.getStaticVariables();
		declareVars(variables, finalvariables, implicitVars, staticVars);
	}

	/**
	 * Emits bindPageVariables(varscope, locscope) only when at least one of the three maps is
	 * non-empty; static variables alone do not trigger it. The CfJspPage version is called first
	 * through invokespecial, so its binding runs before this page's fields are assigned. Ordinary,
	 * final and implicit variables are then bound in that order.
	 */
	private void declareVars(Map variables, Map finalVariables, Map implicitVariables, Map staticVars) {
		// don't even bother calling the initializer function if there aren't
		// any
		// variables to initialize or make implicit
		if ((variables != null && variables.size() > 0) || (implicitVariables != null && implicitVariables.size() > 0)
				|| (finalVariables != null && finalVariables.size() > 0)) {
			implementMethod(bindPageVariables, new String[] { "varscope", "locscope" });
			pageVar = findLocal("this");
			Object varscopeVar = findLocal("varscope");
			Object locscopeVar = findLocal("locscope");
			load(pageVar);
			load(varscopeVar);
			load(locscopeVar);
			invokespecial(bindPageVariables);
			createVariables(variables, varscopeVar, locscopeVar, false, staticVars);
			createFinalVariables(finalVariables, varscopeVar, locscopeVar, staticVars);
			createVariables(implicitVariables, varscopeVar, locscopeVar, true, staticVars);
			// complete the method
			vreturn();
		}
	}

	/**
	 * Skips any name whose upper-cased form is a key of staticVars, e.g. "count" when "COUNT" is
	 * static, because createStaticVariables gives those names static fields instead.
	 */
	private void createFinalVariables(Map variables, Object varscopeVar, Object locscopeVar, Map staticVars) {
		if (variables == null) {
			return;
		}
		Iterator iter = variables.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			if (staticVars.containsKey(name.toUpperCase())) {
				continue;
			}
			// private
			Object varField = createField(VariableClass, name, 2);
			// The first this is the target of putfield; the second is the receiver of
			// bindFinalPageVariable.
			load(pageVar);
			load(pageVar);
			aconst(name);
			load(varscopeVar);
			load(locscopeVar);
			invoke(bindFinalPageVariable);
			putfield(varField);
		}
	}

	/**
	 * Like createFinalVariables, but isImplicit selects createImplicitVariable, which takes the
	 * variables scope only, instead of bindPageVariable, which also takes the local scope.
	 */
	private void createVariables(Map variables, Object varscopeVar, Object locscopeVar, boolean isImplicit,
			Map staticVars) {
		if (variables == null) {
			return;
		}
		Iterator iter = variables.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			if (staticVars.containsKey(name.toUpperCase())) {
				continue;
			}
			Object varField = null;
			// private
			varField = createField(VariableClass, name, 2);
			// update page var
			load(pageVar);
			// this, push
			load(pageVar);
			// "samplevar", push
			aconst(name);
			// varpool, push
			load(varscopeVar);
			// Ordinary variables push the local scope as a third argument; implicit ones stop
			// after the variables scope.
			if (!isImplicit) {
				load(locscopeVar);
				invoke(bindPageVariable);
			} else {
				invoke(createImplicitVariable);
			}
			// this.var = bound variable
			putfield(varField);
		}
	}

	/**
	 * Runs inside runStaticBlock. Each value is a packed int that Variable and AccessModifier
	 * decode into implicit, final and access flags. Each name gets a private static Variable field
	 * filled either by the static createImplicitVariable overload or by bindStaticVariable.
	 */
	private void createStaticVariables(Map<String, Integer> staticVars) {
		if (staticVars == null) {
			return;
		}
		Iterator iter = staticVars.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			int val = staticVars.get(name);
			boolean isImplicit = Variable.isStaticImplicit(val);
			boolean isFinal = Variable.isStaticFinal(val);
			int modifier = AccessModifier.getModifier(val);
			Object varField = null;
			// private static
			varField = createField(VariableClass, name, 10);
			if (isImplicit) {
				load(pageVar);
				aconst(name);
				getstatic(findField(getStaticScopeVarName()));
				// Recomputes the implicit flag, which is always true on this branch.
				aconst(Variable.isStaticImplicit(staticVars.get(name)));
				invoke(createImplicitVariableInStaticScope);
				putstatic(varField);
			} else {
				load(pageVar);
				aconst(name);
				getstatic(findField(getStaticScopeVarName()));
				aconst(isFinal);
				aconst(modifier);
				invoke(bindStaticVariable);
				putstatic(varField);
			}
		}
	}

	/**
	 * Emits runPage. It sets up the out, value and parent locals, applies any page encoding, adds
	 * the imports, assembles every top-level statement, and returns null.
	 */
	private Object assemblePage(ASTstart start, boolean declareStatic) {
		// open the method
		implementMethod(runPage, new String[] {});
		// While the static block is executing, runPage returns null without running the page body.
		if (declareStatic) {
			getstatic(findField("withinStaticBlock"));
			Object ifEq = ifeq(null);
			aconst(null);
			mreturn(runPage.getReturnType());
			setTarget(ifEq, label());
		}
		// first...grab a reference to the 'out' JspWriter
		pageVar = findLocal("this");
		outVar = createLocal(JspWriterClass, "out");
		valueVar = createLocal(ObjectClass, "value");
		parentVar = createLocal(TagClass, "parent");
		Object label = load(pageVar);
		getfield(pageContext);
		invoke(getOut);
		store(outVar);
		load(pageVar);
		getfield(pageParent);
		store(parentVar);
		if (tc.getPageEncoding() != null) {
			label = load(pageVar);
			getfield(pageContext);
			aconst(tc.getPageEncoding());
			invokeVoid(setPageEncoding);
		}
		this.declareImports();

		// now we run the bytecodes of the page!
		try {
			block(start.children);
		} catch (ParseException pex) {
			// Parse errors raised deep in statement assembly may lack a file; the current page
			// file is attached before rethrowing.
			if (pex._getPageFile() == null) {
				pex._setPageFile(tc.getPageFile());
			}
			throw pex;
		}
		// return null
		aconst(null);
		mreturn(runPage.getReturnType());
		return label;
	}

	/**
	 * For files ending in ".cfc" in any case, such as "Foo.CFC", scans the top-level nodes. If
	 * every node id is 0, 24, 18 or 43334, which includes a null or empty child list, it emits
	 * hasPseudoConstructor = false into <init>. Otherwise nothing is emitted and the field is left
	 * untouched.
	 */
	private void setConstructorFlagField(ASTstart start) {
		String path = tc.getPageFile().getName();
		if (path.toLowerCase().endsWith(".cfc")) {
			boolean hasRunnableCode = false;
			Node[] children = start.children;
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					Node child = children[i];
					if (child.id != 0 && child.id != 24
							&& child.id != 18
							&& child.id != 43334) {
						hasRunnableCode = true;
						break;
					}
				}
			}
			// Set a flag on the template to indicate whether the pseudo
			// constructor code needs to be run
			if (!hasRunnableCode) {
				setMethod("<init>");
				loadInstruction(InstructionFactory.THIS);
				zconst(hasRunnableCode);
				putfield(hasPseudoConstructor);
			}
		}
	}

	/**
	 * Node ids 18, 24 and 43334 yield only a fresh label with no instructions; they are three of
	 * the ids setConstructorFlagField treats as not runnable.
	 */
	Object assembleStatement(Node node) {
		switch (node.id) {
		case 18:
		case 24:
		case 43334:
			// these nodes generate no code of their own
			return label();

		default:
			return super.assembleStatement(node);
		}
	}

	/**
	 * Merges UDFs and closures into one table; a closure under the same key as a UDF replaces it.
	 * registerUDFs receives the non-static functions and, with static support, registerStaticUDFs
	 * receives the static ones. Each function is compiled in exactly one of the two passes.
	 * Components with static support also get getStaticScope, which returns the static scope
	 * field, and reAssemble, which clears withinStaticBlock.
	 */
	void assembleFunctions(Map classes, boolean iscfc) throws IOException {
		java.util.Hashtable UDFAndClosureTable = new java.util.Hashtable();
		// Merge UDFs and closures into one table.
		UDFAndClosureTable.putAll(tc.getUdfTable());
		UDFAndClosureTable.putAll(tc.getClosureTable());
		Enumeration UDFs = UDFAndClosureTable.elements();

		if (UDFs.hasMoreElements()) {
			// hook all the UDF's into the page's registerUDFs method
			implementMethod(registerUDFs, new String[] {});
			// pageVar can still be null when no page body or variable binder was emitted, for
			// example for an interface.
			if (pageVar == null) {
				pageVar = findLocal("this");
			}
			registersMethods(classes, UDFs, false);
			// complete the method
			vreturn();
			if (tc.staticSupport()) {
				implementMethod(registerStaticUDFs, new String[] {});
				if (pageVar == null) {
					pageVar = findLocal("this");
				}
				// A fresh enumeration is needed because the first pass consumed UDFs.
				registersMethods(classes, UDFAndClosureTable.elements(), true);
				vreturn();
			}
		}
		if (iscfc && tc.staticSupport()) {
			implementMethod(getStaticScope, new String[] {});
			getstatic(findField(getStaticScopeVarName()));
			mreturn(getStaticScope.getReturnType());
			implementMethod(reAssemble, new String[] {});
			aconst(false);
			putstatic(findField("withinStaticBlock"));
			aconst(null);
			mreturn(reAssemble.getReturnType());
		}
	}

	/**
	 * Compiles each function whose static flag matches staticContext into its own class through
	 * FunctionAssembler, which adds its bytes to classes. Anonymous closures stop after
	 * compilation. Named closures get a public instance field holding a new closure object created
	 * in the current method. Other functions get a private static final field created once in
	 * <clinit>. Each is then registered under its upper-cased name.
	 */
	private void registersMethods(Map classes, Enumeration UDFs, boolean staticContext) throws IOException {
		while (UDFs.hasMoreElements()) { // each function definition
			ASTfunctionDefinition nextFunction = (ASTfunctionDefinition) UDFs.nextElement();
			if (nextFunction.isStatic() != staticContext) {
				continue;

			}
			FunctionAssembler assembler = new FunctionAssembler(tc, nextFunction);
			assembler.assemble(classes, nextFunction.parser.isInterface());

			if (nextFunction.isAnonymousClosure()) {
				// We need not register anonymous closure in template.
				continue;
			}

			Object udfField;
			if (nextFunction.isClosure()) {
				// store in pageClass
				load(pageVar);
				// public
				udfField = createField(ClosureClass, nextFunction.getUserName(), 1);
				newinstance(assembler.getClassName());
				invokespecial(assembler.getClassName(), "<init>");
				putfield(udfField);
			} else {
				// private static final
				udfField = createField(UDFMethodClass, nextFunction.getUserName(), 26);
				// setMethod returns the previous method, so the initializer goes into <clinit> and
				// emission then resumes in the registration method.
				String oldMethod = setMethod("<clinit>");
				newinstance(assembler.getClassName());
				invokespecial(assembler.getClassName(), "<init>");
				putstatic(udfField);
				// restore old method name
				setMethod(oldMethod);
			}

			// setup registry instructions
			// registerUDF(String, UDFMethod)
			String udfName = nextFunction.getUserName().toUpperCase();

			load(pageVar);
			aconst(udfName);
			if (nextFunction.isClosure()) {
				load(pageVar);
				getfield(udfField);
			} else {
				getstatic(udfField);
			}
			// Static functions go into the static scope through registerUDFinScope and skip the
			// linkStaticScope step below.
			if (nextFunction.isStatic()) {
				// registerUDFinScope(String, UDFMethod, LocalScope)
				getstatic(findField(getStaticScopeVarName()));
				invokeVoid(registerUDFInScope);
				continue;
			}
			invokeVoid(registerUDF);
			Object scopeField = findField(getStaticScopeVarName());
			// The field exists only for components built with static support, so pages skip the
			// link call.
			if (scopeField != null) {
				load(pageVar);
				if (nextFunction.isClosure()) {
					load(pageVar);
					getfield(udfField);
				} else {
					getstatic(udfField);
				}
				getstatic(scopeField);
				invokeVoid(linkStaticScope);
			}
		}

	}

	/**
	 * Creates a public static metaData field and a getMetaData method that returns it. In <clinit>
	 * it builds an AttributeCollection from an Object array of alternating keys and values: the
	 * sanitized top-level attributes, then Name for components, then Functions, Closures and
	 * Properties. It then adds getters for Extends, Output and Implements, and getPropertyDefault
	 * when needed.
	 */
	private void dumpStartMetadata(ASTstart start) {
		// public static final
		Object metaDataField = createField(ObjectClass, "metaData", 25);

		implementMethod(getMetaData, new String[] {});
		getstatic(metaDataField);
		areturn();
		String oldMethod = setMethod("<clinit>");
		// The new collection stays on the stack while the attribute array is built; the
		// constructor call after newarray consumes both.
		newinstance(AttributeCollectionClass);
		// we will duplicate the top level attr collection node, modifying as
		// necessary
		ArrayList attrData = beginAttrMetadata(start.attrList);
		sanitizeAttrDataForImplementations(attrData);
		String path = tc.getPageFile().getName();
		if (path.toLowerCase().endsWith(".cfc")) {
			// Strips the four-character extension, e.g. "Widget.cfc" gives Name "Widget".
			String name = path.substring(0, path.length() - 4);
			attrData.add("Name");
			attrData.add(name);
			checkForRecursiveDefinition(start, name);
			// addImplicitMethods switches the current method, so the next line returns to <clinit>
			// to finish the metadata.
			addImplicitMethods();
			// If we have more initializers, add them at clinit
			setMethod("<clinit>");
		}
		dumpFunctionListMetadata(attrData);
		dumpPropertyListMetadata(attrData);
		newarray(ObjectClass, attrData.toArray());
		invokespecial(newAttributeCollection);
		putstatic(metaDataField);
		setMethod(oldMethod);
		// in the case of extends/output/implements attributes, repeat for
		// getters
		attrGetter(start.attrMap, "Extends");
		attrGetter(start.attrMap, "Output");
		// CFClass: Add getImplements as well like the "Extends/Output/..." above
		attrGetter(start.attrMap, "Implements");
		// handle default expressions for properties
		dumpDefaultExpressions();
	}

	/**
	 * Keeps only the CFC implementations as the value of implements and extends attributes.
	 * Non-CFC implementations are moved to an entry whose key is "other" followed by the
	 * original key; an entry with no implementations at all is removed.
	 */
	private void sanitizeAttrDataForImplementations(ArrayList attrData) {
		// attrData holds key-value pairs, so the loop steps by two. Extra "other" entries collect
		// in this map and are appended after the loop, so the list does not grow while it is
		// scanned; HashMap leaves their order unspecified.
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < attrData.size(); i += 2) {
			if (attrData.get(i).equals("implements") ||
					attrData.get(i).equals("extends")) {
				Map<String, List<String>> implementations = ImplementationUtil.extractOtherImplementations(attrData.get(i + 1).toString(), true);
				List<String> cfcImpls = implementations.get("cfc");
				String cfcImplementation = String.join(",", implementations.get("cfc"));
				String otherImplementation = String.join(",", implementations.entrySet().stream()
						.filter(e -> !e.getKey().equals("cfc"))
						.map(Map.Entry::getValue)
						.flatMap(Collection::stream)
						.collect(Collectors.toList()));
				// Example: if extraction yields cfc ["IFoo"] and one other kind ["X"], the value
				// becomes "IFoo" and "otherimplements" with value "X" is appended later.
				if (cfcImplementation.isEmpty() && cfcImpls.isEmpty()) {
					if (otherImplementation.isEmpty()) {
						// nothing to keep, we remove the entire entry
						attrData.remove(i + 1);
						attrData.remove(i);
						// Backs up one pair so the next iteration examines the pair that shifted
						// into index i.
						i -= 2;
					} else {
						// no CFC-based implementations, so the key becomes "other" + key
						attrData.set(i, "other" + attrData.get(i));
						attrData.set(i + 1, otherImplementation);
					}
				} else {
					// We set the implementation in the key to make sure this only has the CFC-based implementation
					attrData.set(i + 1, cfcImplementation);
					// Lastly, we make sure we add the otherImplementation back in
					if (!otherImplementation.isEmpty()) {
						map.put("other" + attrData.get(i), otherImplementation);
					}
				}
			}
		}
		for (String key : map.keySet()) {
			attrData.add(key);
			attrData.add(map.get(key));
		}
	}

	/**
	 * Adds a private static map with a setter, _setImplicitMethods, that stores its argument and a
	 * getter, _getImplicitMethods, that returns it; the map is therefore shared by every instance
	 * of the generated class.
	 */
	private void addImplicitMethods() {
		// private static
		Object implicitField = createField(MapClass, "_implicitMethods", 10);
		implementMethod(setImplicitMethods, new String[] { "implicitMethods" });
		Object methodsVar = findLocal("implicitMethods");
		load(methodsVar);
		putstatic(implicitField);
		vreturn();

		implementMethod(getImplicitMethods, new String[] {});
		getstatic(implicitField);
		areturn();
	}

	/**
	 * Compares the first token of the Extends literal with the file's base name, ignoring case, so
	 * "Foo.cfc" extending "foo" throws; a dotted name such as "pkg.Foo" does not match "Foo".
	 */
	private void checkForRecursiveDefinition(ASTstart start, String name) {
		ASTliteral extendLiteral = (ASTliteral) start.attrMap.get("Extends");
		if (extendLiteral != null) {
			String extendedCFCName = (String) extendLiteral.tokens.get(0);
			if (name.equalsIgnoreCase(extendedCFCName)) {
				throw new RecursiveDefinitionException(name);
			}
		}
	}

	/**
	 * Always adds a Functions entry, with an empty array when there are no UDFs. Each element
	 * references the static metaData field of the class named page class + "$func" + the
	 * function's code-gen name. A Closures entry is added only when at least one named closure
	 * exists.
	 */
	private void dumpFunctionListMetadata(ArrayList attrData) {
		Hashtable udfTable = tc.getUdfTable();
		Enumeration i = udfTable.elements();
		if (i.hasMoreElements()) {
			attrData.add("Functions");
			ArrayList functionData = new ArrayList();
			while (i.hasMoreElements()) {
				ASTfunctionDefinition function = (ASTfunctionDefinition) i.nextElement();
				String className = tc.getClassName() + "$func" + function.getCodeGenName();
				StaticFieldReference ref = new StaticFieldReference(className, "metaData");
				ref.setType(ObjectClass);
				ref.setStartToken(function.getStartToken());
				functionData.add(ref);
			}
			attrData.add(functionData.toArray());
		}

		else {
			attrData.add("Functions");
			ArrayList functionData = new ArrayList();
			attrData.add(functionData.toArray());
		}

		Hashtable closureTable = tc.getClosureTable();
		Enumeration closureEnum = closureTable.elements();
		if (closureEnum.hasMoreElements()) {
			ArrayList closureData = new ArrayList();
			while (closureEnum.hasMoreElements()) {
				ASTfunctionDefinition closure = (ASTfunctionDefinition) closureEnum.nextElement();
				if (closure.isAnonymousClosure()) {
					// We won't add anonymous closure in metaData.
					continue;
				}
				String className = tc.getClassName() + "$func" + closure.getCodeGenName();
				StaticFieldReference ref = new StaticFieldReference(className, "metaData");
				ref.setType(ObjectClass);
				ref.setStartToken(closure.getStartToken());
				closureData.add(ref);
			}
			if (closureData.size() > 0) {
				attrData.add("Closures");
				attrData.add(closureData.toArray());
			}
		}
	}

	/**
	 * A Properties entry is always added, empty when the component declares no properties.
	 */
	private void dumpPropertyListMetadata(ArrayList attrData) {
		Map propertyTable = tc.getPropertyTable();
		Iterator i = propertyTable.values().iterator();
		if (i.hasNext()) {
			attrData.add("Properties");
			ArrayList propertyList = new ArrayList();
			while (i.hasNext()) {
				ASTcfproperty property = (ASTcfproperty) i.next();
				propertyList.add(propertyMetadata(property));
			}
			attrData.add(propertyList.toArray());
		}

		else {
			attrData.add("Properties");
			ArrayList propertyList = new ArrayList();
			attrData.add(propertyList.toArray());
		}

	}

	/**
	 * Emits getPropertyDefault(name) only if some property has a dynamic default. The name is
	 * mapped through a static switch table to a case number, and a tableswitch jumps to code that
	 * evaluates that property's default and returns it. Case numbers follow iteration order among
	 * dynamic properties: for a (static default), b and c (dynamic), b gets 0 and c gets 1. The
	 * end label goes to patchCases as the target outside those cases, where null is returned.
	 */
	private void dumpDefaultExpressions() {
		Iterator propertyiterator = tc.getPropertyTable().values().iterator();
		boolean hasDynamicDefault = false;
		while (propertyiterator.hasNext()) {
			if (((ASTcfproperty) propertyiterator.next()).hasDynamicDefaultExpr()) {
				hasDynamicDefault = true;
				break;
			}
		}
		if (!hasDynamicDefault) {
			return;
		}
		implementMethod(getPropertyDefault, new String[] { "name" });
		// private static final
		Object lookupTableField = createField(FastHashtableClass, "_cf_propertyMap$internal", 26);
		getstatic(lookupTableField);
		Object name = findLocal("name");
		load(name);
		invoke(caseValue);
		Object sw = tableswitch();
		// dummy holder for switch case labels
		final ASTcfproperty dummyProp = new ASTcfproperty(24);
		// A lambda cannot reassign a local counter, so the counter is kept in an AtomicInteger.
		AtomicInteger j = new AtomicInteger(0);
		final Map<String, Integer> propMap = new HashMap<String, Integer>();
		tc.getPropertyTable().entrySet().forEach(entry -> {
			ASTcfproperty property = (ASTcfproperty) ((Map.Entry) entry).getValue();
			// only add to switch statement if we have dynamic default value
			if (property.hasDynamicDefaultExpr()) {
				int caseVal = j.getAndIncrement();
				dummyProp.addCaseLabel(label(), caseVal);
				propMap.put((String) ((Map.Entry) entry).getKey(), caseVal);
				ExprNode valueNode = property.getAttrNode("default");
				Node stmt = property.getNamedAttribute("DEFAULT_EXPRESSION_STMT");
				if (stmt != null) {
					// The statement runs before the value expression so its output is produced
					// before the default is returned.
					assembleStatement(stmt); // for output from stmt
				}
				assembleExpr(valueNode);
				areturn();
			}
		});
		// default
		Object end = label();
		patchCases(dummyProp, sw, end);
		// put the lookup table in <clinit>
		String oldMethod = setMethod("<clinit>");
		newinstance(SwitchTableClass);
		invokespecial(newSwitchTable);
		propMap.entrySet().forEach(e -> {
			aconst(e.getKey());
			aconst(e.getValue());
			invoke(addStringCase);
		});
		putstatic(lookupTableField);
		setMethod(oldMethod);
		aconst(null);
		mreturn(getPropertyDefault.getReturnType());
	}

	/**
	 * An odd list length means a key without a value, as in <cfproperty name="test" false />,
	 * which is rejected instead of building a malformed collection.
	 */
	private AttributeCollection propertyMetadata(ASTcfproperty cfproperty) {
		ArrayList propertyData = beginAttrMetadata(cfproperty.attrList, cfproperty);
		if (propertyData.size() % 2 != 0) {
			// for Property metadata data, size needs to be a multiple of 2.
			// This extra check is needed for covering <cfproperty>, where the
			// 2nd parameter is treated as a comment line, and the rest are
			// ignored. e.g. <cfproperty name="test" false />
			throw new PropertyExpressionException();
		} else {
			return new AttributeCollection(propertyData.toArray());
		}
	}

	/**
	 * Static or static-accessor references resolve through the static scope, by field when one
	 * exists and otherwise by name. Non-static references that need symbol-table support go to the
	 * superclass. A non-leaf operand of increment or decrement is rejected. Otherwise the page's
	 * own Variable field is read, or the superclass handles names without a field.
	 */
	Object get(ASTsimpleVariableReference var) {
		if (var.isStatic() || var.isStaticAccessor()) {
			Object varField = var.referenceNeedsSymTabSupport(this) ? null
					: findField(var.getCodegenVariableName());
			return loadPageResolveStaticAndAutoscalarize(var, varField);
		}
		final boolean builtinScopeName = var.referenceNeedsSymTabSupport(this);
		if (builtinScopeName) {
			return super.get(var);
		}
		if (!var.isLeafReference && isIncrDecrOperand(var) != -1) {
			throw new OperationNotSupportedException(var.getStartToken());
		}
		String fieldName = var.getCodegenVariableName();
		Object varField = findField(fieldName);
		// not a top level AST variable that we have created
		if (varField == null) {
			return super.get(var);
		}
		// it is a top level variable that we made
		return loadPageResolveStaticAndAutoscalarize(var, varField);
	}

	/**
	 * Pushes this as the receiver of the final getter, then the Variable from either resolveStatic
	 * or the instance field, then calls the getter suited to the reference. Returns the label of
	 * the first instruction.
	 */
	private Object loadPageResolveStaticAndAutoscalarize(ASTsimpleVariableReference var, Object varField) {
		Object label = load(pageVar);
		if (!resolveStatic(var, varField)) {
			if (varField == null) {
				throw new IllegalStateException("varField must not be null when resolveStatic returns false for "
						+ var.getCodegenVariableName());
			}
			load(pageVar);
			getfield(varField);
		}
		if (var.isLeafReference) {
			callAutoscalarizeVar(var);
		} else {
			callAutoscalarizeVarNonLeafRef(var);
		}
		return label;
	}

	/**
	 * Returns false for non-static references, leaving the caller to load the field. For static
	 * ones it pushes this, the static scope, then either the static Variable field or the name.
	 * Assignments inside a function declare the variable with its access modifier; everything else
	 * resolves it, passing null.
	 */
	private boolean resolveStatic(ASTsimpleVariableReference var, Object varField) {
		if (var.isStaticAccessor()) {
			resolveStaticAccessorVariable(var);
		} else if (var.isStatic()) {
			load(pageVar);
			getstatic(findField(getStaticScopeVarName()));
			if (varField != null) {
				getstatic(varField);
			} else {
				aconst(var.getCodegenVariableName());
			}
			if (var.getFunctionDef() != null && var.isLval()) {
				// variables assigned inside a function are declared in the
				// static scope
				aconst(var.getAccessModifier());
				invoke(_declareStaticVariable);
			} else {
				aconst(null);
				invoke(_resolveStaticVariable);
			}
		} else {
			return false;
		}
		return true;
	}

	private void callAutoscalarizeVarNonLeafRef(ASTsimpleVariableReference var) {
		if (var.isSafePreHook()) {
			zconst(true);
			invoke(getVarSafe); // getVar(Object, Object, boolean)
		} else {
			invoke(getVar); // getVar(Object, Object)
		}
	}

	/**
	 * Increment or decrement operands pass the operator code to getScalarVarIncrDecr. The
	 * whole-value reference uses getVarSafe with the safe flag. Otherwise _getScalarVar is chosen
	 * under safe navigation and getScalarVar in all other cases.
	 */
	private void callAutoscalarizeVar(ASTsimpleVariableReference var) {
		final int incrDecrOp = isIncrDecrOperand(var);
		if (incrDecrOp != -1) {
			iconst(incrDecrOp);
			invoke(getScalarVarIncrDecr);
		} else if (var == wholeValue) {
			zconst(isSafeOperator || var.isSafePreHook());
			invoke(getVarSafe);
		} else {
			invoke(isSafeOperator || var.isSafePreHook() ? _getScalarVar : getScalarVar);
		}
	}

	/**
	 * Pushes the target of a simple reference and returns the method the caller should invoke on
	 * it. References that need symbol-table support are resolved by name: static accessors and
	 * static non-builtin names through the static scope, the rest by the superclass. Page
	 * variables push their static field, or this followed by the instance field.
	 */
	Method simpleref(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {
		// we need literals for directly accessing the
		// scopes, but not for everything else.
		boolean builtinScopeName = ref.referenceNeedsSymTabSupport(this);
		if (builtinScopeName) {
			if (ref.isStaticAccessor()) {
				resolveStaticAccessorVariable(ref);
				return varMethod;
			} else if (ref.isStatic() && !ASTsimpleVariableReference.isBuiltinScopeName(ref.getCodegenVariableName())) {
				load(pageVar);
				getstatic(findField(getStaticScopeVarName()));
				aconst(ref.getCodegenVariableName());
				if (ref.getFunctionDef() != null && ref.isLval()) {
					// variables assigned inside a function are declared in the
					// static scope
					aconst(ref.getAccessModifier());
					invoke(_declareStaticVariable);
				} else {
					aconst(null);
					invoke(_resolveStaticVariable);
				}
				return varMethod;
			} else {
				return super.simpleref(ref, stringMethod, varMethod);
			}
		}
		String fieldName = ref.getCodegenVariableName();
		Object field = findField(fieldName);
		if (ref.isStaticAccessor()) {
			resolveStaticAccessorVariable(ref);
		} else if (ref.isStatic()) {
			getstatic(field);
		} else {
			load(pageVar); // ^ page/actor
			getfield(field); // ^ var
		} // it is a top level variable that we made

		return varMethod;
	}

	/**
	 * Pushes this, the accessor reference, the variable name and null, then calls
	 * _resolveStaticAccessorVariable; returns the label of the first instruction.
	 */
	private Object resolveStaticAccessorVariable(final ASTsimpleVariableReference ref) {
		Object label = load(pageVar);
		aconst(ref.getAccessorReference());
		aconst(ref.getCodegenVariableName());
		aconst(null);
		invoke(_resolveStaticAccessorVariable);
		return label;
	}

	/**
	 * Pushes the target Variable, then chooses how the value is stored: array-producing calls are
	 * cast and stored with setArrayVar, set-producing calls with setSetVar, and everything else
	 * uses the setter that generateSetVarCode returns after emitting the value.
	 */
	Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
		boolean isStatic = var.isStatic();
		// if statics are supported, "static" may not be used as a variable identifier
		if (tc.staticSupport() && var.getCodegenVariableName().equalsIgnoreCase("static")){
			throw new CFMLParserBase.StaticKeywordAssignmentException(var.getStartToken());
		}
		boolean builtinScopeName = var.referenceNeedsSymTabSupport(this);
		if (builtinScopeName) {
			return super.assignVar(var, rval);
		}
		Object varField = findField(var.getCodegenVariableName());
		Object label = null;
		if (var.isStaticAccessor()) {
			label = resolveStaticAccessorVariable(var);
		} else if (!isStatic) {
			label = load(pageVar);
			getfield(varField);
		} else {
			label = getstatic(varField);
		}
		if (isCFArrayConstructor(rval)) {
			cast(rval, CFArrayClass);
			invokeVoid(setArrayVar);
		} else if (isCFSetConstructor(rval)) {
			cast(rval, CFSetClass);
			invokeVoid(setSetVar);
		} else {
			final Method methodToInvoke = generateSetVarCode(rval);
			invokeVoid(methodToInvoke);
		}
		return label;
	}

	private boolean isCFArrayConstructor(ExprNode rval) {
		return isCFCollectionConstructor(rval, cfArrayMethods);
	}

	private boolean isCFSetConstructor(ExprNode rval) {
		return isCFCollectionConstructor(rval, cfSetMethods);
	}

	/**
	 * Matches only an operator node whose first child is a runtime call; the function name is
	 * lower-cased first, so ArrayNew(1) matches "arraynew".
	 */
	private boolean isCFCollectionConstructor(ExprNode rval, Set constructorMethods) {
		if (rval instanceof ASToperator) {
			Node[] nodes = ((ASToperator) rval).children;
			if (nodes != null && nodes.length > 0) {
				Node node = nodes[0];
				if (node instanceof ASTruntimeCall) {
					ASTfuncparams funcParam = ((ASTruntimeCall) node).arguments;
					String functionName = funcParam.getFunctionName();
					if (functionName != null) {
						functionName = functionName.toLowerCase();
						return constructorMethods.contains(functionName);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Entries are lower-case because callers lower-case the function name before the lookup.
	 */
	private static final Set cfArrayMethods = new HashSet();

	private static final Set cfSetMethods = new HashSet();
	static {
		cfArrayMethods.add("arraynew");
		cfArrayMethods.add("listtoarray");
		cfArrayMethods.add("structfindkey");
		cfSetMethods.add("setnew");
		cfSetMethods.add("setnewordered");
		cfArrayMethods.add("structfindvalue");
		cfArrayMethods.add("structkeyarray");
		cfArrayMethods.add("structsort");
	}

	/**
	 * Thrown by propertyMetadata when a property's attribute list has an odd number of entries.
	 */
	public static class PropertyExpressionException extends ParseException {

		public PropertyExpressionException() {
			super();
		}
	}
}
