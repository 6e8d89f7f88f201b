/*
 * Carries what cfthrow or throw gives (type, message, detail, error code and extended info) as
 * public fields, with null inputs turned into defaults.
 */
package coldfusion.runtime;

/**
 * The page threw an error of type {type}. Its message and detail are the ones given to cfthrow
 * or throw, which getMessage and getDetail return as they are.
 */
public class CustomException extends NeoException
{
    public String type;
    public String message;
    public String errorCode;
    public String extendedInfo;

    public CustomException(String type, String message, String detail, String errorCode, String extendedInfo) {
        // A null or empty type becomes "Application", and the other null texts become empty
        // strings. The inherited msg field gets the same text as message.
        this.type = type == null || type.length() == 0 ? "Application" : type;
        this.message = message == null ? "" : message;
        this.detail = detail == null ? "" : detail;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.extendedInfo = extendedInfo == null ? "" : extendedInfo;
        this.msg = this.message;
    }

    public String getType() {
        return type;
    }
}
