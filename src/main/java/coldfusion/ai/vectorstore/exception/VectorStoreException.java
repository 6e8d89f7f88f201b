/*
 * Base application exception for vector store failures. The three-argument constructor sets the
 * inherited msg and detail fields directly, and the others leave them to the superclass.
 */
package coldfusion.ai.vectorstore.exception;

import coldfusion.runtime.ApplicationException;

/**
 * The vector store operation failed.
 */
public class VectorStoreException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public VectorStoreException() {
        super();
    }

    public VectorStoreException(Throwable cause) {
        super(cause);
    }

    public VectorStoreException(String message, String detail, Throwable cause) {
        super(cause);
        this.msg = message;
        this.detail = detail;
    }

}
