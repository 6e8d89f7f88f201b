/*
 * Binds a function call in the syntax tree, at compile time, to a Java Method of the page base
 * class, or of CFPage when no translation context can be had. Constructors build the name token
 * from a template token, and setArguments attaches the ASTfuncparams node, which then carries the
 * chosen Method, the variadic flag and the call's type. setMethod picks a variadic, typed, async
 * or plain lookup, and findAndSetApproximateMethod serves named-argument calls; the typed, async
 * and plain paths end in findMethod, which reads the per-class table from ExprNode.getMethodMap
 * keyed by parameter count plus name. Several paths add argument nodes the page never wrote, such
 * as a type literal, an errorhandler flag or null placeholders. So the count findMethod sees can
 * exceed the count in the source.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFPage;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ASTruntimeCall extends VariableReference implements cfml40TreeConstants {

    /**
     * Read once at class load from the system property coldfusion.compiler.udf.precedence, false
     * unless set to "true" in any case; isBuiltin uses it to decide whether a user-defined
     * function of the same name wins over a builtin.
     */
    static final boolean UDF_SHADOWS_BIF = Boolean.parseBoolean(System.getProperty("coldfusion.compiler.udf.precedence", "false"));

    /**
     * getVariadicMethod maps each of these four names, matched case-insensitively, to the declared
     * method named by its *_VARIADIC partner below: a String[] parameter for the two evaluate
     * forms, and Object[] for the array forms.
     */
    public static final String ARRAYPUSH = "ArrayPush";
    public static final String ARRAYUNSHIFT = "ArrayUnshift";
    public static final String PRECISIONEVALUATE = "PrecisionEvaluate";
    public static final String EVALUATE = "Evaluate";
    public static final String ARRAYPUSH_VARIADIC = "arrayPushVariadic";
    public static final String ARRAYUNSHIFT_VARIADIC = "arrayUnshiftVariadic";
    public static final String PRECISION_EVALUATE_VARIADIC = "precisionEvaluateVariadic";
    public static final String EVALUATE_VARIADIC = "evaluateVariadic";

    public static final String CREATEOBJECTINTERNAL = "_createobject";
    public static final String CREATEOBJECT = "createobject";

    /**
     * ExprNode.getMethodMap stores this name with an empty-string marker rather than a Method, so
     * isBuiltin sees it as known while findMethod throws MethodNotFoundException for it.
     */
    public static final String ISNULL = "isNull";

    private boolean isSafePreHook = false;
    private boolean isSafePostHook = false;

    /**
     * Must be set through setArguments before any lookup, because setMethod, getMethod and
     * findAndSetApproximateMethod read its parameter count without a null check.
     */
    ASTfuncparams arguments;

    private boolean isSimpleReference = false;

    private boolean newOperator = false;

    private ExprNode newArgumentCfc;

    private boolean isNamedParameterFunctionCall = false;

    /**
     * Set only by the single-argument constructor, which also turns on associative-array notation
     * and leaves nameToken null.
     */
    private ExprNode funcName;

    public ExprNode getFuncName() {
        return funcName;
    }

    public void setFuncName(ExprNode funcName) {
        this.funcName = funcName;
    }

    public boolean isAssociativeArrayNotation() {
        return isAssociativeArrayNotation;
    }

    public void setAssociativeArrayNotation(boolean associativeArrayNotation) {
        isAssociativeArrayNotation = associativeArrayNotation;
    }

    /**
     * When true, accept skips both this node and its arguments.
     */
    private boolean isAssociativeArrayNotation = false;

    /**
     * When true, isBuiltin returns true before any other check.
     */
    private boolean isImplicitInitializerNode = false;
    String parameterShadow[];
    /**
     * Its image is the function name that lookups use and that error messages report; the typed
     * getMethod may rewrite it in place.
     */
    Token nameToken;

    public void setImplicitInitializerNode(boolean implicitInitializerNode) {
        isImplicitInitializerNode = implicitInitializerNode;
    }

    /**
     * Leaves arguments unset, so the caller must call setArguments before any lookup.
     */
    ASTruntimeCall(String functionName, Token startToken) {
        super(10001);

        this.isLeafReference = false;

        synthesizeFunctionName(startToken, functionName);
    }

    /**
     * nameToken stays null here, so getFunctionName, isBuiltin and every lookup need a node built
     * by one of the other constructors.
     */
    ASTruntimeCall (ExprNode funcName){
        super(10001);
        this.funcName = funcName;
        this.isAssociativeArrayNotation = true;
    }

    /**
     * Synthesizes a call positioned at the parent's start token and resolves it at once through
     * setMethod, so a name that the base class cannot resolve throws here. Each argument goes to
     * its own index, which keeps the order of args.
     */
    ASTruntimeCall(Node parent, String functionName, Node[] args)
    {
        super(10001);
        this.setSimpleReference(true);
        jjtSetParent(parent);
        setParser(parent.parser);
        synthesizeFunctionName(parent.getStartToken(), functionName);
        ASTfuncparams newArgs = new ASTfuncparams(28);
        for(int i = args.length - 1; i >= 0; i--)
            newArgs.jjtAddChild(args[i], i);

        this.setArguments(newArgs);
        this.setMethod();
    }

    /**
     * Uses the given Method directly and skips the lookup by name; the type is read from arguments
     * only after the method is set on them.
     */
    ASTruntimeCall(Node parent, java.lang.reflect.Method method, Node[] args)
    {
        super(10001);
        this.setSimpleReference(true);
        jjtSetParent(parent);
        setParser(parent.parser);
        synthesizeFunctionName(parent.getStartToken(), method.getName());
        ASTfuncparams newArgs = new ASTfuncparams(28);

        for(int i = args.length - 1; i >= 0; i--)
        {
            newArgs.jjtAddChild(args[i], i);
        }
        this.setArguments(newArgs);
        this.arguments.setMethod(method);
        this.arguments.setVariadic(false);
        setType(this.arguments.getType());
    }

    public boolean isSafePreHook() {
        return isSafePreHook;
    }

    public void setSafePreHook(boolean isSafePreHook) {
        this.isSafePreHook = isSafePreHook;
    }

    public boolean isSafePostHook() {
        return isSafePostHook;
    }

    public void setSafePostHook(boolean isSafePostHook) {
        this.isSafePostHook = isSafePostHook;
    }

    /**
     * Exceptions from the lookups take this token as their start token, so errors point at the
     * template token's place in the source.
     */
    private void synthesizeFunctionName(Token templateToken, String functionName)
    {
        nameToken = TokenUtil.copyToken(templateToken);
        nameToken.image = functionName;
    }

    public void setArguments(ASTfuncparams args)
    {
        // The name is pushed to the params node only here, so a later setFunctionName does not
        // reach the arguments.
        setNamedAttribute("arguments", args);
        arguments = args;
        if (getNameToken() != null) {
            this.arguments.setFunctionName(getNameToken().image);
        }
    }

    public ASTfuncparams getArguments()
    {
        return arguments;
    }

    /**
     * Does nothing for zero named arguments. Three or more throw a mismatch that expects "2", and
     * a named errorHandler in any case is refused. Otherwise an "errorhandler" entry is added
     * holding a Boolean literal that tells whether an enclosing call is named error. The same
     * literal is appended as the next positional child.
     */
    void sanitizeRunAsyncForNamedParamCall(Map<String, Node> functionArgsMap) {
        int count = functionArgsMap.size();
        if (count>0) {
            if (count >= 3) {
                throw new MethodArgumentMismatchException(getNameToken().image, "2", count);
            } else {
                for (String paramName: functionArgsMap.keySet()) {
                    if (paramName.equalsIgnoreCase("errorHandler")) {
                        throw new RunAsyncNamedParameterValidationException(getNameToken().image, paramName);
                    }
                }
            }
            // Never null here, because the caller checked that the name is RunAsync.
            Boolean hasErrorHandler = checkForCustomErrorMethodInAsyncChain();
            ASTliteral hasCustomErrorhandlerLiteral = new ASTliteral(hasErrorHandler);
            functionArgsMap.put("errorhandler", hasCustomErrorhandlerLiteral);
            int paramCount = this.arguments.getParamCount();
            arguments.jjtAddChild(hasCustomErrorhandlerLiteral, paramCount);
        }    
    }

    void handleSpecialsForNamedParamCall(Map<String, Node> functionArgsMap) {
        Token nameToken = getNameToken();
        if (nameToken != null && nameToken.image.equalsIgnoreCase("RunAsync")) {
            sanitizeRunAsyncForNamedParamCall(functionArgsMap);
        }
    }

    /**
     * Candidate keys are the parameter count plus the name, sorted as strings, so overloads are
     * tried in that order: "1runAsync" before "2runAsync", but "10x" before "2x". A candidate wins
     * when every key of functionArgsMap is among its parameter names in lower case, so the map
     * keys must be lower case. Parameter.getName gives real names only when the class keeps them;
     * otherwise names like arg0 never match. With an empty map, the first candidate wins.
     */
    Method findAndSetApproximateMethod(Map<String, Node> functionArgsMap, Class clazz) throws ParseException{
        handleSpecialsForNamedParamCall(functionArgsMap);
        Method method = null;
        Method[] cfPageMethods = clazz.getMethods();
        TreeMap<String,Method> treeMap =new TreeMap<>();
        Token nameToken = getNameToken();
        int count = this.arguments.getParamCount();
        // Only listSort with exactly four positional arguments skips name matching and is matched
        // by parameter count instead.
        boolean paramNameValidation = !(count == 4 && nameToken.image.equalsIgnoreCase("listsort"));

        // The last positional literal of a queryExecute call with more than one argument is also
        // offered under the name queryname.
        if ( nameToken.image.equalsIgnoreCase("queryexecute") && count > 1 && this.arguments.children[count - 1] instanceof ASTliteral) {
            functionArgsMap.put("queryname", this.arguments.children[count - 1]);
        }

        for (Method methodIter : cfPageMethods) {
            if(methodIter.getName().equalsIgnoreCase(this.getFunctionName())) {
                treeMap.put(methodIter.getParameterCount()+methodIter.getName(), methodIter);
            }
        }

        for (Map.Entry entry : treeMap.entrySet()) {
            Method methodId = (Method)entry.getValue();
            int numFuncArgs = functionArgsMap.size();
            if (paramNameValidation ) {
                List<Parameter> paramList = Arrays.asList(methodId.getParameters());
                List<String> paramNameList = new ArrayList<>();
                for (Parameter parameter: paramList) {
                    paramNameList.add(parameter.getName().toLowerCase());
                }
                int paramFound = 0;
                for (String paramName: functionArgsMap.keySet()) {
                    // Counting stops at the first unknown name, so paramFound equals the map size
                    // only when every name is found.
                    if (!paramNameList.contains(paramName)) break;
                    paramFound++;
                }
                if(paramFound==numFuncArgs) {
                    method = methodId;
                    break;
                }
            } else {
                // For listSort the first four-parameter candidate is taken. A callback moves to
                // sorttype, the delimiter to sortorder and includeemptyfields to delimiter; a
                // missing one becomes a null value under its new key.
                if(methodId.getParameters().length!=count) continue;
                method = methodId;
                Node callback = functionArgsMap.get("callback");
                if (callback!=null) {
                    functionArgsMap.remove("callback");
                    Node delimiter = functionArgsMap.get("delimiter");
                    functionArgsMap.remove("delimiter");
                    Node includeemptyfields = functionArgsMap.get("includeemptyfields");
                    functionArgsMap.remove("includeemptyfields");
                    functionArgsMap.put("sorttype", callback);
                    functionArgsMap.put("sortorder", delimiter);
                    functionArgsMap.put("delimiter", includeemptyfields);
                }
                break;
            }
        }
        if(method==null) {
                // With no match it falls back to the positional lookup, which may throw.
                method = getMethod(getBaseClass());
        }
        this.arguments.setMethod(method);
        this.arguments.setVariadic(false);
        this.setType(this.arguments.getType());
        return method;
    }

    /**
     * checkForCustomErrorMethodInAsyncChain returns non-null only for runAsync, so the async path
     * is taken only for that name. Variadic calls are checked first and typed calls next, so
     * either one takes precedence over it.
     */
    void setMethod() throws ParseException
    {
        Boolean hasCustomErrorHandler=checkForCustomErrorMethodInAsyncChain();
        if(isVariadic()) {
            this.arguments.setMethod(this.getVariadicMethod());
            this.arguments.setVariadic(true);
        }
        else {
            Method method =null;
            if(this.arguments.getIsTyped() != null && this.arguments.getIsTyped() )
                method = getMethod(this.getBaseClass(), Boolean.valueOf(true));
            else if(hasCustomErrorHandler != null) {
                method = getAsyncMethod(this.getBaseClass(), hasCustomErrorHandler);
            } else {
                method = getMethod(this.getBaseClass());
            }
            // Pads queryExecute to the arity of the chosen method: the last written argument moves
            // to the final slot and the slots between get null literals. Example: two children and
            // a four-parameter method give [first, null, null, last]. When there are more children
            // than parameters, the loop does not run and the last child is put back at its own
            // index.
            if (method.getName().equalsIgnoreCase("queryexecute") && this.arguments.children.length != method.getParameterCount()) {
               Node endNode = this.arguments.children[this.arguments.children.length-1];
               int i;
               for( i= this.arguments.children.length-1; i<(method.getParameterCount()-1); i++) {
                    this.arguments.jjtAddChild(new ASTliteral(null),i);
               }
               this.arguments.jjtAddChild(endNode, i);
            }
            this.arguments.setMethod(method);
            this.arguments.setVariadic(false);
        }
        this.setType(this.arguments.getType());
    }

    /**
     * Runs before the errorhandler literal is appended, so the page may pass at most two
     * arguments.
     */
    private void validateRunAsyncParams() {
        Node[] nodes = this.arguments.children;
        int childCount = nodes.length;
        if(nodes != null && childCount >= 3) {
            throw new MethodArgumentMismatchException(getNameToken().image, "2", childCount);
        }
    }

    /**
     * For RunAsync with at least one argument, the Boolean literal is appended and the count rises
     * by one, so runAsync(f) resolves the two-parameter overload. Other names, or no arguments,
     * are looked up by the written count.
     */
    Method getAsyncMethod(Class clazz, Boolean hasCustomErrorhandler) throws AbstractParseException
    {
        Token nameToken = getNameToken();
        int count = this.arguments.getParamCount();
        if(nameToken != null && nameToken.image.equalsIgnoreCase("RunAsync") && count > 0) {
            validateRunAsyncParams();
            ASTliteral hasCustomErrorhandlerLiteral = new ASTliteral(hasCustomErrorhandler);
            this.arguments.jjtAddChild(hasCustomErrorhandlerLiteral,count);
            count++;
        }

        try
        {
            return findMethod(clazz, nameToken.image, count);
        }
        catch(AbstractParseException mex)
        {
            mex.setStartToken(nameToken);
            throw mex;
        }
    }

    /**
     * Any RuntimeException from getting the translation context falls back to CFPage.
     */
    private Class getBaseClass()
    {
        try {
            return getTranslationContext().getBaseClass();
        } catch (RuntimeException ex) {
            return CFPage.class;
        }
    }

    /**
     * A three-argument queryExecute whose last argument is a literal resolves the four-parameter
     * overload, which setMethod then pads. With the new operator the two-parameter overload is
     * looked up whatever the count.
     */
    Method getMethod(Class clazz) throws AbstractParseException
    {
        Token nameToken = getNameToken();
        int count = arguments.getParamCount();
        if(nameToken.image.equalsIgnoreCase("queryexecute") && count > 1 && this.arguments.children[count - 1] instanceof ASTliteral && count == 3) {
            count = 4;
        }

        try{
            if(isNew())
                return findMethod(clazz, nameToken.image, 2);
            else
                return findMethod(clazz, nameToken.image, count);
        }
        catch(AbstractParseException mex)
        {
            mex.setStartToken(nameToken);
            throw mex;
        }
    }

    /**
     * Walks up the parents only while they are calls, so the first node of another kind ends the
     * search. It returns null for names other than runAsync, and false or true for runAsync.
     */
    Boolean checkForCustomErrorMethodInAsyncChain() {
        Boolean hasCustomErrorHandler=null;
        if((this instanceof ASTruntimeCall) && this.nameToken.image.equalsIgnoreCase("runAsync")) {
            hasCustomErrorHandler = false;
            Node parent = this.jjtGetParent();
            while(parent instanceof ASTruntimeCall) {
                if(((ASTruntimeCall)parent).nameToken.image.equalsIgnoreCase("error")) {
                    hasCustomErrorHandler = true;
                    break;
                }
                parent = parent.jjtGetParent();
            }
        }
        return hasCustomErrorHandler;
    }

    /**
     * The rename of ArrayNew to __ArrayImpl is written into the shared token, so getFunctionName
     * returns the new name afterwards. The type literal added as the last child stays even when
     * the lookup fails.
     */
    Method getMethod(Class clazz, Boolean isTyped) throws AbstractParseException
    {
        Token nameToken = getNameToken();
        int count = this.arguments.getParamCount();
        String givenName = nameToken == null ? null : nameToken.image;
        if(nameToken != null)
        {
            String newFuncName = nameToken.image;
            if(nameToken.image.equalsIgnoreCase("ArrayNew"))
                newFuncName = "__ArrayImpl";
            nameToken.image = newFuncName;

            //add the type literal as the last param
            ExprNode typeLiteral = this.arguments.getTypeDeclaration();
            this.arguments.jjtAddChild(typeLiteral,count);
            count++;
        }

        try
        {
            return findMethod(clazz, nameToken.image, count);
        }
        catch(AbstractParseException mex)
        {
            // a wrong count is told as the page wrote the call: arrayNew and its own arguments
            if (mex instanceof MethodArgumentMismatchException && !givenName.equals(nameToken.image))
            {
                // If ArrayNew accepts count - 1 arguments, no exception comes from this check and
                // the __ArrayImpl error is kept.
                try { findMethod(clazz, "ArrayNew", count - 1); }
                catch (MethodArgumentMismatchException given) { given.functionName = givenName; mex = given; }
            }
            mex.setStartToken(nameToken);
            throw mex;
        }
    }

    public ASTfuncparams getParameters()
    {
        return this.arguments;
    }


    /**
     * The visitor sees this node before its arguments.
     */
    public void accept(coldfusion.compiler.JJTreeVisitor cfml) throws coldfusion.compiler.ParseException
    {
        if(!this.isAssociativeArrayNotation) {
            cfml.visit(this);
            arguments.accept(cfml);
        }
    }

    public String getFunctionName()
    {
        return nameToken.image;
    }

    /**
     * Changes only the token's image; the name already given to the arguments node stays as it
     * was.
     */
    public void setFunctionName(String newName)
    {
        nameToken.image = newName;
    }

    /**
     * Looks up the exact count-plus-name key, such as "2ListSort". If the name is known only under
     * other arities, an argument mismatch gives the counts it accepts ("1 to 3"). Names that are
     * unknown or registered with a non-Method marker throw MethodNotFoundException.
     */
    static Method findMethod(Class c, String name, int count)
    throws AbstractParseException
    {
        Map map = ExprNode.getMethodMap(c);
        Method method = (Method)map.get(count + name);
        if(method != null)
            return method;
        Object obj = map.get(name);
        if(obj instanceof Method)
            method = (Method)obj;
        if(method == null)
            throw new MethodNotFoundException(count, name, c);
        // Every count between fewest and most is reported as accepted, even one that has no
        // overload; a single arity is reported alone, such as "2".
        int fewest = Integer.MAX_VALUE, most = 0;
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(method.getName())) {
                fewest = Math.min(fewest, methods[i].getParameterCount());
                most = Math.max(most, methods[i].getParameterCount());
            }
        }
        throw new MethodArgumentMismatchException(name, fewest == most ? String.valueOf(most) : fewest + " to " + most, count);
    }

    /**
     * True only when a name longer than three characters starts with get or set in any case and
     * the property table holds the rest in upper case: getName looks up NAME. With no translation
     * context the answer is false.
     */
    private boolean hasImplicitAccessorCollision(String name) {
        if (name != null && name.length() > 3) {
            if (name.regionMatches(true, 0, "set", 0, 3) || name.regionMatches(true, 0, "get", 0, 3)) {
                try {
                    Map table = this.getTranslationContext().getPropertyTable();
                    return table != null && table.containsKey(name.substring(3).toUpperCase());
                } catch (IllegalStateException e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Outside an implicit initializer, only simple references whose exact name is in the method
     * map can be builtins. With no user-defined function of that name, a builtin wins unless the
     * flag is on and the name collides with an implicit accessor. With such a function, the flag
     * makes it a user call; otherwise it stays a builtin only inside a function definition. A
     * missing translation context counts as no user-defined function.
     */
    public boolean isBuiltin()
    {
        if(this.isImplicitInitializerNode)
            return true;

        if(!hasSimpleReference())
        {
            return false;
        }
        Map map = ExprNode.getMethodMap(this.getBaseClass());
        if(!map.containsKey(this.getFunctionName()))
        {
            return false;
        }
        boolean isUDFDefined = false;
        try{
            isUDFDefined = getTranslationContext().getUdfTable().containsKey(this.getFunctionName().toUpperCase());
        }catch(IllegalStateException ex){}
        if(!isUDFDefined) {
            if(!UDF_SHADOWS_BIF) {
                return true;
            } else {
                return !hasImplicitAccessorCollision(this.getFunctionName());
            }
        } else {
            return UDF_SHADOWS_BIF?false:getFunctionDef() != null;
        }
    }

    /**
     * Bif name check without Page context
     */
    public static boolean isBuiltinFunctionName(String s){
        // The CFComponent entry is CFPage's table, so empty-string markers such as WriteDump count
        // as builtin names.
        Map map = ExprNode.getMethodMap(CFComponent.class);
          return map.containsKey(s);

    }

    /**
     * True only for the four runtime names with more than one argument, so ArrayPush(a, v) is
     * variadic while Evaluate(x) is not.
     */
    public boolean isVariadic() {
        boolean result = false;
        if(this.isRuntimeEvaluate() && this.arguments.getParamCount() > 1)
            result = true;
        return result;
    }

    public boolean isRuntimeEvaluate() {
        boolean result = false;
        if(this.getFunctionName().equalsIgnoreCase(EVALUATE) ||
                this.getFunctionName().equalsIgnoreCase(PRECISIONEVALUATE) ||
                this.getFunctionName().equalsIgnoreCase(ARRAYPUSH) ||
                this.getFunctionName().equalsIgnoreCase(ARRAYUNSHIFT))
            result = true;
        return result;
    }

    /**
     * getDeclaredMethod sees only methods declared on the base class itself, not inherited ones,
     * and a missing one becomes CompilerInternalException. Because isVariadic allows only the four
     * names handled here, the result is not null.
     */
    Method getVariadicMethod()  {
        Method result = null;
        if(!isVariadic()) {
            throw new CompilerInternalException(getNameToken());
        } else {
            String fName = this.getFunctionName();
            if(fName.equalsIgnoreCase(EVALUATE))
                try {
                    result = this.getBaseClass().getDeclaredMethod(EVALUATE_VARIADIC, new Class[]{String[].class});
                } catch (Exception ex) {
                    throw new CompilerInternalException(ex);
                }
            else if(fName.equalsIgnoreCase(PRECISIONEVALUATE))
                try {
                    result = this.getBaseClass().getDeclaredMethod(PRECISION_EVALUATE_VARIADIC, new Class[]{String[].class});
                } catch (Exception ex) {
                    throw new CompilerInternalException(ex);
                }
            else if(fName.equalsIgnoreCase(ARRAYPUSH))
                try {
                    result = this.getBaseClass().getDeclaredMethod(ARRAYPUSH_VARIADIC, new Class[]{Object[].class});
                } catch (Exception ex) {
                    throw new CompilerInternalException(ex);
                }
            else if(fName.equalsIgnoreCase(ARRAYUNSHIFT))
                try {
                    result = this.getBaseClass().getDeclaredMethod(ARRAYUNSHIFT_VARIADIC, new Class[]{Object[].class});
                } catch (Exception ex) {
                    throw new CompilerInternalException(ex);
                }
            return result;
        }

    }

    Token getNameToken()
    {
        return nameToken;
    }

    public boolean hasSimpleReference() {
        return isSimpleReference;
    }

    void setSimpleReference(boolean isSimpleReference) {
        this.isSimpleReference = isSimpleReference;
    }

    /**
     * When true, getMethod resolves the two-parameter overload.
     */
    public boolean isNew() {
        return newOperator;
    }

    public void setNew(boolean newOperator) {
        this.newOperator = newOperator;
    }

    public ExprNode getNewArgumentCfc() {
        return newArgumentCfc;
    }

    public void setNewArgumentCfc(ExprNode newArgumentCfc) {
        this.newArgumentCfc = newArgumentCfc;
    }

    public boolean isNamedParameterFunctionCall() {
        return isNamedParameterFunctionCall;
    }

    public void setNamedParameterFunctionCall(boolean isNamedParameter) {
        isNamedParameterFunctionCall = isNamedParameter;
    }
}
