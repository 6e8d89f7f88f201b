/*
 * A statement node (id 100) that stands for a call to a generated method; it names that method and
 * the parameter through which the enclosing tag is passed.
 */
package coldfusion.compiler;

/**
 * A run of statements moved into a method of its own (callSite), so that no generated method
 * grows past the class file limit. The method receives the enclosing tag as its parent variable.
 */
public class FactoredNodeAggregation extends StatementNode
{
    /** The name of the generated method. */
    String callSite;

    FactoredNodeAggregation(String callSite)
    {
        super(100);
        this.callSite = callSite;
    }

    /**
     * The name of the parameter that holds the enclosing tag inside the generated method.
     */
    String getParentVar()
    {
        // Every generated method uses the same parameter name for the tag.
        return "parent";
    }
}
