/*
 * Identifies one client's stored variables by CFID, application name and CFTOKEN, compared without
 * regard to case so that it can key hash maps.
 */
package coldfusion.runtime;

import java.io.Serializable;

/**
 * What a browser's client variables are stored under: its CFID and CFTOKEN within an
 * application. Keys match without regard to case.
 */
public class ClientScopeKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String mCFID;
    public final String mApplicationName;
    public final String mCFToken;

    public ClientScopeKey(String cfid, String applicationName, String cftoken)
    {
        this.mCFID = cfid;
        this.mApplicationName = applicationName;
        this.mCFToken = cftoken;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ClientScopeKey)) {
            return false;
        }
        ClientScopeKey k = (ClientScopeKey) o;
        // String.valueOf turns a null field into the text null, so two keys with the same field
        // null are equal.
        return String.valueOf(mCFID).equalsIgnoreCase(String.valueOf(k.mCFID))
                && String.valueOf(mApplicationName).equalsIgnoreCase(String.valueOf(k.mApplicationName))
                && String.valueOf(mCFToken).equalsIgnoreCase(String.valueOf(k.mCFToken));
    }

    public int hashCode()
    {
        // Upper-cases the app:cfid:cftoken text so that keys differing only in case, and therefore
        // equal, hash alike.
        return toString().toUpperCase().hashCode();
    }

    public String toString()
    {
        return mApplicationName + ":" + mCFID + ":" + mCFToken;
    }
}
