/*
 * Holds what the file functions and streams share: the default text charset and three exception
 * types. Two of the exceptions record the offending path in a public field.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * What the file functions and file streams share: the charset text files are read and written in
 * when none is given, and their file errors.
 */
public final class FileUtils
{
    /**
     * Used whenever a file function or stream is given no charset.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Private, so the class is never instantiated and only its static members are used.
     */
    private FileUtils() {
    }

    /**
     * The file or folder {path} does not exist.
     */
    public static class FileNotFoundException extends ApplicationException
    {
        /**
         * The path as it was given to the failing operation.
         */
        public String path;

        public FileNotFoundException(String path) {
            this.path = path;
        }
    }

    /**
     * The file {path} can't be used for this operation. It is a folder, or its permissions don't
     * allow the access asked for.
     */
    public static class InvalidFileException extends ApplicationException
    {
        /**
         * The same field as FileNotFoundException, for a path that exists but can't serve the
         * operation.
         */
        public String path;

        public InvalidFileException(String path) {
            this.path = path;
        }
    }

    /**
     * The end of the file has been reached. Use isEndOfFile to test for it before reading.
     */
    public static class EndOfFileException extends ApplicationException
    {
    }
}
