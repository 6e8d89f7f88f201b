/*
 * Builds the lookup from RDS command names to the servlet classes that handle them, so a
 * dispatcher can choose a handler class by the command string it receives.
 */
package coldfusion.rds;

import coldfusion.securityanalyzer.SecurityAnalyzerServlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the map of RDS command names to their handler servlet classes
 */
public class CFRDSServletInit {
    
    public static Map<String, Class> getServletCommandMap() {
        // A new HashMap is built on every call, so a caller that changes the returned map does not
        // affect later calls.
        Map<String, Class> result = new HashMap<String, Class>();
        // Both browse command names map to the same directory-listing servlet.
        result.put("BROWSEDIR_STUDIO", BrowseDirServlet.class);
        result.put("BROWSEDIR", BrowseDirServlet.class);
        result.put("FILEIO", FileServlet.class);
        result.put("DBFUNCS", DbFuncsServlet.class);
        result.put("NOSQLFUNCS", NoSqlFuncsServlet.class);
        result.put("IDE_DEFAULT", IdeDefaultServlet.class);
        result.put("ADMINAPI", AdminApiServlet.class);
        result.put("GRAPHING", GraphingServlet.class);
        result.put("DBGREQUEST", CFDebuggerServlet.class);
        result.put("SECURITYANALYZER", SecurityAnalyzerServlet.class);
        return result;
    }
    
}
