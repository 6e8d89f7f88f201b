/*
 * A syntax-tree node that links both down and up: jjtAddChild and jjtInsertChild fill the child
 * array and set each child's parent and siblingSequence, while setNamedAttribute hangs extra
 * sub-trees under names and parents them through jjtSetParent. Downward walks (getAllChildren,
 * accept, markStatic) combine the children with the attribute sub-trees and a few extra blocks.
 * Upward walks (getFunctionDef, isEscapeSingleQuotes) follow parent. The parser reference is
 * shared down the tree and is the only route to the translation context and page file.
 */
package coldfusion.compiler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the CFML syntax tree. The parser builds it through the JJTree calls (jjtOpen,
 * jjtAddChild, jjtClose, ...); later passes read and rewrite it. Besides its ordered children a
 * node holds named attributes (LVAL, RVAL, STEM, ...), which are sub-trees addressed by name, and
 * the first and last token of its source text.
 */
public class Node
{
    /**
     * The node kind; the kinds below 100 are named in cfml40TreeConstants, the hand-made ones
     * (operators, references and the like) are 100 and up.
     */
    public int id;

    /**
     * Null until the first child is added; slots can be null when jjtAddChild is given a position
     * past the end, and getDirectChildren and the walks skip them.
     */
    public Node[] children;

    /**
     * Set by jjtAddChild, jjtInsertChild and setNamedAttribute; getFunctionDef and
     * isEscapeSingleQuotes walk up along it.
     */
    protected Node parent;

    /** The parser that built the node; it also leads to the translation context. */
    public CFMLParserBase parser;

    /** Index of this node in its parent's children, kept by jjtAddChild and jjtInsertChild. */
    int siblingSequence;

    /** Number of statements that the semantic analysis inserted among the children. */
    int insertedNodeCount;

    /** Set for statements that belong to the static initialization of a component. */
    boolean isStatic;

    /**
     * Only this node's own flag; isEscapeSingleQuotes combines it with the flags of the ancestors.
     */
    private boolean escapeSingleQuotes;

    /**
     * May be null for nodes built by the compiler, which getLine, toString and ParseException.wrap
     * all allow for.
     */
    private Token startToken;

    private Token endToken;

    /**
     * Created on the first non-null set; insertion order fixes the order of getAttrNames and so of
     * getAllChildren and the visitor walk, and re-setting an existing key keeps its place.
     */
    private Map<String, Node> namedAttributes;

    public Node(int id)
    {
        this.id = id;
    }

    // JJTree protocol

    public void jjtOpen()
    {
    }

    /**
     * Neither open nor close does anything; children and tokens arrive through the other calls.
     */
    public void jjtClose()
    {
    }

    /** Also gives a node made outside the parser (parser == null) the parser of the tree it joins. */
    public void jjtSetParent(Node n)
    {
        parent = n;
        // The parser is taken over only when none is set, so a node keeps the parser that built
        // it; a null parent clears the link but keeps the parser.
        if (parser == null && n != null)
            parser = n.parser;
    }

    public Node jjtGetParent()
    {
        return parent;
    }

    /**
     * Puts n at position i, growing the child array as needed; a node already there is replaced.
     * n gets this node as its parent.
     */
    public void jjtAddChild(Node n, int i)
    {
        // The array grows to exactly i + 1; e.g. with two children and i = 4 the length becomes 5
        // and slots 2 and 3 stay null.
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
        // A null n leaves an empty slot; the parent is set directly here, so unlike jjtSetParent
        // the parser is not passed on.
        if (n != null) {
            n.siblingSequence = i;
            n.parent = this;
        }
    }

