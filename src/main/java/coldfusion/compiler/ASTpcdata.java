/*
 * Holds literal template text between tags and decides, from the enclosing tags, whether that text
 * can be dropped. append accumulates text and cuts it into fixed-size chunks, and the whitespace
 * tests check every chunk. getWhitespaceManagementSetting reads the nearest cfprocessingdirective
 * that sets SUPPRESSWHITESPACE, and its result is the argument checkForSilentTag expects.
 * Java-function bodies reuse the node, with isJavaCode and javaArgs set.
 */
package coldfusion.compiler;

import java.util.List;
import java.util.Vector;

/**
 * Template text written to the output as it is. Text longer than one class-file constant is kept
 * in overflowData chunks (written first) with the rest in buffer. Inside a cffunction of type
 * java the text is Java code instead.
 */
public class ASTpcdata extends StatementNode
{
    /** Longest text kept in one chunk; a class-file string constant holds at most 64K bytes. */
    static final int CHUNK = 16000;

    /**
     * Text not yet moved to overflowData; after each append it holds at most CHUNK characters.
     */
    public StringBuffer buffer;

    /**
     * Full CHUNK-sized pieces in text order, created on the first overflow; null while all the
     * text fits in buffer.
     */
    Vector<StringBuffer> overflowData;

    /** True for the body of a cffunction of type java. */
    boolean isJavaCode;

    /** Type and name of each argument of the java function, in pairs. */
    List<String> javaArgs;

    ASTpcdata(int id)
    {
        super(id);
    }

    /**
     * Appends text, moving full chunks to overflowData.
     */
    void append(String text)
    {
        if (buffer == null)
            buffer = new StringBuffer();
        buffer.append(text);
        // A loop rather than a single check, because one append can add several chunks' worth:
        // 40000 characters give two 16000-character chunks and leave 8000 in buffer.
        while (buffer.length() > CHUNK) {
            if (overflowData == null)
                overflowData = new Vector<StringBuffer>();
            overflowData.add(new StringBuffer(buffer.substring(0, CHUNK)));
            buffer.delete(0, CHUNK);
        }
    }

    /**
     * True for text made only of spaces, tabs and line breaks (empty text included).
     */
    static boolean isWhitespace(String text)
    {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f')
                return false;
        }
        return true;
    }

    private boolean isWhitespaceOnly()
    {
        if (buffer != null && !isWhitespace(buffer.toString()))
            return false;
        if (overflowData != null) {
            for (StringBuffer sb : overflowData) {
                if (!isWhitespace(sb.toString()))
                    return false;
            }
        }
        return true;
    }

    /**
     * 1 when an enclosing cfprocessingdirective asks to suppress whitespace, 0 when one asks to
     * keep it or there is none.
     */
    int getWhitespaceManagementSetting()
    {
        // Walks outward from the text. The nearest directive that has the attribute decides, and
        // directives without it are passed over.
        for (Node p = jjtGetParent(); p != null; p = p.jjtGetParent()) {
            if (p instanceof TagNode && "cfprocessingdirective".equalsIgnoreCase(((TagNode) p).getTagName())) {
                ExprNode suppress = ((TagNode) p).getAttrNode("SUPPRESSWHITESPACE");
                if (suppress != null) {
                    // A value that is not a compile-time constant cannot be evaluated here, so
                    // whitespace is kept.
                    try {
                        String value = EvaluateEngine._String(suppress).trim();
                        return ("yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) ? 1 : 0;
                    } catch (RuntimeException notConstant) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 2 when the text can be dropped: whitespace-only text where whitespace is suppressed, inside
     * a cfsilent tag, or in the body of a component outside its functions. 1 for other text inside
     * cfsilent (its output is discarded at run time), 0 otherwise.
     */
    int checkForSilentTag(int whitespaceSetting)
    {
        boolean whitespace = isWhitespaceOnly();
        // Whitespace under a suppressing directive is dropped wherever it sits, before any parent
        // is examined.
        if (whitespace && whitespaceSetting == 1)
            return 2;
        boolean inFunction = false;
        // inFunction is set as the walk passes a function, so when the root is reached it tells
        // whether the text lay in a function body. A cfsilent decides as soon as it is met, at any
        // depth.
        for (Node p = jjtGetParent(); p != null; p = p.jjtGetParent()) {
            if (p instanceof ASTfunctionDefinition)
                inFunction = true;
            if (p instanceof TagNode && "cfsilent".equalsIgnoreCase(((TagNode) p).getTagName()))
                return whitespace ? 2 : 1;
            // Whitespace directly in a component body, outside every function, is dropped.
            if (p instanceof ASTstart && whitespace && !inFunction && ((ASTstart) p).isComponent())
                return 2;
        }
        return 0;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit(this);
    }
}
