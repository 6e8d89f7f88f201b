/*
 * Defines how the runtime gets new client ids and tokens, checks client storage names, loads a
 * client scope and writes it back at the end of a request. The removableClientScopeKeys list is an
 * interface constant, so one LinkedList is shared by every implementation and every thread, and
 * code using it must lock on it.
 */
package coldfusion.runtime;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Client variables: hands out the client scope of a CFID/CFTOKEN pair from its store (cookies or a
 * datasource) and new client ids.
 */
public interface ClientScopeService
{
    /** Keys of client scopes that were moved to new ids and whose old store is to be removed. */
    List<ClientScopeKeyWrapper> removableClientScopeKeys = new LinkedList<>();

    int GetClientId(NeoPageContext pageContext);

    String GetCFTOKEN();

    String GetDefaultDSN();

    boolean IsValidDSN(String dsn);

    /**
     * The client scope stored under key; when newCfid and newCftoken are given the scope is moved
     * to that key.
     */
    ClientScope GetClientScope(NeoPageContext pageContext, ClientScopeKey key, Properties settings,
                               String newCfid, String newCftoken);

    /**
     * At the end of a request: writes the client scope back to its store (and removes the stores
     * of replaced keys whose time is up).
     */
    void UpdateClientScope(NeoPageContext pageContext, ClientScope scope);
}