    /**
     * Inserts n before the child at position i (or appends it when i is past the end); the
     * children from i on move one place to the right.
     */
    public void jjtInsertChild(Node n, int i)
    {
        int count = jjtGetNumChildren();
        // A position past the end becomes an append; e.g. with three children and i = 7 the node
        // lands at index 3.
        if (i > count) {
            i = count;
        }
        Node[] c = new Node[count + 1];
        if (children != null) {
            System.arraycopy(children, 0, c, 0, i);
            System.arraycopy(children, i, c, i + 1, count - i);
        }
        c[i] = n;
        if (n != null)
            n.parent = this;
        children = c;
        // Children before i keep their siblingSequence; e.g. inserting at 1 into [a, b, c] gives
        // [a, n, b, c], and n, b and c get 1, 2 and 3.
        for (int j = i; j < c.length; j++) {
            if (c[j] != null) {
                c[j].siblingSequence = j;
            }
        }
    }

    /**
     * Throws NullPointerException when there are no children, and returns null for an empty slot.
     */
    public Node jjtGetChild(int i)
    {
        return children[i];
    }

    public int jjtGetNumChildren()
    {
        // Counts empty slots too, so it can be larger than getDirectChildren().size().
        return (children == null) ? 0 : children.length;
    }

    // source position

    public Token getStartToken()
    {
        return startToken;
    }

    public void setStartToken(Token t)
    {
        startToken = t;
    }

    public Token getEndToken()
    {
        return endToken;
    }

    public void setEndToken(Token t)
    {
        endToken = t;
    }

    /**
     * The source line where the node starts, or -1 when it has no position (nodes made by the
     * compiler).
     */
    public int getLine()
    {
        // A beginLine of 0 or less is treated like a missing token.
        if (startToken == null || startToken.beginLine <= 0) {
            return -1;
        }
        return startToken.beginLine;
    }

    public void setParser(CFMLParserBase parser)
    {
        this.parser = parser;
    }

    /**
     * The translation context of the page being compiled.
     *
     * @exception IllegalStateException when the node is not attached to a parser with a context
     */
    public NeoTranslationContext getTranslationContext()
    {
        if (parser == null || parser.translationContext == null) {
            throw new IllegalStateException("node " + getClass().getName() + " has no translation context");
        }
        return parser.translationContext;
    }

    /**
     * The page file the node was parsed from, or null when unknown.
     */
    public File getPageFile()
    {
        // Unlike getTranslationContext, a missing parser or context gives null rather than an
        // exception.
        if (parser == null || parser.translationContext == null) {
            return null;
        }
        return parser.translationContext.getPageFile();
    }

    // named attributes

    public Node getNamedAttribute(String key)
    {
        return (namedAttributes == null) ? null : namedAttributes.get(key);
    }

    /**
     * Stores value under key and makes this node its parent; a null value removes the entry.
     */
    public void setNamedAttribute(String key, Node value)
    {
        // Removing an absent key, or any key before the map exists, does nothing; the removed node
        // keeps its parent link.
        if (value == null) {
            if (namedAttributes != null) {
                namedAttributes.remove(key);
            }
            return;
        }
        if (namedAttributes == null) {
            namedAttributes = new LinkedHashMap<String, Node>();
        }
        namedAttributes.put(key, value);
        // Through jjtSetParent a value that has no parser also takes this node's parser.
        value.jjtSetParent(this);
    }

    /**
     * The names of the named attributes, in the order they were first set.
     */
    public Enumeration getAttrNames() throws ParseException
    {
        if (namedAttributes == null) {
            return Collections.emptyEnumeration();
        }
        // The keys are copied, so attributes may be set or removed while the enumeration is read
        // without disturbing it.
        return Collections.enumeration(new ArrayList<String>(namedAttributes.keySet()));
    }

    // tree queries

