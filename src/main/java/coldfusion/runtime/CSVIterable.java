package coldfusion.runtime;

/**
 * Iterable CSV source that holds resources which must be closed.
 */
public interface CSVIterable<T> extends CFIterable<T>, AutoCloseable {

    /**
     * Releases and closes all resources opened during iteration
     */
    @Override
    void close() throws Exception;
}
