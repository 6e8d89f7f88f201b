/*
 * Runs the semantic pass over the parsed CFML tree through two TreeTransformer hooks, preTransform
 * and transform, each switching on the node id and returning the node that should stand in its
 * place. Array and struct literals found in tag attributes, RVAL slots, for-in collections,
 * arguments, operator operands and general expressions are lifted into inserted assignments to
 * generated implicit variables. The createInitializerStatement methods build those assignments and
 * the two adjust methods place them in an enclosing statement list, then walk them with
 * Treewalker.postorder through this same analyzer. Tags are resolved against the shared
 * translation context tc, and cfparam, cflock, cfdump and IsDefined get rewritten into builtin
 * calls or extra attributes.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFInterface;
import coldfusion.runtime.LockManager;
import coldfusion.runtime.RWLock;
import coldfusion.runtime.Variable;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.lang.CustomTag;
import coldfusion.tagext.lang.ImportedTag;
import coldfusion.tagext.validation.CFMLTagLibrary;

import jakarta.servlet.jsp.tagext.TagData;
import jakarta.servlet.jsp.tagext.TagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One analyzer serves a whole translation: the inserted initializer statements are walked with
 * this same instance, so they pass through both hooks and share its count field and tc.
 */
public class SemanticAnalyzer implements TreeTransformer, cfml40TreeConstants
{
    /**
     * Public name of the LOCAL scope; case 6 of preTransform compares lvalue names against the
     * same text, ignoring case.
     */
    public static final String LOCAL = "LOCAL";

    /**
     * Named-attribute key under which a node with id 24 parks the initializer statement built for
     * a literal default; transform's case 24 reads it back from there and transforms it.
     */
    protected static final String DEFAULT_EXPRESSION_STMT = "DEFAULT_EXPRESSION_STMT";

    /**
     * Attribute name that both hooks read and rewrite for nodes with id 24.
     */
    protected static final String DEFAULT = "default";

    /**
     * Shared translation context: tag lookup and validation data, counters for tag numbers, try
     * suffixes and implicit variable names, the base class choice and page-variable declarations.
     */
    NeoTranslationContext tc;

    /**
     * Counter appended to generated function names in preTransformCftag; it is pre-incremented, so
     * the first generated name ends in 1.
     */
    private int count = 0;
    /**
     * Prefix of every generated implicit variable name; the suffix comes from
     * tc.getImplicitArrayStructCount(), so a count of 3 gives ___IMPLICITARRYSTRUCTVAR3.
     */
    static final String IMPLICIT_ARRAY_STRUCT_VAR = "___IMPLICITARRYSTRUCTVAR";

    SemanticAnalyzer(NeoTranslationContext tc)
    {
        this.tc = tc;
    }

