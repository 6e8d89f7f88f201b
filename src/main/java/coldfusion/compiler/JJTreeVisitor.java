/*
 * Gives every visitable node kind an empty visit method, so a subclass overrides only the kinds it
 * checks and inherits no-ops for the rest. Each method may throw ParseException, which lets an
 * override report a located error.
 */
package coldfusion.compiler;

/**
 * A visitor of the syntax tree. Node.accept walks the whole tree and calls the visit method that
 * matches each node of these kinds; subclasses (validators, analyzers) override the ones they
 * need. This base visitor checks nothing, so walking a tree with it only proves that every node
 * can be visited.
 */
public class JJTreeVisitor
{
    public JJTreeVisitor()
    {
    }

    public void visit(TagNode node) throws ParseException
    {
        // no tag check at this level
    }

    public void visit(ASTruntimeCall node) throws ParseException
    {
        // no call check at this level
    }

    public void visit(ASTcfscriptStatement node) throws ParseException
    {
        // no statement check at this level
    }

    public void visit(ASTsimpleVariableReference node) throws ParseException
    {
        // no variable check at this level
    }

    public void visit(ASTfuncparams node) throws ParseException
    {
        // no argument check at this level
    }

    /**
     * Plain text between tags reaches the visitor as well, so an override can check page content,
     * not only tags and expressions.
     */
    public void visit(ASTpcdata node) throws ParseException
    {
        // no text check at this level
    }
}
