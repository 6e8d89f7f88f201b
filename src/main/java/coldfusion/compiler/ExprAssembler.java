/*
 * Translates CFML expression trees into JVM bytecode through the JavaAssembler emit primitives.
 * Most of the work is pushing the page object, variable names, key arrays and operand values, then
 * invoking runtime helpers on CfJspPage, CFPage, Variable and Cast. _assembleExpr dispatches on
 * the node id to the arithmetic, logic, comparison, ternary and null-coalescing emitters, or to
 * index, resolve, get and invoke for array, struct, simple-variable and call nodes;
 * assignStatement routes assignments the same way. Emitters return the first instruction they
 * produce, which callers use as a jump target and for line-number entries. The mutable fields
 * isSafeOperator and wholeValue are set around nested assembly calls and change which runtime
 * overload the reference emitters pick, so their set-and-reset order matters.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFObjectIterable;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFSet;
import coldfusion.runtime.CFStringIterable;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FastArray;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.StaticScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.Variable;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.Row;
import coldfusion.tagext.validation.CFTypeValidator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Nearly every emission path begins by loading pageVar as the receiver or argument of a runtime
 * call, so it must be set before any emitter runs.
 */
class ExprAssembler extends JavaAssembler {

    /**
     * Consulted for the generated class name (used to build closure class names and the
     * static-scope field name), for the closure table and for the maps of final variables checked
     * before assignments.
     */
    NeoTranslationContext tc;

    /**
     * Handle of the local or parameter holding the running page. It is loaded as the receiver for
     * CfJspPage instance helpers and passed as the CFPage argument of _invokeUDF.
     */
    Object pageVar;
    Object valueVar;
    /**
     * While true, the reference emitters choose the __-prefixed or _SAFE runtime overloads instead
     * of the plain ones. The ternary, null-coalescing and isNull emitters set it only around the
     * operand whose value is tested, then restore it, so references inside other operands keep the
     * plain overloads.
     */
    boolean isSafeOperator = false;
    /** The reference read whole, a query column staying a column (valueList(q.name), for (n in q.name), ...q.name). */
    ExprNode wholeValue;
    /**
     * Names of the JVM locals that hold the tested operand of the ternary and null-coalescing
     * forms. The value is computed once, then both tested and reloaded as the result, so the
     * operand is never evaluated twice.
     */
    static final String CF_ELVIS_EXP_VAR = "__CF_ELVIS__VAR";
    static final String CF_NULL_COALESCING_EXP_VAR = "__CF_NULL_COALESCING__VAR";


    /**
     * Class handles used as parameter lists for the reflective lookups below. Each Method and
     * Constructor is found by name and exact parameter types, so every list has to match a runtime
     * overload one for one.
     */
    static final Class CfJspPageClass = CfJspPage.class;
    static final Class CfComponentClass = CFComponent.class;
    static final Class CFPageClass = CFPage.class;
    static final Class CastClass = Cast.class;
    static final Class StringBuilderClass = StringBuilder.class;
    static final Class AttributeCollectionClass = AttributeCollection.class;
    static final Class ArgumentCollectionClass = ArgumentCollection.class;
    static final Class ObjectClass = Object.class;
    static final Class StaticScopeClass = StaticScope.class;
    static final Class UDFMethodClass = UDFMethod.class;
    static final Class VariableClass = Variable.class;
    static final Class CFArrayClass = FastArray.class;
    static final Class CFSetClass = CFSet.class;
    static final Class MathClass = Math.class;
    static final Class MapClass = Map.class;
    static final Class IteratorClass = Iterator.class;
    static final Class MapEntryClass = Map.Entry.class;
    static final Class StringArrayClass = String[].class;
    static final Class ObjectArrayClass = Object[].class;
    static final Class QueryTableClass = QueryTable.class;
    static final Class QueryTableMetaDataClass = QueryTableMetaData.class;
    static final Class RowClass = Row.class;
    static final Class CFTYpeValidatorClass = CFTypeValidator.class;
    static final Class CFObjectIterableClass = CFObjectIterable.class;
    static final Class CFStringIterableClass = CFStringIterable.class;

    /**
     * The operator cases push their operands with assembleExpr alone, without conversion. They
     * rely on the operand node types already matching these parameter types: doubles for pow and
     * _div, ints for _idiv and _mod.
     */
    static final Method pow = getStaticMethod(MathClass, "pow", new Class[]{doubleClass, doubleClass});
    static final Method ddiv = getStaticMethod(CfJspPageClass, "_div", new Class[]{doubleClass, doubleClass});
    static final Method idiv = getStaticMethod(CfJspPageClass, "_idiv", new Class[]{intClass, intClass});
    static final Method imod = getStaticMethod(CfJspPageClass, "_mod", new Class[]{intClass, intClass});
    static final Method concat = getInstanceMethod(StringClass, "concat", new Class[]{StringClass});
    /**
     * The two-operand concatenation emits this static helper when
     * FusionContext.isPreserveNullValues() is true, and String.concat otherwise.
     */
    static final Method nullSafeConcat = getStaticMethod(CfJspPageClass, "__nullSafeConcat", new Class[]{StringClass, StringClass});
    static final Method append = getInstanceMethod(StringBuilderClass, "append", new Class[]{StringClass});
    static final Method toString = getInstanceMethod(ObjectClass, "toString", new Class[]{});
    static final Method contains = getStaticMethod(CfJspPageClass, "_contains", new Class[]{StringClass, StringClass});
    /**
     * Both comparisons take two Objects. Their result is followed by dcmpl0 or dcmpg0, so the
     * comparison cases can post-process it the same way as the dcmpl/dcmpg result of the primitive
     * path.
     */
    static final Method compare = getStaticMethod(CfJspPageClass, "_compare", new Class[]{ObjectClass, ObjectClass});
    static final Method strictCompare = getStaticMethod(CfJspPageClass, "_strictCompare", new Class[]{ObjectClass, ObjectClass});
    /**
     * _get overloads read a variable by name or by Variable without autoscalarizing. get() uses
     * them for non-leaf stems and for whole-value reads.
     */
    static final Method get = getInstanceMethod(CfJspPageClass, "_get", new Class[]{StringClass});
    static final Method getVar = getInstanceMethod(CfJspPageClass, "_get", new Class[]{VariableClass});
    /**
     * get() pushes the trailing boolean as the safe flag. For a whole value it is isSafeOperator
     * or the reference's safe pre-hook; for a non-leaf stem with a pre-hook it is always true.
     */
    static final Method getSafe = getInstanceMethod(CfJspPageClass, "_get", new Class[]{StringClass, booleanClass});
    static final Method getVarSafe = getInstanceMethod(CfJspPageClass, "_get", new Class[]{VariableClass, booleanClass});
    /**
     * _set, _set_Final and _setNonLocalScope all take the upper-cased name, then the value.
     * assignVar picks _set_Final when the name is listed as final for the enclosing function.
     */
    static final Method set = getInstanceMethod(CfJspPageClass, "_set", new Class[]{StringClass, ObjectClass});
    static final Method set_Final = getInstanceMethod(CfJspPageClass, "_set_Final", new Class[]{StringClass, ObjectClass});
    static final Method setNonLocalScope = getInstanceMethod(CfJspPageClass, "_setNonLocalScope", new Class[]{StringClass, ObjectClass});
    /**
     * Variable.set overloads. generateSetVarCode returns a primitive one when the right side is a
     * conversion of a numeric or boolean literal, so the constant can be passed as a primitive.
     */
    static final Method setVar = getInstanceMethod(VariableClass, "set", new Class[]{ObjectClass});
    static final Method setVarDouble = getInstanceMethod(VariableClass, "set", new Class[]{double.class});
    static final Method setVarInteger = getInstanceMethod(VariableClass, "set", new Class[]{int.class});
    static final Method setVarLong = getInstanceMethod(VariableClass, "set", new Class[]{long.class});
    static final Method setVarBoolean = getInstanceMethod(VariableClass, "set", new Class[]{boolean.class});

    static final Method setArrayVar = getInstanceMethod(VariableClass, "setArray", new Class[]{CFArrayClass});
    static final Method setSetVar = getInstanceMethod(VariableClass, "setSet", new Class[]{CFSetClass});


