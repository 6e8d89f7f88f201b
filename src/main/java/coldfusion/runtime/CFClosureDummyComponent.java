/*
 * Gives a closure's page a page context of its own, built from the calling context before the
 * normal component setup runs.
 */
package coldfusion.runtime;

import jakarta.servlet.jsp.tagext.Tag;

/**
 * The page a closure runs on: it stands for the page that defined the closure and has its own
 * page context, which starts as a copy of the defining request's context and keeps the defining
 * variables scope.
 */
public class CFClosureDummyComponent extends CFDummyComponent
{
    public CFClosureDummyComponent(CfJspPage definingPage)
    {
        super(definingPage);
    }

    public void initialize(NeoPageContext pc, Tag parent)
    {
        NeoPageContext own = new NeoPageContext();
        // own is filled from pc and keeps pc's variables scope before super.initialize receives
        // it, so the page never runs on pc itself.
        own.initializeWith(this, pc, pc.getVariableScope());
        super.initialize(own, parent);
    }
}