    /**
     * The children in order, as a new list (empty when there are none).
     */
    public List<Node> getDirectChildren()
    {
        List<Node> result = new ArrayList<Node>();
        if (children != null) {
            for (Node child : children) {
                if (child != null) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * The children in order followed by the named-attribute sub-trees that are not children (and
     * an expression's initializer statement, a try's catch and finally blocks), so a walk over it
     * reaches every sub-tree of the node.
     */
    public List<Node> getAllChildren()
    {
        List<Node> result = getDirectChildren();
        // Duplicates are found by identity: a sub-tree stored both as a child and under a name, or
        // under two names, is listed once; the initializer and try blocks below are added without
        // this check.
        Map<Node, Boolean> seen = new IdentityHashMap<Node, Boolean>();
        for (Node n : result) {
            seen.put(n, Boolean.TRUE);
        }
        Enumeration names = getAttrNames();
        while (names.hasMoreElements()) {
            Node value = getNamedAttribute(names.nextElement().toString());
            if (value != null && seen.put(value, Boolean.TRUE) == null) {
                result.add(value);
            }
        }
        // the statement an expression runs first (a literal's implicit variable), and the catch
        // and finally blocks of a try, which are kept out of the children
        if (this instanceof ExprNode && ((ExprNode) this).getExprInitializer() != null)
            result.add(((ExprNode) this).getExprInitializer());
        if (this instanceof ASTcftry) {
            result.addAll(((ASTcftry) this).catchBlocks);
            if (((ASTcftry) this).finallyStmt != null)
                result.add(((ASTcftry) this).finallyStmt);
        }
        return result;
    }

    /**
     * The innermost function definition that encloses this node (the node itself not included),
     * or null at page level.
     */
    public ASTfunctionDefinition getFunctionDef()
    {
        // The search starts at the parent, so a function definition gets the one around it, not
        // itself.
        for (Node p = parent; p != null; p = p.parent) {
            if (p instanceof ASTfunctionDefinition) {
                return (ASTfunctionDefinition) p;
            }
        }
        return null;
    }

    // static initialization

    public boolean isStatic()
    {
        return isStatic;
    }

    /**
     * Marks this node and everything below it (children, named-attribute sub-trees and an
     * expression's initializer statement) static.
     */
    public void markStatic()
    {
        isStatic = true;
        if (children != null) {
            for (Node c : children) {
                if (c != null)
                    c.markStatic();
            }
        }
        if (this instanceof ExprNode && ((ExprNode) this).getExprInitializer() != null)
            ((ExprNode) this).getExprInitializer().markStatic();
        Enumeration e = getAttrNames();
        while (e.hasMoreElements()) {
            Node v = getNamedAttribute(e.nextElement().toString());
            // An attribute that refers to the node itself is skipped, as it would recurse without
            // end; a sub-tree that is both a child and an attribute is simply marked twice.
            if (v != null && v != this)
                v.markStatic();
        }
    }

    // cfquery single quote escaping

    public void setEscapeSingleQuotes(boolean escape)
    {
        escapeSingleQuotes = escape;
    }

    /**
     * True when the node is inside a tag that escapes single quotes in its output (cfquery),
     * unless an enclosing PreserveSingleQuotes call keeps them.
     */
    public boolean isEscapeSingleQuotes()
    {
        // The nearest ancestor decides: an expression inside PreserveSingleQuotes(x) in a cfquery
        // body meets the ASTfuncparams before the flagged tag and gets false; the flag is tested
        // before the name (in any letter case), so a node flagged itself gets true.
        for (Node n = this; n != null; n = n.parent) {
            if (n.escapeSingleQuotes) {
                return true;
            }
            if (n instanceof ASTfuncparams) {
                String name = ((ASTfuncparams) n).getFunctionName();
                if (name != null && name.equalsIgnoreCase("PreserveSingleQuotes")) {
                    return false;
                }
            }
        }
        return false;
    }

    // visitors

    /**
     * Lets the visitor see the sub-trees of this node; nodes of a kind the visitor handles
     * override this to call the matching visit method first.
     */
    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        walkChildren(visitor);
    }

    protected void walkChildren(JJTreeVisitor visitor) throws ParseException
    {
        // Because getAllChildren is used, attribute sub-trees, initializer statements and catch
        // and finally blocks are visited as well as the children.
        for (Node child : getAllChildren()) {
            child.accept(visitor);
        }
    }

    public String toString()
    {
        String name = getClass().getName();
        // The package is cut off; e.g. an ASTcftry whose start token image is cftry prints as
        // "ASTcftry cftry".
        name = name.substring(name.lastIndexOf('.') + 1);
        return (startToken == null || startToken.image == null) ? name : name + " " + startToken.image;
    }
}