    /**
     * Rewrites a node on the way in and returns its replacement. Most cases mutate the tree around
     * n and return n itself. Case 3 returns the sibling it swapped in, or the result of
     * createInitializerStatementforAssignment, and case 7/26 returns a cast around a new implicit
     * variable instead of the literal.
     */
    @Override
    public Node preTransform(Node n)
    {
        // Each case casts n to the node class it expects for that id, so the id and the class must
        // agree or the cast fails.
        switch (n.id)
        {
            // Ids 1 and 11 are tag nodes (transform casts 11 to ASTcfloop). Tag info is resolved
            // first, then each attribute whose value is an array or struct literal is lifted into
            // an implicit variable.
            case 1:
            case 11:
            {
                TagNode tag = (TagNode) n;
                preTransformCftag(tag);
                ASTexprlist exprList = ((TagNode) n).attrList;
                if (exprList != null)
                {
                    Node attrs[] = exprList.children;
                    if (attrs != null)
                    {
                        for (int i = 0; i < attrs.length; i++)
                        {
                            Node child = attrs[i];
                            if (child instanceof ASTtagAttribute)
                            {
                                Node valueNode = ((ASTtagAttribute) child).getValueNode();
                                // The index i and the attribute name let
                                // createInitializerStatement also repoint the tag's attribute map
                                // entry at the implicit variable through cftag.putAttrNode.
                                if (valueNode instanceof ASTStructInitializer || valueNode instanceof ASTArrayInitializer)
                                {
                                    ASTcfscriptStatement statement = createInitializerStatement(child, valueNode, i,
                                            (TagNode) n, ((ASTtagAttribute) child).getName());
                                    // The tag variant of placement is used here because it can
                                    // climb past cfelseif chains and handles cfoutput bodies.
                                    adjustInitializerStmtNodeTagAttr(child, statement);
                                }
                            }
                        }
                    }
                }
            }
            break;

            case 3:
            {
                ASTcfscriptStatement cfscriptstmtNode = (ASTcfscriptStatement) n;

                // A statement flagged as a string-literal invocation trades places with the
                // sibling right after it. The flag is cleared, so a later visit of this node does
                // not swap it back, and the rest of this case then works on the sibling.
                if (cfscriptstmtNode.isStringLiteralInvocation())
                {

                    Node parent = cfscriptstmtNode.jjtGetParent();
                    Node swapNode = parent.jjtGetChild(cfscriptstmtNode.siblingSequence + 1);
                    parent.jjtAddChild(swapNode, cfscriptstmtNode.siblingSequence);
                    cfscriptstmtNode.setStringLiteralInvocation(false);
                    // Swap this statement with its following sibling and continue with the sibling
                    parent.jjtAddChild(n, cfscriptstmtNode.siblingSequence + 1);
                    n = swapNode;
                    cfscriptstmtNode = (ASTcfscriptStatement) n;
                }

                // Statement type 20 is only marked static here. Type 3 carries LVAL and RVAL, and
                // type 10 carries ITERATOR and COLLECTION.
                if (cfscriptstmtNode.stmtType == 20)
                {
                    cfscriptstmtNode.markStatic();
                } else if (cfscriptstmtNode.stmtType == 3)
                {
                    // A destructuring target is prepared against tc before the initializer check
                    // runs on the same statement.
                    Node lvalNode = cfscriptstmtNode.getNamedAttribute("LVAL");
                    if (lvalNode instanceof ASTDestructring)
                    {
                        ((ASTDestructring) lvalNode).preTransformRoot(tc);
                    }

                    // For a synthetic literal on the right side, the returned node is a new
                    // assignment to an implicit variable inserted ahead of this one. Otherwise it
                    // is this same statement after its initializer was pretransformed.
                    if (ImplicitInitializerTransformer.isInitNodeReqd(cfscriptstmtNode))
                    {
                        return createInitializerStatementforAssignment(cfscriptstmtNode, (cfscriptstmtNode).jjtGetParent(),
                                cfscriptstmtNode.siblingSequence);
                    }
                } else if (cfscriptstmtNode.stmtType == 10)
                {
                    Node lvalNode = cfscriptstmtNode.getNamedAttribute("ITERATOR");
                    if (lvalNode instanceof ASTDestructring)
                    {
                        ((ASTDestructring) lvalNode).preTransformRoot(tc);
                    }

                    // A literal collection in a for-in is lifted: createInitializerStatement
                    // points COLLECTION at the implicit variable, and checkConditionForInsertion
                    // refuses this loop statement itself, so the assignment lands in an enclosing
                    // statement list.
                    Node namedAttribute = cfscriptstmtNode.getNamedAttribute("COLLECTION");
                    if (namedAttribute instanceof ASTStructInitializer || namedAttribute instanceof ASTArrayInitializer)
                    {
                        ASTcfscriptStatement statement = createInitializerStatement(n, namedAttribute, 0, null, null);
                        adjustInitializerStmtNode(n, statement);
                    }
                }
            }
            break;
            // Node id 5 keeps its value under RVAL. A literal there is replaced by the implicit
            // variable, and the assignment is inserted in front through adjustInitializerStmtNode.
            case 5:
            {
                Node returnNode = n.getNamedAttribute("RVAL");
                if (returnNode != null && (returnNode instanceof ASTStructInitializer || returnNode instanceof ASTArrayInitializer))
                {
                    ASTcfscriptStatement statement = createInitializerStatement(n, returnNode, 0, null, null);
                    adjustInitializerStmtNode(n, statement);
                }
            }
            break;
            // Scans the statement children of a variable definition. An assignment of an empty
            // struct literal to LOCAL, matched on the codegen name ignoring case, is emptied: LVAL
            // and RVAL are cleared, the type is set to 1, and the scan ends there.
            case 6:
            {
                ASTvariableDefinition vardef = (ASTvariableDefinition) n;

                int numOfChildren = n.jjtGetNumChildren();

                for (int i = 0; i < numOfChildren; i++)
                {
                    Node child = n.jjtGetChild(i);
                    if (child instanceof ASTcfscriptStatement)
                    {
                        ASTcfscriptStatement scriptStmt = (ASTcfscriptStatement) child;

                        ExprNode lvalExprNode = scriptStmt.getExpression("LVAL");

                        String lvalVar = null;
                        if (lvalExprNode instanceof ASTsimpleVariableReference)
                        {
                            lvalVar = ((ASTsimpleVariableReference) lvalExprNode).getCodegenVariableName();

                            if ("LOCAL".equalsIgnoreCase(lvalVar))
                            {
                                if (scriptStmt.getStatementType() == 3)
                                {
                                    boolean removeNode = false;
                                    if (scriptStmt.getExpression("RVAL") instanceof ASTStructInitializer)
                                    {
                                        ASTStructInitializer initializer = (ASTStructInitializer) scriptStmt.getExpression("RVAL");
                                        // Only a struct literal with no entries qualifies; local =
                                        // {a: 1} keeps its assignment.
                                        if (initializer.getInitializers().isEmpty())
                                            removeNode = true;
                                    }
                                    if (removeNode)
                                    {
                                        scriptStmt.setNamedAttribute("LVAL", null);
                                        scriptStmt.setNamedAttribute("RVAL", null);
                                        scriptStmt.setStatementType(1);
                                        break;
                                    }
                                }
                            }
                        }
                        // Any other assignment whose right side needs an initializer is lifted;
                        // the new statement goes into scriptStmt's parent at scriptStmt's own
                        // position, and the returned node is not used here.
                        if (ImplicitInitializerTransformer.isInitNodeReqd(scriptStmt))
                        {
                            createInitializerStatementforAssignment(scriptStmt, scriptStmt.jjtGetParent(),
                                    scriptStmt.siblingSequence);
                        }
                    }
                }
            }
            break;

            case 17:
                // Regroups statements that follow a case under the preceding ASTcfcase.
                ASTcfswitch cfswitch = (ASTcfswitch) n;
                // Only a switch with a client-script parent is regrouped; every other switch stays
                // as parsed.
                if (cfswitch.getClientScriptParent() == null)
                {
                    break;
                }

                // The first child holds a flat list. Each ASTcfcase starts a group, and every
                // following non-case node is appended to the last case seen, so [case A, s1, s2,
                // case B, s3] becomes A{s1, s2}, B{s3}.
                if (!cfswitch.isCFSWITCH)
                {
                    Node[] stmtList = cfswitch.children;
                    Node[] children = stmtList[0].children;
                    List<Node> cfcaseList = new ArrayList<Node>();
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i] instanceof ASTcfcase)
                        {
                            cfcaseList.add(children[i]);
                        } else
                        {
                            // A statement before the first case makes get(-1) throw. The error is
                            // logged, and that statement is in no case group, so the child array
                            // rebuilt below leaves it out.
                            try
                            {
                                Node cfcase = cfcaseList.get(cfcaseList.size() - 1);
                                int cfcasechildrenSize = cfcase.jjtGetNumChildren();
                                cfcase.jjtAddChild(children[i], cfcasechildrenSize);
                            } catch (Exception e)
                            {
                                CFLogs.SERVER_LOG.error(e);
                            }
                        }
                    }
                    // The switch's children become the case list itself, so the former
                    // statement-list child no longer sits between the switch and its cases.
                    cfswitch.children = cfcaseList.toArray(new Node[0]);
                }
                break;

            // Id 18 here is an ASTcffunction. When its type attribute is the literal java
            // (ignoring case), each non-empty text child is marked as Java code and given the
            // argument list.
            case 18:
                ASTexprlist attrList = ((ASTcffunction) n).attrList;
                if (attrList == null)
                    break;
                Node attributes[] = attrList.children;
                if (attributes != null)
                {
                    for (int i = 0; i < attributes.length; i++)
                    {
                        if (attributes[i] instanceof ASTtagAttribute)
                        {
                            ASTtagAttribute attr = (ASTtagAttribute) attributes[i];
                            Node attrValue = attr.getValueNode();
                            String attrName = attr.getName();
                            if (attrName.equalsIgnoreCase("type") && attrValue instanceof ASTliteral)
                            {
                                Vector tokens = ((ASTliteral) attrValue).tokens;
                                if (tokens != null && tokens.size() > 0)
                                {
                                    Object token = tokens.get(0);
                                    // A first token that is not a String leaves typeValue empty,
                                    // so the java check fails for it.
                                    String typeValue = "";
                                    if (token instanceof String)
                                    {
                                        typeValue = (String) token;
                                    }
                                    if (typeValue.equalsIgnoreCase("java"))
                                    {
                                        List<Node> childs = n.getAllChildren();
                                        ASTpcdata pcdata;
                                        ASTparameterDefinition paramDef;
                                        // One list is shared by every text child and filled while
                                        // children are scanned. Because each text node keeps the
                                        // list object itself, arguments declared after the body
                                        // still show up in it.
                                        List<String> argsData = new ArrayList<String>();
                                        for (Node child : childs)
                                        {
                                            if (child instanceof ASTpcdata)
                                            {
                                                pcdata = (ASTpcdata) child;
                                                if (pcdata.buffer != null)
                                                {
                                                    String data = pcdata.buffer.toString();
                                                    if (data.length() > 0)
                                                    {
                                                        pcdata.isJavaCode = true;
                                                        pcdata.javaArgs = argsData;
                                                    }
                                                }
                                            } else if (child instanceof ASTparameterDefinition)
                                            {
                                                paramDef = (ASTparameterDefinition) child;
                                                List<Node> args = paramDef.getAllChildren();
                                                for (Node arg : args)
                                                {
                                                    if (!(arg instanceof ASTcfargument))
                                                    {
                                                        continue;
                                                    }
                                                    ASTexprlist attrs = ((ASTcfargument) arg).attrList;
                                                    if (attrs == null)
                                                        continue;
                                                    Node attrchilds[] = attrs.children;
                                                    // A missing type or name stays empty, so each
                                                    // argument adds exactly two entries, type then name:
                                                    // (int x, string s) gives [int, x, string, s].
                                                    String argtype = "";
                                                    String argname = "";
                                                    if (attrchilds == null)
                                                    {
                                                        continue;
                                                    }
                                                    for (Node attrchild : attrchilds)
                                                    {
                                                        if (attrchild instanceof ASTtagAttribute)
                                                        {
                                                            ASTtagAttribute tagAttr = (ASTtagAttribute) attrchild;
                                                            Node type = tagAttr.getNamedAttribute("type");
                                                            if (type != null && type instanceof ASTliteral)
                                                            {
                                                                if (((ASTliteral) type).tokens != null
                                                                        && ((ASTliteral) type).tokens.size() > 0)
                                                                {
                                                                    argtype = (String) ((ASTliteral) type).tokens.get(0);
                                                                }
                                                            }
                                                            Node argnamen = tagAttr.getNamedAttribute("name");
                                                            if (argnamen != null && argnamen instanceof ASTliteral)
                                                            {
                                                                if (((ASTliteral) argnamen).tokens != null
                                                                        && ((ASTliteral) argnamen).tokens.size() > 0)
                                                                {
                                                                    argname = (String) ((ASTliteral) argnamen).tokens
                                                                            .get(0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    argsData.add(argtype);
                                                    argsData.add(argname);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 21:
            {
                Node valueNode = ((ASTtagAttribute) n).getValueNode();
                // A named argument's literal is left to case 7/26, as a positional one (case 28).
                if (valueNode != null && (valueNode instanceof ASTStructInitializer || valueNode instanceof ASTArrayInitializer)
                        && !(n.jjtGetParent() instanceof ASTfuncparams))
                {
                    // A literal passed to a tag or a non-argument attribute is replaced by its
                    // implicit variable through setRuntimeValue inside createInitializerStatement.
                    ASTcfscriptStatement statement = createInitializerStatement(n, valueNode, 0, null, null);

                    // Outside any tag the generic placement is used; inside a tag, the tag variant
                    // climbs from the attribute to place the assignment next to that tag.
                    Node tagNode = CFMLParserBase.getParentNodeOfType(n, TagNode.class);
                    if (tagNode == null)
                    {
                        adjustInitializerStmtNode(n, statement);
                    } else
                    {
                        adjustInitializerStmtNodeTagAttr(n, statement);
                    }

                }
            }
            break;

            // Complex parameters are kept outside the child array, so they are pretransformed here
            // directly. A statement goes back through preTransform, and its returned replacement
            // is ignored.
            case 22:
            {
                ASTparameterDefinition paramDefinition = (ASTparameterDefinition) n;
                for (int i = 0; i < paramDefinition.complexParams.size(); i++)
                {
                    Node lvalNode = paramDefinition.complexParams.get(i);
                    // Give the complex parameter the parent of the parameter definition
                    lvalNode.jjtSetParent(n.jjtGetParent());
                    if (lvalNode instanceof ASTDestructring)
                    {
                        ((ASTDestructring) lvalNode).preTransformRoot(tc);
                    } else if (lvalNode instanceof ASTcfscriptStatement)
                    {
                        preTransform(lvalNode);
                    }
                }
            }
            break;
            // Every attribute of an ASTcfargument is cast to ASTtagAttribute. A literal value is
            // lifted, and both the attribute's runtime value and the argument's attribute entry
            // named attrName are pointed at the implicit variable.
            case 23:
                ASTcfargument cfargument = (ASTcfargument) n;
                ASTexprlist attrList1 = cfargument.attrList;
                if (attrList1 == null)
                    break;
                Node attributes1[] = attrList1.children;
                if (attributes1 != null)
                {
                    for (int i = 0; i < attributes1.length; i++)
                    {
                        ASTtagAttribute attr = (ASTtagAttribute) attributes1[i];
                        Node attrValue = attr.getValueNode();
                        String attrName = attr.getName();
                        if (attrValue instanceof ASTStructInitializer || attrValue instanceof ASTArrayInitializer)
                        {
                            ASTcfscriptStatement statement = createInitializerStatement(n, attrValue, i, null, attrName);
                            adjustInitializerStmtNode(n, statement);
                        }
                    }
                }
                break;

            // For a node with a default attribute, a literal default gets its initializer
            // statement. That statement is pretransformed and parked under DEFAULT_EXPRESSION_STMT
            // instead of being inserted into the tree.
            case 24:
            {
                TagNode tNode = (TagNode) n;
                ExprNode exprValueNode = tNode.getAttrNode(DEFAULT);
                if (exprValueNode != null)
                {
                    // The default's parent is the tag attribute holding it; its name is passed
                    // along so the tag's own attribute entry is repointed too.
                    Node child = exprValueNode.jjtGetParent();
                    if (exprValueNode instanceof ASTStructInitializer || exprValueNode instanceof ASTArrayInitializer)
                    {
                        Node stmt = createInitializerStatement(child, exprValueNode, 0, (TagNode) n,
                                ((ASTtagAttribute) child).getName());

                        stmt.jjtSetParent(n);
                        n.setNamedAttribute(DEFAULT_EXPRESSION_STMT, preTransform(stmt));
                    }

                    // The current default, which may already be the implicit variable, is passed
                    // through preTransform and stored back under the same key.
                    tNode.putAttrNode(DEFAULT, (ExprNode) preTransform(tNode.getAttrNode(DEFAULT)));
                }
            }
            break;
            case 28:
                // Arguments of the function call are scanned in place; a replaced argument keeps
                // its index.
                Node[] funcParamsChild = n.children;
                if (funcParamsChild != null)
                {
                    for (int i = 0; i < funcParamsChild.length; i++)
                    {
                        Node child = funcParamsChild[i];
                        // For serializeJSON inside an ASTevalcfoutput, a named argument is
                        // unwrapped to the value stored under its own name, so a literal passed by
                        // name is also made an implicit variable below. The parent of n is assumed
                        // to exist.
                        Node grandParentNode = n.jjtGetParent().jjtGetParent();
                        if (grandParentNode != null && grandParentNode instanceof ASTevalcfoutput
                                && child instanceof ASTtagAttribute
                                && ((ASTfuncparams) n).getFunctionName().equalsIgnoreCase("serializejson"))
                        {
                            child = child.getNamedAttribute(((ASTtagAttribute) child).getName());
                        }
                        if (child instanceof ASTStructInitializer || child instanceof ASTArrayInitializer)
                        {
                            // As inside any other expression (case 7/26), the literal becomes an
                            // implicit variable filled right where the argument is read: in its
                            // place in the expression, each time the call runs. The argument
                            // keeps the spread operation of a top level literal.
                            n.children[i] = preTransform(child);
                            // The cast returned by preTransform is a new node, so its parent is
                            // set to the argument list here.
                            n.children[i].jjtSetParent(n);
                            ((ExprNode) n.children[i]).setSpreadOperation(((ArrayStructInitializer) child).isSpreadOperationType());
                        }
                    }
                }
                break;

            // Ids 238 and 242 are ASToperator nodes with two operands. A literal on either side is
            // replaced in the operator's children by an implicit variable. Its initializer is
            // stored on the operator under LEFT-INIT or RIGHT-INIT, not inserted into any
            // statement list.
            case 238:
            case 242:
            {
                ASToperator operator = (ASToperator) n;
                Node leftChild = operator.jjtGetChild(0);
                Node rightChild = operator.jjtGetChild(1);
                ASTcfscriptStatement statement;

                if (leftChild instanceof ASTArrayInitializer || leftChild instanceof ASTStructInitializer)
                {
                    statement = createInitializerStatementforColon(operator, leftChild, 0);
                    operator.setNamedAttribute("LEFT-INIT", statement);
                }
                if (rightChild instanceof ASTArrayInitializer || rightChild instanceof ASTStructInitializer)
                {
                    statement = createInitializerStatementforColon(operator, rightChild, 1);
                    operator.setNamedAttribute("RIGHT-INIT", statement);
                }
            }
            break;
            case 7:
            case 26:
            {
                // A literal inside any other expression becomes an implicit variable whose
                // initializer block fills it right before it is read (StmtAssembler.cast, which
                // the conversion around it goes through).
                ASTcfscriptStatement statement = createInitializerStatement(n, n, 0, null, null);
                // The statement's id is changed to 4 before it is attached to the variable as its
                // initializer.
                statement.id = 4;
                Token varNameTok = Token.newToken(0);
                varNameTok.image = statement.implicitArrayStructVarName;
                ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
                implictVar.setImplicitVariable(true);
                implictVar.parser = n.parser;
                // read where its static initializer wrote it
                implictVar.isStatic = statement.isStatic();
                // The initializer lives on the variable node rather than in a statement list,
                // which is why no adjust method runs for this case.
                implictVar.setExprInitializerNode(statement);
                statement.jjtSetParent(implictVar);
                // The variable wrapped in a conversion to Object replaces the literal node in the
                // expression.
                return ASTtoolkit.cast(implictVar, Object.class);
            }
        }
        return n;
    }

    /**
     * Post-visit hook: validates nodes, applies tag- and call-specific rewrites, and returns the
     * replacement node. Every variable reference then checks that it does not override a final
     * argument.
     */
    @Override
    public Node transform(Node n)
    {
        Node result = n;

        switch (n.id)
        {
            // Tags are resolved by cftag first, so tagInfo and tagClass are set before the
            // name-specific rewrites (matched ignoring case) use them.
            case 1:
            {
                TagNode tag = (TagNode) n;

                cftag(tag);

                String tagName = tag.getTagName();

                if (tagName.equalsIgnoreCase("CFPARAM"))
                {
                    result = transformCFPARAM(tag);
                } else if (tagName.equalsIgnoreCase("CFLOCK"))
                {
                    result = transformCFLOCK(tag);
                }else if (tagName.equalsIgnoreCase("CFDUMP"))
                {
                    result = transformCFDUMP(tag);
                }
                break;
            }

            case 3:
            {
                ASTcfscriptStatement cfscriptStmt = (ASTcfscriptStatement) n;

                switch (cfscriptStmt.getStatementType())
                {
                    // Assignment: the left side is validated, flagged as a target and checked for
                    // static parts before preTransformAssignment runs.
                    case 3:
                        ExprNode lhs = cfscriptStmt.getExpression("LVAL");

                        // Pretransform left-hand-side (if it is a variable reference) in order
                        // to set LHS flag.
                        if (lhs instanceof ASTruntimeCall)
                            throw new InvalidRuntimeCallAsLvarException(lhs.getStartToken());
                        // a number or boolean is no variable name (a string names one)
                        if (lhs instanceof ASTliteral && lhs.getType() != String.class)
                            throw new ParseException(lhs.getStartToken());

                        // Walks from the whole target down through getStem, flagging each
                        // structure or array reference as a left-hand side. For a.b[1] = x it
                        // flags the array reference, then the structure reference a.b, and then
                        // moves on to a.
                        boolean isStatic = false;
                        for (; lhs != null && lhs instanceof VariableReference; lhs = (ExprNode) ((VariableReference) lhs).getStem())
                        {
                            if (lhs instanceof ASTstructureReference)
                            {
                                ((ASTstructureReference) lhs).isLHS = true;
                            } else if (lhs instanceof ASTarrayReference)
                                ((ASTarrayReference) lhs).setIsLHS();

                            // The first static reference in the chain marks the statement static;
                            // isStatic keeps the later ones from marking it again and triggers the
                            // parent walk below.
                            if (!isStatic && ((VariableReference) lhs).isStatic())
                            {
                                cfscriptStmt.markStatic();
                                isStatic = true;
                            }
                        }

                        // Walk up the parents, marking the enclosing script or called tag as static
                        if (isStatic)
                        {
                            // Only the nearest ASTcfscript, or the nearest ASTcftag with a called
                            // name, is marked; the walk stops at the first of either.
                            for (Node node = cfscriptStmt.jjtGetParent(); node != null; node = node.jjtGetParent())
                            {
                                if (node instanceof ASTcfscript)
                                {
                                    node.markStatic();
                                    break;
                                } else if (node instanceof ASTcftag && ((ASTcftag) node).getCalledName() != null)
                                {
                                    node.markStatic();
                                    break;
                                }
                            }
                        }
                        cfscriptStmt.preTransformAssignment(JavaAssembler.doubleClass);
                        break;
                    default:
                        break;
                }
                break;
            }

            // Registers the definition and returns at once, so the final-argument check at the end
            // of this method does not run for id 6.
            case 6:
            {
                ASTvariableDefinition vardef = (ASTvariableDefinition) n;
                vardef.register();
                return n;
            }
            case 11:
                cfloop((ASTcfloop) n);
                break;
            // Each try takes a fresh temp counter as its catch suffix. A try with neither catch
            // nor finally is rejected with prefix "" for script syntax and "CF" for tag syntax.
            case 12:
                ASTcftry cftry = (ASTcftry) n;
                cftry.tryCatchUniqueSuffix = tc.getTempCounter();
                if (cftry.catchBlocks.size() == 0 && cftry.finallyStmt == null)
                {
                    if (cftry.isCFScript())
                        throw new InvalidTryCatchFinallyException(cftry.getEndToken(), "");
                    else
                        throw new InvalidTryCatchFinallyException(cftry.getEndToken(), "CF");
                }

                int count = cftry.catchBlocks.size();
                // A catch variable that names a local of the enclosing function raises
                // CannotRedefineException with that name.
                for (int i = 0; i < count; i++)
                {
                    ASTcfcatch cfcatch = cftry.catchBlocks.elementAt(i);
                    ASTfunctionDefinition functionDef = cfcatch.getFunctionDef();
                    if (functionDef != null && functionDef.isLocalReference(cfcatch.getVarname()))
                        throw new ASTvariableDefinition.CannotRedefineException(cfcatch.getVarname());
                }
                break;

            // A function nested inside a cffunction that is not yet a closure gets a closure name
            // through setNameForClosure before cffunction checks nesting.
            case 18:
                Node tagNode = CFMLParserBase.getParentNodeOfType(n, ASTcffunction.class); //check closure case
                if (tagNode != null) //nested inside a cffunction
                {
                    if (!((ASTfunctionDefinition) n).isClosure())
                        ((ASTfunctionDefinition) n).setNameForClosure(((ASTfunctionDefinition) n).functionName, true);
                }

                cffunction((ASTfunctionDefinition) n);
                break;

            // Mirrors case 24 of preTransform. The default expression and the parked initializer
            // statement are transformed here because the statement sits in a named attribute
            // rather than among the children.
            case 24:
            {
                ExprNode exprValueNode = ((TagNode) n).getAttrNode(DEFAULT);
                if (exprValueNode != null)
                {
                    ((TagNode) n).putAttrNode(DEFAULT, (ExprNode) transform(exprValueNode));
                }

                Node exprStmt;
                if ((exprStmt = n.getNamedAttribute(DEFAULT_EXPRESSION_STMT)) != null)
                {
                    n.setNamedAttribute(DEFAULT_EXPRESSION_STMT, transform(exprStmt));
                }

            }
            break;

            // A component gets CFComponent as base class and an interface gets CFInterface; any
            // other page keeps tc's current base class. The factored-node map is made new and then
            // filled by factorNodes.
            case 25:

                ASTstart start = (ASTstart) n;
                if (start.isComponent())
                {
                    tc.setBaseClass(CFComponent.class);
                } else if (start.parser.isInterface())
                {
                    tc.setBaseClass(CFInterface.class);
                }
                start.initAttr();
                start.factoredNodes = new HashMap<>();
                start.factorNodes(start.factoredNodes);

                break;

            // Interpolated literals hold expression nodes among their tokens, which
            // transformLiteral walks.
            case JJTLITERAL:
                result = transformLiteral((ASTliteral) n);
                break;

            case 10001:
                result = transformRuntimeCall((ASTruntimeCall) n);
                break;
        }

        // Reached for every id except 6, which returns early.
        if (n instanceof ASTsimpleVariableReference)
            ((ASTsimpleVariableReference) n).checkForFinalArgumentOverride();

        else if (n instanceof ASTstructureReference)
            ((ASTstructureReference) n).checkForFinalArgumentOverride();

        else if (n instanceof ASTarrayReference)
            ((ASTarrayReference) n).checkForFinalArgumentOverride();

        return result;
    }

    /**
     * A try block must have a catch or a finally block.
     */
    public static class InvalidTryCatchFinallyException extends ParseException
    {
        /**
         * "" for a script try and "CF" for a tag try, as set in transform.
         */
        public String prefix;

        InvalidTryCatchFinallyException(Token t, String prefix)
        {
            super(t);
            this.prefix = prefix;
        }
    }

    /**
     * Raised when the left side of an assignment is a runtime call.
     */
    public static class InvalidRuntimeCallAsLvarException extends ParseException
    {
        InvalidRuntimeCallAsLvarException(Token t)
        {
            super(t);
        }
    }

    // Query, file and group loops, and loops without attributes, go through the generic 'cftag' code.
    private void cfloop(ASTcfloop cfloop)
    {
        // The end-tag check runs before the attribute test, so every cfloop written in a page
        // needs its end tag.
        requireEndTag(cfloop);
        ExprNode query = cfloop.getAttrNode("QUERY");
        ExprNode file = cfloop.getAttrNode("FILE");
        ExprNode groupNode = cfloop.getAttrNode("GROUP");

        // note: the 'if' and 'while' versions of cfloop that have no attributes
        // are currently constructed as a TagNode with zero length attrList
        if (query == null && file == null && groupNode == null && cfloop.attrList.children != null && cfloop.attrList.children.length != 0)
        {
            if (cfloop.getAttrNode("FROM") != null && cfloop.getAttrNode("TO") != null && cfloop.getAttrNode("STEP") == null)
            {
                ASTliteral one = new ASTliteral(new Double(1), cfloop);
                cfloop.putAttrNode("STEP", one);
            }
            return;
        }
        // Every other loop is relabelled as a generic tag (id 1) and resolved by cftag like any
        // tag.
        cfloop.id = 1;
        cftag(cfloop);
    }

    /**
     * Only closures may sit inside another function; a named function with an enclosing function
     * raises IllegallyNestedFunctionException carrying both name tokens.
     */
    private void cffunction(ASTfunctionDefinition cffunction)
    {
        if (!cffunction.isClosure())
        {
            ASTfunctionDefinition enclosing = cffunction.getFunctionDef();
            if (enclosing != null)
            {
                throw new IllegallyNestedFunctionException(cffunction.getNameToken(), enclosing.getNameToken());
            }
        }
    }

    /**
     * Reports the nested function's name from its token, and the enclosing function's name, line
     * and column from the enclosing token.
     */
    public static class IllegallyNestedFunctionException extends ParseException
    {
        public String funcName;
        Token enclosingFunc;

        IllegallyNestedFunctionException(Token funcToken, Token enclosingFunc)
        {
            super(funcToken);
            funcName = funcToken.image;
            this.enclosingFunc = enclosingFunc;
        }

        public int getEnclosingLine()
        {
            return enclosingFunc.beginLine;
        }

        public int getEnclosingColumn()
        {
            return enclosingFunc.beginColumn;
        }

        public String getEnclosingFuncName()
        {
            return enclosingFunc.image;
        }
    }

    /**
     * Early tag resolution for id 1 and 11. cfx_ tags, unknown tags, cfmodule and template-backed
     * JSTTagInfo tags return untouched and are handled by cftag in transform. A tag class
     * implementing FunctionGeneratorTag, when the tag has children, gets its body wrapped in a
     * generated function.
     */
    private void preTransformCftag(TagNode cftag)
    {
        String tagName = cftag.getTagName();

        if (tagName.toLowerCase().startsWith("cfx_") || !tc.isKnownTag(tagName) || tagName.equalsIgnoreCase("CFMODULE"))
        {
            return;
        }

        TagInfo tagInfo = tc.getTagInfo(cftag.getTagName());

        if (tagInfo instanceof JSTTagInfo)
        {
            return;
        }
        cftag.tagInfo = tagInfo;
        cftag.templateInfo = null;
        cftag.tagClass = cftag.getTagClass(tagInfo);
        // Wrap the body of a function generating tag in a generated function
        if (FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass))
        {
            if (cftag.children != null)
            {
                ASTfunctionDefinition func = new ASTfunctionDefinition();
                func.setParser(cftag.parser);
                func.jjtSetParent(cftag);
                // The generated function takes one parameter named attributes; both tokens take
                // the end tag's position because they have no source text of their own.
                ASTparameterDefinition paramDefn = new ASTparameterDefinition(22);
                Token paramToken = new Token();
                paramToken.image = "attributes";
                paramToken.beginLine = cftag.getEndToken().endLine;
                paramToken.beginColumn = cftag.getEndToken().endColumn;
                paramToken.endLine = paramToken.beginLine;
                paramToken.endColumn = paramToken.beginColumn;
                paramDefn.addParameter(paramToken);
                paramDefn.setParser(cftag.parser);
                func.setParameterdefinition(paramDefn);
                Token token = new Token();
                // Dots in the class name become underscores, so tag cfthread in class a.b first
                // yields _cffunccfthread_a_b1.
                String name = tc.getClassName().replace('.', '_');
                token.image = "_cffunc" + tagName + "_" + name + ++count;
                token.beginLine = cftag.getEndToken().endLine;
                token.beginColumn = cftag.getEndToken().endColumn;
                token.endLine = token.beginLine;
                token.endColumn = token.beginColumn;
                func.setName(token);
                int childrenLen = cftag.jjtGetNumChildren();
                // Slot 0 holds the parameter definition, followed by the tag's children in order.
                // Every node is reparented to the function, which becomes the tag's only child.
                Node[] newNodes = new Node[childrenLen + 1];
                newNodes[0] = paramDefn;
                if (cftag.children != null)
                {
                    System.arraycopy(cftag.children, 0, newNodes, 1, childrenLen);
                }
                func.children = newNodes;
                for (int i = 0; i < func.children.length; i++)
                    func.children[i].jjtSetParent(func);
                cftag.children = new Node[]{func};
            }
        }
    }

    /** A cfloop or cfoutput in a page takes its body up to its end tag, which must be there. */
    private static void requireEndTag(TagNode tag)
    {
        // Empty tags, tags with an end tag and tags called from script pass; any other tag fails
        // at its start token.
        if (!tag.isEmpty() && !tag.hasEndTag() && !tag.isCalledFromScript())
            throw new TagNode.MissingEndTagException(tag.getStartToken());
    }

    /**
     * Resolves a tag during transform: renames cfx_ tags, rejects unknown tags, validates
     * attributes, and sets tag info, class, count, variable name and slot. It then wraps the
     * children in a TagBodyNode where the tag has a body.
     */
    private void cftag(TagNode cftag)
    {
        String tagName = cftag.getTagName();
        if (tagName.equalsIgnoreCase("cfoutput"))
            requireEndTag(cftag);
        // cfx_foo becomes tag cfx with a class attribute "foo"; cfx_j gets no class attribute.
        if (tagName.toLowerCase().startsWith("cfx_"))
        {
            // Turn custom tag into cfx tag.
            cftag.setTagName("cfx");
            if (!tagName.equalsIgnoreCase("cfx_j"))
            {
                cftag.putAttrNode("class", new ASTliteral(tagName.substring(4), cftag));
            }
        } else if (!tc.isKnownTag(tagName))
        {
            // An unknown tag raises TagInfoNotFoundException, positioned at the tag's start token.
            TagInfoNotFoundException e = new TagInfoNotFoundException(tagName);
            e.setStartToken(cftag.getStartToken());
            throw e;
        }

        // For cfmodule, a constant TEMPLATE or NAME replaces tagName: a value longer than four
        // characters ending in .cfm becomes CF_ plus the name without the extension, so header.cfm
        // gives CF_header. A value that is not a constant string leaves tagName unchanged.
        if (tagName.equalsIgnoreCase("CFMODULE"))
        {
            try
            {
                ExprNode tagNameNode = cftag.getAttrNode("TEMPLATE");
                if (tagNameNode == null)
                    tagNameNode = cftag.getAttrNode("NAME");
                tagName = EvaluateEngine._String(tagNameNode);
                if (tagName.length() > 4 && tagName.toUpperCase().endsWith(".CFM"))
                {
                    tagName = "CF_" + tagName.substring(0, tagName.length() - 4);
                }

            } catch (Exception e)
            {
            }
        }

        // Lookup uses the tag's own name (cfx after the rename above), not the local tagName.
        TagInfo tagInfo = tc.getTagInfo(cftag.getTagName());
        validate(cftag, tagInfo);
        // A template-backed tag runs through cfmodule's tag info. Names starting with cf_ or cfa_
        // get CustomTag, and any other name gets ImportedTag.
        if (tagInfo instanceof JSTTagInfo)
        {
            cftag.templateInfo = (JSTTagInfo) tagInfo;
            cftag.tagInfo = tc.getTagInfo("cfmodule");
            String ttl = cftag.getTagName().toLowerCase();
            if (ttl.startsWith("cf_") || ttl.startsWith("cfa_"))
                cftag.tagClass = CustomTag.class;
            else
                cftag.tagClass = ImportedTag.class;
        } else
        {
            cftag.tagInfo = tagInfo;
            cftag.templateInfo = null;
            cftag.tagClass = cftag.getTagClass(tagInfo);
            if (cftag.tagClass == null)
                System.out.println("class null");
        }

        // The tag count is taken here, before the children are processed,
        // so that tags are numbered in program order.
        cftag.tagCount = tc.getTagCount();
        // tagVar joins the tag info's name and the count, so a tag info named output with count 3
        // gives output3.
        cftag.tagVar = cftag.tagInfo.getTagName() + cftag.tagCount;
        cftag.slot = cftag.tagCount;
        // Inside a function, slot is -1 instead of the tag count.
        if (cftag.getFunctionDef() != null) // within function no need for variable
        {
            cftag.slot = -1;
        }

        if (tagName.equalsIgnoreCase("cfquery"))
        {
            cftag.setEscapeSingleQuotes(true);
        }

        /**
         * Insert TagBodyNode underneath TagNode if necessary.
         */
        if (cftag.tagInfo.getBodyContent() != "empty" && cftag.isEmpty() //for no end tag cases
                || cftag.hasEndTag()
                || cftag.isCalledFromScript() && cftag.tagInfo.getBodyContent() != "empty" && (!cftag.getTagName().equalsIgnoreCase("cfmodule") || cftag.hasEndTag())
                ) //script only cfmodule tag(no end tag implied)
            //Dont add TagBodyNode if the tag generates a function
        {
            // Function-generating tags already hold their generated function. Tags that already
            // have a TagBodyNode are skipped, so a second visit does not nest another one.
            if (!FunctionGeneratorTag.class.isAssignableFrom(cftag.tagClass) && !tagBodyprocessed(cftag))
            {
                TagBodyNode tagbody = new TagBodyNode(cftag);
                // The tag's whole child array moves to the body node, each child is reparented,
                // and the body node becomes the tag's only child.
                tagbody.children = (cftag).children;
                int childrenLen = tagbody.jjtGetNumChildren();
                for (int i = 0; i < childrenLen; i++)
                {
                    tagbody.children[i].jjtSetParent(tagbody);
                }
                (cftag).children = new Node[]{tagbody};
            }
        }
    }

    /**
     * Checks attributes through the TagInfo's isValid. Tags that CFMLTagLibrary knows by their
     * cf-prefixed name are skipped, as are tags for which containsArgumentsAttr is true.
     */
    private void validate(TagNode cftag, TagInfo tagInfo)
    {
        String tagName = "cf" + tagInfo.getTagName();
        if (CFMLTagLibrary.isCFTag(tagName))
            return;

        if (cftag.containsArgumentsAttr())
            return;

        TagData tagData = new TagData(cftag.attrMap);
        tagInfo.isValid(tagData);
    }

    /**
     * An untyped cfparam outside a function becomes a builtin statement. Names are uppercased:
     * name="x" calls checkSimpleParameter(page X, default), and "a.b" calls
     * checkSimpleParameter(page A, "B", "A.B", default). A name that is not a constant calls
     * _checkParam(name, default, page instance). A constant name of three or more parts leaves the
     * tag as is.
     */
    private Node transformCFPARAM(TagNode tag)
    {
        Node parent = tag.jjtGetParent();
        Node enclosingFunction = tag.getFunctionDef();
        StatementNode result = tag;

        ExprNode typeExpr = tag.getAttrNode("TYPE");
        // Only an untyped cfparam outside a function is rewritten to a builtin call.
        if (typeExpr == null && !(enclosingFunction instanceof ASTfunctionDefinition))
        {
            ExprNode nameExpr = tag.getRequiredAttrNode("NAME");
            // the tag's setters are not called here, so an attribute the tag lacks is reported now
            try {
                for (java.util.Enumeration e = tag.getAttrNames(); e.hasMoreElements();)
                    tag.getAttributeInfo(tag.tagInfo, (String) e.nextElement());
            } catch (TagAttributeNotFoundException e) {
                e.setStartToken(tag.getStartToken());
                throw e;
            }

            // For "form.x" the base string is FORM.X and the canonical names are [FORM, X].
            CanonicalStringifiedVariable cName = new CanonicalStringifiedVariable(nameExpr);
            if (cName.getSuccessStatus())
            {
                String[] canonicalNameArray = cName.getCanonicalNames();
                if (canonicalNameArray.length == 1)
                {
                    String constantVarName = canonicalNameArray[0];
                    // The page variable is declared before the reference to it is built;
                    // pageVariableReference declares it as well.
                    tc.declarePageVariable(constantVarName);
                    result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent, "checkSimpleParameter",
                            new Node[]{pageVariableReference(parent, constantVarName), tag.getNamedAttribute("DEFAULT")}));
                } else if (canonicalNameArray.length == 2)
                {
                    String stem = canonicalNameArray[0];
                    String key = canonicalNameArray[1];
                    tc.declarePageVariable(stem);
                    result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent, "checkSimpleParameter",
                            new Node[]{pageVariableReference(parent, stem), ASTtoolkit.literal(parent, key),
                            ASTtoolkit.literal(parent, cName.getBaseString()), tag.getAttrNode("DEFAULT")}));
                }
            } else
                result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent, "_checkParam",
                        new Node[]{nameExpr, tag.getAttrNode("DEFAULT"), ASTtoolkit.pageInstanceExpr(parent, tag)}));
            // the call and the arguments made here stand on the cfparam's line, not on the line of
            // the tag around it
            if (result != tag) {
                ASTruntimeCall call = (ASTruntimeCall) result.getNamedAttribute("EXPR");
                // Arguments made by ASTtoolkit carry the parent's start token, and those are moved
                // to the cfparam's token; nodes taken from the tag keep their own.
                for (int i = 0; i < call.getArguments().jjtGetNumChildren(); i++)
                    if (call.getArguments().jjtGetChild(i).getStartToken() == parent.getStartToken())
                        call.getArguments().jjtGetChild(i).setStartToken(tag.getStartToken());
                call.setStartToken(tag.getStartToken());
                result.setStartToken(tag.getStartToken());
            }
        }
        return result;
    }

    private Node transformCFLOCK(TagNode tag)
    {
        Node result = tag;

        // A lock with neither NAME nor SCOPE gets a GENERATEDLOCK attribute. It holds a static
        // object of ReentrantFairnessLock when LockManager's default fairness flag is set, and of
        // RWLock otherwise.
        if (tag.getAttrNode("NAME") == null && tag.getAttrNode("SCOPE") == null)
            tag.putAttrNode("GENERATEDLOCK", ASTtoolkit.staticObject(tag
                    , LockManager.DEFAULT_LOCK_FAIRNESS_POLICY ? ReentrantFairnessLock.class : RWLock.class));
        return result;
    }

    /**
     * ReentrantLock with a public no-argument constructor that always asks for fairness.
     */
    public static class ReentrantFairnessLock extends ReentrantLock
    {
        private static final long serialVersionUID = 1L;

        public ReentrantFairnessLock()
        {
            super(true); //fairness policy is enforced
        }
    }

    /**
     * Inside a cffunction whose output attribute is present and false, cfdump gets
     * insideFunctionNode=true. The exception is a dump whose own output attribute is a constant,
     * non-blank value other than browser, such as output="console". An output value that is not a
     * constant throws inside the try and still counts as inside.
     */
    private Node transformCFDUMP(TagNode tag)
    {
        Node result = tag;

        ASTfunctionDefinition functionDef = tag.getFunctionDef();
        if (functionDef instanceof ASTcffunction)
        {
            ASTcffunction function = ((ASTcffunction) functionDef);
            if(function.attrMap.get("output") != null && !function.output)
            {
                //Now check current tag attribute
                ExprNode outputAttr = tag.getAttrNode("output");
                boolean insideFunctionNode = true;
                if(outputAttr != null)
                {
                    try
                    {
                        String value = EvaluateEngine._String(outputAttr);
                        if(!value.trim().isEmpty() && !value.equalsIgnoreCase("browser"))
                        {
                            insideFunctionNode = false;
                        }
                    }
                    catch(Exception ignore){}
                }
                if(insideFunctionNode)
                {
                    ASTliteral noOutput = new ASTliteral(Boolean.TRUE, tag);
                    tag.putAttrNode("insideFunctionNode", noOutput);
                }
            }
        }
        return result;
    }

    /**
     * IsDefined called outside a function, with call syntax and one argument, becomes a builtin
     * when the argument is a constant dotted name of simple identifiers. One part gives
     * isDefinedCanonicalVariable(page var), two parts give isDefinedCanonicalVariableAndKey(page
     * var, key, full name), and more parts give isDefinedCanonicalName(full name).
     * IsDefined("form.x") gives (page FORM, "X", "FORM.X").
     */
    private ASTruntimeCall transformRuntimeCall(ASTruntimeCall call)
    {
        ASTruntimeCall result = call;

        Node parent = call.jjtGetParent();

        if (parent.getFunctionDef() == null
                && !call.isAssociativeArrayNotation()
                && call.getFunctionName().equalsIgnoreCase("IsDefined"))
        {

            Node[] callParams = call.getParameters().children;

            if (callParams != null && callParams.length == 1)
            {
                // A named argument is unwrapped to its value and written back into the parameter
                // array before the name is analysed.
                if (callParams[0] instanceof ASTtagAttribute)
                {
                    String argName = ((ASTtagAttribute) (call.arguments.children[0])).getName();
                    Node grandChildren = call.arguments.children[0].getNamedAttribute(argName);
                    callParams[0] = grandChildren;
                }
                CanonicalStringifiedVariable cName = new CanonicalStringifiedVariable((ExprNode) callParams[0]);
                if (cName.getSuccessStatus())
                {
                    String[] nameArray = cName.getCanonicalNames();
                    switch (nameArray.length)
                    {
                        case 1:
                            result = ASTtoolkit.builtin(parent, "isDefinedCanonicalVariable",
                                    new Node[]{cName.baseVariableReference(parent)});
                            break;
                        case 2:
                            result = ASTtoolkit.builtin(parent, "isDefinedCanonicalVariableAndKey",
                                    new Node[]{cName.baseVariableReference(parent), ASTtoolkit.literal(parent, nameArray[1]),
                                    ASTtoolkit.literal(parent, cName.getBaseString())});
                            break;
                        default:
                            result = ASTtoolkit.builtin(parent, "isDefinedCanonicalName",
                                    new Node[]{ASTtoolkit.literal(parent, cName.getBaseString())});
                    }
                }
            }
        } else if (call.isBuiltin())
        {
            // For any other builtin call, the STEM attribute is cleared.
            call.setNamedAttribute("STEM", null);
        }
        return result;
    }

    /**
     * Token nodes are walked postorder with this analyzer and replaced in place by the result;
     * String tokens are left untouched.
     */
    private Node transformLiteral(ASTliteral literal)
    {
        Node result = literal;
        for (int i = 0; i < literal.tokens.size(); i++)
        {
            Object o = literal.tokens.get(i);
            if (o instanceof Node)
            {
                Node temp = Treewalker.postorder((Node) o, this);
                literal.tokens.setElementAt(temp, i);
            }
        }
        return result;
    }

    /**
     * Reads a constant string expression, uppercases it, and splits it at dots into simple
     * identifiers. successful is false when the expression is not a constant string or any part
     * fails isValidSimpleIdentifier, so "a.b" gives [A, B] and "a[1]" fails.
     */
    private class CanonicalStringifiedVariable
    {
        private boolean successful;
        private String baseString;
        private String[] canonicalNames;

        CanonicalStringifiedVariable(ExprNode n)
        {
            try
            {
                baseString = EvaluateEngine._String(n).toUpperCase();
                if (CFMLParserBase.isValidSimpleIdentifier(baseString))
                {
                    successful = true;
                    canonicalNames = new String[1];
                    canonicalNames[0] = baseString;
                } else
                {
                    // StringTokenizer skips empty parts between dots, and countTokens sizes the
                    // array before nextToken is called.
                    StringTokenizer tokenizer = new StringTokenizer(baseString, ".");
                    canonicalNames = new String[tokenizer.countTokens()];
                    successful = true;
                    for (int i = 0; successful && i < canonicalNames.length; i++)
                    {
                        try
                        {
                            String nextKey = tokenizer.nextToken();
                            if (CFMLParserBase.isValidSimpleIdentifier(nextKey))
                                canonicalNames[i] = nextKey;
                            else
                                successful = false;
                        } catch (Exception tokenizerProblem)
                        {
                            successful = false;
                        }
                    }
                }
            } catch (Exception notConstantStringExpr)
            {
                successful = false;
            }
        }

        String getBaseString()
        {
            return baseString;
        }

        boolean getSuccessStatus()
        {
            return successful;
        }

        String[] getCanonicalNames()
        {
            return canonicalNames;
        }

        /**
         * Outside a function the first name becomes a declared page variable reference; inside one
         * it becomes a string literal.
         */
        ExprNode baseVariableReference(Node parent)
        {
            String varName = canonicalNames[0];
            if (parent.getFunctionDef() == null)
                return pageVariableReference(parent, varName);
            else
                return ASTtoolkit.literal(parent, varName);

        }
    }

    /**
     * Declares the name on tc, then returns an instance field reference typed as Variable.
     */
    private ExprNode pageVariableReference(Node parent, String varName)
    {
        tc.declarePageVariable(varName);
        InstanceFieldReference ref = new InstanceFieldReference(parent, varName);

        ref.setType(Variable.class);
        return ref;
    }

    /**
     * Builds an inserted assignment implicitVar = literal under a new generated name and
     * pretransforms its initializer. It then repoints the slot that held the literal by n's id:
     * runtime value for 21, RVAL for 5, child slot for 28, argument attribute for 23, for-in
     * COLLECTION for 3. A non-null cftag also gets its attrName entry repointed. Callers place the
     * returned statement.
     */
    private ASTcfscriptStatement createInitializerStatement(Node n, Node node, int childSequence, TagNode cftag, String attrName)
    {
        boolean isStatic = false;

        // The implicit variable is static when n is static code (a literal in a static block) or
        // n's own LVAL is a static reference, and the parser supports static.
        if (n.parser.supportStatic() && n.getNamedAttribute("LVAL") instanceof VariableReference)
        {
            isStatic = ((VariableReference) n.getNamedAttribute("LVAL")).isStatic();
        }
        // Static when the parser supports static and either n's LVAL is a static reference or n
        // itself is static.
        isStatic |= n.parser.supportStatic() && n.isStatic();

        String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
        Token varNameTok = Token.newToken(0);
        varNameTok.image = varName;
        ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
        statement.insertedNode = true;
        statement.implicitArrayStructVarName = varName;
        statement.parser = n.parser;
        statement.setStatementType(3);
        statement.setStartToken(node.getStartToken());
        ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
        implictVar.setImplicitVariable(true);
        implictVar.parser = n.parser;
        statement.setNamedAttribute("LVAL", implictVar);
        statement.setNamedAttribute("RVAL", node);
        // Set the static nature of implicit array/struct variable the same as
        // the initializers as it is initialized in the same statment.
        if (isStatic)
        {
            statement.markStatic();
        }

        // pretransformInitializer returns the node to keep, which must still be an
        // ASTcfscriptStatement for the cast.
        statement = (ASTcfscriptStatement) ImplicitInitializerTransformer.pretransformInitializer(statement);
        if (n.id == 21)
        {
            ((ASTtagAttribute) n).setRuntimeValue(implictVar);
        } else if (n.id == 5)
        {
            n.setNamedAttribute("RVAL", implictVar);
        } else if (n.id == 28)
        {
            n.children[childSequence] = implictVar;
        } else if (n.id == 23)
        {
            ((ASTtagAttribute) (((ASTcfargument) n).attrList.children[childSequence])).setRuntimeValue(implictVar);
            if (attrName != null)
            {
                ((ASTcfargument) n).putAttrNode(attrName, implictVar);
            }
        } else if (n.id == 3)
        {
            ASTcfscriptStatement cfscriptstmtNode = (ASTcfscriptStatement) n;
            if (cfscriptstmtNode.stmtType == 10)
            {
                cfscriptstmtNode.setNamedAttribute("COLLECTION", implictVar);
            }
        }
        if (cftag != null)
            cftag.putAttrNode(attrName, implictVar);
        return statement;
    }

    /**
     * Like createInitializerStatement, but the operand slot childSequence (0 left, 1 right) of the
     * operator gets the variable. Only an LVAL on n can make it static, and the statement is
     * returned for the caller to store.
     */
    private ASTcfscriptStatement createInitializerStatementforColon(Node n, Node node, int childSequence)
    {
        boolean isStatic = false;

        if (n.parser.supportStatic() && n.getNamedAttribute("LVAL") instanceof VariableReference)
        {
            isStatic = ((VariableReference) n.getNamedAttribute("LVAL")).isStatic();
        }

        String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
        Token varNameTok = Token.newToken(0);
        varNameTok.image = varName;
        ASTcfscriptStatement statement = new ASTcfscriptStatement(3);
        statement.insertedNode = true;
        statement.implicitArrayStructVarName = varName;
        statement.parser = n.parser;
        statement.setStatementType(3);
        statement.setStartToken(node.getStartToken());

        ASTsimpleVariableReference implictVar = new ASTsimpleVariableReference(varNameTok);
        implictVar.setImplicitVariable(true);
        implictVar.parser = node.parser;

        statement.setNamedAttribute("LVAL", implictVar);
        statement.setNamedAttribute("RVAL", node);
        // Set the static nature of implicit array/struct variable the same as
        // the initializers as it is initialized in the same statment.
        if (isStatic)
        {
            statement.markStatic();
        }

        statement = (ASTcfscriptStatement) ImplicitInitializerTransformer.pretransformInitializer(statement);
        n.children[childSequence] = implictVar;

        return statement;
    }

    /**
     * For a synthetic RVAL literal, the flag is cleared, a page variable is declared for a new
     * name, and var = literal is inserted into parent at childSequence, ahead of n. n's RVAL then
     * becomes the variable, and the new statement is returned. Otherwise n itself is
     * pretransformed and returned.
     */
    private Node createInitializerStatementforAssignment(ASTcfscriptStatement n, Node parent, int childSequence)
    {
        boolean isStatic = false;
        if (n.parser.supportStatic() && n.getNamedAttribute("LVAL") instanceof VariableReference)
        {
            isStatic = ((VariableReference) n.getNamedAttribute("LVAL")).isStatic();
        }

        ArrayStructInitializer rNode = (ArrayStructInitializer) n.getNamedAttribute("RVAL");
        if (rNode.isSynthetic())
        {
            // Clearing the synthetic flag means a later visit of n takes the else branch instead
            // of lifting the literal again.
            rNode.setSynthetic(false);
            String varName = IMPLICIT_ARRAY_STRUCT_VAR + tc.getImplicitArrayStructCount();
            tc.declarePageVariable(varName, true, false, false);
            Token varNameTok = Token.newToken(0);
            varNameTok.image = varName;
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
            statement.setNamedAttribute("RVAL", rNode);
            n.setNamedAttribute("RVAL", implictVar);
            parent.jjtInsertChild(statement, childSequence);
            if (isStatic)
            {
                statement.markStatic();
            }
            statement = (ASTcfscriptStatement) ImplicitInitializerTransformer.pretransformInitializer(statement);
            return statement;
        } else
        {
            ImplicitInitializerTransformer.pretransformInitializer(n);
            return n;
        }

    }

    /**
     * Climbs from n toward the root while remembering in sequence the position of the child it
     * came up from. A script statement of type 1, 2, 5, 6, 7 or 10 accepts the statement at that
     * position when checkConditionForInsertion allows it; nodes with id 12, 13, 14, 17 or 19
     * always accept. The climb stops at the root or at id 1, 11, 4, 18 or 43334.
     */
    private void adjustInitializerStmtNode(Node n, ASTcfscriptStatement statement)
    {
        Node start = n;
        int sequence = 0;
        Node temp = start;
        while (start.jjtGetParent() != null && start.id != 1 && start.id != 11 && start.id != 4
                && start.id != 18 && start.id != 43334)
        {
            if (start.id == 3)
            {
                ASTcfscriptStatement cfScript = (ASTcfscriptStatement) start;
                if (cfScript.getStatementType() == 1
                        || cfScript.getStatementType() == 2
                        || cfScript.getStatementType() == 5
                        || cfScript.getStatementType() == 7
                        || cfScript.getStatementType() == 6
                        || cfScript.getStatementType() == 10)
                {
                    if (checkConditionForInsertion(cfScript, temp))
                    {
                        start.jjtInsertChild(statement, sequence);
                        break;
                    }
                }
            } else if (start.id == 14 || start.id == 19 || start.id == 13
                    || start.id == 17 || start.id == 12)
            {
                start.jjtInsertChild(statement, sequence);
                break;
            }
            sequence = start.siblingSequence;
            temp = start;
            start = start.jjtGetParent();
        }
        // After a break, start is the accepting node, whose id is none of those tested below, so
        // no second insert happens. At a loop tag reached from its attribute list, the statement
        // goes into the loop's parent at the loop's position; otherwise it goes into the tag at
        // the remembered position.
        if (start.id == 11)
        {
            if (temp instanceof ASTexprlist)
            {
                sequence = start.siblingSequence;
                start = start.jjtGetParent();
            }
            start.jjtInsertChild(statement, sequence);
        } else if (start.id == 1 || start.id == 4 || start.id == 25
                || start.id == 18 && start.id != 43334)
        {
            start.jjtInsertChild(statement, sequence);
        }
        // Parenting, the insertion count and the postorder walk run on every path, so the inserted
        // assignment is transformed with the rest of the tree.
        statement.jjtSetParent(start);
        statement.insertedNode = true;
        start.insertedNodeCount += 1;
        Treewalker.postorder(statement, this);
    }

    /**
     * Placement variant for literals in tag attributes. sequence1 is the position of the child the
     * climb came from, and sequence is the position of start within its own parent. A type 1
     * statement that accepts also counts the insertion.
     */
    private void adjustInitializerStmtNodeTagAttr(Node n, ASTcfscriptStatement statement)
    {
        boolean insertedNode = false;
        Node start = n;
        int sequence = 0;
        int sequence1 = 0;
        Node temp = start;
        while (start.jjtGetParent() != null && start.id != 1 && start.id != 11 && start.id != 4
                && start.id != 18)
        {
            if (start.id == 3)
            {
                ASTcfscriptStatement cfScript = (ASTcfscriptStatement) start;
                if (cfScript.getStatementType() == 1
                        || cfScript.getStatementType() == 2
                        || cfScript.getStatementType() == 5
                        || cfScript.getStatementType() == 7
                        || cfScript.getStatementType() == 6
                        || cfScript.getStatementType() == 10)
                {
                    if (checkConditionForInsertion(cfScript, temp))
                    {
                        // When the accepting child starts with cfelseif, the climb goes up to the
                        // node starting with cfif and inserts in that node's parent at its
                        // position, so the assignment precedes the whole if chain.
                        if (temp.getStartToken().image.equalsIgnoreCase("cfelseif"))
                        { // Special handling
                            // for
                            // CFIF-ELSEIF
                            // structure
                            while (!temp.getStartToken().image.equalsIgnoreCase("cfif"))
                            {
                                temp = temp.jjtGetParent();
                            }
                            sequence1 = temp.siblingSequence;
                            start = temp.jjtGetParent();
                        }
                        start.jjtInsertChild(statement, sequence1);
                        insertedNode = true;
                        if (cfScript.getStatementType() == 1)
                        {
                            start.insertedNodeCount += 1;
                        }
                        break;
                    }
                }
            }
            sequence1 = start.siblingSequence;
            temp = start;
            start = start.jjtGetParent();
            sequence = start.siblingSequence;
        }
        if (start.id == 1 || start.id == 11)
        {
            // Reached from an ASTevalcfoutput, the statement goes into the tag at that child's
            // position. With nothing inserted yet, it goes into the tag's parent at the tag's
            // position, just in front of the tag.
            if (temp != null && temp instanceof ASTevalcfoutput)
            {
                start.jjtInsertChild(statement, sequence1);
                statement.jjtSetParent(start.jjtGetParent());
            } else if (!insertedNode && start.jjtGetParent() != null)
            {
                start.jjtGetParent().jjtInsertChild(statement, sequence);
                statement.jjtSetParent(start.jjtGetParent());
            }
        } else if (!insertedNode && (start.id == 4 || start.id == 25 || start.id == 18))
        {
            start.jjtInsertChild(statement, sequence1);
            statement.jjtSetParent(start);
        }
        statement.insertedNode = true;
        Treewalker.postorder(statement, this);
    }

    /**
     * Refuses insertion into a statement when the climb came up from its PREDICATE (type 2), its
     * TEST (types 5, 6 and 7), or its COLLECTION or the statement itself (type 10); the caller
     * then keeps climbing. Every other case accepts.
     */
    private boolean checkConditionForInsertion(ASTcfscriptStatement cfScript, Node temp)
    {
        if (cfScript.getStatementType() == 2 && cfScript.getExpression("PREDICATE") == temp)
        {
            return false;
        } else if ((cfScript.getStatementType() == 5 || cfScript.getStatementType() == 7 || cfScript.getStatementType() == 6)
                && cfScript.getExpression("TEST") == temp)
        {
            return false;
        } else if (cfScript.getStatementType() == 10 && (cfScript.getNamedAttribute("COLLECTION") == temp || cfScript == temp))
        {
            // Sufficient to check this condition as ASTcfscriptStatement=COLLECTION is part of for-in loop and such loops
            // are expected to have only single iterator node and collection.
            return false;
        }
        return true;
    }

    // Returns true if a TagBodyNode was already inserted under the tag
    private boolean tagBodyprocessed(TagNode cftag)
    {
        // Only direct children are checked, which is enough because cftag puts the body node
        // directly under the tag.
        Node[] children = cftag.children;
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i] instanceof TagBodyNode)
                {
                    return true;
                }
            }
        }
        return false;
    }

}
