/*
 * Answers remote queries about NoSQL datasources: doInit fetches the NoSQL service into a field
 * shared by every handler, then registers three processors that processCmd chooses by the
 * upper-cased text in slot 1. The handlers list datasource names with their service type, the
 * database names of one datasource, or the collection names of one database, sending each value as
 * a double-quoted metadata entry. The datasource name is read from slot 0 up to the first
 * semicolon, and a given user must hold it in their authorized-datasource map or nothing is
 * returned. doInit must run before any command, since the handlers rely on _noSQLService.
 */
package coldfusion.rds;

import coldfusion.log.CFLogs;
import coldfusion.nosql.NoSQLDatabase;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.runtime.Array;
import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.NoSQLService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NoSqlFuncsServlet extends RdsCmdProcessorCompositeServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Set in doInit; stays null until then.
     */
    NoSQLService _noSQLService;
    @Override
    public void doInit() throws ServletException {
        _noSQLService = ServiceFactory.getNoSQLService();
        addCmdProcessor("NOSQLDSNINFO", new NoSqlDsnInfoOperator());
        addCmdProcessor("NOSQLDATABASEINFO", new NoSqlDatabaseInfoOperator());
        addCmdProcessor("NOSQLCOLLECTIONINFO", new NoSqlCollectionInfoOperator());
    }

    @Override
    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws ServletException, IOException {
        // A null slot becomes "NULL" and falls through to the unsupported-operation error; the
        // text is HTML-encoded because it comes from the request.
        String operation = String.valueOf(request.getMetaString(1)).toUpperCase();
        RdsCmdProcessor rcp = getCmdProcessor(operation);
        if (rcp == null) {
            response.setError(RB.getString(this, "NoSqlFuncsServlet.UnsupportedOperation", "" + ESAPIUtils.encodeForHTML(operation, false)));
            return;
        }
        rcp.processCmd(request, response, user);
    }

    /**
     * Enumerates the datasource names for which a service handle of the given type could be
     * obtained, taken once when the enumeration is built.
     */
    Enumeration getNoSqlDataSourceNames(String serviceType) throws ServletException {
        return new NoSqlDsnEnumeration(serviceType);
    }

    String getDatasourceName(final RdsRequest request) {
        String dsName = request.getMetaString(0);
        // Keeps only the text before the first semicolon, e.g. "ds1;x=y" gives "ds1"; text without
        // one is used whole, and a null slot throws, which both callers wrap in a
        // ServletException.
        int index = dsName.indexOf(";");
        if (index != -1) {
            dsName = dsName.substring(0, index);
        }
        return dsName;
    }

    /**
     * Inner quotes are not escaped, so a name ab is sent as "ab" whatever characters it holds.
     */
    String quote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * A null user is unrestricted, while a user whose datasource map is null is denied every
     * datasource.
     */
    private boolean isAuthorizedDatasource(AuthorizedUser user, String dsName) {
        if (user == null) {
            return true;
        }
        Map userDSNList = user.getAuthorizedDatasources();
        return userDSNList != null && userDSNList.containsKey(dsName);
    }

    class NoSqlDsnEnumeration implements Enumeration {

        Iterator it;

        /**
         * Any name for which getServiceHandle throws is logged and left out; later changes to the
         * service do not affect this snapshot.
         */
        NoSqlDsnEnumeration(String serviceType) {
            List<String> mongoDataSourceNames = new ArrayList<String>();
            List<String> allNames = _noSQLService.getNames();
            for (String name : allNames) {
                try {
                    _noSQLService.getServiceHandle(serviceType, name);
                    mongoDataSourceNames.add(name);
                } catch (Exception e) {
                    CFLogs.RDS_LOG.error("Error accessing NoSQL datasource '" + name + "': " + e.toString(), e);
                }
            }
            it = mongoDataSourceNames.iterator();
        }

        @Override
        public boolean hasMoreElements() {
            return it.hasNext();
        }

        @Override
        public Object nextElement() {
            // Past the end, the iterator throws NoSuchElementException.
            return it.next();
        }
    }

    /**
     * Sends one "name","type" entry per datasource, skipping those the user may not see; it reads
     * no request slots.
     */
    class NoSqlDsnInfoOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            List<String> allNames = _noSQLService.getNames();
            Map userDSNList = null;
            if (user != null) {
                userDSNList = user.getAuthorizedDatasources();
            }

            for (String name : allNames) {
                String serviceType = _noSQLService.getServiceType(name);
                // A null user sees every datasource, while a user with a null map sees none.
                if (user != null && (userDSNList == null || !userDSNList.containsKey(name))) {
                    continue;
                }
                response.addMetaData(quote(name) + "," +quote(serviceType));
            }
        }
    }

    class NoSqlDatabaseInfoOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            try {
                String dsName = getDatasourceName(request);
                // An unauthorized datasource yields an empty response with no error set.
                if (!isAuthorizedDatasource(user, dsName)) {
                    return;
                }
                String serviceType = _noSQLService.getServiceType(dsName);
                NoSQLServiceHandle serviceHandle = _noSQLService.getServiceHandle(serviceType, dsName);
                // Failures while listing are swallowed, so the client gets whatever entries were
                // added before the failure and no error; failures in finding the datasource or its
                // handle reach the outer catch instead.
                try {
                    Array databaseNames = serviceHandle.listDBNames();
                    for (Object databaseName : databaseNames) {
                        String arg = quote(databaseName.toString());
                        response.addMetaData(arg);
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }

    class NoSqlCollectionInfoOperator extends RdsCmdProcessor {
        @Override
        public void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user) throws IOException, ServletException {
            try {
                String dsName = getDatasourceName(request);
                if (!isAuthorizedDatasource(user, dsName)) {
                    return;
                }
                // The database name comes from slot 2.
                String dbName = request.getMetaString(2);
                String serviceType = _noSQLService.getServiceType(dsName);
                NoSQLServiceHandle serviceHandle = _noSQLService.getServiceHandle(serviceType, dsName);
                // As with databases, errors from db or getCollectionNames are swallowed, and a
                // null database or list simply produces no entries.
                try {
                    NoSQLDatabase database = serviceHandle.db(dbName);
                    if (database != null) {
                        List<String> collectionNames = database.getCollectionNames();
                        if (collectionNames != null) {
                            for (String collectionName : collectionNames) {
                                response.addMetaData(quote(collectionName));
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }
}
