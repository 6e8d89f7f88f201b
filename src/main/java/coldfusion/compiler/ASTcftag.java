/*
 * Parse-tree node for a library or custom tag. Setting the script call name also sets the
 * called-from-script flag, so the two stay consistent, and setting null clears the flag.
 */
package coldfusion.compiler;

/**
 * A tag of the tag library (or a cf_ custom tag, cfmodule, cfx_ tag) with its attributes and
 * body. Tags called from script (cfhttp(...), http ...;) remember the name they were called by.
 */
public class ASTcftag extends TagNode
{
    private String calledName;

    ASTcftag(int id)
    {
        super(id);
    }

    /**
     * The name the tag was called by in script, or null for a tag written as a tag.
     */
    public String getCalledName()
    {
        return calledName;
    }

    void setCalledName(String calledName)
    {
        this.calledName = calledName;
        setCalledFromScript(calledName != null);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit((TagNode) this);
        walkChildren(visitor);
    }
}
