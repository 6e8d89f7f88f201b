package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * A local scope that many threads may read and write at once (the settings of an application,
 * taken from the this scope of its Application.cfc): each operation holds the scope's lock, so a
 * read never sees half of a write.
 */
public class SynchronizedLocalScope extends LocalScope
{
    private static final long serialVersionUID = 1L;

    /**
     * @param source the scope whose defined variables the new scope starts with
     * @param copyValues whether to take source's variables (false: start empty)
     */
    public SynchronizedLocalScope(LocalScope source, boolean copyValues)
    {
        if (copyValues && source != null) {
            for (Iterator it = source.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                bindName(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    protected synchronized Object resolveName(String name)
    {
        return super.resolveName(name);
    }

    protected synchronized boolean containsName(String name)
    {
        return super.containsName(name);
    }

    protected synchronized void bindName(String name, Object value)
    {
        super.bindName(name, value);
    }

    protected synchronized void unbindName(String name)
    {
        super.unbindName(name);
    }

    protected synchronized Iterator getNames()
    {
        return super.getNames();
    }
}