    /**
     * _autoscalarize reads a leaf variable by its upper-cased name. get() emits it for ordinary
     * leaf reads and the two-argument form when the reference is the operand of an increment or
     * decrement, passing that operator's node id.
     */
    static final Method getScalar = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{StringClass});

    /**
     * Chosen by get() and resolve() instead of the plain autoscalarizing read whenever
     * ExprClassLoader.inWebSocketScope holds a value.
     */
    static final Method getScalarForWS = getInstanceMethod(CfJspPageClass, "_autoscalarizeWS", new Class[]{StringClass});

    static final Method getScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{StringClass, intClass});

    // for closure local variables we should use this method, to fetch the variable from local scope directly.
    static final Method getNonLocalScopeVar = getInstanceMethod(CfJspPageClass, "_autoscalarizeWithoutLocalScope", new Class[]{StringClass});

    static final Method getNonLocalScopeVarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarizeWithoutLocalScope", new Class[]{StringClass, intClass});

    /**
     * Variable-typed overloads. simpleref always pushes the name string and returns the String
     * method, so the String forms are the ones emitted by the reference paths that go through it.
     */
    static final Method getScalarVar = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{VariableClass});
    static final Method _getScalarVar = getInstanceMethod(CfJspPageClass, "__autoscalarize", new Class[]{VariableClass});
    static final Method getScalarObject = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{ObjectClass});
    static final Method getScalarVarIncrDecr = getInstanceMethod(CfJspPageClass, "_autoscalarize", new Class[]{VariableClass, intClass});
    /**
     * _LhsResolve walks an assignment target's stem through its keys. resolve() uses it for
     * non-leaf left-hand references, and index() uses it for a single-index simple stem that is
     * assigned to.
     */
    static final Method lhsResolveMap = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{MapClass, StringArrayClass});
    static final Method lhsResolveString = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{StringClass, StringArrayClass});
    static final Method lhsResolveVar = getInstanceMethod(CfJspPageClass, "_LhsResolve", new Class[]{VariableClass, StringArrayClass});
    /**
     * _resolve returns the value reached through the key path as it is. On an evaluated stem,
     * resolve() also keeps it for the whole-value reference, so that value is not autoscalarized.
     */
    static final Method resolveMap = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{MapClass, StringArrayClass});
    static final Method resolveString = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{StringClass, StringArrayClass});
    static final Method resolveVar = getInstanceMethod(CfJspPageClass, "_resolve", new Class[]{VariableClass, StringArrayClass});

    /**
     * The __resolve variants are chosen instead of _resolve while isSafeOperator is set.
     */
    static final Method _resolveMap = getInstanceMethod(CfJspPageClass, "__resolve", new Class[]{MapClass, StringArrayClass});
    static final Method _resolveString = getInstanceMethod(CfJspPageClass, "__resolve", new Class[]{StringClass, StringArrayClass});
    static final Method _resolveVar = getInstanceMethod(CfJspPageClass, "__resolve", new Class[]{VariableClass, StringArrayClass});

    /**
     * In the forms with a trailing int, that int is the increment or decrement operator id
     * returned by isIncrDecrOperand.
     */
    static final Method resolveMapScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass});
    static final Method resolveMapScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass, intClass});
    static final Method resolveStringScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarWS = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarizeWS", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass});
    static final Method resolveVarScalar = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass});
    static final Method resolveVarScalarIncrDecr = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass, intClass});

    /**
     * Safe-navigation overloads. The trailing two booleans are the reference's safe pre-hook and
     * post-hook flags, pushed in that order by resolve().
     */
    final static Method resolveMapSafe = getInstanceMethod(CfJspPageClass, "_resolve",
            new Class[]{MapClass, StringArrayClass, booleanClass, booleanClass});
    final static Method resolveMapScalarSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{MapClass, StringArrayClass, booleanClass, booleanClass});
    final static Method resolveMapScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{MapClass, StringArrayClass, intClass, booleanClass, booleanClass});
    final static Method resolveStringSafe = getInstanceMethod(CfJspPageClass, "_resolve",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass});
    /**
     * The StemSafe forms take a third boolean, always pushed as true, used when the struct has a
     * post-hook and its simple stem has a pre-hook.
     */
    final static Method resolveStringStemSafe = getInstanceMethod(CfJspPageClass, "_resolve",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass});
    final static Method resolveVarSafe = getInstanceMethod(CfJspPageClass, "_resolve",
            new Class[]{VariableClass, StringArrayClass, booleanClass, booleanClass});
    final static Method resolveVarStemSafe = getInstanceMethod(CfJspPageClass, "_resolve",
            new Class[]{VariableClass, StringArrayClass, booleanClass, booleanClass, booleanClass});
    final static Method resolveStringScalarSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass});
    final static Method resolveStringScalarStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass});
    final static Method resolveStringScalarWSSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarizeWS",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass});
    final static Method resolveStringScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{StringClass, StringArrayClass, intClass, booleanClass, booleanClass});
    final static Method resolveStringScalarIncrDecrStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{StringClass, StringArrayClass, intClass, booleanClass, booleanClass, booleanClass});
    final static Method resolveVarScalarStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{VariableClass, StringArrayClass, booleanClass, booleanClass, booleanClass});
    final static Method resolveVarScalarIncrDecrSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{VariableClass, StringArrayClass, intClass, booleanClass, booleanClass});
    final static Method resolveVarScalarIncrDecrStemSafe = getInstanceMethod(CfJspPageClass, "_resolveAndAutoscalarize",
            new Class[]{VariableClass, StringArrayClass, intClass, booleanClass, booleanClass, booleanClass});

    /**
     * _invoke calls a method on an evaluated object. The method is named by a String, or by an
     * evaluated Object key for associative notation, and the arguments come as an ordered Object[]
     * or a named Map.
     */
    static final Method invokeMethod = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, ObjectArrayClass});
    static final Method invokeAssociativeMethod = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, ObjectClass, ObjectArrayClass});
    static final Method invokeMethodNamed = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, MapClass});
    /**
     * The safe forms take the pre-hook and post-hook flags after the arguments, in the order
     * assembleFuncParams pushes them.
     */
    static final Method invokeMethodSafe = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, ObjectArrayClass,
            booleanClass, booleanClass});
    static final Method invokeMethodNamedSafe = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, StringClass, MapClass,
            booleanClass, booleanClass});
    static final Method invokeAssociativeMethodNamed = getInstanceMethod(CfJspPageClass, "_invoke", new Class[]{ObjectClass, ObjectClass, MapClass});
    /**
     * _createObject backs the new operator. It takes the component name, then either the ordered
     * arguments or an ArgumentCollection, both built in invokeNew.
     */
    static final Method createObjectMethod = getInstanceMethod(CFPageClass, "_createObject", new Class[]{StringClass, ObjectArrayClass});
    static final Method createObjectNamedArgMethod = getInstanceMethod(CFPageClass, "_createObject", new Class[]{StringClass, MapClass});
    /**
     * get() returns this deep copy of the static scope when a leaf reference named static is read
     * and the parser supports static.
     */
    static final Method clone = getInstanceMethod(StaticScopeClass, "deepClone", new Class[]{});

    /**
     * _invokeUDF is static and takes the target, function name, page and arguments in that order,
     * matching the push order in invoke(ASTruntimeCall).
     */
    static final Method invokeUdf = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass, ObjectArrayClass});
    static final Method invokeUdfNamed = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass, MapClass});
    static final Method invokeUdfSafe = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass,
            ObjectArrayClass, booleanClass, booleanClass});
    static final Method invokeUdfNamedSafe = getStaticMethod(CfJspPageClass, "_invokeUDF", new Class[]{ObjectClass, StringClass, CFPageClass,
            MapClass, booleanClass, booleanClass});

    /**
     * Single-index getters. The static Object form serves evaluated stems; the String and Variable
     * forms take a name. The N forms take all indices as one Object[].
     */
    static final Method arrayGet1 = getStaticMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectClass});
    /**
     * The LHS getters carry an extra boolean, which index() always pushes as true for assignment
     * targets.
     */
    static final Method LHSarrayGet1 = getStaticMethod(CfJspPageClass, "_LHSarrayGetAt", new Class[]{ObjectClass, ObjectClass, booleanClass});
    static final Method arrayGet1IncrDecr = getStaticMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectClass, intClass});
    static final Method arrayGetN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass});
    static final Method LHSarrayGetN = getInstanceMethod(CfJspPageClass, "_LHSarrayGetAt", new Class[]{ObjectClass, ObjectArrayClass, booleanClass});
    static final Method arrayGetNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass, intClass});
    static final Method arrayGetString1 = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectClass});
    static final Method arrayGetString1IncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectClass, intClass});
    static final Method arrayGetStringN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectArrayClass});
    static final Method arrayGetStringNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, ObjectArrayClass, intClass});
    static final Method arrayGetVar1 = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectClass});
    static final Method arrayGetVar1IncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectClass, intClass});
    static final Method arrayGetVarN = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectArrayClass});
    static final Method arrayGetVarNIncrDecr = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, ObjectArrayClass, intClass});
    /**
     * Slice readers receive start, end and step as Objects. index() fills any absent bound with an
     * empty-string literal, so all three are always pushed.
     */
    static final Method arraySlice = getInstanceMethod(CfJspPageClass, "_arrayGetSlice", new Class[]{VariableClass, ObjectClass, ObjectClass, ObjectClass});
    static final Method arraySliceStr = getInstanceMethod(CfJspPageClass, "_arrayGetSlice", new Class[]{StringClass, ObjectClass, ObjectClass, ObjectClass});

    //This method is used with a combination of isSafePreHook and isSafePostHook condition
    final static Method arrayGetVarNSafe = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{VariableClass, booleanClass, ObjectArrayClass, ObjectArrayClass});
    //This method is used with only isSafePreHook condition
    final static Method arrayGetStringNSafe = getInstanceMethod(CfJspPageClass, "_arrayGetAt", new Class[]{StringClass, booleanClass, ObjectArrayClass, ObjectArrayClass});

    /**
     * The __arrayGetAt variants are chosen while isSafeOperator is set; otherwise the matching
     * _arrayGetAt is used.
     */
    final static Method arrayGet1_SAFE = getStaticMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectClass});
    final static Method arrayGet1IncrDecr_SAFE = getStaticMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectClass, intClass});
    final static Method arrayGetN_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass});
    final static Method arrayGetNIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{ObjectClass, ObjectArrayClass, intClass});
    final static Method arrayGetString1_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectClass});
    final static Method arrayGetString1IncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectClass, intClass});
    final static Method arrayGetStringN_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectArrayClass});
    final static Method arrayGetStringNIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{StringClass, ObjectArrayClass, intClass});
    final static Method arrayGetVar1_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectClass});
    final static Method arrayGetVar1IncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectClass, intClass});
    final static Method arrayGetVarN_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectArrayClass});
    final static Method arrayGetVarNIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__arrayGetAt", new Class[]{VariableClass, ObjectArrayClass, intClass});

    /**
     * __resolveAndAutoscalarize variants, chosen for leaf references while isSafeOperator is set.
     */
    static final Method resolveMapScalar_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize",
            new Class[]{MapClass, StringArrayClass});
    final static Method resolveStringScalarStemSafe_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize",
            new Class[]{StringClass, StringArrayClass, booleanClass, booleanClass, booleanClass});
    static final Method resolveMapScalarIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{MapClass, StringArrayClass, intClass});
    static final Method resolveStringScalar_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass});
    static final Method resolveStringScalarIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{StringClass, StringArrayClass, intClass});
    static final Method resolveVarScalar_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass});
    static final Method resolveVarScalarIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__resolveAndAutoscalarize", new Class[]{VariableClass, StringArrayClass, intClass});


    final static Method getScalar_SAFE = getInstanceMethod(CfJspPageClass, "__autoscalarize", new Class[]{StringClass});
    final static Method getScalarIncrDecr_SAFE = getInstanceMethod(CfJspPageClass, "__autoscalarize", new Class[]{StringClass, intClass});

    /**
     * Static-scope helpers. The accessor forms take the accessor reference and the name; the scope
     * forms take the class's static scope field and the name. The last argument is the current
     * function's UDFMethod, or null outside a function.
     */
    static final Method _resolveStaticAccessorVariable = getInstanceMethod(CfJspPageClass, "_resolveStaticAccessorVariable",
            new Class[]{StringClass, ObjectClass, UDFMethodClass});
    static final Method _resolveStaticAccessorVariableValue = getInstanceMethod(CfJspPageClass, "_resolveStaticAccessorVariableValue",
            new Class[]{StringClass, ObjectClass, UDFMethodClass});
    static final Method _resolveStaticVariable = getInstanceMethod(CfJspPageClass, "_resolveStaticVariable",
            new Class[]{StaticScopeClass, ObjectClass, UDFMethodClass});
    static final Method _resolveStaticVariableValue = getInstanceMethod(CfJspPageClass, "_resolveStaticVariableValue",
            new Class[]{StaticScopeClass, ObjectClass, UDFMethodClass});
    static final Method linkStaticScope = getDeclaredMethod(CfJspPageClass, "linkStaticScope", new Class[]{UDFMethodClass, StaticScopeClass});
    /**
     * resolveStatic emits this, with the scope, the name and the access modifier, when a static
     * variable is the target of a declaration inside a function.
     */
    static final Method _declareStaticVariable = getInstanceMethod(CfJspPageClass, "_declareStaticVariable",
            new Class[]{StaticScopeClass, ObjectClass, intClass});
    /**
     * cast(Class, Class) falls back to this when Cast.findCastMethod has no direct helper. The
     * result is then converted from the helper's declared return type to the requested type.
     */
    static final Method cast = getStaticMethod(CastClass, "_cast", new Class[]{ObjectClass, ClassClass});
    /**
     * Array setters take the stem, the indices as an Object[] and the value. The Final forms are
     * chosen when checkIfKeyIsFinal finds any index listed as final.
     */
    static final Method arraySetString = getInstanceMethod(CfJspPageClass, "_arraySetAt", new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method arraySetObject = getStaticMethod(CfJspPageClass, "_arraySetAt", new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});

    static final Method arraySetVar = getInstanceMethod(CfJspPageClass, "_arraySetAt", new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    /**
     * Unlike the other setters, which are invoked as void, the spread setters return a value that
     * assignArray stores into the stem's counter local.
     */
    static final Method arraySetForSpread = getInstanceMethod(CfJspPageClass, "_arraySetForSpread", new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method arraySetForSpreadObj = getStaticMethod(CfJspPageClass, "_arraySetForSpread", new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});

    // array set operations for keys declared final
    static final Method arraySetStringFinal = getInstanceMethod(CfJspPageClass, "_arraySetAtFinal", new Class[]{StringClass, ObjectArrayClass,
            ObjectClass});
    static final Method arraySetObjectFinal = getStaticMethod(CfJspPageClass, "_arraySetAtFinal", new Class[]{ObjectClass, ObjectArrayClass,
            ObjectClass});
    static final Method arraySetVarFinal = getInstanceMethod(CfJspPageClass, "_arraySetAtFinal", new Class[]{VariableClass, ObjectArrayClass,
            ObjectClass});

    // struct set operations for keys having final prefix
    static final Method structSetStringFinal = getInstanceMethod(CfJspPageClass, "_structSetAt_Final",
            new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method structSetVarFinal = getInstanceMethod(CfJspPageClass, "_structSetAt_Final",
            new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method structSetObjectFinal = getInstanceMethod(CfJspPageClass, "_structSetAt_Final",
            new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});

    /**
     * Struct setters take the stem, the keys as a String[] and the value. The _Final forms are
     * picked when checkIfKeyIsFinal reports a final key.
     */
    static final Method structSetString = getInstanceMethod(CfJspPageClass, "_structSetAt",
            new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method structSetStringCase = getInstanceMethod(CfJspPageClass, "_structSetAt",
            new Class[]{StringClass, ObjectArrayClass, ObjectClass});
    static final Method structSetVar = getInstanceMethod(CfJspPageClass, "_structSetAt",
            new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method structSetVarCase = getInstanceMethod(CfJspPageClass, "_structSetAt",
            new Class[]{VariableClass, ObjectArrayClass, ObjectClass});
    static final Method structSetObject = getInstanceMethod(CfJspPageClass, "_structSetAt",
            new Class[]{ObjectClass, ObjectArrayClass, ObjectClass});

    /**
     * generateLineNo emits this before calls so the page records the current source line at run
     * time.
     */
    static final Method setCurrentLineNo = getInstanceMethod(CfJspPageClass, "_setCurrentLineNo", new Class[]{intClass});

    /**
     * BigDecimal arithmetic, used by the operator cases whenever the node's type is BigDecimal.
     */
    static final Method addBigDecimal = getStaticMethod(CfJspPageClass, "_addBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method subtractBigDecimal = getStaticMethod(CfJspPageClass, "_subtractBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method multiplyBigDecimal = getStaticMethod(CfJspPageClass, "_multiplyBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method divideBigDecimal = getStaticMethod(CfJspPageClass, "_divideBD", new Class[]{BigDecimalClass, BigDecimalClass});
    static final Method negateBigDecimal = getStaticMethod(CfJspPageClass, "_negateBD", new Class[]{BigDecimalClass});
    static final Method powBigDecimal = getStaticMethod(CfJspPageClass, "_powBD", new Class[]{BigDecimalClass, BigDecimalClass});
    /**
     * declareImplicitVar calls bindInternal on the local scope and stores the returned Variable in
     * a JVM local.
     */
    static final Method bindInternal = getInstanceMethod(LocalScope.class, "bindInternal", new Class[]{StringClass});

    /**
     * _isNull takes either a value or a name, plus a boolean that invokeIsNull sets to true only
     * for evaluated expressions.
     */
    static final Method isNull = getInstanceMethod(CfJspPageClass, "_isNull", new Class[]{ObjectClass, boolean.class});

    /**
     * The truthiness test used by the ternary case; its result feeds an ifne branch.
     */
    static final Method isTruthyValue = getStaticMethod(CfJspPageClass, "_isTruthyValue", new Class[]{ObjectClass});

    static final Method mergeToLocal = getInstanceMethod(CfJspPageClass, "_mergeToLocal", new Class[]{MapClass, ObjectClass});
    static final Method mapGet = getInstanceMethod(MapClass, "get", new Class[]{ObjectClass});

    final static Method getValueOfVar = getInstanceMethod(VariableClass, "getValue", new Class[]{});


    /**
     * Constructors are emitted with invokespecial after a matching newinstance and the arguments,
     * following the JVM allocate-then-initialize order.
     */
    static final Constructor newVariableClass = getConstructor(VariableClass, new Class[]{StringClass});
    static final Constructor newStringBuilder = getConstructor(StringBuilderClass, new Class[]{StringClass});
    static final Constructor newStringBuilderNoArg = getConstructor(StringBuilderClass, new Class[]{});
    /**
     * ArgumentCollection takes parallel name and value arrays for named call arguments.
     * AttributeCollection takes one array of alternating names and values, as newarray builds it.
     */
    static final Constructor newArgumentCollection = getConstructor(ArgumentCollectionClass, new Class[]{ObjectArrayClass, ObjectArrayClass});
    static final Constructor newAttributeCollection = getConstructor(AttributeCollectionClass, new Class[]{ObjectArrayClass});
    /**
     * Wrappers for a spread operand: a literal gets CFStringIterable over its String, and anything
     * else gets CFObjectIterable.
     */
    static final Constructor newCFObjectIterable = getConstructor(CFObjectIterableClass, new Class[]{ObjectClass});
    static final Constructor newCFStringIterable = getConstructor(CFStringIterableClass, new Class[]{StringClass});
    /**
     * _expandSpreadArgs is emitted right after an argument array containing a spread operand is
     * built, and replaces that array on the stack.
     */
    static final Method expandSpreadArgs = getStaticMethod(CfJspPageClass, "_expandSpreadArgs", new Class[]{ObjectArrayClass});

    /**
     * __minusOne takes the Integer spread counter. index() passes the counter through it to form
     * the index of an element read after a spread.
     */
    static final Method minusOne = getStaticMethod(CfJspPageClass, "__minusOne", new Class[]{Integer.class});

    /**
     * While true, assembleExpr and _assembleExpr add no line-number entries. assignVar sets it
     * around the right-hand side, so that side's instructions add no entries of their own.
     */
    protected boolean disableLineFeed;

    /**
     * Condition operators are generated based on declaration of identifiers,
     * In below example
     * x ?: y : (z = 4, z + n)
     * x ? (z = 4, z + n): y
     * If there is a possibility of a new declaration on identifier, it becomes
     * an InitializerStatement in parse tree.
     * x ?: y: a = b
     * x ? a = b: y
     */
    private Object generateInitializerStmtOpCode(Node node) {
        // Emits the chosen branch of a conditional. A nested function definition becomes an
        // instance of its generated class; anything else is evaluated and converted to Object. The
        // returned first instruction serves as the branch's jump target.
        Object label = null;
        if (node instanceof ASTcffunction) {
            label = cast((ASTcffunction) node, ObjectClass);
        } else {
            label = cast((ExprNode) node, ObjectClass);
        }
        return label;
    }

    /**
     * Emits code that leaves the node's value on the stack with the node's static type, and
     * returns the first instruction emitted. Conversions to other types are done by callers
     * through cast(ExprNode, Class).
     */
    Object _assembleExpr(ExprNode node, boolean cast) {
        Object spreadLabel = null;
        Object label;
        Class type = node.getType();
        // A spread operand is wrapped in an iterable. The allocation is emitted before the operand
        // and the constructor after it. The node is also marked as the whole value, so a reference
        // operand is read whole.
        if (node.isSpreadOperationType()) {
            wholeValue = node;
            spreadLabel = node instanceof ASTliteral ? newinstance(CFStringIterableClass) : newinstance(CFObjectIterableClass);
        }
        switch (node.id) {
            // Pushes both operands and adds them: _addBD when the node type is BigDecimal, the
            // typed add instruction otherwise. The label is the left operand's first instruction,
            // so a jump or line entry lands before both operands.
            case 200: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(addBigDecimal);
                } else {
                    add(type);
                }
                break;
            }
            // Same shape as addition, using _subtractBD or the typed subtract.
            case 201: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(subtractBigDecimal);
                } else {
                    sub(type);
                }
                break;
            }
            // Concatenation with any number of operands is handled by concat(ExprNode).
            case 202: {
                label = concat(node);
                break;
            }
            // Integer remainder through the static _mod(int, int).
            case 203: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(imod);
                break;
            }
            case 204: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(multiplyBigDecimal);
                } else {
                    mul(type);
                }
                break;
            }
            // Division always goes through a helper, never a bare divide instruction: _divideBD
            // for BigDecimal, otherwise _div on doubles.
            case 205: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(divideBigDecimal);
                } else {
                    invoke(ddiv);
                }
                break;
            }
            // Integer division through _idiv on two ints.
            case 206: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(idiv);
                break;
            }
            // Exponentiation: Math.pow on doubles, or _powBD on BigDecimals.
            case 207: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                if (type == BigDecimalClass) {
                    invoke(powBigDecimal);
                } else {
                    invoke(pow);
                }
                break;
            }
            // XORs the two values, then flips the result with ixor1, giving 1 exactly when both
            // operands are equal. For example, 1 and 1 give 0, flipped to 1; 1 and 0 give 1,
            // flipped to 0.
            case 209: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                xor(type);
                ixor1();
                break;
            }
            // The left value is flipped before the OR, so the result is (not a) or b. With a = 1
            // and b = 0 it is 0; every other combination gives 1.
            case 210: {
                label = assembleExpr(node.subexpr(0));
                ixor1();
                assembleExpr(node.subexpr(1));
                ior();
                break;
            }
            // Plain XOR of the two values.
            case 213: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                xor(type);
                break;
            }
            // Logical negation by flipping the single operand with ixor1.
            case 214: {
                label = assembleExpr(node.subexpr(0));
                ixor1();
                break;
            }
            // Arithmetic negation, or _negateBD for BigDecimal.
            case 215: {
                label = assembleExpr(node.subexpr(0));
                if (type == BigDecimalClass) {
                    invoke(negateBigDecimal);
                } else {
                    neg(type);
                }
                break;
            }
            // Short-circuit evaluation: the left value is duplicated and the copy is tested as a
            // boolean. For 217 a true left value skips the right side and stays as the result; for
            // 216 a false one does. Otherwise the duplicate is popped, any implicit initializer on
            // the node is emitted, and the right side's value becomes the result. Both sides must
            // therefore leave the same type.
            case 216:
            case 217:{
                label = assembleExpr(node.subexpr(0));
                dup(type);
                cast(type, booleanClass);
                Object branch = (node.id == 217) ? ifne(null): ifeq(null);
                pop(type);
                processImplicitInitializerStatementForOperator(node, "INITIALIZERSTMT");
                assembleExpr(node.subexpr(1));
                setTarget(branch, label());
                break;
            }
            // Less-than. The comparison leaves -1, 0 or 1, and an unsigned shift by 31 keeps only
            // the sign bit, so -1 becomes 1 while 0 and 1 become 0.
            case 218:
            case 227: {
                label = compare2l(node);
                iushr(31);
                break;
            }
            // Less-than-or-equal. Negating first sets the sign bit only when the comparison gave 1
            // (left greater); the shift extracts that bit and ixor1 flips it. For equal operands:
            // 0, negated 0, shifted 0, flipped 1.
            case 219:
            case 228: {
                label = compare2l(node);
                ineg();
                iushr(31);
                ixor1();
                break;
            }
            // Greater-than, using the g-variant comparison. After negation only a result of 1 has
            // its sign bit set, so 1 yields 1, and 0 or -1 yield 0.
            case 220:
            case 229: {
                label = compare2g(node);
                ineg();
                iushr(31);
                break;
            }
            // Greater-than-or-equal. The shifted sign bit is 1 only for -1, and ixor1 flips it, so
            // 0 and 1 give 1.
            case 221:
            case 230: {
                label = compare2g(node);
                iushr(31);
                ixor1();
                break;
            }
            // Equality. The low bit is 1 for both -1 and 1, and 0 for 0. iand1 keeps that bit and
            // ixor1 flips it, so only an equal comparison yields 1.
            case 222:
            case 235: {
                label = compare2l(node);
                iand1();
                ixor1();
                break;
            }
            // Inequality: just the low bit, which is 1 for -1 or 1 and 0 for equal operands.
            case 223:
            case 236: {
                label = compare2l(node);
                iand1();
                break;
            }
            // _contains on the two String operands.
            case 224: {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(contains);
                break;
            }
            // The contains result flipped with ixor1.
            case 225:
            {
                label = assembleExpr(node.subexpr(0));
                assembleExpr(node.subexpr(1));
                invoke(contains);
                ixor1();
                break;
            }
            // Conversion node: the operand is evaluated and converted to this node's type through
            // cast(Class, Class).
            case 226:
            {
                label = cast(node.subexpr(0), type);
                break;
            }
            // Increment and decrement nodes emit only their operand. The reference emitters find
            // the operator two levels up through isIncrDecrOperand and pass its id to the runtime
            // read.
            case 231:
            {
                label = assembleExpr(node.subexpr(0));
                break;
            }
            case 232:
            {
                label = assembleExpr(node.subexpr(0));
                break;
            }
            case 233:
            {
                label = assembleExpr(node.subexpr(0));
                break;
            }
            case 234:
            {
                label = assembleExpr(node.subexpr(0));
                break;
            }
            // Ternary and elvis. The tested operand is evaluated once in safe mode, stored in a
            // local and tested with _isTruthyValue. When the tested operand is also the true
            // branch, the form is an elvis, and the stored value is reloaded as the result instead
            // of being evaluated again.
            case 237:
            {
                isSafeOperator = true;
                // Elvis is recognised by node identity: the true branch of subexpr(1) is the very
                // node used as the condition.
                boolean isElvisOp = node.subexpr(1).children[0] == node.subexpr(0);
                Object elvisVar = createLocal(ObjectClass, CF_ELVIS_EXP_VAR);
                //store lhs value
                label = cast(node.subexpr(0), ObjectClass);
                store(elvisVar);
                load(elvisVar);
                //call CfJspPage._isTruthyValue
                invoke(isTruthyValue);
                // Safe mode is switched off before either branch is emitted, so references inside
                // the branches use the plain overloads.
                isSafeOperator = false;
                Object l2 = null;
                // ifne jumps on a truthy value. The fall-through code is the false branch,
                // preceded by its RIGHT-INIT initializer and followed by a jump over the true
                // branch.
                Object l1 = ifne(null);
                processImplicitInitializerStatement(node.subexpr(1), "RIGHT-INIT");
                generateInitializerStmtOpCode(node.subexpr(1).children[1]);
                Object l3 = jmp(null);
                //set target for implicit statement or statement of lhs variable
                if (isElvisOp) {
                    setTarget(l1, load(elvisVar));
                } else {
                    // For a plain ternary the jump target is the LEFT-INIT initializer when there
                    // is one, otherwise the true branch's first instruction, so the initializer
                    // always runs before the branch.
                    Object l4 = processImplicitInitializerStatement(node.subexpr(1), "LEFT-INIT");
                    l2 = generateInitializerStmtOpCode(node.subexpr(1).children[0]);
                    setTarget(l1, (l4 != null) ? l4 : l2);
                }
                // Both branches continue at a fresh label placed after the true branch.
                setTarget(l3, label());
                break;
            }
            case 239:
            {
                label = strictCompare2l(node);
                iand1();
                ixor1();
                break;
            }
            case 240:
            {
                label = strictCompare2l(node);
                iand1();
                break;
            }
            case 241: {
                // a = inside an expression sets a variable only ('<cfif x + 1 = 2>' meant ==)
                Token eq = ((ASToperator) node).getOperator();
                // Only a simple variable can be assigned inside an expression. Any other left side
                // is a parse error, reported at the operator token, or at the left side's first
                // token when the operator has no line.
                if (!(node.subexpr(0) instanceof ASTsimpleVariableReference))
                    throw new ParseException(eq.beginLine > 0 ? eq : node.subexpr(0).getStartToken());
                // The right side's static type is recorded before conversion. After the value is
                // stored and assigned through assignVar, the reloaded Object is converted back, so
                // the expression still yields a value of that type.
                Class assignedType = node.subexpr(1).getType();
                label = cast(node.subexpr(1), ObjectClass);
                // The value goes through a local so it can be both passed to assignVar, via a
                // LocalVariableReference, and left on the stack as the expression's result.
                Object assignedVar = createLocal(ObjectClass, "__CF_ASSIGN__VAR");
                store(assignedVar);
                ExprNode assignedRef = new LocalVariableReference(node, "__CF_ASSIGN__VAR");
                assignedRef.setType(ObjectClass);
                assignVar((ASTsimpleVariableReference) node.subexpr(0), assignedRef);
                load(assignedVar);
                if (assignedType != null) {
                    cast(ObjectClass, assignedType);
                }
                break;
            }
            // Null coalescing. The second child is evaluated once in safe mode and kept in a
            // local; a non-null value is reloaded as the result. Otherwise the first child is
            // emitted after its LEFT-INIT initializer. When a RIGHT-INIT initializer exists, the
            // label is its first instruction, since it runs first.
            case 242: {
                Object init = processImplicitInitializerStatement(node, "RIGHT-INIT");
                isSafeOperator = true;
                Object null_coalesceVar = createLocal(ObjectClass, CF_NULL_COALESCING_EXP_VAR);
                label = cast(node.subexpr(1), ObjectClass);
                label = init != null ? init : label;
                store(null_coalesceVar);
                load(null_coalesceVar);
                isSafeOperator = false;
                Object l1 = ifnonNull(null);
                processImplicitInitializerStatement(node, "LEFT-INIT");
                generateInitializerStmtOpCode(node.children[0]);
                Object l3 = jmp(null);
                setTarget(l1, load(null_coalesceVar));
                setTarget(l3, label());
                break;
            }
            // Reference and call nodes delegate to the emitters below, each of which returns its
            // own first instruction.
            case 10000:
                label = index((ASTarrayReference) node);
                break;
            case 10001:
                label = invoke((ASTruntimeCall) node);
                break;
            case 10002:
                label = get((ASTsimpleVariableReference) node);
                break;
            case 10003:
                label = resolve((ASTstructureReference) node);
                break;
            case cfml40TreeConstants.JJTLITERAL:
                // A literal's first token is either a constant, pushed as is, or an embedded
                // expression from interpolation, which is assembled in its place.
                Object value = ((ASTliteral)node).tokens.elementAt(0);
                if (value instanceof ExprNode){
                    // "#q.name#" is read as q.name is
                    wholeValue = node == wholeValue ? (ExprNode) value : wholeValue;
                    label = assembleExpr((ExprNode) value);
                } else {
                    label = aconst(value);
                }
                break;
            // A synthetic reference to a JVM local created by this assembler, such as
            // __CF_ASSIGN__VAR or value, loaded by name. findLocal must already know the name.
            case 10004: {
                String localVarName = ((LocalVariableReference)node).name;
                label = load(findLocal(localVarName));
                break;
            }
            // Static field of a generated class, read with getstatic using the reference's class
            // name and type.
            case 10005: {
                StaticFieldReference staticRef = (StaticFieldReference) node;
                label = getstatic(staticRef.className, staticRef.name, staticRef.getType());
                break;
            }
            // Field of the page object itself, read through pageVar.
            case 10006: {
                InstanceFieldReference fieldRef = (InstanceFieldReference) node;
                label = load(pageVar);
                getfield(fieldRef.name, fieldRef.getType());
                break;
            }
            // Any other node id is an internal compiler error, not a user error.
            default:
                throw new CompilerInternalException("unknown node type " + node);
        }
        // Completes the spread wrapper started above by calling the iterable's constructor on the
        // operand, and reports the allocation as the expression's first instruction.
        if (node.isSpreadOperationType()) {
            if (node instanceof ASTliteral) {
                invokespecial(newCFStringIterable);
            } else {
                invokespecial(newCFObjectIterable);
            }
            label = spreadLabel;
        }
        // Attaches the source line to the first instruction, unless line entries are suppressed or
        // the node has no line (-1).
        int line = node.getLine();
        if (!disableLineFeed && line != -1) {
            addLineNumber(label, line);
        }
        return label;
    }



    /**
     * Emits the initializer statement stored on the node under the given attribute name and
     * returns its first instruction, or null when there is none. The two variants differ only in
     * parameter type.
     */
    private Object processImplicitInitializerStatementForOperator(ExprNode node,
                                                                  String attribute) {
        Node implicitInitializer;
        if (((implicitInitializer = node.getNamedAttribute(attribute)) != null)) {
            return processInitializers(implicitInitializer);
        }
        return null;
    }

    private Object processImplicitInitializerStatement(Node node,
            String attribute) {
        Node implicitInitializer;
        if (((implicitInitializer = node.getNamedAttribute(attribute)) != null)) {
            return processInitializers(implicitInitializer);
        }
        return null;
    }

    /**
     * Handles null as well, so either caller can pass a missing attribute.
     */
    private Object processInitializers(Node implicitInitializer) {
        // as we do not analyse the implicit var statement both left and right
        // has to be assigned
        if (implicitInitializer == null) {
            return null;
        }
        return assembleStatement(implicitInitializer);
    }

    /**
     * Only expression nodes can be statements here; any other node type is an internal compiler
     * error.
     */
    Object assembleStatement(Node node) {
        if (node instanceof ExprNode) {
            return assembleExpr((ExprNode) node);
        }
        throw new CompilerInternalException("Cannot assemble statement node" + node);
    }

    /**
     * Entry point for emitting one expression. It adds the node's line entry in the same way
     * _assembleExpr does.
     */
    Object assembleExpr(ExprNode node) {
        Object label = _assembleExpr(node, false);
        int line = node.getLine();
        if (!disableLineFeed && line != -1) {
            addLineNumber(label, line);
        }
        return label;
    }



    /**
     * Pushes the upper-cased codegen name of the variable and returns stringMethod, so callers
     * invoke the String-taking overload. For example, a reference to myVar pushes MYVAR. The
     * caller must push the page before this and the remaining arguments after it.
     */
    Method simpleref(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {
        aconst(ref.getCodegenVariableName().toUpperCase());
        return stringMethod;
    }

    /**
     * Do not use this method for string method
     */
    Method simpleref1(ASTsimpleVariableReference ref, Method stringMethod, Method varMethod) {
        aconst(ref.getCodegenVariableName().toUpperCase());
        return varMethod;
    }

    /**
     * True for the same four node ids that isIncrDecrOperand recognises, so both agree on which
     * operators increment or decrement.
     */
    private static boolean isIncrDecrOperator(ExprNode OpNode) {
        return (OpNode.id == 233 || OpNode.id == 234
                || OpNode.id == 232 || OpNode.id == 231);
    }

    /**
     * Following is required to put post/preop nodes in right sequential order
     */
    private static ExprNode rearrangeNode(ExprNode node) {
        // For an increment or decrement node, descends through first children to a leaf and makes
        // that leaf's parent the operator's direct child. The leaf's grandparent is then the
        // operator, which is where isIncrDecrOperand looks. Any other node is returned unchanged.
        ExprNode operatorNode = null;
        if (node instanceof ASToperator && isIncrDecrOperator(node)) {
            operatorNode = node;
            Node currentNode = operatorNode;
            if (currentNode.children != null) {
                //go to the leaf node
                while ((currentNode != null || !(currentNode instanceof ASTsimpleVariableReference))
                        && currentNode.children != null && currentNode.children.length > 0) {
                    currentNode = currentNode.children[0];
                }
                Node parentNode = currentNode.jjtGetParent();
                operatorNode.children[0] = parentNode;
                parentNode.jjtSetParent(operatorNode);
                return node;
            }
        }
        return node;
    }

    /**
     * Emits a read of a bracket reference and returns its first instruction. The runtime overload
     * depends on the index count, the stem kind (simple name or evaluated object), use as an
     * assignment target, slicing, safe hooks, increment or decrement, and isSafeOperator.
     */
    Object index(ASTarrayReference array) {
        ExprNode stem = array.getStem();
        // -1 unless this reference is the operand of an increment or decrement; in that case the
        // operator id is pushed as the last argument.
        int incrDecrOp = isIncrDecrOperand(array);
        Method stringMethod = null, varMethod = null;
        if (array.indices.size() == 1) {
            // Argument order for _LhsResolve: page, upper-cased stem name, then the indices as a
            // String[].
            if (stem instanceof ASTsimpleVariableReference && array.isUsedInLHS() && !array.isAfterSpread()) {
                // the stem of an assignment target (t["c"]["d"] = 3): a missing element is created
                Object label = load(pageVar);
                Method m = simpleref((ASTsimpleVariableReference) stem, lhsResolveString, lhsResolveVar);
                newarray(StringClass, array.indices.toArray());
                invoke(m);
                return label;
            } else if (stem instanceof ASTsimpleVariableReference) {
                varMethod = getArrayGetMethod(array, array.getIndex(0), incrDecrOp);
                if (incrDecrOp != -1) {
                    stringMethod = isSafeOperator ? arrayGetString1IncrDecr_SAFE : arrayGetString1IncrDecr;
                } else {
                    stringMethod = isSafeOperator ? arrayGetString1_SAFE : arrayGetString1;
                }
                Object label = load(pageVar);
                if(array.getIndex(0) instanceof SliceMetadataNode) {
                        stringMethod = arraySliceStr;
                        Method get1 = simpleref((ASTsimpleVariableReference)stem, stringMethod, varMethod);
                        SliceMetadataNode slicedNode = ((SliceMetadataNode)array.getIndex(0));
                        // An absent bound becomes an empty-string literal, so the runtime always
                        // receives three bound arguments.
                        if(slicedNode.getStartIndex() == null) {
                            slicedNode.setStartIndex(new ASTliteral(""));
                        }
                        if(slicedNode.getEndIndex() == null) {
                            slicedNode.setEndIndex(new ASTliteral(""));
                        }
                        if(slicedNode.getStep() == null) {
                            slicedNode.setStep(new ASTliteral(""));
                        }
                        // rearrangeNode lets an increment or decrement inside a bound find its
                        // operand in the expected position. Each bound is then attached to the
                        // slice node's parent, taking the slice node's place.
                        slicedNode.setStartIndex(rearrangeNode(slicedNode.getStartIndex()));
                        slicedNode.setEndIndex(rearrangeNode(slicedNode.getEndIndex()));
                        slicedNode.setStep(rearrangeNode(slicedNode.getStep()));
                        slicedNode.getStartIndex().jjtSetParent(slicedNode.jjtGetParent());
                        slicedNode.getEndIndex().jjtSetParent(slicedNode.jjtGetParent());
                        slicedNode.getStep().jjtSetParent(slicedNode.jjtGetParent());
                        // Pushed in start, end, step order after the stem name, matching
                        // _arrayGetSlice(String, Object, Object, Object).
                        cast(slicedNode.getStartIndex(), ObjectClass);
                        cast(slicedNode.getEndIndex(), ObjectClass);
                        cast(slicedNode.getStep(), ObjectClass);
                        invoke(get1);
                        return label;
                } else if (((ASTsimpleVariableReference)stem).isSafePreHook()) {
                    stringMethod = arrayGetStringNSafe;
                    varMethod = arrayGetVarNSafe;
                    Method getN = simpleref((ASTsimpleVariableReference) stem, stringMethod, varMethod);
                    if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                        aconst(((ASTsimpleVariableReference) stem).isSafePreHook());
                    }
                    newarray(ObjectClass, array.indices.toArray());
                    if (((ASTsimpleVariableReference) stem).isSafePreHook()) {
                        newarray(ObjectClass, array.safeHooks.toArray());
                    }
                    invoke(getN);
                    return label;
                } else {
                    Method get1 = simpleref((ASTsimpleVariableReference) stem, stringMethod, varMethod);
                    // After a spread the index does not come from the source. The stem's __COUNTER
                    // local is loaded and passed through __minusOne.
                    if (array.isAfterSpread()) {
                        String counterVarName = ((ASTsimpleVariableReference) stem).getCodegenVariableName() + "__COUNTER";
                        load(findLocal(counterVarName));
                        invoke(minusOne);
                    } else {
                        cast(array.getIndex(0), ObjectClass);
                    }
                    if (incrDecrOp != -1) {
                        iconst(incrDecrOp);
                    }
                    invoke(get1);
                    return label;
                }
            } else {
                // An evaluated stem is pushed as an Object. The static single-index getters need
                // no page, so the label is the stem's first instruction.
                Object label = cast(stem, ObjectClass);
                // After a spread the counter is named from the inner reference's stem. For a[1][2]
                // that stem is a, so the name is a's codegen name followed by __COUNTER0.
                if (array.getStem() instanceof ASTarrayReference && array.isAfterSpread()) {
                    ASTarrayReference arrayRef = (ASTarrayReference) array.getStem();
                    String counterVarName = getArrayCounterVariableName(arrayRef.getStem());
                    load(findLocal(counterVarName));
                    invoke(minusOne);
                } else {
                    cast(array.getIndex(0), ObjectClass);
                }
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    invoke(isSafeOperator ? arrayGet1IncrDecr_SAFE : arrayGet1IncrDecr);
                } else {
                    // Assignment targets are read through _LHSarrayGetAt with true as its flag;
                    // other reads use the safe or plain static getter.
                    if (array.isUsedInLHS()) {
                        zconst(true);
                    }
                    invoke(array.isUsedInLHS() ? LHSarrayGet1 : isSafeOperator ? arrayGet1_SAFE : arrayGet1);
                }
                return label;
            }
        } else {
            // Several indices go into one Object[]. Overload choice mirrors the single-index path;
            // the safe pre-hook form also takes the safe hooks array.
            if (stem instanceof ASTsimpleVariableReference) {
                if (incrDecrOp != -1) {
                    stringMethod = isSafeOperator ? arrayGetStringNIncrDecr_SAFE : arrayGetStringNIncrDecr;
                    varMethod = isSafeOperator ? arrayGetVarNIncrDecr_SAFE : arrayGetVarNIncrDecr;
                } else if(((ASTsimpleVariableReference) stem).isSafePreHook()) {
                    stringMethod = arrayGetStringNSafe;
                    varMethod = arrayGetVarNSafe;
                } else {
                    stringMethod = isSafeOperator ? arrayGetStringN_SAFE : arrayGetStringN;
                    varMethod = isSafeOperator ? arrayGetVarN_SAFE : arrayGetVarN;
                }
                Object label = load(pageVar);
                Method getN = simpleref((ASTsimpleVariableReference) stem, stringMethod, varMethod);
                if (((ASTsimpleVariableReference)stem).isSafePreHook()) {
                    aconst(((ASTsimpleVariableReference) stem).isSafePreHook());
                }
                newarray(ObjectClass, array.indices.toArray());
                if (((ASTsimpleVariableReference)stem).isSafePreHook()) {
                    newarray(ObjectClass, array.safeHooks.toArray());
                }
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                }
                invoke(getN);
                return label;
            } else {
                // An evaluated stem with several indices uses the instance getters, so the page is
                // pushed before the stem.
                Object label = load(pageVar);
                cast(stem, ObjectClass);
                newarray(ObjectClass, array.indices.toArray());
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    invoke(isSafeOperator ? arrayGetNIncrDecr_SAFE : arrayGetNIncrDecr);
                } else {
                    if (array.isUsedInLHS()) {
                        zconst(true);
                    }
                    invoke(array.isUsedInLHS() ? LHSarrayGetN : isSafeOperator ? arrayGetN_SAFE : arrayGetN);
                }
                return label;
            }
        }
    }

    /**
     * Emits a new array of elementType and fills each slot in order. A function definition becomes
     * an instance of its generated $func class, and a node is evaluated and converted to the
     * element type. An AttributeCollection is rebuilt from alternating names and values, a nested
     * Object[] becomes a nested array, and anything else is pushed as a constant. A null elements
     * array gives a zero-length array.
     */
    Object newarray(Class elementType, Object[] elements) {
        int count = elements != null ? elements.length : 0;
        Object label = newarray(elementType, count);
        for (int i = 0; i < count; i++) {
            // Each store needs the array reference, slot index and value on the stack, so the
            // array is duplicated before every element.
            dup(elementType);
            iconst(i);
            if (elements[i] instanceof ASTfunctionDefinition) {
                ASTfunctionDefinition functionNode = (ASTfunctionDefinition) elements[i];
                String funcClassName = tc.getClassName() + "$func" + functionNode.getCodeGenName();
                newinstance(funcClassName);
                invokespecial(funcClassName, "<init>");
            } else if (elements[i] instanceof Node) {
                cast((ExprNode) elements[i], elementType);
            } else if (elements[i] instanceof AttributeCollection) {
                // For example, a collection holding a = 1 and b = 2 becomes the array a, 1, b, 2,
                // in keySet order. Each value goes back through this method.
                ArrayList list = new ArrayList();
                AttributeCollection coll = (AttributeCollection) elements[i];
                Iterator it = coll.keySet().iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    Object value = coll.get(name);
                    list.add(name);
                    list.add(value);
                }
                newinstance(AttributeCollectionClass);
                newarray(elementType, list.toArray());
                invokespecial(newAttributeCollection);
            } else if (elements[i] instanceof Object[]) {
                newarray(elementType, (Object[]) elements[i]);
            } else {
                aconst(elements[i]);
                if (elements[i] instanceof Boolean)
                    cast(booleanClass, elementType); // aconst pushes it as a primitive; box it for the array
            }
            aastore();
        }
        return label;
    }

    /**
     * Emits a read of a simple variable by its upper-cased name and returns the first instruction.
     */
    Object get(ASTsimpleVariableReference var) {
        if (var.isLeafReference) {
            // Reading a leaf named static, when the parser supports static, yields a deep copy of
            // this class's static scope field instead of a variable lookup.
            if (var.getCodegenVariableName().equalsIgnoreCase("static") && var.parser.supportStatic()) {
                getstatic(findField(getStaticScopeVarName()));
                return invoke(clone);
            }
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            int incrDecrOp = isIncrDecrOperand(var);
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                if (isSafeOperator) {
                    invoke(getScalarIncrDecr_SAFE);
                } else {
                    invoke(getScalarIncrDecr);
                }
            } else if (var == wholeValue) {
                zconst(isSafeOperator || var.isSafePreHook());
                invoke(getSafe);
            } else if (ExprClassLoader.inWebSocketScope.get() != null) {
                invoke(getScalarForWS);
            } else {
                // Otherwise, safe mode or a safe pre-hook selects __autoscalarize.
                if (isSafeOperator) {
                    invoke(getScalar_SAFE);
                } else
                    invoke(var.isSafePreHook() ? getScalar_SAFE : getScalar);
            }
            return label;
        } else {
            //In case of Increment/Decrement, peeking stem value is only possible and not on leaf value.
            int incrDecrOp = isIncrDecrOperand(var);
            // Increment or decrement of a non-leaf reference is rejected at compile time, at the
            // reference's first token.
            if (incrDecrOp != -1)
                throw new OperationNotSupportedException(var.getStartToken());
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            // A non-leaf read with a safe pre-hook passes true as the safe flag.
            if (var.isSafePreHook()) {
                zconst(true);
                invoke(getSafe);
            } else {
                invoke(get);
            }
            return label;
        }
    }

    /**
     * Like get(), but reads through _autoscalarizeWithoutLocalScope. It has no static,
     * whole-value, web-socket or safe handling, and a non-leaf reference still uses plain _get.
     */
    Object getNonLocalScopeVar(ASTsimpleVariableReference var) {
        if (var.isLeafReference) {
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            int incrDecrOp = isIncrDecrOperand(var);
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
                invoke(getNonLocalScopeVarIncrDecr);
            } else {
                invoke(getNonLocalScopeVar);
            }
            return label;
        } else {
            //In case of Increment/Decrement, peeking stem value is only possible and not on leaf value.
            int incrDecrOp = isIncrDecrOperand(var);
            if (incrDecrOp != -1)
                throw new OperationNotSupportedException(var.getStartToken());
            Object label = load(pageVar);
            aconst(var.getVariableName().toUpperCase());
            invoke(get);
            return label;
        }
    }

    /**
     * Emits a dotted struct read. It pushes the page, the stem, the keys as a String[], then the
     * optional operator id and safe flags, in the order the selected _resolve, _LhsResolve or
     * _resolveAndAutoscalarize overload takes them.
     */
    Object resolve(ASTstructureReference struct) {
        VariableReference stem = struct.getStem();
        int incrDecrOp = isIncrDecrOperand(struct);
        // A reference counts as safe when either hook is set; both hook flags are later pushed as
        // booleans.
        boolean isSafe = struct.isSafePreHook() || struct.isSafePostHook();
        if (stem instanceof ASTsimpleVariableReference) {
            Method stringMethod = null, varMethod = null;
            // Increment or decrement requires a leaf. With safe hooks it uses the boolean-taking
            // overloads, and the stem-safe form when the stem also has a pre-hook.
            if (incrDecrOp != -1) {
                if (!struct.isLeafReference) {
                    //In case of Increment/Decrement, peeking stem value is only possible and not on leaf value.
                    throw new OperationNotSupportedException(struct.getStartToken());
                }
                if (isSafe) {
                    if (struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference
                            && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()) {
                        stringMethod = resolveStringScalarIncrDecrStemSafe;
                        varMethod = resolveVarScalarIncrDecrStemSafe;
                    } else {
                        stringMethod = resolveStringScalarIncrDecrSafe;
                        varMethod = resolveVarScalarIncrDecrSafe;
                    }
                } else {
                    stringMethod = isSafeOperator ? resolveStringScalarIncrDecr_SAFE : resolveStringScalarIncrDecr;
                    varMethod = isSafeOperator ? resolveVarScalarIncrDecr_SAFE : resolveVarScalarIncrDecr;
                }
            }
            else if (isSafe) {
                // Stem-safe leaf reads resolve and autoscalarize. Non-leaf ones use _LhsResolve
                // for assignment targets and the five-argument _resolve otherwise.
                if (struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference
                        && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()) {
                    stringMethod = (struct.isLeafReference) ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWSSafe :
                        isSafeOperator ? resolveStringScalarStemSafe_SAFE : resolveStringScalarStemSafe) :
                        (struct.isLHS ? lhsResolveString : resolveStringStemSafe);
                    varMethod = (struct.isLeafReference) ? resolveVarScalarStemSafe :
                            (struct.isLHS ? lhsResolveVar : resolveVarStemSafe);
                } else {
                stringMethod = (struct.isLeafReference) ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWSSafe :
                        isSafeOperator ? resolveStringScalar_SAFE : resolveStringScalarSafe) :
                        (struct.isLHS ? lhsResolveString : resolveStringSafe);
                varMethod = (struct.isLeafReference) ? isSafeOperator ? resolveVarScalar_SAFE : resolveVarScalar :
                        (struct.isLHS ? lhsResolveVar : resolveVarSafe);
                }
            } else {
                // Without hooks, leaves resolve and autoscalarize through the web-socket,
                // safe-mode or plain variant. Non-leaf references use _LhsResolve, __resolve or
                // _resolve.
                stringMethod = (struct.isLeafReference) ? (ExprClassLoader.inWebSocketScope.get() != null ? resolveStringScalarWS :
                        isSafeOperator ? resolveStringScalar_SAFE : resolveStringScalar) :
                        (struct.isLHS ? lhsResolveString : isSafeOperator ? _resolveString : resolveString);
                varMethod = (struct.isLeafReference) ? (isSafeOperator ? resolveVarScalar_SAFE : resolveVarScalar) :
                        (struct.isLHS ? lhsResolveVar : isSafeOperator ? _resolveVar : resolveVar);
            }
            Object label = load(pageVar);
            Method m = simpleref((ASTsimpleVariableReference) stem, stringMethod, varMethod);
            newarray(StringClass, struct.getStructureKeys());
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }
            if (isSafe) {
                zconst(struct.isSafePreHook());
                zconst(struct.isSafePostHook());
                // The third, always-true flag is pushed only for the stem-safe combination,
                // matching the overloads with three trailing booleans chosen above.
                if (struct.isSafePostHook() && stem instanceof ASTsimpleVariableReference
                        && ((ASTsimpleVariableReference)struct.getStem()).isSafePreHook()) {
                    zconst(true);
                }
            }
            invoke(m);
            return label;
        } else {
            // For an evaluated stem the value is cast to Map and the Map overloads are used; these
            // have no web-socket or stem-safe forms.
            Method resolve = null;
            if (incrDecrOp != -1) {
                if (!struct.isLeafReference) {
                    //In case of Increment/Decrement, peeking stem value is only possible and not on leaf value.
                    throw new OperationNotSupportedException(struct.getStartToken());
                }
                if(isSafe){
                    resolve = resolveMapScalarIncrDecrSafe;
                } else {
                    resolve = isSafeOperator ? resolveMapScalarIncrDecr_SAFE : resolveMapScalarIncrDecr;
                }
            } else if(isSafe) {
                // The whole-value reference keeps _resolve even when it is a leaf, so it is not
                // autoscalarized.
                resolve = (struct.isLeafReference && struct != wholeValue) ? resolveMapScalarSafe :
                        (struct.isLHS ? lhsResolveMap : resolveMapSafe);
            } else {
                resolve = (struct.isLeafReference && struct != wholeValue) ? (isSafeOperator ? resolveMapScalar_SAFE : resolveMapScalar) :
                        (struct.isLHS ? lhsResolveMap : isSafeOperator ? _resolveMap : resolveMap);
            }
            Object label = load(pageVar);
            cast(stem, MapClass);
            newarray(StringClass, struct.getStructureKeys());
            if (incrDecrOp != -1) {
                iconst(incrDecrOp);
            }
            if (isSafe){
                zconst(struct.isSafePreHook());
                zconst(struct.isSafePostHook());
            }
            invoke(resolve);
            return label;
        }
    }

    /**
     * Emits a call to a built-in bound to a Java method. The page goes first when the method is
     * not static, then the arguments converted to the method's parameter types, then the call
     * itself.
     */
    Object invoke(ASTfuncparams funcparams) {
        Method method = funcparams.getMethod();
        // A built-in without a resolved method cannot be emitted. Its name and position are
        // printed before failing.
        if (method == null) {
            System.out.println("func method null " + funcparams + " line:col " + funcparams.getStartToken().beginLine + ":"
                    + funcparams.getStartToken().beginColumn + " name " + funcparams.getFunctionName());
            throw new NullPointerException();
        }
        // When the node has a line, that line is recorded at run time before the call.
        if (funcparams.getLine() != -1) {
            generateLineNo(funcparams.getLine());
        }
        Object label = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            label = load(pageVar);
        }
        if (!funcparams.isVariadic) {
            int count = funcparams.jjtGetNumChildren();
            for (int i = 0; i < count; i++) {
                if (funcparams.children[i] instanceof ASTfunctionDefinition) {
                    ASTfunctionDefinition functionNode = (ASTfunctionDefinition) funcparams.children[i];
                    // Only closures are instantiated here; other function definitions among the
                    // arguments push nothing.
                    if (functionNode.isClosure()) {
                        String funcClassName = tc.getClassName() + "$func" + functionNode.getCodeGenName();
                        newinstance(funcClassName);
                        Object mLabel = invokespecial(funcClassName, "<init>");
                        if (label == null) {
                            label = mLabel;
                        }
                    }
                } else {
                    // Each argument is marked as the whole value before it is converted, so a
                    // reference argument is read whole instead of scalarized.
                    wholeValue = funcparams.subexpr(i);
                    Object castLabel = cast(funcparams.subexpr(i), funcparams.getParamType(i));
                    if (label == null) {
                        label = castLabel;
                    }
                }
            }
        } else {
            // Variadic arraypush and arrayunshift get their arguments as an array of the first
            // parameter's type, expanded by _expandSpreadArgs when any argument is a spread. Other
            // variadic built-ins get a String[] of all arguments.
            if (funcparams.getFunctionName().equalsIgnoreCase("arraypush") || funcparams.getFunctionName().equalsIgnoreCase("arrayunshift")) {
                label = newarray(funcparams.getParamType(0), funcparams.children);
                if (funcparams.children != null) {
                    for (int i = 0; i < funcparams.children.length; i++) {
                        if ((funcparams.children[i] instanceof ExprNode) && ((ExprNode)funcparams.children[i]).isSpreadOperationType()) {
                            label = invoke(expandSpreadArgs);
                            break;
                        }
                    }
                }
            } else {
                label = newarray(StringClass, funcparams.children);
            }
        }
        Object invokeLabel = invoke(method);
        if (label == null) {
            label = invokeLabel;
        }
        return label;
    }

    /**
     * Emits the new operator as page._createObject(componentName, arguments). When the first
     * argument is named, all arguments are taken as named and passed as an ArgumentCollection.
     * Otherwise they go in an Object[], expanded when any of them is a spread.
     */
    Object invokeNew(ASTfuncparams funcparams, ExprNode cfcName) {
        boolean namedArgFuncCall = false;
        if (funcparams.children != null && (funcparams.children[0] instanceof ASTtagAttribute)) {
            namedArgFuncCall = true;
        }
        Object label = null;
        label = load(pageVar);
        cast(cfcName, String.class);
        if (namedArgFuncCall) {
            newinstance(ArgumentCollectionClass);
            String[] names = new String[funcparams.children.length];
            Node[] exprs = new ExprNode[funcparams.children.length];
            for (int i = 0; i < funcparams.children.length; ++i) {
                names[i] = ((ASTtagAttribute) funcparams.children[i]).getName();
                exprs[i] = ((ASTtagAttribute) funcparams.children[i]).getValueNode();
            }
            newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            invokespecial(newArgumentCollection);
            invoke(createObjectNamedArgMethod);
        } else {
            newarray(ObjectClass, funcparams.children);
            if (funcparams.children != null) {
                for (int i = 0; i < funcparams.children.length; i++) {
                    if ((funcparams.children[i] instanceof ExprNode) && ((ExprNode)funcparams.children[i]).isSpreadOperationType()) {
                        invoke(expandSpreadArgs);
                        break;
                    }
                }
            }
            invoke(createObjectMethod);
        }
        return label;
    }

    /**
     * Raised by invokeIsNull when isNull is not given exactly one argument; positioned at the
     * call's name token.
     */
    public class IsNullArgumentException extends AbstractParseException {
    }

    /**
     * Emits page._isNull(subject, flag). An undotted simple name is passed as a static value, a
     * local, a page field or its name string, with flag false. Any other argument is evaluated and
     * passed with flag true.
     */
    Object invokeIsNull(ASTfuncparams funcparams) {
        Object label = null;
        label = load(pageVar);

        ExprNode argument = null;

        if (funcparams.jjtGetNumChildren() != 1) {
            IsNullArgumentException e = new IsNullArgumentException();
            e.setStartToken(((ASTruntimeCall) funcparams.jjtGetParent()).getNameToken());
            throw e;
        } else {
            argument = (ExprNode) funcparams.children[0];
        }
        // a name is looked up by name; any other expression is evaluated and its value is checked,
        // a missing member, element or stem of a reference (s.a, a[2], t?.f()) being null
        if (!(argument instanceof ASTsimpleVariableReference) || ((ASTsimpleVariableReference) argument).getStem() != null) {
            // Safe mode is forced only for reference arguments, and the previous mode is restored
            // right after, so an enclosing ternary or coalescing keeps its own setting.
            boolean safe = isSafeOperator;
            isSafeOperator |= argument instanceof VariableReference;
            cast(argument, Object.class);
            isSafeOperator = safe;
            zconst(true);
        } else {
            String argString = argument.getStartToken().image.toUpperCase();
            // A name whose token image contains a dot is passed as the whole dotted string.
            if (argString.indexOf(".") != -1) {
                aconst(argString);
            } else {
                // resolveStatic is tried first, so static variables take precedence. Inside a
                // function a known JVM local is then loaded; at page level a known field of the
                // page is read. An unknown name falls back to the name string.
                if (this instanceof FunctionAssembler) {
                    Object varLocal = findLocal(argString);
                    boolean resolved = false;
                    if (argument instanceof ASTsimpleVariableReference) {
                        resolved = resolveStatic((ASTsimpleVariableReference) argument, varLocal);
                    }
                    if (!resolved) {
                        if (varLocal != null) {
                            load(varLocal);
                        } else {
                            aconst(argString);
                        }
                    }

                } else {
                    Object varField = findField(argString);
                    boolean resolved = false;
                    if (argument instanceof ASTsimpleVariableReference) {
                        resolved = resolveStatic((ASTsimpleVariableReference) argument, varField);
                    }
                    if (!resolved) {
                        if (varField != null) {
                            load(pageVar);
                            getfield(varField);
                        } else {
                            aconst(argString);
                        }

                    }
                }
            }
            zconst(false);
        }
        invoke(isNull);
        return label;
    }

    /**
     * When the reference is a static accessor or a static variable, emits the static-scope access
     * and returns true. Otherwise returns false with nothing emitted, leaving the caller to emit
     * its own access.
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
            // A static variable that is an lval inside a function definition is declared with its
            // access modifier. Any other use resolves it with the current UDFMethod, or null at
            // page level.
            if (var.getFunctionDef() != null && var.isLval()) {
                aconst(var.getAccessModifier());
                invoke(_declareStaticVariable);
            } else {
                if (this instanceof FunctionAssembler) {
                    load(((FunctionAssembler)this).functionVar);
                } else {
                    aconst(null);
                }
                invoke(_resolveStaticVariable);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Pushes the value of a static variable or static accessor named by a call, used as the UDF
     * target in invoke(ASTruntimeCall), and returns the first instruction.
     */
    private Object resolveStaticValue(String name, boolean isAccessor, String ref) {
        if (isAccessor) {
            return resolveStaticAccessorVariableValue(name, ref);
        } else {
            Object label = load(pageVar);
            getstatic(findField(getStaticScopeVarName()));
            aconst(name);
            if (this instanceof FunctionAssembler) {
                load(((FunctionAssembler)this).functionVar);
            } else {
                aconst(null);
            }
            invoke(_resolveStaticVariableValue);
            return label;
        }
    }

    /**
     * Pushes the page, the accessor reference, the name and the current function or null, then
     * calls _resolveStaticAccessorVariable.
     */
    private void resolveStaticAccessorVariable(ASTsimpleVariableReference ref) {
        load(pageVar);
        aconst(ref.getAccessorReference());
        aconst(ref.getCodegenVariableName());
        if (this instanceof FunctionAssembler) {
            load(((FunctionAssembler)this).functionVar);
        } else {
            aconst(null);
        }
        invoke(_resolveStaticAccessorVariable);
    }

    /**
     * Same push order as resolveStaticAccessorVariable, but the value form is invoked and the
     * first instruction is returned.
     */
    private Object resolveStaticAccessorVariableValue(String variable, String ref) {
        Object label = load(pageVar);
        aconst(ref);
        aconst(variable);
        if (this instanceof FunctionAssembler) {
            load(((FunctionAssembler)this).functionVar);
        } else {
            aconst(null);
        }
        invoke(_resolveStaticAccessorVariableValue);
        return label;
    }

    /**
     * Emits a call node. Built-ins go to invokeNew, invokeIsNull or invoke(ASTfuncparams). A call
     * through a simple reference becomes the static _invokeUDF(target, name, page, args). Other
     * calls become page._invoke(object, name or key, args), with the safe overloads when the call
     * has a safe hook.
     */
    Object invoke(ASTruntimeCall call) {
        boolean isSafePreHook = call.isSafePreHook();
        boolean isSafePostHook = call.isSafePostHook();
        boolean isSafe = isSafePreHook || isSafePostHook;
        boolean isFunctionalExpression = false;
        if (call.getNameToken() != null) {
            String functionName = call.getFunctionName();
            // This marker name identifies a call whose callee is an expression; the stem then
            // holds the callee.
            isFunctionalExpression = functionName.equals("_$$functionExpression$$_");
        }
        if (call.isBuiltin()) {
            if (call.isNew()) {
                return invokeNew(call.arguments, call.getNewArgumentCfc());
            }
            if (call.getFunctionName().equalsIgnoreCase("isNull")) {
                return invokeIsNull(call.arguments);
            }
            return invoke(call.arguments);
        }
        generateLineNo(call.getLine());
        //In case of object literal, transform to AssociativeNotation
        if (isFunctionalExpression && call.getStem() instanceof ASTarrayReference) {
            /**
             * object["a"] is representing the array reference, but at the compile time
             * we are assuming its a function call anyhow and at runtime we can make a
             * check to make sure its a UDF and perform the call.
             *
             * this way we are enabling object["a"]() within the CF file.
             */
            call.setAssociativeArrayNotation(true);
        }
        if (!call.isAssociativeArrayNotation() && (call.hasSimpleReference() || isFunctionalExpression)) {
            ASTfuncparams funcparams = call.arguments;
            Object label;
            // A static call's target is its static value; otherwise the stem is evaluated as the
            // target.
            if (call.isStaticAccessor() || call.isStatic() || isStaticDef(call)) {
                label = resolveStaticValue(call.getFunctionName(), call.isStaticAccessor(), call.getAccessorReference());
            } else {
                label = cast(call.getStem(), ObjectClass);
            }
            aconst(call.getFunctionName());
            load(pageVar);
            if (isSafe) {
                assembleFuncParams(funcparams, invokeUdfSafe, invokeUdfNamedSafe, isSafePreHook, isSafePostHook);
            } else {
                assembleFuncParams(funcparams, invokeUdf, invokeUdfNamed);
            }
            return label;
        } else {
            ASTfuncparams funcparams = call.arguments;
            Object label = load(pageVar);
            // For a functional expression, the last bracket index is removed from the stem and
            // becomes the function key, so obj["a"]() calls key a on obj. The node is changed in
            // place, before the stem is pushed.
            if (isFunctionalExpression) {
                // remove the last access to be the function name and keep the rest of them as stem
                ASTarrayReference asTarrayReference = (ASTarrayReference)call.getStem();
                ExprNode funcName = asTarrayReference.removeIndex();
                call.setFuncName(funcName);
            }
            cast(call.getStem(), ObjectClass);
            Method method = invokeMethod;
            Method namedMethod = invokeMethodNamed;
            // Associative notation passes the key as an evaluated Object, or the name string when
            // there is no key node, and switches to the Object-key overloads.
            if (!call.isAssociativeArrayNotation()) {
                aconst(call.getFunctionName());
            } else {
                method = invokeAssociativeMethod;
                namedMethod = invokeAssociativeMethodNamed;
                if (call.getFuncName() != null) {
                    cast(call.getFuncName(), ObjectClass);
                } else
                    aconst(call.getFunctionName());
            }
            if (isSafe) {
                assembleFuncParams(funcparams, invokeMethodSafe, invokeMethodNamedSafe, isSafePreHook, isSafePostHook);
            } else {
                assembleFuncParams(funcparams, method, namedMethod);
            }
            return label;
        }
    }

    /**
     * True when the call resolves to a static function definition. An IllegalStateException from
     * the lookup counts as not static.
     */
    private boolean isStaticDef(ASTruntimeCall call) {
        if (call == null) {
            return false;
        }
        ASTfunctionDefinition def = null;
        try {
            def = call.getFunctionDef();
        } catch (IllegalStateException e) {
        }
        if (def != null && def.isStatic()) {
            return true;
        }
        return false;
    }

    /**
     * Emits page._setCurrentLineNo(line) as a statement, leaving nothing on the stack.
     */
    void generateLineNo(int lineNo) {
        load(pageVar);
        iconst(lineNo);
        invokeVoid(setCurrentLineNo);
    }

    /**
     * A function name counts as a closure when the translation context's closure table has an
     * entry for it.
     */
    public boolean isUDFClosure(String functionName) {
        Object obj = tc.getClosureTable().get(functionName);
        return (obj != null);
    }

    private void assembleFuncParams(ASTfuncparams args, Method orderedArgsMethod, Method namedArgsMethod) {
        assembleFuncParams(args, orderedArgsMethod, namedArgsMethod, false, false);
    }

    /**
     * Pushes a call's arguments and invokes the ordered or named method. If any argument is named,
     * all go into an ArgumentCollection, positional ones named Param plus their position: f(x,
     * y=2) gives Param0 and y. Otherwise an Object[] is built and expanded when a spread is
     * present. The two safe flags are pushed only when either is set, matching the overloads that
     * take them.
     */
    private void assembleFuncParams(ASTfuncparams args, Method orderedArgsMethod, Method namedArgsMethod,
            boolean isSafePreHook, boolean isSafePostHook) {
        boolean collectionParam = false;
        boolean spreadArgument = false;
        if (args.children != null) {
            for (int i = 0; i < args.children.length; ++i) {
                if (args.children[i] instanceof ASTtagAttribute) {
                    collectionParam = true;
                    break;
                } else if (args.children[i] instanceof ExprNode ){
                    ExprNode n = (ExprNode) args.children[i];
                    if(n.isSpreadOperationType()) {
                        spreadArgument = true;
                    }
                }
            }
        }
        if (collectionParam) {
            newinstance(ArgumentCollectionClass);
            String[] names = new String[args.children.length];
            Node[] exprs = new Node[args.children.length];
            for (int i = 0; i < args.children.length; ++i) {
                if (args.children[i] instanceof ASTtagAttribute) {
                    names[i] = ((ASTtagAttribute) args.children[i]).getName();
                    exprs[i] = ((ASTtagAttribute) args.children[i]).getValueNode();
                } else {
                    names[i] = "Param"+i;
                    exprs[i] = args.children[i];
                }
            }
            newarray(StringClass, names);
            newarray(ObjectClass, exprs);
            invokespecial(newArgumentCollection);
            if (isSafePreHook || isSafePostHook) {
                zconst(isSafePreHook);
                zconst(isSafePostHook);
            }
            invoke(namedArgsMethod);
        } else {
            newarray(ObjectClass, args.children);
            if (spreadArgument) {
                invoke(expandSpreadArgs);
            }
            if (isSafePreHook || isSafePostHook) {
                zconst(isSafePreHook);
                zconst(isSafePostHook);
            }
            invoke(orderedArgsMethod);
        }
    }

    /**
     * Pushes a signed comparison result. When both operands are primitive they are widened to
     * double and compared with dcmpl, leaving -1, 0 or 1. Otherwise _compare on Objects is
     * followed by dcmpl0.
     */
    private Object compare2l(ExprNode node) {
        // primitive operands are compared directly as doubles
        ExprNode lhs = node.subexpr(0);
        ExprNode rhs = node.subexpr(1);
        if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
            Object label = cast(lhs, doubleClass);
            cast(rhs, doubleClass);
            dcmpl();
            return label;
        } else {
            Object label = cast(node.subexpr(0), ObjectClass);
            cast(node.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpl0();
            return label;
        }
    }

    /**
     * Strict comparison always works on Objects through _strictCompare. Only the strict equality
     * and inequality cases post-process its result.
     */
    private Object strictCompare2l(ExprNode node) {
        Object label = cast(node.subexpr(0), ObjectClass);
        cast(node.subexpr(1), ObjectClass);
        invoke(strictCompare);
        dcmpl0();
        return label;
    }

    /**
     * Like compare2l, but uses dcmpg and dcmpg0; the greater-than cases call it. dcmpg differs
     * from dcmpl only when an operand is NaN, giving 1 instead of -1.
     */
    private Object compare2g(ExprNode node) {
        ExprNode lhs = node.subexpr(0);
        ExprNode rhs = node.subexpr(1);
        if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
            Object label = cast(lhs, doubleClass);
            cast(rhs, doubleClass);
            dcmpg();
            return label;
        } else {
            Object label = cast(node.subexpr(0), ObjectClass);
            cast(node.subexpr(1), ObjectClass);
            invoke(compare);
            dcmpg0();
            return label;
        }
    }

    /**
     * TODO : a more optimal sb initialization
     */
    Object concat(ExprNode op) {
        // With two operands, emits String.concat, or __nullSafeConcat when nulls are preserved.
        // With more, one StringBuilder is used: a & b & c becomes new
        // StringBuilder(a).append(b).append(c).toString(). When nulls are preserved the builder
        // starts empty and every operand is appended.
        int startIndex;
        if (op.children.length == 2) {
            Object label = assembleExpr(op.subexpr(0));
            assembleExpr(op.subexpr(1));
            if (FusionContext.isPreserveNullValues()) {
                invoke(nullSafeConcat);
            } else {
                invoke(concat);
            }
            return label;
        }
        Object label = newinstance(StringBuilderClass);
        if (FusionContext.isPreserveNullValues()) {
            invokespecial(newStringBuilderNoArg);
            startIndex = 0;
        } else {
            assembleExpr(op.subexpr(0));
            invokespecial(newStringBuilder);
            startIndex = 1;
        }
        for (int i = startIndex; i < op.children.length; i++) {
            assembleExpr(op.subexpr(i));
            invoke(append);
        }
        invoke(toString);
        return label;
    }

    /**
     * TODO : declare as local variable
     */
    private void variable(ASTsimpleVariableReference var) {
        // Declares the variable on its node under its codegen name, carrying its final flag.
        var.declareVariable(var.getCodegenVariableName(), var.isFinalVariable());
    }

    // lval.id is NodeID of lvalue
    Object assignStatement(ExprNode lval, Node rvalNode) {
        // Dispatches an assignment on the target's node id; the chosen assign method pushes the
        // right side itself.
        ExprNode rval = (ExprNode) rvalNode;
        if (lval instanceof ASTDestructring) {
            Object label = label();
            ((ASTDestructring) lval).handle(rval, this);
            return label;
        }
        switch (lval.id) {
            // A target computed as a string, such as a concatenation or a literal, is set by name
            // at run time.
            case 202:
            case cfml40TreeConstants.JJTLITERAL:
                // Dynamic assignment
                return assignDynamic(lval, rval);
            case 10000:
                return assignArray((ASTarrayReference) lval, rval); // array ref
            case 10002:
                return assignVar((ASTsimpleVariableReference) lval, rval); // simple var ref
            case 10003:
                return assignStruct((ASTstructureReference) lval, rval); // struct ref
            default:
                // Any other target kind is a parse error at the target's first token.
                throw new ParseException(lval.getStartToken());
        }
    }

    // assigns the local "value" to lval
    Object assignStatement(ExprNode lval) {
        // Builds a reference to the JVM local named value, typed Object, so it can be assigned to
        // lval like any other right side.
        ExprNode localRef = new LocalVariableReference(lval.jjtGetParent(), "value");
        localRef.setType(ObjectClass);
        return assignStatement(lval, localRef);
    }

    /**
     * Emits page._set(name, value), where the name is the target expression converted to a String.
     * For example, "item" & i = 5 sets a variable whose name is computed at run time.
     */
    private Object assignDynamic(ExprNode lval, ExprNode rval) {
        Object label = load(pageVar);
        cast(lval, StringClass);
        assembleExpr(rval);
        invoke(set);
        return label;
    }

    /**
     * Checks whether any of the keys is declared as final.
     */
    private boolean checkIfKeyIsFinal(String[] keys) {
        // check if the key is declared as final
        boolean isFinal = false;
        // Inside a function, uses the final-variable map for that upper-cased function name; at
        // page level, the page map. Returns true as soon as one key is present, compared
        // case-sensitively through containsKey. A null or empty map or key list gives false.
        Map finalVarsAsDSKey = null;
        if (this instanceof FunctionAssembler) {
            String funcName = ((FunctionAssembler)this).getFunction().functionName.image.toUpperCase();
            if (null != tc.getFunctionNonLocalPrefixedFinalVariables() && null != tc.getFunctionNonLocalPrefixedFinalVariables().get(funcName)) {
                finalVarsAsDSKey = (Map)tc.getFunctionNonLocalPrefixedFinalVariables().get(funcName);
            }
        } else if (tc != null) {
            finalVarsAsDSKey = tc.getFinalVariablesAsDSKey();
        }
        if (finalVarsAsDSKey == null || finalVarsAsDSKey.isEmpty() || keys == null || keys.length <= 0) {
            return isFinal;
        }

        for (String key : keys) {
            isFinal = finalVarsAsDSKey.containsKey(key);
            if (isFinal) {
                break;
            }
        }
        return isFinal;
    }

    /**
     * Emits a struct assignment through _structSetAt or _structSetAt_Final. A simple stem is
     * passed by upper-cased name; an evaluated stem is cast to Map. Either way the keys follow as
     * a String[], then the value, and the call leaves nothing on the stack.
     */
    private Object assignStruct(ASTstructureReference struct, ExprNode rval) {
        VariableReference stem = struct.getStem();
        if (stem instanceof ASTsimpleVariableReference) {
            Object label = load(pageVar);

            boolean hasFinalKey = checkIfKeyIsFinal(struct.getStructureKeys());
            Method m = null;
            if (hasFinalKey) {
                m = simpleref((ASTsimpleVariableReference) stem, structSetStringFinal, structSetVarFinal);
                newarray(StringClass, struct.getStructureKeys());
                assembleExpr(rval);
                invokeVoid(m);
            } else {
                m = simpleref((ASTsimpleVariableReference) stem, structSetStringCase, structSetVarCase);
                newarray(StringClass, struct.getStructureKeys());
                assembleExpr(rval);
                invokeVoid(m);
            }
            return label;

        } else {
            Object label = load(pageVar);
            cast(stem, MapClass);
            newarray(StringClass, struct.getStructureKeys());
            assembleExpr(rval);

            boolean hasFinalKey = checkIfKeyIsFinal(struct.getStructureKeys());
            if (hasFinalKey) {
                invokeVoid(structSetObjectFinal);
            } else {
                invokeVoid(structSetObject);
            }
            return label;
        }
    }

    /**
     * Derives a name for each index for the final-key check. A variable index contributes the
     * variable's own codegen name, a literal its first token as text, and other kinds leave null.
     * An index that is itself an array reference returns that reference's names in place of the
     * whole result.
     */
    private String[] getArrayIndices(ASTarrayReference array) {
        String[] arIndices = null;
        String key = null;
        Object elem = null;
        Vector indices = array.indices;
        int size = indices.size();
        if (indices != null && size > 0) {
            arIndices = new String[size];
            for (int index = 0; index < size; index++) {
                elem = indices.get(index);
                key = null;
                if (elem instanceof ASTsimpleVariableReference) {
                    key = ((ASTsimpleVariableReference) elem).getCodegenVariableName();
                    arIndices[index] = key;
                } else if (elem instanceof ASTliteral) {
                    ASTliteral literal = (ASTliteral) elem;
                    if (literal != null && literal.tokens != null  && literal.tokens.size() > 0 && literal.tokens.get(0) != null) {
                        arIndices[index] = String.valueOf(literal.tokens.get(0));
                    }
                } else if (elem instanceof ASTarrayReference) {
                    ASTarrayReference arrayRef = (ASTarrayReference) elem;
                    return getArrayIndices(arrayRef);
                }
            }
        }
        return arIndices;
    }

    /**
     * Emits an array element assignment. A simple stem passes its upper-cased name; an evaluated
     * stem is pushed as an Object. Final keys use the _Final setters. Spread elements, and
     * elements after a spread, go through _arraySetForSpread and a counter local.
     */
    private Object assignArray(ASTarrayReference array, ExprNode rval) {
        if (array.getStem() instanceof ASTsimpleVariableReference) {
            ASTsimpleVariableReference arrayRef = (ASTsimpleVariableReference) array.getStem();
            Object label = load(pageVar);

            boolean hasFinalKey = checkIfKeyIsFinal(getArrayIndices(array));
            boolean isSpreadElement = false;
            // A final key never takes the spread path. isSpreadElement is only assigned when the
            // right side's first child is actually checked, that is when the key is not final and
            // the array is not after a spread.
            Method setMethod = hasFinalKey ? arraySetVarFinal : (array.isAfterSpread() || ((rval != null && rval.children != null ) && (isSpreadElement = isSpreadElement(rval.children[0]))) ?
                    arraySetForSpread : arraySetVar);
            Method stringMethod = hasFinalKey ? arraySetStringFinal : arraySetString;
            Method m = simpleref(arrayRef, stringMethod, setMethod);
            // The first spread element creates the Integer counter local and indexes with the
            // source indices. Later elements look up that counter and build their index array from
            // it. The setter's return value is stored back into the counter for the next reads and
            // writes.
            if(isSpreadElement || array.isAfterSpread()) {
                Object counterVar;
                String counterVarName = arrayRef.getCodegenVariableName() + "__COUNTER";
                if(array.isAfterSpread()) {
                    counterVar = findLocal(counterVarName);
                    newarray(ObjectClass, new Object[]{counterVar});
                } else {
                    counterVar = createLocal(Integer.class, counterVarName);
                    newarray(ObjectClass, array.indices.toArray());
                }
                assembleExpr(rval);
                invoke(m);
                return store(counterVar);
            } else {
                newarray(ObjectClass, array.indices.toArray());
                assembleExpr(rval);
                invokeVoid(m);
                return label;
            }
        } else {
            Object label = null;
            label = cast(array.getStem(), ObjectClass);
            boolean hasFinalKey = checkIfKeyIsFinal(getArrayIndices(array));
            // An evaluated stem that is itself an array reference can take the spread path, with a
            // counter named after the innermost simple stem and its depth. When no such name
            // exists, the plain setter below is used.
            if (!hasFinalKey && array.getStem() instanceof ASTarrayReference){
                ASTarrayReference arrayRef = (ASTarrayReference) array.getStem();
                if ((array.isAfterSpread() || (rval != null) && rval.children != null && isSpreadElement(rval.children[0]) ) ) {
                    String counterVarName = getArrayCounterVariableName(arrayRef.getStem());
                    if(counterVarName != null) {
                        Object counterVar;
                        if(array.isAfterSpread()) {
                            counterVar = findLocal(counterVarName);
                            newarray(ObjectClass, new Object[]{counterVar});
                        } else {
                            counterVar = createLocal(Integer.class, counterVarName);
                            newarray(ObjectClass, array.indices.toArray());
                        }
                        assembleExpr(rval);
                        invoke(arraySetForSpreadObj);
                        return store(counterVar);
                    }
                }
            }
            newarray(ObjectClass, array.indices.toArray());
            assembleExpr(rval);
            if (hasFinalKey) {
                invokeVoid(arraySetObjectFinal);
            } else {
                invokeVoid(arraySetObject);
            }
            return label;
        }
    }

    /**
     * True only for an expression node marked as a spread operand.
     */
    private static boolean isSpreadElement(Node node) {
        if(node instanceof ExprNode) {
            return ((ExprNode) node).isSpreadOperationType();
        }
        return false;
    }

    /**
     * Walks the stem chain to the first simple variable, counting the steps, and names the counter
     * after it. Starting at a[i], one step reaches a, giving a's codegen name plus __COUNTER1.
     * Returns null when the chain ends without a simple variable.
     */
    private static String getArrayCounterVariableName(VariableReference ref) {
        int counter = 0;
        while(ref != null && (!(ref instanceof ASTsimpleVariableReference))) {
            ref = ref.getStem();
            ++counter;
        }
        if(ref instanceof ASTsimpleVariableReference) {
            return ((ASTsimpleVariableReference)ref).getCodegenVariableName() + "__COUNTER" + counter;
        }
        return null;
    }

    /**
     * Emits page._set or page._set_Final(NAME, value). The final form applies only inside a
     * function whose upper-cased name has this variable in the context's non-local final map.
     */
    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) {
        String varName = var.getVariableName().toUpperCase();
       boolean isFinalVar = false;

       if(this instanceof FunctionAssembler) {
           String functionName = ((FunctionAssembler)this).getFunction().functionName.image.toUpperCase();
           Map functionNonLocalFinalVars = tc.getFunctionNonLocalFinalVariables();
           if(functionName != null && functionNonLocalFinalVars != null
                   && functionNonLocalFinalVars.get(functionName) != null && ((Map)functionNonLocalFinalVars.get(functionName)).containsKey(varName)) {
               isFinalVar = true;
           }
       }
        Object label = load(pageVar);
        aconst(varName);
        // The right side is emitted without line entries of its own, and the flag is reset right
        // after.
        disableLineFeed = true;
        assembleExpr(rval);
        disableLineFeed = false;
       if (isFinalVar) {
        invokeVoid(set_Final);
       } else {
        invokeVoid(set);
       }
        return label;

    }

    /**
     * Same as assignVar without the final check, writing through _setNonLocalScope.
     */
    Object assignVarNonLocalScope(ASTsimpleVariableReference var, ExprNode rval) {
        String varName = var.getVariableName().toUpperCase();
        Object label = load(pageVar);
        aconst(varName);
        assembleExpr(rval);
        invokeVoid(setNonLocalScope);
        return label;
    }

    /**
     * Inside a function definition, binds the upper-cased name in the local named __localScope and
     * keeps the returned Variable in a new JVM local of the same name. Elsewhere it emits nothing
     * and returns null.
     */
    Object declareImplicitVar(Node node, String implicitVarName) {
        String varName = implicitVarName.toUpperCase();
        if (node.getFunctionDef() != null) {
            Object localScopeParam = findLocal("__localScope");
            Object implicitVar = createLocal(VariableClass, varName);
            Object label = load(localScopeParam);
            aconst(varName);
            invoke(bindInternal);
            store(implicitVar);
            return label;
        }
        return null;
    }

    /**
     * Evaluates the node and converts from its static type to the requested one; the label is the
     * node's first instruction.
     */
    Object cast(ExprNode node, Class to) {
        Object label = assembleExpr(node);
        cast(node.getType(), to);
        return label;
    }

    /**
     * Pushes a fresh instance of the function's generated class, named from the class name, $func
     * and the codegen name, then converts from ASTcffunction to the requested type.
     */
    Object cast(ASTcffunction node, Class to) {
        String funcClassName = tc.getClassName() + "$func" + node.getCodeGenName();
        Object label = newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        cast(ASTcffunction.class, to);
        return label;
    }

    /**
     * The single conversion routine. A null source counts as Object, equal types emit nothing, a
     * void target pops the value, and a void source pushes null as an Object.
     */
    @Override
    public void cast(Class from, Class to) {
        if (from == null) {
            from = Object.class;
        }
        if (from == to) {
            return;
        }
        if (to == voidClass) {
            pop(from);
            return;
        }
        if (from == voidClass) {
            // a void built-in's value (x => writeOutput(x), a = writeOutput(x)) is null
            nullconst();
            from = ObjectClass;
        }

        // Primitive pairs use a JVM conversion when Cast.assignable allows it; otherwise a Cast
        // helper, or boxing plus Cast._cast when boolean is involved. A mixed primitive and
        // reference pair uses a Cast helper or boxing plus Cast._cast.
        if (from.isPrimitive() || to.isPrimitive()) {
            if (from.isPrimitive() && to.isPrimitive()) {
                if (Cast.assignable(to, from)) {
                    super.cast(from, to);
                } else {
                    Method m = Cast.findCastMethod(to, from);
                    if (m != null) {
                        // The helper's argument type may differ from the source type, so the
                        // source is first converted to it by a recursive call, and the helper's
                        // return type is converted to the target afterwards.
                        cast(from, m.getParameterTypes()[0]);
                        invoke(m);
                        super.cast(m.getReturnType(), to);
                    } else {
                        if (to == booleanClass || from == booleanClass) {
                            cast(from, ObjectClass);
                            aconst(to);
                            invoke(cast);
                            super.cast(cast.getReturnType(), to);
                        } else {
                            super.cast(from, to);
                        }
                    }
                }
            } else {
                Method m = Cast.findCastMethod(to, from);
                if (m != null) {
                    cast(from, m.getParameterTypes()[0]);
                    invoke(m);
                    super.cast(m.getReturnType(), to);
                } else {
                    cast(from, ObjectClass);
                    aconst(to);
                    invoke(cast);
                    super.cast(cast.getReturnType(), to);
                }
            }
        } else {
            // A widening reference conversion emits nothing; for example, String to Object needs
            // no code because Object is assignable from String.
            if (!to.isAssignableFrom(from)) {
                // A source of Object, or a type unrelated to the target, needs a runtime
                // conversion. A target that is a subtype of a non-Object source falls to the base
                // cast.
                if (from == ObjectClass || !from.isAssignableFrom(to)) {
                    Method m = Cast.findCastMethod(to, from);
                    if (m != null) {
                        cast(from, m.getParameterTypes()[0]);
                        invoke(m);
                        super.cast(m.getReturnType(), to);
                    } else {
                        cast(from, ObjectClass);
                        aconst(to);
                        invoke(cast);
                        super.cast(cast.getReturnType(), to);
                    }
                } else {
                    super.cast(from, to);
                }
            }
        }
    }

    /**
     * Will check is the passed variable a post/pre increment/decrement operand
     * and return the operator types.
     */
    protected int isIncrDecrOperand(VariableReference var) {
        // Looks two levels up, where rearrangeNode places an increment or decrement operator over
        // its operand. Returns that operator's id, or -1 when there is none or the tree is too
        // shallow.
        int incrDecrOpId = -1;
        Node OpNode = null;
        if (var.jjtGetParent() != null && var.jjtGetParent().jjtGetParent() != null) {
            OpNode = var.jjtGetParent().jjtGetParent();
            boolean isIncrDecrOp = (OpNode.id == 233
                    || OpNode.id == 234
                    || OpNode.id == 232 || OpNode.id == 231);
            if (isIncrDecrOp) {
                incrDecrOpId = OpNode.id;
            }
        }
        return incrDecrOpId;
    }

    /**
     * Pushes the right side for a Variable.set call and returns the overload to invoke; the caller
     * must already have pushed the Variable. A conversion node over a Double, Integer, Long or
     * Boolean literal pushes the constant and returns the matching primitive setter, so a literal
     * 5 held as Integer gives set(int). Anything else is converted to Object and set(Object) is
     * returned.
     */
    public Method generateSetVarCode(ExprNode rval) {
        if (rval instanceof ASToperator && rval.id == 226) {
            Object value = getNodeValue(rval);
            if (value != null) {
                if (value instanceof Double) {
                    aconst(value);
                    return setVarDouble;
                } else if (value instanceof Integer) {
                    aconst(value);
                    return setVarInteger;
                } else if (value instanceof Long) {
                    aconst(value);
                    return setVarLong;
                } else if (value instanceof Boolean) {
                    aconst(value);
                    return setVarBoolean;
                }
            }
        }
        cast(rval, ObjectClass);
        return setVar;
    }
    /**
     * A slice index selects _arrayGetSlice. Otherwise it returns the single-index Variable getter,
     * in its increment/decrement or safe-mode variant as needed.
     */
    private Method getArrayGetMethod(ASTarrayReference array, ExprNode index, int incrDecrOp) {
        Method varMethod;
        if(index instanceof SliceMetadataNode) {
            varMethod = arraySlice;
        } else {
            if (incrDecrOp != -1) {
                varMethod = isSafeOperator ? arrayGetVar1IncrDecr_SAFE : arrayGetVar1IncrDecr;
            } else {
                varMethod = isSafeOperator ? arrayGetVar1_SAFE : arrayGetVar1;
            }
        }
        return varMethod;
    }

    /**
     * returns the node value of the literal
     */
    public Object getNodeValue(ExprNode rval) {
        // A non-literal with children is looked through to its first child, so a conversion node
        // wrapping a literal yields that literal's value. Anything else yields null.
        Object value = null;
        ExprNode node = rval;

        if (!(node instanceof ASTliteral) && node.children != null) {
            node = node.subexpr(0);
        }
        if (node instanceof ASTliteral) {
            value = getASTLiteralNodeValue(rval, node);
        }
        return value;
    }

    /**
     * Name of the generated static field that holds this class's static scope: the class name
     * followed by $staticScope.
     */
    public String getStaticScopeVarName() {
        return tc.getClassName() + "$staticScope";
    }

    /**
     * Provides the actual object which should be wrapped into the Variable.
     */
    public static Object getASTLiteralNodeValue(ExprNode parentNode, ExprNode node) {
        // Returns the literal's first token, or null for any other node; parentNode is not read.
        Object value = null;
        if (node instanceof ASTliteral) {
            value = ((ASTliteral) node).tokens.get(0);
        }
        return value;
    }

     public class ClosureAssignmentOutsideFunctionException extends ApplicationException {

    }
}
