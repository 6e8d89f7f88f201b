/*
 * Hands the page path, metadata and component lookups to the page it stands for, and falls back to
 * its own when that page is null.
 */
package coldfusion.runtime;

/**
 * A component page standing in for another page, whose functions it runs in a page context of
 * its own; getActualpage gives the page it stands for.
 */
public class CFDummyComponent extends CFComponent
{
    private final CfJspPage actualPage;

    public CFDummyComponent(CfJspPage actualPage)
    {
        this.actualPage = actualPage;
        // Also stored in the inherited parentPage field, so code that follows parentPage reaches
        // the same page.
        this.parentPage = actualPage;
    }

    public CfJspPage getActualpage()
    {
        return actualPage;
    }

    public String getPagePath()
    {
        return actualPage != null ? actualPage.getPagePath() : super.getPagePath();
    }

    public Object getMetadata()
    {
        return actualPage != null ? actualPage.getMetadata() : null;
    }

    TemplateProxy thisComponent()
    {
        return actualPage != null ? actualPage.thisComponent() : proxy;
    }
}
