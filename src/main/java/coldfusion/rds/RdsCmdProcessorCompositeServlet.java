/*
 * Subclasses fill the processor map during initialization, and the shared processCmd sends each
 * request to one entry. The map is concurrent, so registration and lookups from request threads
 * may overlap without locking. Adding a processor under a name already used replaces the earlier
 * one.
 */
package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.util.RB;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An RDS handler made of several operations: doInit registers a processor under each operation
 * name, and a request's field 1 names the operation to run.
 */
public abstract class RdsCmdProcessorCompositeServlet extends RdsServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * ConcurrentHashMap rejects null keys and values, so addCmdProcessor with a null name or
     * processor throws NullPointerException.
     */
    private final Map<String, RdsCmdProcessor> processors = new ConcurrentHashMap<String, RdsCmdProcessor>();

    /** Registers the processor of an operation; names are matched as given (callers use upper case). */
    public void addCmdProcessor(String operation, RdsCmdProcessor processor)
    {
        processors.put(operation, processor);
    }

    /** The processor registered for the operation, or null. */
    public RdsCmdProcessor getCmdProcessor(String operation)
    {
        // The null check is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return operation == null ? null : processors.get(operation);
    }

    /**
     * Runs the processor of the operation named in field 1 (in any case); an operation with no
     * processor is answered with an RDS error.
     */
    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
            throws ServletException, IOException
    {
        String operation = request.getMetaString(1);
        // Locale.ROOT makes "tableinfo" match "TABLEINFO" under any default locale. A Turkish
        // locale would otherwise turn i into a dotted capital I.
        RdsCmdProcessor processor = operation == null ? null : getCmdProcessor(operation.toUpperCase(Locale.ROOT));
        if (processor == null) {
            // The operation name is HTML-encoded before it goes into the message. A missing field1
            // shows as "null".
            response.setError(RB.getString(RdsServlet.class, "UnsupportedOperation",
                    ESAPIUtils.encodeForHTML(String.valueOf(operation), false)));
            return;
        }
        processor.processCmd(request, response, user);
    }
}
