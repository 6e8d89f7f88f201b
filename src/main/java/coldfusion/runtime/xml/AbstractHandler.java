/*
 * Base for the XML handlers, giving them the registry for nested values, the server log and a way
 * to advance the reader.
 */
package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

/**
 * The base of the XML handlers: the registry they hand nested values to, and the log they report
 * to.
 */
public abstract class AbstractHandler implements Handler
{
    protected static final Logger logger = CFLogs.SERVER_LOG;

    protected final Registry registry;

    protected AbstractHandler(Registry handlerRegistry) {
        this.registry = handlerRegistry;
    }

    /** Moves the reader past the nodes that make up consumed, the text just read from it. */
    protected void updateReaderPos(XMLReader xmlReader, String consumed) {
        // Skips by the text itself, so callers must pass exactly what they read at the reader's
        // current node.
        xmlReader.skip(consumed);
    }
}
