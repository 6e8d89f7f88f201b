/*
 * Holds the name of the page function generated from the tag's body; release clears it so a reused
 * handler doesn't keep it.
 */
package coldfusion.tagext;

/**
 * A tag whose body the compiler turns into a function of the page (with one parameter,
 * attributes) instead of running it in place; the tag is handed the function's name and calls it
 * when and where it needs to (in another thread, for instance).
 */
public abstract class FunctionGeneratorTag extends GenericTag
{
    protected String functionName;

    public void setFunctionName(String name)
    {
        this.functionName = name;
    }

    public void release()
    {
        functionName = null;
        super.release();
    }
}
