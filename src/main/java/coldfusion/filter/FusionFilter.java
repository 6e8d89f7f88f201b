/*
 * Filters form a singly linked chain through next, fixed at construction; each invoke does its own
 * step and can pass the context on.
 */
package coldfusion.filter;

/**
 * One step of the chain that a request, or a call into a component, runs through: each filter does
 * its part around handing the context on to the next one.
 */
public abstract class FusionFilter
{
    public FusionFilter next;

    protected FusionFilter(FusionFilter next)
    {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
