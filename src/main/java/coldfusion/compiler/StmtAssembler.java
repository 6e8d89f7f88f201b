/*
 * Emits JVM bytecode for CFML statements on top of the expression emitter it extends.
 * assembleStatement dispatches each parse-tree node by its id to an emitter for text output, tags
 * and tag bodies, loops, switch, try/catch/finally, return, break and continue. Forward jumps are
 * emitted with no target, recorded on the statement node as break, continue, finally or case
 * labels, and patched once the target label exists. outVar, parentVar and the inherited valueVar
 * and pageVar are shared by all emitters; createFactoredMethod rebinds them while it emits a
 * separate method. assembleStatement maintains a whitespace counter and two output flags that
 * emitText reads to decide whether whitespace-only text gets any code.
 */
package coldfusion.compiler;

import coldfusion.bootstrap.BootstrapClassLoader;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.Closure;
import coldfusion.runtime.ImplementationUtil;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.StaticScope;
import coldfusion.runtime.SwitchTable;
import coldfusion.runtime.TransientVariableHolder;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.UDFMethodIterator;
import coldfusion.runtime.VariableScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.io.OutputTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.lang.ModuleTag;
import coldfusion.tagext.lang.ThrowTag;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.util.FastHashtable;

import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.IterationTag;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagAttributeInfo;
import jakarta.servlet.jsp.tagext.TagLibraryInfo;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

public class StmtAssembler extends ExprAssembler {

    /**
     * Local slot holding the current writer. Every emitted write loads it. A body tag swaps it for
     * the writer returned by _pushBody and restores it from _popBody, and a factored method
     * rebinds it to its "out" parameter.
     */
    Object outVar;

    /**
     * Local slot used as the parent tag when tagParentVar finds no enclosing tag local; inside a
     * factored method it is that method's parent-tag parameter.
     */
    Object parentVar;

    /**
     * Class constants used to resolve the reflection handles below and to name types in emitted
     * instructions.
     */
    final static Class WriterClass = Writer.class;

    final static Class JspWriterClass = JspWriter.class;

    final static Class TagClass = Tag.class;

    final static Class ModuleTagClass = ModuleTag.class;

    final static Class CustomTagClass = CustomTag.class;

    final static Class ImportedTagClass = ImportedTag.class;

    final static Class TryCatchFinallyClass = TryCatchFinally.class;

    final static Class BodyTagClass = BodyTag.class;

    final static Class IterationTagClass = IterationTag.class;

    final static Class VariableScopeClass = VariableScope.class;

    final static Class StaticScopeClass = StaticScope.class;

    final static Class LocalScopeClass = LocalScope.class;

    final static Class UDFMethodClass = UDFMethod.class;

    final static Class ClosureClass = Closure.class;

    final static Class NeoExceptionClass = NeoException.class;

    final static Class ExceptionClass = Exception.class;

    final static Class AbortExceptionClass = AbortException.class;

    final static Class SetClass = Set.class;

    final static Class FastHashtableClass = FastHashtable.class;

    final static Class PageContextClass = PageContext.class;

    final static Class NeoPageContextClass = NeoPageContext.class;

    final static Class StringTokenizerClass = StringTokenizer.class;

    final static Class SwitchTableClass = SwitchTable.class;

    final static Class TransientVariableHolderClass = TransientVariableHolder.class;

    final static Class DateClass = Date.class;

    final static Class GenericTagClass = GenericTag.class;

    final static Class ListClass = java.util.List.class;

    final static Class IntegerClass = java.lang.Integer.class;

    final static Class udfMethodIteratorClass = UDFMethodIterator.class;

    /**
     * Compared ignoring case, both as the prefix of builtin function names
     * (isEncodeForRuntimeCall) and as the attribute name looked up on enclosing output tags.
     */
    final static String ENCODEFOR = "encodefor";
    final static String CANONICALIZE = "canonicalize";

    /**
     * Reflection handles are resolved once, when the class loads, and are then passed to the
     * invoke, invokespecial, getfield and putstatic emitters. A missing runtime method therefore
     * fails class initialisation rather than a single compile.
     */
    private static final Method writeSpace = ExprAssembler.getInstanceMethod(CfJspPageClass, "_whitespace", new Class[] { WriterClass, StringClass });

    private static final Method writeJavaBodyContent = ExprAssembler.getInstanceMethod(CfJspPageClass, "writeJavaBodyContent", new Class[] { WriterClass, StringClass });

    private static final Method write = ExprAssembler.getInstanceMethod(WriterClass, "write", new Class[] { StringClass });

    private static final Method keySet = ExprAssembler.getInstanceMethod(MapClass, "keySet", new Class[] {});
    
    private static final Method entrySet = ExprAssembler.getInstanceMethod(MapClass, "entrySet", new Class[] {});

    private final static Method getKey = ExprAssembler.getInstanceMethod(MapEntryClass, "getKey", new Class[] {});

    private static final Method iterator = ExprAssembler.getInstanceMethod(SetClass, "iterator", new Class[] {});

    private static final Method listIterator = ExprAssembler.getInstanceMethod(ListClass, "iterator", new Class[] {});

    private static final Method hasNext = ExprAssembler.getInstanceMethod(IteratorClass, "hasNext", new Class[] {});

    private static final Method getNext = ExprAssembler.getInstanceMethod(IteratorClass, "next", new Class[] {});

    private static final Method size = ExprAssembler.getInstanceMethod(ListClass, "size", new Class[] {});

    private static final Method getAt = ExprAssembler.getInstanceMethod(ListClass, "get", new Class[] { intClass });

    private static final Method prepareCondition = ExprAssembler.getStaticMethod(CFPageClass, "prepareCondition", new Class[] { StringClass, intClass, intClass });

    private static final Method evaluateCondition = ExprAssembler.getInstanceMethod(CFPageClass, "evaluateCondition", new Class[] { ObjectClass });

    private static final Method getRowVector = ExprAssembler.getInstanceMethod(QueryTableClass, "getRowVector", new Class[] {});

    private static final Method getColumnList = ExprAssembler.getInstanceMethod(QueryTableClass, "getColumnList", new Class[] {});

    private static final Method getQueryMetaData = ExprAssembler.getInstanceMethod(QueryTableClass, "getMetaData", new Class[] {});

    /**
     * relative and absolute move the query cursor. Their boolean results are always dropped with
     * pop(booleanClass) after the call.
     */
    private static final Method incrementCurrentRowCountRelatively = ExprAssembler.getInstanceMethod(QueryTableClass, "relative", new Class[] { intClass });

    private static final Method resetRowCountForQuery = ExprAssembler.getInstanceMethod(QueryTableClass, "absolute", new Class[] { intClass });

    /**
     * Converts one query row into a struct, using the column list and the metadata kept alongside
     * the query in cfforin.
     */
    private static final Method queryRowDataToStruct = ExprAssembler.getStaticMethod(CfJspPageClass, "_queryRowDataToStruct", new Class[] { ObjectClass, StringArrayClass, ObjectClass });

    private static final Method checkRequestTimeout = ExprAssembler.getStaticMethod(CfJspPageClass, "checkRequestTimeout", new Class[] { StringClass });

    private static final Method unwrap = ExprAssembler.getStaticMethod(NeoExceptionClass, "unwrap", new Class[] { ThrowableClass });

    private static final Method findThrowableTarget = ExprAssembler.getStaticMethod(NeoExceptionClass, "findThrowableTarget", new Class[] { ThrowableClass, StringArrayClass });

    /**
     * Maps the switch value through the static FastHashtable to the int that the emitted
     * tableswitch jumps on.
     */
    protected static final Method caseValue = getStaticMethod(CfJspPageClass, "__caseValue", new Class[] { FastHashtableClass, ObjectClass });

    private static final Method initTag = ExprAssembler.getInstanceMethod(CfJspPageClass, "_initTag", new Class[] { ClassClass, intClass, TagClass });

    private static final Method importedTagSetName = ExprAssembler.getInstanceMethod(ImportedTagClass, "setName", new Class[] { StringClass, StringClass, StringClass, booleanClass });

    private static final Method customTagSetName = ExprAssembler.getInstanceMethod(CustomTagClass, "setName", new Class[] { StringClass, StringClass });
    
    private static final Method setDeferattributeprocessing = ExprAssembler.getInstanceMethod(QueryLoop.class, "setDeferattributeprocessing", new Class[] { booleanClass });

    /**
     * Left null until initProcessAttributes finds the mail tag class. If the class cannot be
     * loaded it stays null.
     */
    private static Method processAttributes = null;

    private static final Method validateTagAttrConfiguration = ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrConfiguration", new Class[] { StringClass, StringClass, StringClass, StringClass });

    private static final Method hasEndTag = ExprAssembler.getInstanceMethod(GenericTagClass, "hasEndTag", new Class[] { booleanClass });

    private static final Method setCalledName = ExprAssembler.getInstanceMethod(GenericTagClass, "setCalledName", new Class[] { StringClass });

    private static final Method emptyTag = ExprAssembler.getStaticMethod(CfJspPageClass, "_emptyTag", new Class[] { TagClass });

    private static final Method emptyTcfTag = ExprAssembler.getStaticMethod(CfJspPageClass, "_emptyTcfTag", new Class[] { TagClass });

    private static final Method pushBody = ExprAssembler.getInstanceMethod(CfJspPageClass, "_pushBody", new Class[] { BodyTagClass, intClass, JspWriterClass });

    private static final Method popBody = ExprAssembler.getInstanceMethod(CfJspPageClass, "_popBody", new Class[] { intClass, JspWriterClass });

    private static final Method setVariable = ExprAssembler.getInstanceMethod(CFPageClass, "SetVariable", new Class[] { StringClass, ObjectClass });

    private static final Method checkCondition = ExprAssembler.getStaticMethod(CfJspPageClass, "_checkCondition", new Class[] { doubleClass, doubleClass, doubleClass });

    private static final Method hasMoreTokens = ExprAssembler.getInstanceMethod(StringTokenizerClass, "hasMoreTokens", new Class[] {});

    private static final Method nextToken = ExprAssembler.getInstanceMethod(StringTokenizerClass, "nextToken", new Class[] {});

    private static final Method addDoubleCase = ExprAssembler.getInstanceMethod(SwitchTableClass, "addDoubleCase", new Class[] { doubleClass, intClass });

    protected static final Method addStringCase = ExprAssembler.getInstanceMethod(SwitchTableClass, "addStringCase", new Class[] { StringClass, intClass });
    
    private static final Method _compare = ExprAssembler.getStaticMethod(CfJspPageClass, "_compare", new Class[] { ObjectClass, ObjectClass });
    
    private static final Method addDateCase = ExprAssembler.getInstanceMethod(SwitchTableClass, "addDateCase", new Class[] { Date.class, intClass });

    /**
     * bind and unbind attach and release the cfcatch variable names that cftry keeps in a
     * TransientVariableHolder.
     */
    private static final Method tvhBind = ExprAssembler.getInstanceMethod(TransientVariableHolderClass, "bind", new Class[] { StringClass, ObjectClass });

    private static final Method tvhUnbind = ExprAssembler.getInstanceMethod(TransientVariableHolderClass, "unbind", new Class[] {});

    private static final Method validatingMap = ExprAssembler.getStaticMethod(CfJspPageClass, "_validatingMap", new Class[] { ObjectClass });

    private static final Method escapeSingleQuotes = ExprAssembler.getStaticMethod(CfJspPageClass, "_escapeSingleQuotes", new Class[] { StringClass });

    private static final Method setArguments = ExprAssembler.getInstanceMethod(GenericTagClass, "_setArguments", new Class[] { StringClass, ObjectClass, booleanClass });
    
    private static final Method setExplicitAttrInAttrColl = ExprAssembler.getInstanceMethod(GenericTagClass, "_setExplicitAttrInAttrColl", new Class[] { StringClass, ObjectClass });

    /**
     * Declared methods on the page class that bind a loop index variable once before the loop,
     * either in page or local scope or in static scope.
     */
    private static final Method bindPageVariable = ExprAssembler.getDeclaredMethod(CfJspPageClass, "bindPageVariable", new Class[] { StringClass, LocalScopeClass });

    final static Method bindStaticVariable = ExprAssembler.getDeclaredMethod(CfJspPageClass, "bindStaticVariable", new Class[] { StringClass, StaticScopeClass, booleanClass, intClass });

    private static final Method markStatic = ExprAssembler.getInstanceMethod(GenericTagClass, "markStatic", new Class[] {});

    final static Method getOut = ExprAssembler.getInstanceMethod(PageContextClass, "getOut", new Class[] {});

    final static Method getMetaData = ExprAssembler.getInstanceMethod(UDFMethodClass, "getMetadata", new Class[] {});
    
    final static Method setPageEncoding = ExprAssembler.getInstanceMethod(NeoPageContextClass, "setPageEncoding", new Class[] { String.class });

    /**
     * The TransientVariableHolder takes the page context read from the page's pageContext field.
     */
    final static Constructor newTransientVariableHolder = ExprAssembler.getConstructor(TransientVariableHolderClass, new Class[] { NeoPageContextClass });

    final static Constructor newAttributeCollectionMap = ExprAssembler.getConstructor(AttributeCollectionClass, new Class[] { ObjectArrayClass, MapClass });

    final static Constructor newStringTokenizer = ExprAssembler.getConstructor(StringTokenizerClass, new Class[] { StringClass, StringClass });

    final static Constructor newSwitchTable = ExprAssembler.getConstructor(SwitchTableClass, new Class[] {});

    /**
     * Instance fields of the page class read by getfield in the emitted code.
     */
    final static Field pageContext = ExprAssembler.getInstanceField(CfJspPageClass, "pageContext");

    final static Field pageParent = ExprAssembler.getInstanceField(CfJspPageClass, "parent");

    private static final Method bindImportPath = ExprAssembler.getDeclaredMethod(CfJspPageClass, "bindImportPath", new Class[] { StringClass });
    
    private static final Method javarun = ExprAssembler.getDeclaredMethod(CfJspPageClass, "javarun", new Class[] { StringClass, ObjectClass });
    
    private static final Method listToArray = ExprAssembler.getStaticMethod(CFPageClass, "ListToArray", new Class[]{StringClass});
    
    private static final Method objectAsList = ExprAssembler.getStaticMethod(CastClass, "_List", new Class[]{ObjectClass});
    
    private static final Method getClass = ExprAssembler.getInstanceMethod(ObjectClass, "getClass", new Class[]{});
    
    private static final Method isArray = ExprAssembler.getInstanceMethod(ClassClass, "isArray", new Class[]{});
    
    final static Method encodeFor = ExprAssembler.getStaticMethod(CFPageClass, "EncodeFor", new Class[]{ObjectClass, StringClass});
    
    final static Method iteratorForCFC = ExprAssembler.getStaticMethod(CfJspPageClass, "__iteratorForCFC", new Class[] { ObjectClass });
    
    final static Constructor udfMethodIteratorConstructor = ExprAssembler.getConstructor(udfMethodIteratorClass, new Class[] { UDFMethodClass });

    /**
     * Maps an attribute's Java type to the _validateTagAttrValue overload whose third parameter
     * has that type. Filled in the static block and read only through attrValidator.
     */
    private static final HashMap attrValidators = new HashMap(10);

    /**
     * Set just after the body of a cfoutput, or after a writeoutput statement, and cleared by the
     * next statement that is not text. While set, emitText keeps whitespace.
     */
    private boolean processedCFOutPutTag;
    
    /**
     * Set together with processedCFOutPutTag, but cleared only when emitText actually writes
     * whitespace, so the first whitespace run after an output block is kept even when other
     * statements come between.
     */
    private boolean processedCFOutPutTagEarlier;
 
    /**
     * Nesting depth of the output-producing tag bodies and writeoutput statements currently being
     * assembled. While it is above zero, emitText emits whitespace instead of dropping it.
     */
    private int skipWhiteSpaceOptimization;
    
    /**
     * Lower-case tag names whose bodies raise skipWhiteSpaceOptimization; assembleStatement
     * compares them with the lower-cased tag name.
     */
    private static List<String> tagsToSkipWhiteSpaceOptimization;
    
