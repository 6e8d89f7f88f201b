/*
 * Exception raised when a file's content is refused; it carries the file name and the reason as
 * public fields that both constructors fill.
 */
package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/**
 * The content of the file {file} was refused: {detail}
 */
public class ContentTypeValidationException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * Public and not final, so these fields can be read or reassigned directly after construction.
     */
    public String file;
    public String detail;

    /**
     * Creates a new {@code ContentTypeValidationException}.
     *
     * @param file   the path or name of the file whose content type was rejected
     * @param detail a description of the rejection reason
     */
    public ContentTypeValidationException(String file, String detail) {
        this.file = file;
        this.detail = detail;
    }

    /**
     * Creates a new {@code ContentTypeValidationException} with an underlying cause.
     *
     * @param file   the path or name of the file whose content type was rejected
     * @param detail a description of the rejection reason
     * @param cause  the underlying exception
     */
    public ContentTypeValidationException(String file, String detail, Throwable cause) {
        // The cause goes to ApplicationException, while the two-argument constructor relies on the
        // implicit no-argument super constructor.
        super(cause);
        this.file = file;
        this.detail = detail;
    }
}
