package coldfusion.nosql.mongo;

import coldfusion.nosql.NoSQLFactory;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.server.CFService;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the MongoDB module's factory: a MongoDB server can't be had here, so the handles
 * it makes are MongoDBServiceHandle, a small store that keeps a data source's databases and
 * collections as folders and files. A data source's folder is its setting "folder", or
 * lib/nosql/NAME under the server root.
 */
public class MongoDBFactory implements NoSQLFactory
{
    public static final String DB_TYPE = "MONGO_DB";

    public String getDBType()
    {
        return DB_TYPE;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public NoSQLServiceHandle createServiceHandle(String dsName, Map<?, ?> settings)
    {
        Object folder = settings.get("folder");
        File dir = folder != null && !folder.toString().isEmpty() ? new File(folder.toString())
                : new File(CFService.getFile("nosql"), dsName);
        return new MongoDBServiceHandle(dir);
    }
}
