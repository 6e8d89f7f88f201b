package coldfusion.tagext.security.passkey;

import coldfusion.runtime.ApplicationException;

/**
 * Keeps its own errorMessage and rootCause fields alongside the superclass state. A null cause
 * leaves both fields as empty strings.
 */
public class PasskeyException extends ApplicationException {

    private static final long serialVersionUID = 1L;
    /**
     * The error message.
     */
    public String errorMessage;
    /**
     * The root cause message.
     */
    public String rootCause;

    /**
     * Creates a new PasskeyException.
     *
     * @param message the error message
     */
    public PasskeyException(String message) {
        this.errorMessage = message;
        this.rootCause = "";
    }

    /**
     * Creates a new PasskeyException with a cause.
     *
     * @param message the error message
     * @param cause the root cause
     */
    public PasskeyException(String message, Throwable cause) {
        super(cause);
        this.errorMessage = message;
        this.rootCause = (cause != null) ? cause.getMessage() : "";
    }

    /**
     * Creates a new PasskeyException from a cause.
     *
     * @param cause the root cause
     */
    public PasskeyException(Throwable cause) {
        super(cause);
        // With only a cause, both fields hold the same cause message.
        this.errorMessage = (cause != null) ? cause.getMessage() : "";
        this.rootCause = (cause != null) ? cause.getMessage() : "";
    }

}
