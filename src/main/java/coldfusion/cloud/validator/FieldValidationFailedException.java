/*
 * The application error thrown when a configuration value fails a check. It carries the localized
 * reason in a public field and, with the second constructor, the exception that caused the
 * failure.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.ApplicationException;

/**
 * {reason}
 */
public class FieldValidationFailedException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /** The localized reason, naming the field and the rejected value, that the validator built. */
    public String reason;

    public FieldValidationFailedException(String reason) {
        this.reason = reason;
    }

    /**
     * Keeps the underlying failure as the cause alongside the reason.
     */
    public FieldValidationFailedException(String reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }
}