    static {
        // Runs first so that processAttributes is resolved before any tag body can use it.
        initProcessAttributes();
        // One entry for each primitive type, Date, String and Object. Every other type, boxed
        // types included, falls back to the Object overload in attrValidator.
        attrValidators.put(booleanClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, booleanClass, StringClass }));
        attrValidators.put(doubleClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, doubleClass, StringClass }));
        attrValidators.put(floatClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, floatClass, StringClass }));
        attrValidators.put(longClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, longClass, StringClass }));
        attrValidators.put(intClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, intClass, StringClass }));
        attrValidators.put(shortClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, shortClass, StringClass }));
        attrValidators.put(byteClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, byteClass, StringClass }));
        attrValidators.put(charClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, charClass, StringClass }));
        attrValidators.put(DateClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, DateClass, StringClass }));
        attrValidators.put(StringClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, StringClass, StringClass }));
        attrValidators.put(ObjectClass, ExprAssembler.getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass, StringClass, ObjectClass, StringClass }));
        tagsToSkipWhiteSpaceOptimization = new ArrayList<String>();
        tagsToSkipWhiteSpaceOptimization.add("cfoutput");
        tagsToSkipWhiteSpaceOptimization.add("cfquery");
        tagsToSkipWhiteSpaceOptimization.add("cfmail");
        tagsToSkipWhiteSpaceOptimization.add("cfmailpart");
    }

    /**
     * Example: attrValidator(int.class) returns the int overload, while
     * attrValidator(Integer.class) finds no key and returns the Object overload. Callers read
     * getParameterTypes()[2] of the result to choose the type the attribute value is cast to
     * before the call.
     */
    private static Method attrValidator(Class type) {
        Method m = (Method) attrValidators.get(type);

        if (m == null) {
            return (Method) attrValidators.get(ObjectClass);
        }

        return m;
    }

    /**
     * Does nothing once the handle is set, so cftagbody can call it again before every use. A
     * ClassNotFoundException is swallowed and leaves the handle null.
     */
    private static void initProcessAttributes() {        
        if (null != processAttributes) return;
        try {
            Class cls;
            // In a Lambda environment the mail tag class is loaded through the bootstrap class
            // loader; otherwise the default loader of this class is used.
            if (ServerlessUtil.isLambdaEnv()) {
                cls = Class.forName("coldfusion.tagext.mail.MailTag", true, BootstrapClassLoader.instance());
            } else {
                cls = Class.forName("coldfusion.tagext.mail.MailTag");
            }    
            processAttributes = ExprAssembler.getInstanceMethod(cls, "processAttributes", new Class[] {});
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Returns the label of the first statement so that callers can jump to the start of the block.
     * A null or empty array yields a fresh label at the current position, so jumps aimed at an
     * empty block still have a target.
     */
    Object block(Node[] nodes) {
        if ((nodes == null) || nodes.length == 0) {
            return label();
        }

        // Only the first statement's label is kept; the rest are emitted for their code alone.
        Object label = assembleStatement(nodes[0]);

        for (int i = 1; i < nodes.length; i++) {
            assembleStatement(nodes[i]);
        }

        return label;
    }

    /**
     * Emits one statement and returns the label of its first instruction, which callers use as a
     * jump target and for line-number entries. Around the dispatch it maintains the whitespace
     * state that emitText reads.
     */
    Object assembleStatement(Node node) {
        Object label = null;
        
        // When static support is on and not everything is processed in one pass, statements whose
        // static flag differs from the current pass emit nothing but a label, so static and
        // non-static code are emitted in separate passes over the same tree.
        if (tc.staticSupport() && !tc.allowAllProcessing()) {
            if (isStaticStatement(node) != tc.isProcessingStatic()) return label();
        }
                
        // Any statement other than text closes the window right after an output block.
        if (this.processedCFOutPutTag && !(node instanceof ASTpcdata)) this.processedCFOutPutTag = false;  
        
        // Id 101 is a tag body, whose parent is the tag itself. Entering the body of a listed tag
        // raises the whitespace counter, and the matching decrement happens after the dispatch
        // below.
        if (node.id == 101){
            TagNode cftag = ((TagNode) ((TagBodyNode)node).jjtGetParent()); 
            if (cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase())){
                this.skipWhiteSpaceOptimization++;
            }
        }
        else if (node.id == 3) {
            // A script statement starting with writeoutput raises the counter too.
            if (node.getStartToken() != null && node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput")) this.skipWhiteSpaceOptimization++;
        }
        
        switch (node.id) {
            case 0: {
                label = pcdata((ASTpcdata) node, true);
                break;
            }
            case 1: {
                label = cftag((TagNode) node);
                break;
            }
            case 101: {
                label = cftagbody((TagBodyNode) node);
                break;
            }
            case 3: {
                ASTcfscriptStatement cfscript = (ASTcfscriptStatement) node;

                // Script statements are dispatched again on their statement type. Block-like types
                // recurse through block; loops, if and for-in go to their own emitters.
                switch (cfscript.getStatementType()) {
                    case 20: {
                        if (null != cfscript.children) label = block(cfscript.children);
                        break;
                    }
                    case 2: {
                        label = cfif(cfscript);
                        break;
                    }
                    case 5: {
                        label = cffor(cfscript);
                        break;
                    }
                    case 7: {
                        label = cfdowhile(cfscript);
                        break;
                    }
                    case 6: {
                        label = cfwhile(cfscript);
                        break;
                    }
                    // Children, when present, are emitted before the assignment, and the label
                    // stays with whichever code came first.
                    case 3: {
                        if (null != cfscript.children) label = block(cfscript.children);
                        Object temp = assignStatement(cfscript.getExpression("LVAL"), cfscript.getNode("RVAL"));
                        label = (label == null) ? temp : label;
                        break;
                    }
                    case 4: {
                        // An expression statement is cast to void, so its value is discarded.
                        label = cast(cfscript.getExpression("EXPR"), voidClass);
                        break;
                    }
                    case 10: {
                        label = cfforin(cfscript);
                        break;
                    }
                    case 9: {
                        label = cfcontinue(cfscript);
                        break;
                    }
                    default: {
                        throw new CompilerInternalException(cfscript);
                    }
                }

                break;
            }
            case 11: {
                label = cfloop((ASTcfloop) node);
                break;
            }
            // Id 16 emits no code, only a label to mark its place.
            case 16: {
                label = label();
                break;
            }
            case 17: {
                label = cfswitch((ASTcfswitch) node);
                break;
            }
            case 19: {
                label = cfcase((ASTcfcase) node);
                break;
            }
            case 12: {
                label = cftry((ASTcftry) node);
                break;
            }
            case 15: {
                label = cfrethrow((ASTcfrethrow) node);
                break;
            }
            case 5: {
                label = cfreturn((StatementNode) node);
                break;
            }
            case 100: {
                label = factoredNode((FactoredNodeAggregation) node);
                break;
            }
            // An implicit array or struct variable is declared before the children run. Breaks and
            // continues recorded on this node are both patched to the point after its children.
            case 4: {
                if (node instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) node).implicitArrayStructVarName != null) {
                    label = declareImplicitVar(node, ((ASTcfscriptStatement) node).implicitArrayStructVarName);
                }
                if (label == null) {
                    label = block(node.children);
                } else {
                    block(node.children);
                }
                Object end = label();
                patchBreaks((StatementNode) node, end);
                patchContinues((StatementNode) node, end);
                break;
            }
            case 8: {
                label = cfoutputExpr(node);
                break;
            }
            // When the break sits in a cfscript block that is inside a loop, it targets the
            // statement enclosing that cfscript block rather than the block itself.
            case 9: {
                StatementNode cfbreak = (StatementNode) node;
                StatementNode enclosingStmt = cfbreak.getEnclosingStatement();
                // The instanceof test also rules out null, so the null check before it only
                // restates that.
                if (enclosingStmt != null && enclosingStmt instanceof ASTcfscript && hasParentLoop(enclosingStmt)) {
                    enclosingStmt = enclosingStmt.getEnclosingStatement();
                }
                label = cfbreak(enclosingStmt, cfbreak);
                break;
            }
            case 10: {
                label = cfcontinue((StatementNode) node);
                break;
            }
            default: {
                throw new CompilerInternalException("unsupported statement: " + node.getClass());
            }
        }

        // Script blocks starting with "{" get no line entry. Their label is that of their first
        // statement, which already carries its own line. The statements filling a struct literal
        // (inserted, starting at its "{") take the literal's line. A cfimport emits no code and gets none.
        if (!(node instanceof ASTpcdata) && !(node instanceof ASTcfimport)) {
            boolean addLineNumber = true;
            if(node instanceof ASTcfscriptStatement) {
                Token startToken = node.getStartToken();
                if(startToken != null && startToken.image.equals("{") && !((ASTcfscriptStatement) node).insertedNode) 
                    addLineNumber = false;
            }
            
            // Only positive line numbers are recorded, so inserted nodes that carry no position
            // get no line entry.
            if(label != null && addLineNumber ) {
                int lineNum = node.getLine();
                if (lineNum > 0)
                    addLineNumber(label, node.getLine());
            }
        }
        
        // Leaving a listed tag's body undoes the increment made on entry. For cfoutput both output
        // flags are set, so whitespace that follows the block is kept.
        if (node.id == 101){
            TagNode cftag = ((TagNode) ((TagBodyNode)node).jjtGetParent()); 
            if (cftag != null && tagsToSkipWhiteSpaceOptimization.contains(cftag.getTagName().toLowerCase())){
                if (cftag.getTagName().equalsIgnoreCase("cfoutput")) {
                    this.processedCFOutPutTag = true;
                    this.processedCFOutPutTagEarlier = true;
                }
                this.skipWhiteSpaceOptimization--;
            }
            else if (node.id == 3) {
                if(!(isStaticStatement(node) != tc.isProcessingStatic())) {
                    if (node.getStartToken() != null && node.getStartToken().image != null && node.getStartToken().image.equalsIgnoreCase("writeoutput")) {
                        this.processedCFOutPutTag = true;
                        this.processedCFOutPutTagEarlier = true;
                        this.skipWhiteSpaceOptimization--;
                    }
                }   
            }
            else {
                // The body of any tag that is not listed closes the window right after an output
                // block.
                this.processedCFOutPutTag = false; 
            }
        }
        
        return label;
    }

    /**
     * The static flag comes from the node itself; this wrapper is what the static/non-static pass
     * filters and the loop index binding use.
     */
    private boolean isStaticStatement(Node node) {
        return node.isStatic();
    }

    /*
     * the methods below override methods in ExprAssembler so we can handle
     * closures and expressions that assemble statements (ex. comprehensions)
     */
    Object assignStatement(ExprNode lval, Node rval) {
        if (rval instanceof ASTcffunction) {
            ASTcffunction rvalNode = (ASTcffunction) rval;
            switch (lval.id) {
                case 10003:
                    return assignClosureToStruct((ASTstructureReference) lval, rvalNode);
                case 10000:
                    return assignClosureToArray((ASTarrayReference) lval, rvalNode);
                case 202:
                    return assignClosureToDynamicExpr((ASToperator) lval, rvalNode);
                case 10002:
                    return assignClosureToVar((ASTsimpleVariableReference) lval, rvalNode);
                default:
                    throw new ParseException(lval.getStartToken());
            }
        }
        // Non-function right sides keep the expression assembler's normal assignment path.
        return super.assignStatement(lval, rval);
    }

    /**
     * The variable name is computed at run time by casting the left side to a string, leaving
     * page, name and new closure on the stack for set. A static simple reference is sent to
     * handleStaticClosures instead.
     */
    private Object assignClosureToDynamicExpr(ExprNode lval, ASTcffunction rval) {
        if(lval instanceof ASTsimpleVariableReference) {
            ASTsimpleVariableReference varRef = (ASTsimpleVariableReference) lval;
            if(varRef.isStatic()) {
                return handleStaticClosures(rval, varRef.getCodegenVariableName());
            }
        }
        Object label = load(pageVar);
        cast(lval, StringClass);
        // Each function literal has its own generated class named after the page class, "$func"
        // and the literal's codegen name, built with its no-argument constructor.
        String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
        newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        invokeVoid(set);
        return label;
    }

    /**
     * The name is upper-cased at compile time, so an assignment to myFn sets MYFN on the page. A
     * static reference goes to handleStaticClosures.
     */
    private Object assignClosureToVar(ExprNode lval, ASTcffunction rval) {
        ASTsimpleVariableReference varRef = (ASTsimpleVariableReference) lval;
        if(varRef.isStatic()) {
            return handleStaticClosures(rval, varRef.getCodegenVariableName());
        }
        // The cast to ASTsimpleVariableReference repeats the one at the top of the method; varRef
        // already holds the same node.
        String varName = ((ASTsimpleVariableReference) lval).getVariableName().toUpperCase();
        Object label = load(pageVar);
        aconst(varName);
        String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
        newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        invokeVoid(set);
        return label;
    }
    
    /**
     * Builds the closure once into a cached local, stores it into the static field for the
     * variable through setVar, then links it to the page's static scope if one exists.
     */
    private Object handleStaticClosures(ASTcffunction rval, String varRef) {
        String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
        Object methodRef = getReferenceToClosure(funcClassName);
        Object label = assignNewClosureToRef(funcClassName, methodRef);
        getstatic(findField(varRef));
        load(methodRef);
        invoke(setVar);
        linkStaticScope(methodRef);
        return label;
    }

    /**
     * The label of the constructor call is returned, which becomes the statement's label in
     * handleStaticClosures.
     */
    private Object assignNewClosureToRef(String funcClassName, Object methodRef) {
        newinstance(funcClassName);
        Object label = invokespecial(funcClassName, "<init>");
        store(methodRef);
        return label;
    }

    /**
     * Reuses the local named after the closure class plus "Instance" when the current method
     * already has one. Otherwise it creates the local and stores null into it at once, so every
     * later load of it finds an assigned value, as the JVM verifier requires.
     */
    private Object getReferenceToClosure(String funcClassName) {
        String methodStr = funcClassName + "Instance";
        Object methodRef = findLocal(methodStr);
        // A second static assignment of the same function literal in this method shares the local
        // created by the first.
        if(methodRef == null) {
            methodRef = createLocal(UDFMethodClass, methodStr);
            aconst(null);
            store(methodRef);
        }
        return methodRef;
    }
    
    /**
     * When the class has no static-scope field nothing is emitted; otherwise linkStaticScope is
     * called with the page, the closure and that scope.
     */
    private void linkStaticScope(Object udfRef) {
        Object o = findField(getStaticScopeVarName());
        if (o != null) {
            load(pageVar);
            load(udfRef);
            getstatic(o);
            invokeVoid(linkStaticScope);
        }
    }
    
    /**
     * With a simple variable as stem, simpleref chooses the string-keyed or variable-keyed array
     * setter, and the indices are pushed as an Object array before the closure instance.
     */
    private Object assignClosureToArray(ASTarrayReference array, ASTcffunction rval) {
        if (array.getStem() instanceof ASTsimpleVariableReference) {
            Object label = load(pageVar);
            Method m = simpleref((ASTsimpleVariableReference) array.getStem(), arraySetString, arraySetVar);
            newarray(ObjectClass, array.indices.toArray());
            String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
            if(array.getStem().isStatic()) {
                handleStaticClosureToStructOrArray(m, funcClassName);
            } else {
                newinstance(funcClassName);                
                invokespecial(funcClassName, "<init>");
                invokeVoid(m);
            }
            return label;
        }

        // Any other stem is evaluated as an object and set through arraySetObject, with no static
        // handling.
        Object label = cast(array.getStem(), ObjectClass);
        newarray(ObjectClass, array.indices.toArray());
        String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
        newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        invokeVoid(arraySetObject);
        return label;
    }

    /**
     * Mirrors assignClosureToArray, with the struct keys pushed as a String array and the struct
     * setters in place of the array ones.
     */
    public Object assignClosureToStruct(ASTstructureReference struct, ASTfunctionDefinition rval) {
        VariableReference stem = struct.getStem();
        if (stem instanceof ASTsimpleVariableReference) {
            Object label = load(pageVar);
            Method m = simpleref((ASTsimpleVariableReference) stem, structSetString, structSetVar);
            newarray(StringClass, struct.getStructureKeys());
            String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
            if(stem.isStatic()) {
                handleStaticClosureToStructOrArray(m, funcClassName);
            } else {
                newinstance(funcClassName);
                invokespecial(funcClassName, "<init>");
                invokeVoid(m);
            }
            return label;
        }
        // A non-simple stem is cast to a Map and written through structSetObject.
        Object label = load(pageVar);
        cast(stem, MapClass);
        newarray(StringClass, struct.getStructureKeys());
        String funcClassName = tc.getClassName() + "$func" + rval.getCodeGenName();
        newinstance(funcClassName);
        invokespecial(funcClassName, "<init>");
        invokeVoid(structSetObject);
        return label;
    }

    /**
     * Expects the page, target and key array already on the stack. It adds the cached closure
     * instance, invokes the chosen setter, then links the closure to the static scope.
     */
    public void handleStaticClosureToStructOrArray(Method m, String funcClassName) {
        Object methodRef = getReferenceToClosure(funcClassName);
        assignNewClosureToRef(funcClassName, methodRef);
        load(methodRef);
        invoke(m);
        linkStaticScope(methodRef);
    }

    /**
     * Writes one output expression to the current writer, whose load gives the statement label.
     * The expression is wrapped in EncodeFor when an enclosing output tag requests encoding.
     */
    private Object cfoutputExpr(Node node) {
        Object label = load(outVar);
        ExprNode eval = (ExprNode) node.children[0];
        Boolean encode = null;
        // encode runs only when the expression is not itself an encodeFor builtin call, so such
        // output is never encoded a second time. When encode finds an encodefor setting, it has
        // already pushed that setting's value before the expression is assembled.
        if (isEncodeForRuntimeCall(eval) || (encode = encode(node, eval)) != null){ 
        	assembleExpr(eval);
        }
        // With encode still null or false, the value is written as it is.
        if(encode == Boolean.TRUE)
        	invoke(encodeFor);
        invokeVoid(write);
        return label;
    }
    
    /**
     * True when the first child of the expression is a builtin call whose name starts with
     * "encodefor" in any case, such as encodeForHTML(x).
     */
    protected Boolean isEncodeForRuntimeCall(ExprNode eval){
    	if(eval.children != null && eval.children.length > 0){
    		Node childNode = eval.children[0];
    		if(childNode instanceof ASTruntimeCall){
    			ASTruntimeCall functionCall = (ASTruntimeCall)childNode;
        		return functionCall.isBuiltin() && functionCall.getFunctionName().toLowerCase().startsWith(ENCODEFOR.toLowerCase());
    		}	
    	}
    	return false;
    }
           
    /**
     * Walks outward through each enclosing output tag. The first one whose encodefor attribute,
     * direct or taken from its attributecollection, can be emitted pushes that value and yields
     * true. Reaching the top yields false.
     */
    private Boolean encode(Node node, ExprNode eval) {
        ASTcftag outputTag = null;
        do {
            outputTag = getOutputTag(node);
            if (outputTag != null && encodeForAttribute(outputTag, ENCODEFOR)) {
            	return true;
            }
            // The next search starts from the tag just checked, so nested output tags are tried
            // from innermost to outermost.
            node = (Node)outputTag;
        } while (outputTag != null);
        return false;
    }

    /**
     * Returns the nearest ancestor tag whose tag class is the output tag, or null.
     */
    private static ASTcftag getOutputTag(Node node) {
        Node parent = node;
        while ((parent = parent.jjtGetParent()) != null) {
            if (parent instanceof ASTcftag) {
                ASTcftag tag = (ASTcftag) parent;
                if (tag.tagClass == OutputTag.class) {
                    return tag;
                }
            }
        }
           return null;
    }
    
    /**
     * Returns true only when it has pushed a value. A direct attribute wins, and
     * attributecollection is consulted only when the attribute itself is absent. A value that is
     * not an expression node pushes nothing and returns false.
     */
    private boolean encodeForAttribute(ASTcftag outputTag, String attributeName) {
        ASTtagAttribute attribute = outputTag.getAttributeKeyNode(attributeName);
        if (attribute != null) {
            Node valueNode = attribute.getValueNode();
            if (valueNode instanceof ExprNode) {
            	assembleExpr((ExprNode)valueNode);
                return true;
            }
        } else {
            // The collection's value is read at run time with the attribute name as key.
            attribute = outputTag.getAttributeKeyNode("attributecollection");
            if (attribute != null) {
                Node valueNode = attribute.getValueNode();
                if (valueNode instanceof ExprNode) {
                    encodeFromAttributeCollection((ExprNode) valueNode, attributeName);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Pushes the collection and the key, then calls the map getter, leaving that entry's value on
     * the stack.
     */
    private Object encodeFromAttributeCollection(ExprNode valueNode, String member) {
       assembleExpr(valueNode);
       aconst(member);
       return invoke(mapGet);
    }
    
    /**
     * Emits initializer statements and immediately invoked function definitions before the
     * expression itself, so what the expression refers to already exists when it runs. The
     * returned label points at whichever of these came first.
     */
    Object cast(ExprNode node, Class to) {
        Object label = null;
        // The initializer's label becomes the expression's label, because its code runs first.
        if (node.getExprInitializer() != null) {
            label = assembleStatement(node.getExprInitializer());
        }

        // The function definition in the first child is emitted as a statement before the call
        // that uses it.
        if (node.isIIFE()) { // Immediately Invoked Function Expression
            assembleStatement(node.jjtGetChild(0));
        }
        
        // A literal whose first child is an immediately invoked call gets that call's function
        // emitted first in the same way.
        if (node instanceof ASTliteral && node.children != null && node.jjtGetChild(0) instanceof ASTruntimeCall) {
            ASTruntimeCall call = (ASTruntimeCall) node.jjtGetChild(0);
            if (call.isIIFE()) { // Immediately Invoked Function Expression
                label = assembleStatement(call.jjtGetChild(0));
            }
        }
        
        if (label == null) {
            label = super.cast(node, to);
        } else {
            super.cast(node, to);
        }
        
        // A leaf variable reference flagged for quote escaping has its string result passed
        // through _escapeSingleQuotes.
        if(to == StringClass && node instanceof VariableReference) {
            VariableReference ref = (VariableReference) node;
            if(ref.isLeafReference && node.isEscapeSingleQuotes()) {
                invoke(escapeSingleQuotes); 
            }
        }
        
        return label;
    }

    /**
     * Converts a value already on the stack and applies the same quote-escaping rule when obj is a
     * variable reference. It returns obj unchanged, so callers such as cfforin can use a label
     * passed in as obj.
     */
    Object castObject(Object obj, Class from, Class to){
        super.cast(from, to);
        if(obj instanceof ExprNode) {
            ExprNode node = (ExprNode) obj;
            if(to == StringClass && node instanceof VariableReference) {
                VariableReference ref = (VariableReference) node;
                if(ref.isLeafReference && node.isEscapeSingleQuotes()) {
                    invoke(escapeSingleQuotes); 
                }
            }
        }
        return obj;
    }
    
    /**
     * The factored body runs as a separate method called with the page, the parent tag and the
     * writer. That method returns the page when it finishes normally, and a null return means a
     * return inside it already ended the page, so here a null result also returns null, through
     * any enclosing finallys.
     */
    protected Object factoredNode(FactoredNodeAggregation factor) {
        Object method = createFactoredMethod(factor);
        Object label = load(pageVar);
        load(tagParentVar(factor));
        load(outVar);
        invokespecial(method);

        // A non-null result jumps past the early return.
        Object factorIf = ifacmpne(null, null);
        aconst(null);
        doReturn(factor);
        setTarget(factorIf, label());

        return label;
    }

    /**
     * Emits the factored statements into a new method taking the parent tag and the writer and
     * returning Object. The enclosing method's valueVar, parentVar and outVar are saved and
     * restored around the body, so emission afterwards continues against the caller's locals.
     */
    protected Object createFactoredMethod(FactoredNodeAggregation factor) {
        String parentVarName = factor.getParentVar();
        Object method = startMethod(factor.callSite, new Class[] { TagClass, JspWriterClass }, new String[] { parentVarName, "out" }, ObjectClass, 2);
        String oldMethod = setMethod(factor.callSite);

        // These must be saved before the rebinding below and restored only after setMethod
        // switches back, otherwise the caller would be emitted against the new method's slots.
        Object oldValueVar = valueVar;
        Object oldParentVar = parentVar;
        Object oldOutVar = outVar;

        valueVar = createLocal(ObjectClass, "value");
        parentVar = findLocal(parentVarName);
        outVar = findLocal("out");

        block(factor.children);
        // Normal completion returns the page, a non-null value that factoredNode tests for.
        load(pageVar);
        areturn();

        setMethod(oldMethod);
        valueVar = oldValueVar;
        parentVar = oldParentVar;
        outVar = oldOutVar;

        return method;
    }

    // R E T U R N

    /*
     * this is different from the "doReturn" method because this one has to
     * handle closures and statements
     */
    private Object cfreturn(StatementNode node) {
        // Three shapes of return value: a function literal, an assignment with an operator on its
        // right side, and a plain expression.
        Node rvalNode = node.getNamedAttribute("RVAL");
        
        // A returned function literal builds a fresh instance of its generated class and returns
        // it directly, without running doReturn.
        if (rvalNode instanceof ASTcffunction) {
            ASTcffunction functionNode = (ASTcffunction) rvalNode;
            String funcClassName = tc.getClassName() + "$func" + functionNode.getCodeGenName();
            Object label = newinstance(funcClassName);
            invokespecial(funcClassName, "<init>");
            areturn();
            return label;
        }
        
        // This is added to handle differed assignments 
        // which can occur with postfix/prefix operation.
        // eg: return ++fooVar -> fooVar gets incremented, then inc value is returned.
        if(rvalNode instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) rvalNode).getNode("RVAL") instanceof ASToperator) {
            Object label = null;
            ASTcfscriptStatement childcfscript = (ASTcfscriptStatement) rvalNode;
            // The assignment runs first and the left side is then reloaded, so the value returned
            // is the variable after the update, as in the example above.
            Object temp = assignStatement(childcfscript.getExpression("LVAL"), childcfscript.getNode("RVAL"));
            label = (label == null) ? temp : label;
            ExprNode lvalExpr = childcfscript.getExpression("LVAL");
            assembleExpr(lvalExpr);
            doReturn(node);
            return label;
        }
        // A plain expression is evaluated and handed to doReturn, which runs any finallys on the
        // way out.
        ExprNode rvalExpr = (ExprNode) node.getNamedAttribute("RVAL");
        Object label = assembleExpr(rvalExpr);
        doReturn(node);
        return label;
    }

    protected void doReturn(StatementNode origin) {
        // For multiple finallys, we need to execute them in the inner to
        // outer order, so we walk up the node hierarchy looking for
        // finallys. When we find one, we will add a jsr, save the
        // return result (if necessary), and then execute the next
        // finally inside the current block. Whenver we come across a
        // cffunction block node, we stop.
        
        boolean hasFinally = false;
        // parentFinally skips the node directly above a cffinally, matching doFinally, so a
        // finally is not entered again from its own body. The walk stops at the first function
        // definition, page start or factored aggregation above the origin.
        boolean parentFinally = false;
        
        StatementNode target = origin;
        while (true) {
            if (target.hasFinally && !parentFinally)
                hasFinally = true;
            if (parentFinally)
                parentFinally = false;
            if (target instanceof ASTcffinally)
                parentFinally = true;
            // The origin itself never stops the walk, so a return placed directly on a function
            // definition still looks at the nodes above it.
            if ((target instanceof ASTfunctionDefinition || target instanceof ASTstart || target instanceof FactoredNodeAggregation) && !origin.equals(target))
                break;
            target = (StatementNode) target.jjtGetParent();
            if (target == null)
                break;
        }
        
        // Example: a return inside cftry inside a function. The cftry has hasFinally set, so the
        // value is stored in a temporary, doFinally records a jsr on each finally up to the
        // function, and the value is reloaded and returned after they have run.
        if (hasFinally) {
            Object tempVar = createLocal(ObjectClass);
            store(tempVar);
            doFinally(target, origin);
            load(tempVar);
            areturn();
        } else {
            areturn();
        }
    }

    /**
     * Walks up to the enclosing function and returns the local of the nearest tag that has a tag
     * variable. Crossing a factored aggregation returns parentVar, because tags above that point
     * live in another method whose locals are out of reach.
     */
    protected Object tagParentVar(Node node) {
        Node enclosingFunction = node.getFunctionDef();
        Node n = node.jjtGetParent();
        while (n != enclosingFunction && n != null) {
            if (n instanceof TagNode && ((TagNode) n).getTagVar() != null) {
                return findLocal(((TagNode) n).getTagVar());
            } else if (n instanceof FactoredNodeAggregation) {
                return parentVar;
            }
            n = n.jjtGetParent();
        }
        return parentVar;
    }

    // C F T A G

    private Object cftag(TagNode cftag) {
        // Emits a complete tag invocation. _initTag gets the instance for the tag class, slot and
        // parent, which is stored in a local named after the tag variable. Setters and the
        // attribute collection follow, then either the doStartTag, body and doEndTag protocol with
        // its handlers, or the empty-tag helper.
        boolean isAttrCollStructPresent = false;
        Class tagClass = cftag.tagClass;
        Object tagVar = createLocal(tagClass, cftag.tagVar);
        
        // Loading the page gives the label for the whole tag.
        Object initLabel = load(pageVar);
        aconst(tagClass);
        iconst(cftag.slot);
        load(tagParentVar(cftag));
        invoke(initTag);
        cast(initTag.getReturnType(), tagClass);
        store(tagVar);

        // Tags inside static code are marked on the instance before any attribute is set.
        if (cftag.isStatic) {
            load(tagVar);
            invoke(markStatic);
        }
        
        // Generic tags get a line-number instruction for the tag's own line.
        if(GenericTagClass.isAssignableFrom(tagClass)) {
            generateLineNo(cftag.getLine());
        }

        // When the tag was called under another name, that name is passed to the instance, and
        // validation calls below pass it too.
        if (cftag instanceof ASTcftag && ((ASTcftag) cftag).getCalledName() != null) {
            load(tagVar);
            aconst(((ASTcftag) cftag).getCalledName());
            invokeVoid(setCalledName);                        
        }
        
        // Distributed attributes defer attribute processing. cftagbody then emits the setters,
        // processAttributes and the switch validation inside the body. Otherwise the switch
        // validation runs here.
        Map distributedAttributes = cftag.distributeAttributes();
        if (distributedAttributes != null) {
            load(tagVar);
            zconst(true);
            invokeVoid(setDeferattributeprocessing);
        } else {
            emitSwitchAttrValidation(cftag);    
        }                
        
        // When attributecollection applies generically, each explicit attribute is also mirrored
        // into the collection and the collection itself is passed through _setArguments.
        isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
        
        Vector coll = setAttributes(cftag, tagVar, isAttrCollStructPresent);
        
        // Validation is requested only for tags that are not distributed.
        ExprNode valNode = cftag.getAttrNode("attributecollection");
        if(valNode != null && isAttrCollStructPresent) {
            setArguments(cftag, valNode, "attributecollection", tagVar, !cftag.isDistributedTag());
        }
        
        // Must come after setAttributes, which returns the name/value pairs this call packs into
        // the collection.
        setAttributeCollection(cftag, coll, tagVar);

        // The value passed to hasEndTag depends on the source form. From script most tags count as
        // having an end tag; cfcache does only when its first child has children; cfmodule uses
        // its real end tag. In markup the value is true when the tag has an end tag or is empty.
        if (GenericTagClass.isAssignableFrom(tagClass)) {
            load(tagVar);
            // Compares the body-content string by reference, so only an identical String instance
            // counts as "empty".
            if ((cftag.isCalledFromScript()) && !(cftag.tagInfo.getBodyContent() == "empty")){
                if(cftag.getTagName().equalsIgnoreCase("cfcache")){
                    if(cftag.children != null){
                        Node child = cftag.children[0];
                        if(child.children == null){
                            zconst(false); // cfcache with no <else> tags
                        }
                        else{ // contains cfelse -> as load boolean is true
                            zconst(true);
                        }
                    }else{
                        zconst(false);
                    }
                }else if(cftag.getTagName().equalsIgnoreCase("cfmodule")) {
                    if(cftag.hasEndTag())
                        zconst(true);
                    else
                        zconst(false);
                }else{
                zconst(true); // all cftag calls from script are considered as has end tag now , even <cfparam...></cfparm>
                }
            } else {
                // Markup tags report an end tag when closed or when the node is empty.
                zconst(cftag.hasEndTag() || cftag.isEmpty());
            }
            invokeVoid(hasEndTag);
        }
        

        // TryCatchFinally tags other than ThrowTag get handlers that call doCatch and doFinally.
        boolean isTryCatchFinally = (TryCatchFinallyClass.isAssignableFrom(tagClass) && (tagClass != ThrowTag.class));
        
  
        // The full start/body/end protocol is emitted when the tag has an end tag, or when the
        // node is empty and the tag's body content is not "empty"; otherwise the single empty-tag
        // call below is emitted.
        if((!(cftag.tagInfo.getBodyContent() == "empty") && cftag.isEmpty()) || cftag.hasEndTag()) {
            if (isTryCatchFinally) {
                cftag.hasFinally = true;
            }

            // The local name includes the tag count so that cftagbody can find the same slot with
            // findLocal. It holds the doStartTag result, which _pushBody and _popBody receive.
            Object modeVar = createLocal(intClass, "mode" + cftag.tagCount);
            
            // emmit doStartTag, store mode value and evaluate it
            Object tryLabel = load(tagVar);
            invoke(getInstanceMethod(tagClass, "doStartTag", new Class[] {}));
            dup();
            store(modeVar);
            // SKIP_BODY jumps straight to doEndTag, skipping the whole body.
            Object startIf = ificmpeq(Tag.SKIP_BODY, null);
            
            // For function-generator tags, the name of the first function definition, found
            // through any factored wrappers, goes to setFunctionName. The children are then
            // cleared, so block emits no body inline.
            if (FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass)) {
                if (cftag.children != null) {
                    ASTfunctionDefinition func = null;
                    Node cftagChild = cftag.children[0];
                    if (cftagChild instanceof FactoredNodeAggregation) {
                        func = getASTFunctionDefinitionNode((FactoredNodeAggregation) cftagChild);
                    } else if (cftagChild instanceof ASTfunctionDefinition) {
                        func = (ASTfunctionDefinition) cftagChild;
                    }
                    if (func != null) {
                        String funcName = func.getNameToken().image;
                        load(tagVar);
                        aconst(funcName);
                        invokeVoid(getInstanceMethod(tagClass, "setFunctionName", new Class[] { String.class }));
                        // With an empty child array, the block call below only places a label.
                        cftag.children = new Node[0];
                    }
                }
            }

            // Every other child is emitted here; a tag body node reaches cftagbody through
            // assembleStatement.
            block(cftag.children);
            setTarget(startIf, label());
            load(tagVar);
            invoke(getInstanceMethod(tagClass, "doEndTag", new Class[] {}));
   
            // SKIP_PAGE from doEndTag ends the page method with null, still running any enclosing
            // finallys. A TryCatchFinally tag's return comes after its finally subroutine, outside
            // its handlers, which must not cover the return from an enclosing finally subroutine.
            Object endIf = isTryCatchFinally ? ificmpeq(Tag.SKIP_PAGE, null) : ificmpne(Tag.SKIP_PAGE, null);
            // For ordinary tags, a result other than SKIP_PAGE jumps past the early return of
            // null.
            if (!isTryCatchFinally) {
                aconst(null);
                doReturn(cftag);
                setTarget(endIf, label());
            }
            
            // Normal exit runs the finally subroutine and jumps to the end. The catch handler
            // stores the throwable, calls doCatch, runs the finally and jumps to the end. The
            // catch-all handler runs the finally and rethrows. Each jump is recorded as a break,
            // and each jsr as a finally, for patching below.
            if (isTryCatchFinally) {
                cftag.addFinally(jsr(null));
                Object endLabel2 = jmp(null);
                cftag.addBreak(endLabel2);
                
                // The catch handler begins at the store into this local; that label is the handler
                // target.
                Object catchExVar = createLocal(ThrowableClass);
                Object catchExLbl = store(catchExVar);
                load(tagVar);
                load(catchExVar);
                invokeVoid(getInstanceMethod(tagClass, "doCatch", new Class[] { ThrowableClass }));
                
                cftag.addFinally(jsr(null));
                Object catchEnd = jmp(null);
                cftag.addBreak(catchEnd);
                
                // Anything thrown in the body or in doCatch reaches this handler, which runs the
                // finally and rethrows.
                Object finallyExVar = createLocal(ThrowableClass);
                Object finallyExVarbl = store(finallyExVar);
                Object finallyEnd = jsr(null);
                cftag.addFinally(finallyEnd);
                

                load(finallyExVar);
                athrow();
                 
                // finally
                Object returnAddr = createLocal(ObjectClass);
                // The subroutine stores the return address pushed by jsr, calls doFinally and
                // returns through ret.
                Object finallyLabel = store(returnAddr);
                load(tagVar);
                invokeVoid(getInstanceMethod(tagClass, "doFinally", new Class[] {}));
                ret(returnAddr);
                // A SKIP_PAGE result from doEndTag jumps here, past the finally subroutine, and
                // returns null from the page.
                setTarget(endIf, label());
                aconst(null);
                doReturn(cftag);
                // Every jsr recorded on the tag, including those added by returns and breaks
                // inside the body, now points at the subroutine.
                patchFinally(cftag, finallyLabel);
                Object jmpLabel = label();
                patchBreaks(cftag, jmpLabel);
                
                //exception handlers for tags here. 
                addExceptionHandlers(tryLabel, endLabel2, ThrowableClass, catchExLbl, jmpLabel);
                // Both entries cover code from doStartTag on. The Throwable entry that leads to
                // doCatch is registered first, so within its range it takes precedence, and the
                // second entry also covers the catch code so that an exception in doCatch still
                // runs doFinally.
                addExceptionHandlers(tryLabel, finallyEnd, ThrowableClass, finallyExVarbl, jmpLabel);
                
            }
            
        } else {

            // The helper's int result decides: zero continues after the tag, any other value
            // returns null from the page.
            load(tagVar);
            invoke(isTryCatchFinally ? emptyTcfTag : emptyTag);
            Object emptyIf = ifeq(null);
            aconst(null);
            doReturn(cftag); //since this tag is empty,so no need to add any exception handlers here.
            setTarget(emptyIf, label());
            
            patchBreaks(cftag, label());

        }

        return initLabel;
    }

    /**
     * Descends through nested factored aggregations along first children. The node reached is cast
     * to a function definition.
     */
    private ASTfunctionDefinition getASTFunctionDefinitionNode(FactoredNodeAggregation cftagChild) {
        Node child = cftagChild.children[0];
        while (child instanceof FactoredNodeAggregation) {
            child = child.children[0];    
        }        
        return (ASTfunctionDefinition)child;
    }

    // C F T A G B O D Y

    private Object cftagbody(TagBodyNode tagbody) {
        
        // The label comes before the body-writer push, so the push is the body's first
        // instruction.
        Object label = label();

        TagNode cftag = ((TagNode) tagbody.jjtGetParent());
        
        boolean isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
        
        Class tagClass = cftag.tagClass;
        // A body tag is treated as an iteration tag as well, since the flag combines both checks.
        boolean isBodyTag = BodyTagClass.isAssignableFrom(tagClass);
        boolean isIterationTag = isBodyTag | IterationTagClass.isAssignableFrom(tagClass);
        Object tagVar = findLocal(cftag.tagVar);

        // Slot created by cftag under the same name, holding the doStartTag result.
        Object modeVar = findLocal("mode" + cftag.tagCount);

        Map distributedAttributes = cftag.distributeAttributes();

        // Body tags replace the writer with one from _pushBody, and a finally subroutine restores
        // it through _popBody on every way out.
        if (isBodyTag) {
            tagbody.hasFinally = true;

            load(pageVar);
            load(tagVar);
            load(modeVar);
            load(outVar);
            invoke(pushBody);
            store(outVar);
            
        }
        
        // doAfterBody loops back here, so the push happens once per tag while what follows repeats
        // on every iteration.
        Object bodyLabel = label();
        // Deferred attributes are set, then processed and validated, again on each pass, so they
        // are evaluated afresh for every iteration.
        if (distributedAttributes != null) {
            emitDistributedAttributes(cftag, distributedAttributes, tagVar, isAttrCollStructPresent);
            ExprNode valNode = cftag.getAttrNode("attributecollection");
            if(valNode != null && isAttrCollStructPresent) {
                setArguments(cftag, valNode, "attributecollection", tagVar, true);
            }
            load(tagVar);
            // Resolves the mail tag's processAttributes handle if it is still null, just before
            // the call that uses it.
            initProcessAttributes();
            invokeVoid(processAttributes);
            emitSwitchAttrValidation(cftag);
        }
        
        // Without an end tag the body statements are not emitted, though the iteration and writer
        // handling still are.
        if(cftag.hasEndTag()) {
            block(tagbody.children);
        }

        // doAfterBody returning anything but SKIP_BODY repeats the body. A continue inside cfloop
        // is patched to this call.
        if (isIterationTag) {
            Object  lbl  = load(tagVar);
            invoke(getInstanceMethod(tagClass, "doAfterBody", new Class[] {}));
            ificmpne(Tag.SKIP_BODY, bodyLabel);
            if(cftag instanceof ASTcfloop) {
                patchContinues(cftag, lbl);
            }
        }

        // Normal exit runs the pop subroutine and jumps to the end. The catch-all handler runs it
        // and rethrows. Breaks recorded on the body land after the subroutine.
        if (isBodyTag) {
            tagbody.addFinally(jsr(null));
            Object endLabel2 = jmp(null);
            tagbody.addBreak(endLabel2);
            
            Object finallyEx = createLocal(ThrowableClass);
            Object finallyExbl = store(finallyEx);
            
            Object finallyEnd = jsr(null);
            tagbody.addFinally(finallyEnd);
            
            load(finallyEx);
            athrow();
            
            // The subroutine stores its return address, restores the writer from _popBody into
            // outVar, and returns through ret.
            Object retAddr = createLocal(ObjectClass);
            Object finallyStart = store(retAddr);
            
            load(pageVar);
            load(modeVar);
            load(outVar);
            invoke(popBody);
            store(outVar);

            ret(retAddr);
            
            patchFinally(tagbody, finallyStart);
            Object jmpLabel = label();
            patchBreaks(tagbody, jmpLabel);
            // The handler covers everything from the push through the last jsr.
            addExceptionHandlers(label, finallyEnd, ThrowableClass, finallyExbl, jmpLabel);
        }
        else{
            // Without a pushed body, breaks land right after the body code.
            patchBreaks(tagbody, label());
        }

        return label;
    }
    
    private Vector setAttributes(TagNode cftag, Object tagVar, boolean isAttrCollStructPresent) {
        
        // Custom and imported tags receive their template tag name and library URI first. Imported
        // tags also receive the prefix and whether the name is a CF tag.
        if (cftag.templateInfo != null) {
            TagLibraryInfo lib = cftag.templateInfo.getTagLibrary();
            if (cftag.tagClass == ImportedTagClass) {
                load(tagVar);
                aconst(cftag.templateInfo.getTagName());
                aconst(lib == null ? null : lib.getURI());
                aconst(cftag.getPrefix());
                aconst((CFMLTagLibrary.isCFTag(cftag.getTagName())) ? Boolean.TRUE : Boolean.FALSE);
                invokeVoid(importedTagSetName);
            } else {
                load(tagVar);
                aconst(cftag.templateInfo.getTagName());
                aconst(lib == null ? null : lib.getURI());
                invokeVoid(customTagSetName);
            }
        }

        // Filled in pairs, name then value, for attributes that could not be set through a setter.
        // Example: a custom tag with a="1" and b="#y#" yields ["a", node for 1, "b", node for y].
        Vector coll = null;

        Enumeration e = cftag.getAttrNames();
        // attributecollection itself is skipped; setAttributeCollection handles it.
        AttrLoop: while (e.hasMoreElements()) {
            String attrName = (String) e.nextElement();
            if (attrName.equalsIgnoreCase("attributecollection")
                    // even if attributecollection's value is present, it's set
                    // by setAttributeCollection method
                    || attrName.equalsIgnoreCase("attributecollection"))
                continue AttrLoop;
            ExprNode valNode = cftag.getAttrNode(attrName, "true");
            TagAttributeNotFoundException notFoundEx = null;
            boolean didSet = false;
            // Only tags without template info, the built-in ones, try setters. A
            // TagAttributeNotFoundException is kept in notFoundEx and the attribute falls through
            // to the collection.
            if (cftag.templateInfo == null) {
                try {
                    emitSetter(cftag, valNode, attrName, tagVar, isAttrCollStructPresent);
                    didSet = true;
                } catch (TagAttributeNotFoundException ex) {
                    notFoundEx = ex;
                }
            }

            // A tag with template info never uses a setter, so its attributes always go to the
            // collection.
            if (!didSet) {
                String tagName = "cf" + (cftag.templateInfo == null ? null : cftag.templateInfo.getTagName());
                Object localAttributeValue = null;
                // When "cf" plus the template tag name is a CF tag name and the tag is imported,
                // the value is validated with the Object validator at run time. The result is kept
                // in a local, which is what goes into the collection.
                if (CFMLTagLibrary.isCFTag(tagName) && cftag.tagClass == ImportedTag.class && !(valNode instanceof StaticFieldReference)) {
                    Method validator = attrValidator(Object.class);
                    cast(valNode, validator.getParameterTypes()[2]);
                    localAttributeValue = createLocal(validator.getParameterTypes()[2]);
                    store(localAttributeValue);
                    aconst(cftag.getTagName());
                    aconst(attrName);
                    load(localAttributeValue);
                    if (cftag instanceof ASTcftag) {
                        aconst(((ASTcftag) cftag).getCalledName());
                    } else {
                        aconst(null);
                    }
                    
                    invoke(validator);
                    pop(validator.getReturnType());
                }

                // Adding to the collection needs the tag to declare attributecollection;
                // getAttributeInfo fails otherwise.
                try {
                    cftag.getAttributeInfo(cftag.tagInfo, "attributecollection");
                    if (coll == null)
                        coll = new Vector();
                    coll.add(attrName);
                    // Custom tag values are wrapped in the _arrayAssign builtin before they go
                    // into the collection.
                    if (cftag.tagClass == CustomTagClass) {
                        ExprNode arrayAssign = ASTtoolkit.builtin(cftag, "_arrayAssign", new Node[] { valNode });
                        coll.add(arrayAssign);
                    } else {
                        if (localAttributeValue != null) {
                            coll.add(localAttributeValue);
                        } else {
                            coll.add(valNode);
                        }
                    }
                } catch (TagAttributeNotFoundException ex) {
                    // The setter's failure is reported in preference to the attributecollection
                    // lookup failure, at the value's position.
                    throw ParseException.wrap((notFoundEx != null) ? notFoundEx : ex, valNode);
                }
            }
        }

        return coll;
    }

    private void setAttributeCollection(TagNode cftag, Vector coll, Object tagVar) {
        ExprNode attributeCollection = cftag.getAttrNode("attributecollection");
        // With collected pairs, an AttributeCollection is built from them, together with the
        // attributecollection map when one is given, and passed to the tag's
        // setAttributecollection.
        if (coll != null) {
            Method setAttributecollection = ExprAssembler.getInstanceMethod(cftag.tagClass, "setAttributecollection", new Class[] { MapClass });
            if (attributeCollection != null) {
                load(tagVar);
                //AttributeCollection is used to prefer tag specified attributes
                //over specified attributecollection system scope.
                newinstance(AttributeCollectionClass);
                newarray(ObjectClass, coll.toArray());
                cast(attributeCollection, MapClass);
                invokespecial(newAttributeCollectionMap); // coll, map arguments
                invokeVoid(setAttributecollection);
            } else {
                load(tagVar);
                newinstance(AttributeCollectionClass);
                newarray(ObjectClass, coll.toArray());
                invokespecial(newAttributeCollection);
                invokeVoid(setAttributecollection);
            }
        } else {
            // Without collected pairs, only module tags have attributecollection set through their
            // ordinary setter. A missing setter is ignored.
            try {
                if (attributeCollection != null && (cftag.tagClass != null && ModuleTagClass.isAssignableFrom(cftag.tagClass)))
                    emitSetter(cftag, attributeCollection, "attributecollection", tagVar, false);
            } catch (TagAttributeNotFoundException e) {
                return;
            }
        }        
    }
        
    private void emitSwitchAttrValidation(TagNode cftag) {
        // Tags flagged for runtime validation pass their name, the switch attribute's value as a
        // string, the allowed list and the called name to _validateTagAttrConfiguration.
        if (cftag.runtimeValidation) {
            aconst(cftag.getTagName());
            cast(cftag.getAttrNode(cftag.switchAttrName), StringClass);
            aconst(cftag.switchAttrList);
            
            if (cftag instanceof ASTcftag) {
                aconst(((ASTcftag)cftag).getCalledName());
            } else {
                aconst(null);
            }
            
            invokeVoid(validateTagAttrConfiguration);
        }
    }

    private void patchFinally(StatementNode tryNode, Object finallyLabel) {
        // Sets every jsr recorded on the node to the subroutine start. A node with none is left as
        // it is.
        if (tryNode.finallyLabels != null) {
            Iterator it = tryNode.finallyLabels.iterator();
            while (it.hasNext()) {
                Object jsrInstruction = it.next();
                setTarget(jsrInstruction, finallyLabel);
            }
        }
    }

    private Object emitSetter(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean isAttrCollStructPresent) {
        // The setter name is "set" followed by the attribute name with its first letter
        // upper-cased and the rest of the declared name. Example: attribute name query with
        // declared name query gives setQuery, taking the attribute's class.
        TagAttributeInfo info = cftag.getAttributeInfo(cftag.tagInfo, attrName);
        Class attrType = cftag.getAttributeClass(cftag.tagInfo, attrName, cftag.tagClass);
        // A TagAttributeNotFoundException raised while resolving the setter reaches setAttributes,
        // which falls back to the collection.
        Method setMethod = ExprAssembler.getInstanceMethod(
                cftag.tagClass, 
                "set"+Character.toUpperCase(attrName.charAt(0))+info.getName().substring(1), 
                new Class[] { attrType });
        // CF tags whose value is a plain literal with no children are validated at compile time:
        // an invalid value becomes a ParseException at that node, and a valid one is emitted as a
        // constant of the validator's type.
        if (CFMLTagLibrary.isCFTag(cftag.getTagName()) && !(valNode instanceof StaticFieldReference)) {
            if(valNode instanceof ASTliteral && valNode.children == null) {
                
                String tagName = cftag.getTagName();
                Object value = ((ASTliteral) valNode).tokens.elementAt(0);
                
                Method validator = attrValidator(attrType);
                Object label = load(tagVar);
                Class toClass = validator.getParameterTypes()[2];
                // Non-primitive target types skip the compile-time check, and the literal is only
                // cast.
                if(toClass.isPrimitive()) {
                    Object val;
                    try {
                        val = CfJspPage._validateTagAttrValue(tagName, attrName, Cast._cast(value, toClass), null);
                    } catch (RuntimeException e) {
                        throw ParseException.wrap(e, valNode);
                    }
                    aconst(val);
                } else {
                    cast(valNode, toClass);
                }
                invokeVoid(setMethod);
                setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
                return label;
            } 

            // Other CF tag values are validated at run time with tag name, attribute name, value
            // and called name. The result is cast to the setter's parameter type.
            Method validator = attrValidator(attrType);
            Object label = load(tagVar);
            aconst(cftag.getTagName());
            aconst(attrName);
            cast(valNode, validator.getParameterTypes()[2]);
            if (cftag instanceof ASTcftag) {
                aconst(((ASTcftag) cftag).getCalledName());
            } else {
                aconst(null);
            }
            invoke(validator);
            cast(validator.getReturnType(), attrType);
            invokeVoid(setMethod);
            setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
            return label;
        } else {
            // Tags that are not CF tags, and static field references, are only cast to the setter
            // type.
            Object label = load(tagVar);
            cast(valNode, attrType);
            invokeVoid(setMethod);
            setExplicitAttrInAttrColl(valNode, attrName, tagVar, isAttrCollStructPresent);
            return label;
        }

    }

    private void emitDistributedAttributes(TagNode cftag, Map distributedAttrs, Object tagVar, boolean isAttrCollStructPresent) throws ParseException {
        // Each distributed attribute goes through emitSetter. An iterator failure is reported as
        // an internal compiler error.
        Iterator attrNames = distributedAttrs.keySet().iterator();
        while (attrNames.hasNext()) {
            try {
                String attrName = attrNames.next().toString();
                ExprNode attrNode = (ExprNode) distributedAttrs.get(attrName);
                emitSetter(cftag, attrNode, attrName, tagVar, isAttrCollStructPresent);
            } catch (NoSuchElementException ex) {
                throw new CompilerInternalException(ex);
            }
        }
    }

    // c f r e t h r o w

    private Object cfrethrow(ASTcfrethrow cfrethrow) {
        // Reloads the unwrapped throwable that the enclosing cftry stored in a local named by its
        // throwable name, and throws it. cftry has to have created that local earlier in the same
        // method.
        ASTcftry cftry = cfrethrow.getTryParent();
        Object exVar = findLocal(cftry.getThrowableName());
        Object l1 = load(exVar);
        athrow();
        return l1;
    }

    // c f b r e a k

    // Runs the finally blocks between the origin and the target, then
    // records a jump that is later patched to the end of the target.
    private Object cfbreak(StatementNode target, StatementNode origin) {
        // The returned label is the point before the finally jsr instructions, so the break
        // statement starts there.
        Object label = doFinally(target, origin);
        target.addBreak(jmp(null));
        return label;
    }

    private Object doFinally(StatementNode target, StatementNode origin) {
        Object label = label();

        // Calls cffinally blocks starting from the current node, up 
        // to the switch node, or up to the loop's parent if it's a loop.
        // The parentFinally flag is set to true if the current node is
        // a cffinally; if true, it will *not* add a "jsr finally" to the
        // parent cffinally node because it will have a comprehensive view
        // of the nodes below it: if the child of cffinally is a finally,
        // then we do not add a "jsr finally" for this child--the child will
        // handle it. This works the same way for TryCatchFinally tags (e.g. cfmail).

        if (target == null)
            throw new InvalidTagNestingException(origin.getStartToken(), "CFLOOP");
        // Example: a break inside cftry inside a cfloop that is the target. The break node adds
        // nothing; the cftry has hasFinally set, so a jsr is recorded on it; the cfloop equals the
        // target and the walk returns. The target's own finally is included because it is checked
        // before the equality test.
        boolean parentFinally = false;
        // Reaching the root without meeting the target throws IllegalStateException.
        StatementNode node = origin;
        while (true) {
            if (node == null) {
                throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);
            }
            
            if (node.hasFinally && !parentFinally) {
                node.addFinally(jsr(null));
            }
            
            if (parentFinally) {
                parentFinally = false;
            }	
            if (node instanceof ASTcffinally) {
                parentFinally = true;
            }

            if (node == target)
                return label;

            node = (StatementNode) node.jjtGetParent();
        }
    }

    private Object doFinallyforContinue(StatementNode target, StatementNode origin) {
        Object label = label();

        // Calls cffinally blocks starting from the current node, up 
        // to the switch node, or up to the loop's parent if it's a loop.
        // The parentFinally flag is set to true if the current node is
        // a cffinally; if true, it will *not* add a "jsr finally" to the
        // parent cffinally node because it will have a comprehensive view
        // of the nodes below it: if the child of cffinally is a finally,
        // then we do not add a "jsr finally" for this child--the child will
        // handle it. This works the same way for TryCatchFinally tags (e.g. cfmail).
    
        if (target == null)
            throw new InvalidTagNestingException(origin.getStartToken(), "CFLOOP");
        // Unlike doFinally, the target is tested before its finally is considered, so a continue
        // never runs the loop's own finally: control stays inside the loop.
        boolean parentFinally = false;
        StatementNode node = origin;
        while (true) {
            if (node == null) {
                throw new IllegalStateException("break target " + target + " is not a parent node of " + origin);
            }
            // Only finallys strictly between the continue and its loop are recorded.
            if (node == target) {
                return label;
            }
            
            if (node.hasFinally && !parentFinally) {
                node.addFinally(jsr(null));
            }
            if (parentFinally) {
                parentFinally = false;
            }	
            if (node instanceof ASTcffinally) {
                parentFinally = true;
            }
                        
            node = (StatementNode) node.jjtGetParent();
        }
    }
    
    // C F S W I T C H

    private Object cfswitch(ASTcfswitch cfswitch) {
        // The switch becomes dynamic when any case's value is an operator, call or variable or
        // element reference, or, in tag form, a literal whose first token is itself an expression.
        // Otherwise it uses a constant lookup table.
        List<Class> allowedClasses = Arrays.asList(ASToperator.class, ASTruntimeCall.class, ASTsimpleVariableReference.class, ASTarrayReference.class, ASTstructureReference.class);
        // The script form keeps its cases one level down, under the first child.
        for(Node n : cfswitch.isCFSWITCH ? cfswitch.children : cfswitch.children[0].children) {
            if (n instanceof ASTcfcase && (((ASTcfcase) n).getDynamicCaseValue() != null)) {
                ExprNode expr = ((ASTcfcase) n).getDynamicCaseValue();
                if(allowedClasses.contains(expr.getClass())) {
                    return dynamicSwitch(cfswitch);
                }
                //If the case expression is a scriptexpression, then it is a dynamic case 
                if(cfswitch.isCFSWITCH && ((ASTliteral)expr).tokens.elementAt(0) instanceof ExprNode) {
                    return dynamicSwitch(cfswitch);
                }
            }
        }
        
        // The table field is created once per switch and filled in the class initialiser.
        Object lookupTableField = createField(FastHashtableClass, cfswitch.lookupTableName, 26);

        Object label = getstatic(lookupTableField);
        cast(cfswitch.getSwitchexpression(), ObjectClass);
        invoke(caseValue);

        // The switch value goes through the table to an int that picks a case label.
        Object sw = tableswitch();
        cfswitch.setLookupTableField(lookupTableField);
        block(cfswitch.children);
        Object end = label();
        patchBreaks(cfswitch, end);
        patchCases(cfswitch, sw, end);
        
        // Emitted after the cases, because each cfcase registers its constants during block; the
        // table code goes into <clinit>.
        initSwitchTable(cfswitch, lookupTableField);

        return label;
    }

    private Object dynamicSwitch(ASTcfswitch cfswitch) {
        // Evaluates the switch value once, tests each case in order with _compare, stores the
        // matching case's index and dispatches on it with tableswitch. Example: cases "a", "b" and
        // default, value "b": "a" fails, "b" matches, index 1 is stored and the switch jumps to
        // the second case.
        Object label = label();
        cfswitch.setDynamic(true);
        Node[] children = cfswitch.isCFSWITCH ? cfswitch.children : cfswitch.children[0].children; 
        int counter = 0;
        
        // The default case is moved last because its test always succeeds.
        if(cfswitch.isCFSWITCH) {
            children = reorderDefaultSection(children,false);
            cfswitch.children = children;
        } else {
            children = reorderDefaultSection(children,true);
            cfswitch.children[0].children = children;
        }
                
        // The switch value is evaluated once into a local and compared against every case.
        Object evaluatedExpr = createLocal(ObjectClass);
        cast(cfswitch.getSwitchexpression(), ObjectClass);
        store(evaluatedExpr);
        // Starts at -1, which matches no case, so the tableswitch falls to its default target.
        Object caseVal = createLocal(intClass);
        aconst(-1);
        store(caseVal);
        Object ifLabel = null, startLabel = null, elseLabel = null;
        
        // A failed test jumps to the next case's test; the last failure ends up at the end label.
        for(int i = 0 ; i < children.length; i++) {           
            if(children[i] instanceof ASTcfcase) {
                if(ifLabel != null) {
                    setTarget(ifLabel, label());
                }
                ASTcfcase caze = (ASTcfcase) children[i];
                // _compare returning zero counts as a match. The default case pushes 0.0, so it
                // always matches.
                if(!isDefaultNode(caze)) {
                    cast(caze.getDynamicCaseValue(), ObjectClass);
                    load(evaluatedExpr);
                    invoke(_compare);
                } else {
                    // A second default throws DuplicateDefaultCaseException.
                    if(cfswitch.isDefaultCase()) {
                        throw new ASTcfswitch.DuplicateDefaultCaseException(caze.getStartToken());
                    }
                    cfswitch.setDefaultCase(true);
                    aconst(0.0);
                }
                aconst(0.0);
                dcmpl();
                // The index is stored only when the comparison is zero.
                ifLabel = ifne(null);
                if(startLabel == null) {
                    startLabel = ifLabel;
                }
                
                // Indexes follow the reordered case order, the same order in which cfcase numbers
                // dynamic cases, so the tableswitch targets line up.
                aconst(counter++);
                store(caseVal);
                
                if(elseLabel == null) {
                    elseLabel = jmp(null);
                } else {
                    jmp(elseLabel);
                }
                
            }
        }
        
        // A final failed test and every successful one both arrive here and dispatch on the stored
        // index.
        Object end = label();
        setTarget(ifLabel, end);
        setTarget(elseLabel, end);
        aconst(caseVal);
        Object sw = tableswitch();
        
        block(cfswitch.children);
        end = label();
        patchBreaks(cfswitch, end);
        patchCases(cfswitch, sw, end);
        
        return label;
    }
    
    /**
     * Tag form matches the cfdefaultcase tag name; script form matches a start token of "default".
     */
    private boolean isDefaultNode(ASTcfcase caze) {
        return (caze.isCfcase && caze.getTagName().equals("cfdefaultcase")) || ((!caze.isCfcase) && caze.getStartToken().image.equals("default")) ;
    }
    
    private Node[] reorderDefaultSection(Node[] children, boolean isBreakAllowed) {
        
        // Moves the default case with its statements to the end while keeping fall-through.
        // Example in script form: case 1: a; default: d; break; gives case 1: a; d; break,
        // followed by default: d; break, so case 1 still runs d.
        ArrayList<Node> finalCaseList = new ArrayList<Node>();
        ArrayList<Node> defaultCaseBlock = new ArrayList<Node>();
        ArrayList<Node> currCaseBlock = new ArrayList<Node>();
        boolean defaultFound = false;
        
        for (int i = 0; i < children.length; i++) {
            
            Node currentNode = children[i];
            
            // In tag form each case node carries its own body, so blocks split only at case nodes;
            // in script form a break also ends a block.
            if (currentNode instanceof ASTcfcase) {
               
                if (!currCaseBlock.isEmpty()) {
                    
                    if (defaultFound) {
                        if (!isBreakAllowed) {
                            defaultCaseBlock.addAll(currCaseBlock);
                            defaultFound = false;
                        } else {
                            updateDefaultAndFinalCaseList(finalCaseList, defaultCaseBlock, currCaseBlock);
                        }
                    } else {
                        finalCaseList.addAll(currCaseBlock);
                    }
                    
                    currCaseBlock.clear();
                }
                
                if(isDefaultNode((ASTcfcase)currentNode)) {
                    defaultFound = true;
                }
            }
            
            currCaseBlock.add(currentNode);
            
            // A block ending in a break is placed: with a default pending, a block opened by
            // default moves to the default list, and its statements are copied into the previous
            // case if that case fell through.
            if (isBreakAllowed && currentNode instanceof ASTcfbreak) {
                
                if (defaultFound) {
                    if (!isDefaultNode((ASTcfcase)currCaseBlock.get(0))) {
                        copyAllNodesExceptFirst(defaultCaseBlock, currCaseBlock);
                        finalCaseList.addAll(currCaseBlock);
                    } else {
                        defaultCaseBlock.addAll(currCaseBlock);
                        if (isPreviousCaseWithoutBreak(finalCaseList)) {
                            copyAllNodesExceptFirst(finalCaseList, currCaseBlock);
                        }
                    }
                    
                    defaultFound = false;
                } else {
                    finalCaseList.addAll(currCaseBlock);
                }
                currCaseBlock.clear();
            }
        }
        
        // A trailing block without a break is placed by the same rules.
        if (!currCaseBlock.isEmpty()) {
            if (defaultFound && isBreakAllowed) {
                updateDefaultAndFinalCaseList(finalCaseList, defaultCaseBlock, currCaseBlock);
            }  else {
                finalCaseList.addAll(currCaseBlock);
            }
        }
        
        Node lastNode = finalCaseList.get(finalCaseList.size() - 1 );
        
        // When the last kept statement is not a break, a synthetic break is added so the preceding
        // case does not fall into the moved default.
        if(isBreakAllowed && !defaultCaseBlock.isEmpty() && !(lastNode instanceof ASTcfbreak) ) {
            addDummyCFBreakNode(finalCaseList, defaultCaseBlock, lastNode);
        }
        
        finalCaseList.addAll(defaultCaseBlock);
        
        return finalCaseList.toArray(new Node[0]);
    }
    
    private void addDummyCFBreakNode(ArrayList<Node> finalCaseList, ArrayList<Node> defaultCaseBlock, Node lastNode) {
        
        // The break's token is placed just after the last statement's end on the same line, and
        // its next token is the default block's start.
        ASTcfbreak cfbreak =  new ASTcfbreak(9);
        Token beginToken = Token.newToken(77);
        beginToken.image = "break";
        beginToken.next = defaultCaseBlock.get(0).getStartToken();
        Token lastToken = lastNode.getEndToken();
        beginToken.beginLine = lastToken.endLine;
        beginToken.endLine = lastToken.endLine;
        beginToken.beginColumn = lastToken.endColumn + 1;
        beginToken.endColumn = lastToken.endColumn + 6;
        cfbreak.setStartToken(beginToken);
        cfbreak.setEndToken(beginToken);
        
        // Its parent is the nearest script statement above the last node, so the break finds its
        // enclosing statement like a parsed one.
        while (lastNode  != null && !(lastNode instanceof ASTcfscriptStatement)) 
            lastNode = lastNode.jjtGetParent();
        
        cfbreak.jjtSetParent(lastNode);
        finalCaseList.add(cfbreak);
    }

    /**
     * Skips the leading case node, so the statements are shared without a second case label.
     */
    private void copyAllNodesExceptFirst (ArrayList<Node> destinationBlock, ArrayList<Node> sourceBlock) {
        for (int j = 1; j < sourceBlock.size(); j++) {
            destinationBlock.add(sourceBlock.get(j));
        }
    }
    
    private void updateDefaultAndFinalCaseList(ArrayList<Node> finalCaseList, ArrayList<Node> defaultCaseBlock, ArrayList<Node> currCaseBlock) {
        
        // Non-default case nodes are left out of the default copy.
        for (Node node : currCaseBlock) {
            if (node instanceof ASTcfcase && !isDefaultNode((ASTcfcase) node)) continue;
            defaultCaseBlock.add(node);
        } 
        
        if (!isDefaultNode((ASTcfcase)currCaseBlock.get(0))) {
            finalCaseList.addAll(currCaseBlock);
        } else if (isPreviousCaseWithoutBreak(finalCaseList)) {
            copyAllNodesExceptFirst(finalCaseList, currCaseBlock);
        }
    }

    /**
     * True when the kept list is non-empty and does not end in a break, that is when the last case
     * falls through.
     */
    private boolean isPreviousCaseWithoutBreak(ArrayList<Node> finalCaseList) {
        return !finalCaseList.isEmpty() && !(finalCaseList.get(finalCaseList.size() - 1) instanceof ASTcfbreak);
    }
    
    private void initSwitchTable(ASTcfswitch cfswitch, Object lookupTableField) {
        Map switchLookups = tc.getSwitchLookups();
        Hashtable table = (Hashtable) switchLookups.get(cfswitch.getLookupTableName());
        // The table is built in the static initialiser, so each class builds it once.
        String oldMethod = setMethod("<clinit>");

        newinstance(SwitchTableClass);
        invokespecial(newSwitchTable);

        // The add calls are emitted with invoke rather than invokeVoid, so their returned value is
        // what the next call and the final putstatic use.
        Enumeration eInits = table.keys();
        while (eInits.hasMoreElements()) {
            Object constValue = eInits.nextElement();
            Integer lookupValue = (Integer) table.get(constValue);
            if (constValue instanceof Double) {
                aconst(constValue);
                aconst(lookupValue);
                invoke(addDoubleCase);
            } else if (constValue instanceof Date) {
                // A Date key is rebuilt at run time through its class's long constructor from its
                // millisecond time. Variable-reference keys are skipped, and all other keys are
                // added as strings.
                newinstance(constValue.getClass());
                Constructor con = null;
                try {
                    con = constValue.getClass().getConstructor(new Class[] {long.class});
                } catch(NoSuchMethodException e) {
                    throw new CompilerInternalException(e);
                }
                aconst(new Long(((Date) constValue).getTime()));
                invokespecial(con);
                aconst(lookupValue);
                invoke(addDateCase);
            } else if (constValue instanceof ASTsimpleVariableReference) {
            } else {
                aconst(constValue);
                aconst(lookupValue);
                invoke(addStringCase);
            }
        }

        // The finished table goes into the static lookup field.
        putstatic(lookupTableField);
        setMethod(oldMethod);
    }

    protected void patchCases(StatementNode cfswitch, Object sw, Object end) {
        if (cfswitch.caseLabels != null) {
            // caseLabels is a flat list of (label, Integer) pairs. A pair with a null value is the
            // default; its label replaces end and the pair is left out of the table. Example: [L0,
            // 0, L1, 1, L2, null] gives values [0, 1], targets [L0, L1] and default L2.
            int nCases = cfswitch.caseLabels.size() / 2;
            int totalCases = nCases;
            for (int i = 0; i < nCases; i++) {
                if (cfswitch.caseLabels.get(i * 2 + 1) == null) {
                    end = cfswitch.caseLabels.get(i * 2);
                    nCases--;
                }
            }
            // Values and targets are collected in matching order for setSwitchTargets.
            int[] values = new int[nCases];
            Object[] targets = new Object[nCases];
            int j = 0;
            for (int i = 0; i < totalCases; i++) {
                Object target = cfswitch.caseLabels.get(2 * i);
                Object value = cfswitch.caseLabels.get(2 * i + 1);
                if (value != null) {
                    values[j] = ((Integer) value).intValue();
                    targets[j] = target;
                    j++;
                }
            }
            setSwitchTargets(sw, values, targets, end);
        }
    }

    private Object cfcase(ASTcfcase cfcase) {
        ASTcfswitch cfswitch = cfcase.getSwitch();

        // All values of this case share this label.
        Object label = label();
        // Dynamic cases are numbered one after another from the switch's counter, matching the
        // indexes stored by dynamicSwitch.
        if (cfcase.getSwitch().isDynamic()) {
            int caseNumber = cfcase.getSwitch().getDynamicCaseNumber();
            cfswitch.addCaseLabel(label, caseNumber); 
            cfcase.getSwitch().setDynamicCaseNumber(caseNumber + 1);
    
            if (cfcase.isCfcase) {
                block(cfcase.children);
                cfbreak(cfswitch, cfcase);
            }
                
            return label; 
        }
        
        // Static cases register each constant with the compiler for this switch's table and get
        // back the int used as the case value.
        if (!cfcase.isDefaultcase()) {
            String casePrototype = cfcase.getCasespec();
            ExprNode delimNode = cfcase.getAttrNode("DELIMITERS");
            String delimiter = (delimNode != null) ? EvaluateEngine._String(delimNode) : ",";

            if (cfcase.isCfcase && casePrototype.length() > 0) {
                //for CFM switch mode, multiple cases  
              //For CFScript switch mode, no delimiters allowed, single cases only 
                StringTokenizer cases = new StringTokenizer(casePrototype, delimiter);
                while (cases.hasMoreElements()) {
                    try {
                        Object caseSpec = cfcase.normalizedConstant(cases.nextToken());
                        Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
                        cfswitch.addCaseLabel(label, caseInt);
                    } catch (NoSuchElementException ex) {
                        throw new CompilerInternalException(cases);
                    }
                }
            } else {
                
                Object caseSpec = cfcase.normalizedConstant(casePrototype);
                Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(), caseSpec, cfcase);
                cfswitch.addCaseLabel(label, caseInt);
            }
        } else {
            // A second default case throws DuplicateDefaultCaseException.
            if (cfswitch.emittedDefault) {
                throw new ASTcfswitch.DuplicateDefaultCaseException(cfcase.getStartToken());
            }
            cfswitch.addCaseLabel(label, null);
            cfswitch.emittedDefault = true;
        }

        // A tag case emits its body and then an implicit break, so tag cases never fall through.
        if (cfcase.isCfcase) {
            block(cfcase.children);
            cfbreak(cfswitch, cfcase);
        }
        
        return label;
    }

    // C F T R Y

    private Object cftry(ASTcftry cftry) {
        // unfortunately, we need the complexity of the entire try/finally
        // strategy for supporting the pathological case of cfcatch and
        // cffinally in the same try without being unable to return
        // values.
    	Object cfcatchVar = createLocal(TransientVariableHolderClass);
        // Each try gets its own holder bound to the page context, in which cfcatch variable names
        // are bound while a catch runs.
        Object label = newinstance(TransientVariableHolderClass);
        load(pageVar);
        getfield(pageContext);
        invokespecial(newTransientVariableHolder);
        store(cfcatchVar);
        
        // Returns, breaks and continues inside the try run its finally subroutine.
        cftry.hasFinally = true;
                
        Object tryStart = null, sw = null, tryCatchEnd = null, tryEndJmp = null, abortVarLbl = null, exVarLbl = null;
        // The body is skipped only for a script try whose body holds no statements.
        if (!cftry.isCFScript() || (cftry.children[0].children != null)) {
        	tryStart = block(cftry.children);
        }
        // Normal completion runs the finally subroutine and then jumps to the end.
        Object emptytryStart = jsr(null);
        cftry.addFinally(emptytryStart);
        Object tryEnd = jmp(null);
        cftry.addBreak(tryEnd);
        
         // Catch dispatch is emitted only when the body produced code and at least one catch
         // exists.
         if (tryStart != null && cftry.catchBlocks.size() != 0) {
            Object abortVar = createLocal(AbortExceptionClass);
            abortVarLbl = store(abortVar);
            
            load(abortVar);
            athrow();
            
            // The AbortException handler, registered before the Exception one, catches a thrown
            // AbortException first and rethrows it unchanged.
            Object exVar = createLocal(ExceptionClass);
            exVarLbl = store(exVar);
            
            load(exVar);
            invoke(unwrap);
            Object unwrappedVar = createLocal(ThrowableClass, cftry.getThrowableName());
            store(unwrappedVar);
        
            // The catch types are stored as a static string array; findThrowableTarget matches the
            // unwrapped throwable against it and returns an index for the tableswitch.
            Object catchTypesField = createStringTable(cftry.getCatchTypes());
            load(unwrappedVar);
            getstatic(catchTypesField);
            invoke(findThrowableTarget);
        
            sw = tableswitch();
            int count = cftry.catchBlocks.size();
            // j counts across all catches, one case per listed exception type. Example: types [A,
            // B] in the first catch and [C] in the second give indexes 0 and 1 for the first catch
            // and 2 for the second.
            for (int i = 0, j = 0; i < count; i++) {
                ASTcfcatch cfcatch = cftry.catchBlocks.elementAt(i);
                int exceptionCount = cfcatch.getExceptionTypes().size();
                for (int k = 0; k < exceptionCount; k++) {
                    cftry.addCaseLabel(label(), j++);
                }
        
                // The catch variable name is bound to the unwrapped throwable before the catch
                // body runs.
                load(cfcatchVar);
                aconst(cfcatch.getVarname());
                load(unwrappedVar);
                invokeVoid(tvhBind);
                
                block(cfcatch.children);
                // The end of each catch jumps to tryCatchEnd, which runs the finally and leaves
                // the try.
                cfcatch.addBreak(jmp(null));
            }
            
            // No matching type rethrows the original caught exception, not the unwrapped one.
            Object defaultCase = load(exVar);
            cftry.addCaseLabel(defaultCase, null);
            athrow();
            tryCatchEnd = jsr(null);
            cftry.addFinally(tryCatchEnd);
            tryEndJmp = jmp(null);
            
            for (int i = 0; i < count; i++) {
                ASTcfcatch cfcatch = cftry.catchBlocks.elementAt(i);
                patchBreaks(cfcatch, tryCatchEnd);
            }
        
        }
        
        tryCatchEnd = tryCatchEnd != null ? tryCatchEnd : label();
        
        // FINALLY
        Object finallyEx = createLocal(ThrowableClass);
        // The catch-all handler stores anything thrown in the body or the catches, runs the
        // finally and rethrows it.
        Object finallyExLbl = store(finallyEx);
        Object finallyEnd = jsr(null);
        cftry.addFinally(finallyEnd);
        
        load(finallyEx);
        athrow();
        // The finally subroutine stores its return address, unbinds the catch variables when there
        // are catches, runs the cffinally statements and returns through ret.
        Object retAddrVar = createLocal(ObjectClass);
        Object finallyStart = store(retAddrVar);
        if (cftry.catchBlocks.size() != 0) {
            load(cfcatchVar);
            invokeVoid(tvhUnbind);
        }
        
        if (cftry.finallyStmt != null) {
            block(cftry.finallyStmt.children);
        }
        
        ret(retAddrVar);
        patchFinally(cftry, finallyStart);
        Object lbl = label();
        if (tryEndJmp != null) {
            setTarget(tryEndJmp, lbl);
        }
        patchBreaks(cftry, lbl);
        // Handlers are registered in the order AbortException, Exception, Throwable. The first two
        // cover only the try body; the Throwable entry reaches through the catches to the last
        // jsr, so a failing catch still runs the finally.
        if (abortVarLbl != null) {
            addExceptionHandlers(tryStart, tryEnd, AbortExceptionClass, abortVarLbl, lbl);
        }
        if (exVarLbl != null) {
            addExceptionHandlers(tryStart, tryEnd, ExceptionClass, exVarLbl, lbl);    
        }
        if(tryStart != null) {
        	addExceptionHandlers(tryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
        } else {
        	addExceptionHandlers(emptytryStart, finallyEnd, ThrowableClass, finallyExLbl, lbl);
        }
        
        if (sw != null) {
            patchCases(cftry, sw, tryCatchEnd);
        }

        return label;
    }

    // hack to support catching named exceptions
    private Object createStringTable(String[] strings) {
        // The field is filled in <clinit>, so the array is built once per class.
        Object field = createField(StringArrayClass, null, 26);
        String oldMethod = setMethod("<clinit>");
        newarray(StringClass, strings);
        putstatic(field);
        setMethod(oldMethod);
        return field;
    }

    // C F L O O P

    private Object cfloop(ASTcfloop cfloop) {
        // Attributes decide the loop kind in a fixed order: CONDITION, then FROM with TO, then
        // LIST, COLLECTION, ARRAY. If none applies, RequiredAttributeException names TO when FROM
        // was given and FROM otherwise.
        ExprNode condition = cfloop.getAttrNode("CONDITION");
        ExprNode from = cfloop.getAttrNode("FROM");
        ExprNode list = cfloop.getAttrNode("LIST");
        ExprNode to = cfloop.getAttrNode("TO");
        ExprNode collection = cfloop.getAttrNode("COLLECTION");
        ExprNode array = cfloop.getAttrNode("ARRAY");
        // the cfloop "index" attribute is different depending on the kind of
        // loop, so we will process it in the cfloopXXX methods accordingly.
        if (condition != null)
            return cfloopCondition(condition, cfloop);
        else if (from != null && to != null)
            return cfloopRegular(cfloop, to, from);
        else if (list != null)
            return cfloopList(cfloop, list);
        else if (collection != null)
            return cfloopCollection(cfloop, collection);
        else if (array != null)
            return cfloopArray(array, cfloop);
        else
            throw new RequiredAttributeException(cfloop.tagName, from != null ? "TO" : "FROM");
    }

    private Object cfloopArray(ExprNode array, ASTcfloop cfloop) {
        // The array is evaluated once as a List. The position starts at 0 with a step of 1, and
        // the size is read once before the loop.
        Object arrayVar = createLocal(ListClass);
        wholeValue = array;
        Object label = cast(array, ListClass);
        store(arrayVar);

        // A local holding the constant 1, added to the position after each pass.
        Object stepVar = createLocal(intClass);
        iconst(1);
        store(stepVar);

        Object loopIndexVar = createLocal(intClass);
        iconst(0);
        store(loopIndexVar);

        // Because the size is fixed here, elements appended by the body are not visited.
        Object sizeVar = createLocal(intClass);
        load(arrayVar);
        invoke(size);
        store(sizeVar);

        ExprNode index = cfloop.getAttrNode("INDEX");
        ExprNode item = cfloop.getAttrNode("ITEM");
        boolean honorItem = false;

        // ITEM receives the element. Without ITEM, INDEX receives the element; with both, INDEX
        // receives the one-based position.
        if (item != null)
            honorItem = true;
        else if (index == null)
            throw new RequiredAttributeException(cfloop.tagName, "ITEM");

        boolean withinStaticBlock = isStaticStatement(cfloop);
        Object itemVariable = null;
        Object indexVariable = null;

        // Simple names are bound once before the loop; any other target gets null here and is
        // assigned through dumpSetExpr on every pass.
        if (index != null)
            indexVariable = createCFloopIndexVariable(index, withinStaticBlock);

        if (item != null)
            itemVariable = createCFloopIndexVariable(item, withinStaticBlock);

        // The loop is tested at the bottom, with an initial jump to the test, so an empty array
        // runs the body zero times.
        Object loopStart = jmp(null);
        Object loopBody = load(arrayVar);
        load(loopIndexVar);
        invoke(getAt);
        store(valueVar);

        // Example: for [x, y], the first pass sets ITEM to x and INDEX to 1, the second sets y and
        // 2.
        if (honorItem) {
            if (itemVariable != null) {
                load(itemVariable);
                load(valueVar);
                invokeVoid(setVar);
            } else {
                dumpSetExpr(item);
            }
            if (index != null) {
                if (indexVariable != null) {
                    load(indexVariable);
                    load(loopIndexVar);
                    iconst(1);
                    add(intClass);
                    cast(intClass, ObjectClass);
                    invokeVoid(setVar);
                } else {
                    // dumpSetExpr assigns from valueVar, so the element is parked in a temporary
                    // while valueVar holds the position, then put back.
                    Object temp = createLocal(ObjectClass);
                    load(valueVar);
                    store(temp);
                    load(loopIndexVar);
                    iconst(1);
                    add(intClass);
                    cast(intClass, ObjectClass);
                    store(valueVar);
                    dumpSetExpr(index);
                    load(temp);
                    store(valueVar);
                }
            }
        } else {
            // Without ITEM, INDEX receives the element itself.
            if (indexVariable != null) {
                load(indexVariable);
                load(valueVar);
                invokeVoid(setVar);
            } else {
                dumpSetExpr(index);
            }
        }

        Object innerLoopCheck = null;
        // Unless null values are preserved, a null element skips the body for that pass.
        if (!FusionContext.isPreserveNullValues()) {
            load(valueVar);
            innerLoopCheck = ifacmpeq(null, null);
        }
        
        block(cfloop.children);
        if (!FusionContext.isPreserveNullValues()) {
            setTarget(innerLoopCheck, label());
        }

        // A continue jumps here, to the position increment.
        Object contRet = load(loopIndexVar);
        load(stepVar);
        add(intClass);
        store(loopIndexVar);

        // Loops back while the position is below the size read at the start.
        Object loopCheck = load(loopIndexVar);
        load(sizeVar);
        Object ifLabel = ificmplt(loopBody);

        int lineNum = cfloop.getLine();
        if (lineNum > 0)
            addLineNumber(ifLabel, lineNum);

        setTarget(loopStart, loopCheck);
        patchContinues(cfloop, contRet);
        patchBreaks(cfloop, label());

        return label;
    }

    private Object cfloopCollection(ASTcfloop cfloop, ExprNode collection) {
        // ITEM is required. It receives each key of the map in the order of entrySet.
        ExprNode item = cfloop.getRequiredAttrNode("ITEM");

        Object iteratorVar = createLocal(IteratorClass);
        Object label = cast(collection, ObjectClass);
        // _validatingMap turns the collection value into the map whose entries are iterated.
        invoke(validatingMap);
        invoke(entrySet);
        invoke(iterator);
        store(iteratorVar);

        // Jumps first to the hasNext test, so an empty map runs the body zero times.
        Object loopStart = jmp(null);
        Object loopBody = load(iteratorVar);
        invoke(getNext);
        cast(getNext.getReturnType(), MapEntryClass);
        invoke(getKey);
        store(valueVar);
        // The key is assigned through dumpSetExpr from valueVar.
        dumpSetExpr(item);

        block(cfloop.children);
        checkRequestTimeout("CFLOOP");

        // A continue lands on this test.
        Object loopIf = load(iteratorVar);
        invoke(hasNext);
        Object ifLabel = ifne(loopBody);

        int lineNum = cfloop.getLine();
        if (lineNum > 0)
            addLineNumber(ifLabel, lineNum);

        setTarget(loopStart, loopIf);
        patchContinues(cfloop, loopIf);
        patchBreaks(cfloop, label());

        return label;
    }

    private Object cfloopList(ASTcfloop cfloop, ExprNode list) {
        // DELIMITERS defaults to a comma. StringTokenizer treats each delimiter character
        // separately and returns no empty tokens, so "a,,b" gives a and b.
        ExprNode delimiters = cfloop.getAttrNode("DELIMITERS", ",");
        ExprNode index = cfloop.getAttrNode("INDEX");
        ExprNode item = cfloop.getAttrNode("ITEM");

        Object listVar = createLocal(StringClass);
        Object label = cast(list, StringClass);
        store(listVar);

        Object delimsVar = createLocal(StringClass);
        cast(delimiters, StringClass);
        store(delimsVar);

        // The one-based position, raised after the assignments and before the body, so the first
        // item has position 1.
        Object loopIndexVar = createLocal(intClass);
        iconst(1);
        store(loopIndexVar);

        boolean honorItem = false;

        if (item != null)
            honorItem = true;
        else if (index == null)
            throw new RequiredAttributeException(cfloop.tagName, "ITEM");

        Object itemVariable = null;
        Object indexVariable = null;
        boolean withinStaticBlock = isStaticStatement(cfloop);
        if (index != null)
            indexVariable = createCFloopIndexVariable(index, withinStaticBlock);
        if (item != null)
            itemVariable = createCFloopIndexVariable(item, withinStaticBlock);

        // The tokenizer is built once from the evaluated list and delimiters.
        Object tokenizerVar = createLocal(StringTokenizerClass);
        newinstance(StringTokenizerClass);
        load(listVar);
        load(delimsVar);
        invokespecial(newStringTokenizer);
        store(tokenizerVar);

        Object loopStart = jmp(null);
        Object loopBody = load(tokenizerVar);
        invoke(nextToken);
        store(valueVar);

        if (honorItem) {
            if (itemVariable != null) {
                load(itemVariable);
                load(valueVar);
                invokeVoid(setVar);
            } else {
                dumpSetExpr(item);
            }
            if (index != null) {
                if (indexVariable != null) {
                    load(indexVariable);
                    load(loopIndexVar);
                    cast(intClass, ObjectClass);
                    invokeVoid(setVar);
                } else {
                    Object temp = createLocal(ObjectClass);
                    load(valueVar);
                    store(temp);
                    load(loopIndexVar);
                    cast(intClass, ObjectClass);
                    store(valueVar);
                    dumpSetExpr(index);
                    load(temp);
                    store(valueVar);
                }
            }
        } else {
            if (indexVariable != null) {
                load(indexVariable);
                load(valueVar);
                invokeVoid(setVar);
            } else {
                dumpSetExpr(index);
            }
        }

        // Raised before the body, so a continue, which goes to the hasMoreTokens test, cannot skip
        // it.
        load(loopIndexVar);
        iconst(1);
        add(intClass);
        store(loopIndexVar);

        // The request timeout is checked on every pass before the loop test.
        block(cfloop.children);
        checkRequestTimeout("CFLOOP");

        // An empty list has no tokens, so the initial jump to this test ends the loop at once.
        Object loopIf = load(tokenizerVar);
        invoke(hasMoreTokens);
        Object ifLabel = ifne(loopBody);

        int lineNum = cfloop.getLine();
        if (lineNum > 0)
            addLineNumber(ifLabel, lineNum);

        setTarget(loopStart, loopIf);
        patchContinues(cfloop, loopIf);
        patchBreaks(cfloop, label());

        return label;
    }

    private Object cfloopRegular(ASTcfloop cfloop, ExprNode to, ExprNode from) {
        ExprNode step = cfloop.getAttrNode("STEP");
        ExprNode index = cfloop.getRequiredAttrNode("INDEX");

        // STEP, TO and FROM are each evaluated once, in that order, as doubles, validated at run
        // time unless literal.
        Object stepVar = createLocal(doubleClass);
        Object label = validateCast(cfloop, "STEP", step, doubleClass);
        store(stepVar);
        
        Object toVar = createLocal(doubleClass);
        validateCast(cfloop, "TO", to, doubleClass);
        store(toVar);
        
        Object indexVar = createLocal(doubleClass);
        validateCast(cfloop, "FROM",from, doubleClass);
        store(indexVar);

        // INDEX is set to FROM before the first test.
        load(indexVar);
        cast(doubleClass, ObjectClass);
        store(valueVar);
        Object indexVariable = createCFloopIndexVariable(index, isStaticStatement(cfloop));

        if (indexVariable != null) {
            load(indexVariable);
            load(valueVar);
            invokeVoid(setVar);
        } else {
            dumpSetExpr(index);
        }

        // The first pass jumps to the test, so the body may run zero times.
        Object loopStart = jmp(null);
        Object loopBody = block(cfloop.children);

        // A continue jumps here. The index grows by the step, is stored back and is reassigned to
        // the INDEX variable before the test.
        Object contRet = load(indexVar);
        load(stepVar);
        dadd();
        dup2();
        store(indexVar);

        cast(doubleClass, ObjectClass);
        store(valueVar);
        if (indexVariable != null) {
            load(indexVariable);
            load(valueVar);
            invokeVoid(setVar);
        } else {
            dumpSetExpr(index);
        }
        
        checkRequestTimeout("CFLOOP");
        // _checkCondition receives step, index and end, and decides whether another pass runs.
        Object loopCheck = load(stepVar);
        load(indexVar);
        load(toVar);
        invoke(checkCondition);

        Object ifLabel = ifne(loopBody);
        setTarget(loopStart, loopCheck);
        patchContinues(cfloop, contRet);
        patchBreaks(cfloop, label());

        int lineNumber = cfloop.getLine();
        if (lineNumber > 0)
            addLineNumber(ifLabel, lineNumber);

        return label;
    }

    private Object cfloopCondition(ExprNode condition, ASTcfloop cfloop) {
        Object loopCondVar = super.createLocal(ObjectClass);
        // The condition is passed as a string, with its line and its column plus one, to
        // prepareCondition once; the prepared result is evaluated again before each pass.
        Object label = cast(condition, StringClass);
        Token at = condition.getStartToken();
        // Without a start token, both position values are zero.
        iconst(at == null ? 0 : at.beginLine);
        iconst(at == null ? 0 : at.beginColumn + 1);
        invoke(prepareCondition);
        store(loopCondVar);

        // The test comes first: the initial jump goes straight to it.
        Object jmpLabel = jmp(null);
        Object bodyLabel = block(cfloop.children);

        checkRequestTimeout("CFLOOP");
        // A continue lands on the test.
        Object testLabel = load(pageVar);
        load(loopCondVar);
        invoke(evaluateCondition);

        ifne(bodyLabel);
        
        // the test is on the cfloop's line, so an error in the condition names it
        int lineNum = cfloop.getLine();
        if (lineNum > 0)
            addLineNumber(testLabel, lineNum);
        
        setTarget(jmpLabel, testLabel);
        patchContinues(cfloop, testLabel);
        patchBreaks(cfloop, label());

        return label;
    }

    private Object createCFloopIndexVariable(ExprNode index, boolean isStatic) {
        boolean isSimpleLiteral = false;
        String indexName = "";

        // 27: literal node
        if (index.id == cfml40TreeConstants.JJTLITERAL) {
            indexName = (String) ((ASTliteral) index).tokens.get(0);
            indexName = indexName.toUpperCase();
            isSimpleLiteral = ((indexName.indexOf(".") == -1) && (indexName.indexOf('[') == -1));
        }

        Object indexVariable = null;

        // The handle is created by bindPageVariable, or by bindStaticVariable for loops inside
        // static code.
        if (isSimpleLiteral) {
            indexVariable = createLocal(VariableClass);
            load(pageVar);
            aconst(indexName);
            
            // The __localScope local is passed when the method has one, otherwise null.
            if (!isStatic) {
                Object localScopeParam = findLocal("__localScope");
                if (localScopeParam != null)
                    load(localScopeParam); 
                else 
                    aconst(null); 
                invoke(bindPageVariable);
            } else {
                getstatic(findField(getStaticScopeVarName())); 
                aconst(false);
                aconst(8);
                invoke(bindStaticVariable);
            }
            store(indexVariable);
        }

        return indexVariable;
    }

    private Object validateCast(TagNode cftag, String attrName, ExprNode expr, Class type) {
        // Literal values are cast with no runtime validation.
        if (expr.id == cfml40TreeConstants.JJTLITERAL)
            return cast(expr, type);

        // Other values go through the validator for the target type, with tag name, attribute name
        // and called name, and the result is cast back to that type.
        Method validator = attrValidator(type);
        Object label = aconst(cftag.getTagName());
        aconst(attrName);
        cast(expr, validator.getParameterTypes()[2]);

        if (cftag instanceof ASTcftag) {
            aconst(((ASTcftag) cftag).getCalledName());
        } else {
            aconst(null);
        }
        
        invoke(validator);
        cast(validator.getReturnType(), type);

        return label;
    }

    private void checkRequestTimeout(String tag) {
        aconst(tag);
        invokeVoid(checkRequestTimeout);
    }
    
    private Object dumpSetExpr(ExprNode target) {
    	
        // A variable reference is assigned through the expression assembler's assignment path.
        if (target instanceof VariableReference)
            return assignStatement(target);

        // Otherwise the target is evaluated as a variable name string and SetVariable stores
        // valueVar under it, so index="#n#" assigns to the variable named by n.
        Object label = load(pageVar);
        cast(target, StringClass);
        load(valueVar);
        invokeVoid(setVariable);
        
        return label;
    }

    private Object cfforin(ASTcfscriptStatement statement) {
        // Builds an iterator according to the runtime type of the collection, then loops over it,
        // assigning each value to the iterator target. The query cursor is reset after the loop.
        Object label = label();

        // The iterator, query and metadata locals all start as null, so later loads and the null
        // test on the query find assigned values.
        Object iteratorVar = createLocal(IteratorClass);
        aconst(null);
        store(iteratorVar);

        Object queryVar = createLocal(QueryTableClass);
        aconst(null);
        store(queryVar);
        
        Object queryMetaVar = createLocal(QueryTableMetaDataClass);
        aconst(null);
        store(queryMetaVar);
        
        ExprNode collection = statement.getExpression("COLLECTION");
        // An immediately invoked function is emitted before the collection expression that calls
        // it.
        if(collection != null && collection.isIIFE()){ // Immediately Invoked Function Expression
            assembleStatement(collection.jjtGetChild(0));
        }
        
        Object l1, l2, l3, l4, listCond, listComp, arrStart;
        // The collection is evaluated once into a local and tested against each type in turn.
        Object assembledExpr = createLocal(ObjectClass);
        wholeValue = statement.getExpression("COLLECTION");
        castObject(super.assembleExpr(statement.getExpression("COLLECTION")), ObjectClass, ObjectClass);
        store(assembledExpr);
        
        // begin instanceof checks in if/else 

        load(assembledExpr);
        // A string is split through ListToArray and its list iterator is used.
        instanceOf(StringClass);
        listComp = ifeq(null);
        load(assembledExpr);
        super.cast(ObjectClass, StringClass);
        invoke(listToArray);
        invoke(listIterator);
        store(iteratorVar);
        listCond = jmp(null);
        
        // An Integer is converted to a string and split the same way.
        Object objIntStart = load(assembledExpr);
        instanceOf(IntegerClass);
        Object intComp = ifeq(null);
        load(assembledExpr);
        super.cast(ObjectClass, StringClass);
        invoke(listToArray);
        invoke(listIterator);
        store(iteratorVar);
        jmp(listCond);
        
        // A null value skips the Java array test. A Java array is turned into a list through
        // Cast._List.
        Object objArrStart = load(assembledExpr);
        Object objNotNull = ifnull(null);
        load(assembledExpr);
        invoke(getClass);
        invoke(isArray);
        Object objComp = ifeq(null);
        load(assembledExpr);
        invoke(objectAsList);
        invoke(listIterator);
        store(iteratorVar);
        jmp(listCond);
        
        // A List is iterated directly.
        arrStart = load(assembledExpr);
        instanceOf(ListClass);
        Object comp = ifeq(null);
        castObject(load(assembledExpr), ObjectClass, ListClass);
        invoke(listIterator);
        store(iteratorVar);
        jmp(listCond);

        Object setStart = load(assembledExpr);
        instanceOf(SetClass);
        Object comp_set = ifeq(null);
        // a checkcast: any Java set is iterated as it is (Cast._Set only converts CFSets and lists)
        castObject(load(assembledExpr), Collection.class, SetClass);
        invoke(iterator);
        store(iteratorVar);
        jmp(listCond);

        // A query iterates over its row vector, keeping the query and its metadata for row
        // conversion. Its cursor is set to row 0 before the first row.
        Object label1 = load(assembledExpr);
        instanceOf(QueryTableClass);
        Object comp_query = ifeq(null);
        load(assembledExpr);
        super.cast(ObjectClass, QueryTableClass);
        store(queryVar);
        load(queryVar);
        invoke(getQueryMetaData);
        store(queryMetaVar);
        load(queryVar);
        invoke(getRowVector);
        invoke(listIterator);
        store(iteratorVar);
        load(queryVar);
        aconst(0);
        invoke(resetRowCountForQuery);
        pop(booleanClass);
        jmp(listCond);
        
        //udfMethodIterator class is to support iterating arguments
        Object udfMethodStart = load(assembledExpr);
        // A UDFMethod is iterated through a UDFMethodIterator built around it.
        instanceOf(UDFMethodClass);
        Object udfMethodComp = ifeq(null);
        newinstance(udfMethodIteratorClass);
        castObject(load(assembledExpr), ObjectClass, UDFMethodClass);
        invokespecial(udfMethodIteratorConstructor);
        store(iteratorVar);
        jmp(listCond);
        
        //Below is to support iterating over Cfc structs like variables.cfc
        Object cfcLabel = load(assembledExpr);
        // Everything else first tries __iteratorForCFC. A null result falls through to iterating
        // the keys of the value treated as a Map.
        invoke(iteratorForCFC);
        store(iteratorVar);    
        load(iteratorVar);
        Object itrNull= ifnull(null);
        jmp(listCond);
                
        Object label2 = castObject(load(assembledExpr), ObjectClass, MapClass);
        invoke(keySet);
        invoke(iterator);
        store(iteratorVar);
	
        setTarget(listCond, label());
        // end instanceof checks in if/else

        setTarget(listComp, objIntStart);
        // Each failed test jumps to the next test, so the checks run in the order written.
        setTarget(intComp, objArrStart);
        setTarget(objNotNull, arrStart);
        setTarget(objComp, arrStart);
        setTarget(comp, setStart);
        setTarget(comp_set, label1);
        setTarget(comp_query, udfMethodStart);
        setTarget(udfMethodComp, cfcLabel);
        setTarget(itrNull, label2);
        
        // The loop is tested first: the initial jump goes to hasNext.
        l1 = jmp(null);

        // Each value is taken with next.
        l3 = load(iteratorVar);
        invoke(getNext);
        store(valueVar);
        // Unless null values are preserved, a null value skips the body for that pass.
        Object innerLoopCheck = null;
        if (!FusionContext.isPreserveNullValues()) {
            load(valueVar);
            innerLoopCheck = ifacmpeq(null, null);
        }
        
        // Query rows are converted to structs through _queryRowDataToStruct and the cursor moves
        // one row forward. Other values jump straight to the assignment.
        load(valueVar);
        instanceOf(RowClass);
        Object comp_query1 = ifeq(null);
        load(valueVar);
        load(queryVar);
        invoke(getColumnList);
        load(queryMetaVar);
        invoke(queryRowDataToStruct);
        store(valueVar);
        load(queryVar);
        aconst(1);
        invoke(incrementCurrentRowCountRelatively);
        pop(booleanClass);

        // A variable definition is unwrapped to its first child. A destructuring target receives
        // the value from the stack; any other target is assigned from valueVar.
        Node itrNode = statement.getNode("ITERATOR");
        if (itrNode instanceof ASTvariableDefinition) {
            itrNode = itrNode.children[0];
        }
        
        Object labelSet;
        // handle runs with the value already loaded on the stack by the line before it.
        if (itrNode instanceof ASTDestructring) {
            labelSet = load(valueVar);
            ((ASTDestructring) itrNode).handle(null, this);
        } else {
            labelSet = assignStatement((ExprNode) itrNode);
        }

        block(statement.children);
        if (!FusionContext.isPreserveNullValues()) {
            setTarget(innerLoopCheck, label());
        }
        
        // A continue lands on the hasNext test.
        l2 = load(iteratorVar);
        invoke(hasNext);
        ifne(l3);
        setTarget(comp_query1, labelSet);
        setTarget(l1, l2);
        patchContinues(statement, l2);
        patchBreaks(statement, label());
        // Normal exit and breaks reach this jump, recorded as a finally and patched to the reset
        // below, which puts a query's cursor back to row 0 when a query was iterated.
        statement.addFinally(jmp(null));
    	l4 = label();
        load(queryVar);
        Object resetQueryLabel = ifacmpeq(null, null);
        load(queryVar);
        aconst(0);
        invoke(resetRowCountForQuery);
        pop(booleanClass);
        setTarget(resetQueryLabel, label());
        patchFinally(statement, l4);
        
        return label;
    }

    private Object cffor(final ASTcfscriptStatement statement) {
        StatementNode init = statement.getStatement("INIT");
        ExprNode test = statement.getExpression("TEST");
        StatementNode fin = statement.getStatement("FINAL");

        // Layout: init, a jump to the test, body, final step, then the test branching back to the
        // body.
        Object label = (init != null) ? assembleStatement(init) : label();
        // The jump skips straight to the test, so the body may run zero times.
        Object l2 = jmp(null);
        Object l3 = block(statement.children);
        // A continue goes to the final step, so it is not skipped.
        Object l1 = (fin != null) ? assembleStatement(fin) : label();
        Object l4 = loopTest(test, l3);

        setTarget(l2, l4);
        patchContinues(statement, l1);
        patchBreaks(statement, label());

        return label;
    }

    private Object loopTest(ExprNode test, Object target) {
        Object label;
        // The test branches to target when it holds. With no test, an unconditional jump is
        // emitted and the loop ends only through a break, a return or an exception.
        if (test != null) {
            // comparison operators with primitive operands are compiled to direct double compares
            switch (test.id) {
                case 218:
                case 219:
                case 220:
                case 221:
                case 222:
                case 223:
                case 239:
                case 240:

                    final ExprNode lhs = test.subexpr(0);
                    final ExprNode rhs = test.subexpr(1);

                    // The direct compare is used only when both sides have primitive types;
                    // otherwise the whole test is cast to boolean and ifne branches when true.
                    if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
                        label = cast(lhs, doubleClass);
                        cast(rhs, doubleClass);
                        switch (test.id) {
                            case 218: {
                                dcmpl();
                                iflt(target);
                                break;
                            }
                            case 219: {
                                dcmpl();
                                ifle(target);
                                break;
                            }
                            case 220: {
                                dcmpg();
                                ifgt(target);
                                break;
                            }
                            case 221: {
                                dcmpg();
                                ifge(target);
                                break;
                            }
                            case 239: 
                            case 222: {
                                dcmpl();
                                ifeq(target);
                                break;
                            }
                            case 240: 
                            case 223: {
                                dcmpl();
                                ifne(target);
                                break;
                            }
                        }
                        return label;
                    }
            }

            // Comparisons whose operands are not both primitive reach here too, because the switch
            // has no default.
            label = cast(test, booleanClass);
            ifne(target);
        } else {
            // The jump back is the test's label, so continue targets still land on code.
            label = jmp(target);
        }
        return label;
    }

    private Object cfwhile(final ASTcfscriptStatement statement) {
        Object l1, l2, l3;
        // The first jump goes to the test. The label returned is that jump, the statement's first
        // instruction.
        l1 = jmp(null);
        l2 = block(statement.children);
        l3 = loopTest(statement.getExpression("TEST"), l2);
        setTarget(l1, l3);
        patchContinues(statement, l3);
        patchBreaks(statement, label());
        return l1;
    }

    private Object cfdowhile(ASTcfscriptStatement statement) {
        Object l1, l2;
        // The body runs once before the first test, and a continue lands on the test.
        l1 = block(statement.children);
        l2 = loopTest(statement.getExpression("TEST"), l1);
        patchContinues(statement, l2);
        patchBreaks(statement, label());
        return l1;
    }

    private Object cfif(ASTcfscriptStatement statement) {
        Object l1 = null, l2, l3;

        ExprNode predicate = statement.getExpression("PREDICATE");
        Object label = null;
        // Each branch here is the opposite of the one in loopTest for the same id, since it jumps
        // past the body when the comparison does not hold.
        switch (predicate.id) {
            case 218:
            case 219:
            case 220:
            case 221:
            case 223:
            case 222:
            case 240:
            case 239:
                final ExprNode lhs = predicate.subexpr(0);
                final ExprNode rhs = predicate.subexpr(1);
                // When either side is not primitive there is no break, so control falls into the
                // default branch and the whole predicate is cast to boolean.
                if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
                    label = cast(lhs, doubleClass);
                    cast(rhs, doubleClass);
                    switch (predicate.id) {
                        case 218:
                            dcmpl();
                            l1 = ifge(null);
                            break;
                        case 219:
                            dcmpl();
                            l1 = ifgt(null);
                            break;
                        case 220:
                            dcmpg();
                            l1 = ifle(null);
                            break;
                        case 221:
                            dcmpg();
                            l1 = iflt(null);
                            break;
                        case 239: 
                        case 222:
                            dcmpl();
                            l1 = ifne(null);
                            break;
                        case 240: 
                        case 223:
                            dcmpl();
                            l1 = ifeq(null);
                            break;
                    }
                    break;
                }
            // A false boolean jumps past the then-branch.
            default:
                label = cast(predicate, booleanClass);
                l1 = ifeq(null);
                break;
        }

        block(statement.children);

        // With an else, the then-branch ends in a jump over it, and the false jump targets the
        // else statement.
        StatementNode s = statement.getStatement("ELSE");
        if (s != null) {
            l3 = jmp(null);
            l2 = assembleStatement(s);
            setTarget(l1, l2);
            setTarget(l3, label());
        } else {
            setTarget(l1, label());
        }

        return label;
    }

    private Object cfcontinue(StatementNode cfcontinue) {
    	StatementNode loop = cfcontinue.getEnclosingStatement();
        //Getting the enclosing CFScript statement node when single
        //side of loop is a cfscript tag and other side is a script
        //tag and there is no binary op between them.
        if(loop != null && loop instanceof ASTcfscript && hasParentLoop(loop))	
        	loop = loop.getEnclosingStatement();	
    	
        // Only finallys strictly inside the loop run; the jump is recorded on the loop and patched
        // by it to its own continue point.
        Object label = doFinallyforContinue(loop, cfcontinue);
        
        loop.addContinueLabel(jmp(null));

        return label;
    }
    
    //Get the hasLoop property for current node being processed
    private boolean hasParentLoop(StatementNode origin) {
    	// True when the walk meets a cfloop or a script for, for-in, while or do-while statement.
    	StatementNode node = origin;
    	while(node != null){
    			if(node instanceof ASTcfloop)
    				return true;
    			else if(node instanceof ASTcfscriptStatement){
    				ASTcfscriptStatement scriptSt = (ASTcfscriptStatement)node;
    				// for-in, while, do-while and for statements
    				switch(scriptSt.getStatementType()) { 
    				case 10:
    				case 6: 
    				case 7:
    				case 5:
    					return true;
    				}
    			}
    			// A failure of getEnclosingStatement ends the search with false.
    			try{
                    node = node.getEnclosingStatement();
                } catch (Exception ex) {
                    //casting to StatementNode is giving exception the top most tag is not able to cast.
                    return false;
                }
    	}
    	
    	return false;
    }

    protected void patchBreaks(StatementNode statement, Object breakTarget) {
        // Nodes with no recorded labels are left as they are.
        int count = statement.breakLabels == null ? 0 : statement.breakLabels.size();
        for (int i = 0; i < count; i++) {
            setTarget(statement.breakLabels.get(i), breakTarget);
        }
    }

    protected void patchContinues(StatementNode statement, Object continueTarget) {
        // Each loop chooses its continue point: the test, the increment or the final step.
        int count = statement.continueLabels == null ? 0 : statement.continueLabels.size();
        for (int i = 0; i < count; i++) {
            setTarget(statement.continueLabels.get(i), continueTarget);
        }
    }

    /*
     * emits a call to the correct pageContext.write() method
     */
    private Object pcdata(ASTpcdata pcdata, boolean emitWhitespace) {
        // Text with no buffer emits only a label.
        if (pcdata.buffer == null) {
            return label();
        }

        Object label = null;
        
        // Overflow chunks are written first, in order, and then the main buffer; the first emitted
        // label is returned.
        int count = (pcdata.overflowData == null) ? 0 : pcdata.overflowData.size();

        for (int i = 0; i < count; i++) {
            Object l1 = emitText(pcdata.overflowData.elementAt(i).toString(), false);
            if (label == null) {
                label = l1;
            }
        }
        // Java code calls javarun on the page with the buffer and its argument names and returns
        // the result, which ends the method at this point.
        if (pcdata.isJavaCode) {
            label = this.load(pageVar);
            this.aconst(pcdata.buffer.toString());
            List<String> args = pcdata.javaArgs;
            this.newarray(ObjectClass, args.toArray(new String[args.size()]));
            this.invoke(javarun);
            this.areturn();
            return label;
        }
        
        boolean isJava = false;
        
        // Text whose grandparent is a cfjava tag is written through writeJavaBodyContent instead.
        if (pcdata.jjtGetParent() != null && pcdata.jjtGetParent().jjtGetParent() != null){
            Node parent = pcdata.jjtGetParent().jjtGetParent();
            if (parent instanceof ASTcftag && ((ASTcftag)parent).getTagName() != null)
                isJava = ((ASTcftag)parent).getTagName().equalsIgnoreCase("cfjava");
        }
        
        Object l1 = emitText(pcdata.buffer.toString(), isJava);
        if (label == null) {
            label = l1;
        }
        return label;
    }

    private Object emitText(String text, boolean isJava) {
    	
        // Whitespace-only text may be dropped; any other text is always written.
        if (ASTpcdata.isWhitespace(text)) {
            RuntimeService runtimeService = null;
            try {
                runtimeService = ServiceFactory.getRuntimeService();
            }
            catch (ServiceFactory.ServiceNotAvailableException snae) {}
            
            // When whitespace handling is turned on in the runtime service, whitespace becomes
            // droppable. If the service is unavailable the flag stays false, so whitespace is also
            // droppable.
            boolean emitWhitespace = false;
            if (runtimeService != null) {
                emitWhitespace = !runtimeService.getWhitespace();
            }
            // Whitespace with no line break, such as spaces between words, is always kept.
            if(!text.contains("\n") && !text.contains("\r") && text.trim().length() == 0) {
                emitWhitespace = true;
            }
            // Dropped only outside output tags and writeoutput, not right after an output block,
            // and never in a FunctionAssembler.
            if (emitWhitespace == false && skipWhiteSpaceOptimization <= 0 && !this.processedCFOutPutTag && !this.processedCFOutPutTagEarlier && !(this instanceof FunctionAssembler)) { 
                return label();
            }            
            Object label;
            label = load(pageVar);
            load(outVar);
            aconst(text);
            invokeVoid(writeSpace);
            // Writing whitespace uses up the after-output allowance.
            this.processedCFOutPutTagEarlier = false;
            return label;
        } else {     
            // Non-whitespace text is written straight to the current writer.
            if (!isJava){                
                Object label = load(outVar); 
                aconst(text);
                invokeVoid(write); 
                return label;
            }else{
                Object label = load(pageVar);
                load(outVar);                
                aconst(text);
                invokeVoid(writeJavaBodyContent);
                return label;                
            }
        }
    }

    ArrayList beginAttrMetadata(ASTexprlist attrList, ASTcfproperty property) {
        
        // Returns a flat list of name and value pairs, with the values evaluated as constant
        // strings at compile time.
        ArrayList attrData = new ArrayList();

        if (attrList != null && attrList.children != null) {
            for (int i = 0; i < attrList.children.length; ++i) {
                ASTtagAttribute n = (ASTtagAttribute) attrList.children[i];
                if (n != null) {
                    String name = n.getName();
                    attrData.add(name);

                    // Some CFCs use attributes with no value (e.g. "required", or
                    // "static"),
                    // so we need to handle the case in which the value of the attribute
                    // is null.
                    // Therefore when encountering a NonConstantExpressionException, we do
                    // nothing
                    // (i.e. keep the value blank) so that getParam() in UDFProperty
                    // executes and evaluates the expression.
                    /*
                     * It happens generally for keys like Required,Hidden,
                     * collection,serializable.Behavior of other keys like
                     * Default,Description etc is confirmed with other constructs. For
                     * No such method Exception blank value will be assigned and at
                     * runtime the Exception is handled and a message is written to
                     * the logs and if implements="url", localname.urlencode will be
                     * called
                     */
                    String value = "";
                    Node valueNode = n.getValueNode();
                    try {
                        try {
                            if (valueNode instanceof ExprNode) {
                                // The default attribute of a property may be non-constant;
                                // handleDynamicDefault deals with that case.
                                if (property != null && name.equalsIgnoreCase("default")) {
                                    value = handleDynamicDefault((ExprNode) valueNode, property);
                                } else {
                                    value = EvaluateEngine._String((ExprNode) valueNode);
                                }
                            }
                        } catch (NullPointerException npe) {
                            // A NullPointerException while evaluating leaves the value blank.
                            value = "";
                        }

                        attrData.add(value);
                    } catch (NonConstantExpressionException ncee) {
                        // A non-constant value is added as an empty string, keeping the name/value
                        // pairing.
                        attrData.add("");
                    }
                }
            }
        }

        return attrData;
    }
    
    /**
     * Same without a property, so a non-constant default is added as an empty string.
     */
    ArrayList beginAttrMetadata(ASTexprlist attrList) {
        return beginAttrMetadata(attrList, null);
    }

    /**
     * On any of the listed failures the property is flagged as having a dynamic default, and the
     * fixed string "$DYNAMIC_EXPR$" is returned in place of the value.
     */
    private String handleDynamicDefault(ExprNode value, ASTcfproperty property){
            
        try {
            return EvaluateEngine._String(value);
        }catch (CfJspPage.ComplexObjectException |UnsupportedOperationException | NonConstantExpressionException | MethodNotFoundException ex){
            property.setHasDynamicDefaultExpr();
            return "$DYNAMIC_EXPR$";
        }
    }
    
    /*
     * Emits a getAttr() method for an attribute of the current CFC/function
     */
    void attrGetter(Map attrMap, String name) {
        // Emits a method named "get" plus the attribute name that returns the attribute's constant
        // string. Example: Hint gives getHint. Values that are absent or not expression nodes
        // produce no method.
        Object attrValueObj = attrMap.get(name);
        if (attrValueObj != null && attrValueObj instanceof ExprNode) {
            String value = EvaluateEngine._String((ExprNode) attrValueObj);
            // For Implements and Extends the companion method is emitted first; only the cfc
            // entries remain as the value, and without any no getter is emitted.
            if ((name.equals("Implements")) || (name.equals("Extends"))) {
                String oMethodName = (name.equals("Implements")) ? "getOtherImplementations" : "getOtherExtends";
                String newvalue = callOtherImplementationMethod(oMethodName, value);
                if (newvalue == null){
                    return;
                }
                else{
                    value = newvalue;
                }
            }
            // The getter returns the value computed above as a constant.
            String methodName = "get" + name;
            startMethod(methodName, new Class[] {}, new String[] {}, StringClass, 17);
            setMethod(methodName);
            aconst(value);
            areturn();
        }
    }

    private String callOtherImplementationMethod(String oMethodName, String value){
      
        // The value is split into groups keyed by kind.
        Map <String, List<String>> implementations  = ImplementationUtil.extractOtherImplementations(value, true);
                
        // Values of every group except cfc are joined with commas. Example: cfc [a, b] and java
        // [x] emit a method returning "x", and this method returns "a,b".
        String otherImplementation = implementations
                                        .entrySet()
                                        .stream()
                                        .filter(e -> !e.getKey().equals("cfc"))
                                        .map(Map.Entry::getValue)
                                        .flatMap(Collection::stream)
                                        .collect(Collectors.toList()).stream()
                                        .collect(Collectors.joining(","));
        
        if (!otherImplementation.isEmpty()) {
            startMethod(oMethodName, new Class[] {}, new String[] {}, StringClass, 17);
            setMethod(oMethodName);
            aconst(otherImplementation);
            areturn();
        }
        
        // Returns null when there are no cfc entries, which makes attrGetter skip the main getter.
        if(implementations.get("cfc") != null && !implementations.get("cfc").isEmpty())
            return String.join(",", implementations.get("cfc"));

        return  null;
    }
    
    /**
     * Calls _setArguments on the tag with the attribute name, its value as an object and the
     * validate flag.
     */
    private Object setArguments(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean validate) {
        Object label = load(tagVar);
        aconst(attrName);
        cast(valNode, ObjectClass);
        aconst( validate ? Boolean.TRUE : Boolean.FALSE);
        invokeVoid(setArguments);                        
        return label;
    }
    
    /**
     * Emits nothing and returns null unless the attribute collection applies generically; callers
     * ignore the result.
     */
    private Object setExplicitAttrInAttrColl(ExprNode valNode, String attrName, Object tagVar, boolean isAttrCollStructPresent) {
        
        if (isAttrCollStructPresent) {
           Object label = load(tagVar);
           aconst(attrName);
           cast(valNode, ObjectClass);
           invokeVoid(setExplicitAttrInAttrColl);                             
           return label;
        }
        return null;
    }
    
    /**
     * True when attributecollection is given, the tag is not a module tag, and the tag is a CF tag
     * or its name without the first two characters is found in the CF tag library, as cfmail gives
     * mail.
     */
    private boolean isAttributeCollectionGeneric(TagNode cftag) {
        ExprNode valNode = cftag.getAttrNode("attributecollection");
        if (valNode != null) {
            String tagName = cftag.getTagName();
            
            if(tagName != null) {
                if(cftag.tagClass == null || !ModuleTagClass.isAssignableFrom(cftag.tagClass)) {
                    // Names of two characters or fewer skip the library lookup.
                    if(CFMLTagLibrary.isCFTag(tagName) || tagName.length() > 2 && NeoTranslator.getCftaglibInfo().getTag(tagName.substring(2)) != null) {
                            return true;
                    }
                }
            }
        }  
        return false;
    }
    
    /**
     * Only a non-empty import path emits a call; it binds the path on the page through
     * bindImportPath.
     */
    public void declareImports() {
        String path = tc.getImportPath();
        if (path != null && path.length() > 0) {
            load(pageVar);
            aconst(path);
            invoke(bindImportPath);
        }
    }
    
}
