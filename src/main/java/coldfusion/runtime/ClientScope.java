/*
 * Holds one client's variables in a hash table under its ClientScopeKey and tracks whether they
 * changed since they were loaded or last written. Every bind or unbind through the scope sets the
 * dirty flag, and markDirty sets it for changes made any other way. The storage code calls
 * markClean after writing. The URL-id and cookie-domain fields carry request details that the
 * write uses.
 */
package coldfusion.runtime;

import coldfusion.util.FastHashtable;

/**
 * The client scope: variables of one browser in one application that outlive its sessions. They
 * are stored by the client storage (a data source, the registry or cookies) under the client's
 * key; a scope that has changed is marked dirty so it is written back at the end of the request.
 */
public class ClientScope extends MapScope
{
    private static final long serialVersionUID = 1L;

    private final ClientScopeKey key;
    private boolean dirty;
    private boolean clientIdFromUrl;
    private String cookieDomain;

    public ClientScope(ClientScopeKey key)
    {
        super(new FastHashtable(true, 16));
        this.key = key;
    }

    public ClientScopeKey getKey()
    {
        return key;
    }

    /**
     * Sets a variable the way a page does, marking the scope dirty.
     */
    public void bind(String name, Object value)
    {
        // Goes through bindName instead of the map directly, so the dirty flag is set.
        bindName(name, value);
    }

    protected void bindName(String name, Object value)
    {
        super.bindName(name, value);
        // Set only after the store returns, so a bind that throws leaves the flag as it was.
        dirty = true;
    }

    protected void unbindName(String name)
    {
        super.unbindName(name);
        dirty = true;
    }

    public void markDirty()
    {
        dirty = true;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * After the scope was written to the client storage.
     */
    public void markClean()
    {
        dirty = false;
    }

    public void setIsClientIdFromUrl(boolean fromUrl)
    {
        this.clientIdFromUrl = fromUrl;
    }

    public boolean isClientIdFromUrl()
    {
        return clientIdFromUrl;
    }

    /**
     * The domain of the CFID and CFTOKEN cookies, so they are shared by the hosts of a domain.
     */
    public void setUseDomainCookies(String domain)
    {
        this.cookieDomain = domain;
    }

    public String getCookieDomain()
    {
        return cookieDomain;
    }
}
