/*
 * Checks that a field value is a URL with an allowed scheme and a host; null and blank strings
 * pass. The text is trimmed and parsed with java.net.URI. The scheme is then required, lowercased
 * and looked up in allowedProtocols, and finally a host is required. Each failure logs a detailed
 * error including the URL, then throws a shorter message naming only the field. http is logged as
 * a warning but still allowed when listed.
 */
package coldfusion.cloud.validator;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Set;

public class UrlValidator implements Validator {

    private final String fieldName;
    /**
     * Entries must be lowercase to match, since the scheme is lowercased before lookup.
     */
    private final Set<String> allowedProtocols;

    public UrlValidator(String fieldName, Set<String> allowedProtocols) {
        this.fieldName = fieldName;
        this.allowedProtocols = allowedProtocols;
    }

    @Override
    public boolean validate(Object obj) {
        // Check if object is null or blank String
        if (Objects.isNull(obj) || (obj instanceof String && ((String) obj).trim().length() == 0)) {
            return true;
        }

        // Cast object to String; a value that has no text (a list, a struct) holds no URL
        String url;
        try {
            url = Cast._String(obj).trim();
        } catch (coldfusion.runtime.CfJspPage.ComplexObjectException e) {
            throw new FieldValidationFailedException(RB.getString(UrlValidator.class, "INVALID_URL_FORMAT", fieldName), e);
        }

        // Check valid url format
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            CFLogs.APPLICATION_LOG.error(RB.getString(UrlValidator.class, "INVALID_URL_FORMAT_LOG", fieldName, url), e);
            throw new FieldValidationFailedException(RB.getString(UrlValidator.class, "INVALID_URL_FORMAT", fieldName), e);
        }

        // Check url has protocol
        String protocol = uri.getScheme();
        if (protocol == null || protocol.trim().isEmpty()) {
            CFLogs.APPLICATION_LOG.error(RB.getString(UrlValidator.class, "MISSING_URL_PROTOCOL_LOG", fieldName, url));
            throw new FieldValidationFailedException(RB.getString(UrlValidator.class, "MISSING_URL_PROTOCOL", fieldName));
        }

        // Normalize protocol and log warning for insecure http usage
        protocol = protocol.toLowerCase();
        // The warning comes before the allow check, so an http URL is logged even when it is then
        // rejected.
        if (protocol.equals("http")) {
            CFLogs.APPLICATION_LOG.warn(RB.getString(UrlValidator.class, "INSECURE_URL_PROTOCOL_LOG", fieldName, url));
        }

        // Check protocol is allowed
        if (!allowedProtocols.contains(protocol)) {
            CFLogs.APPLICATION_LOG.error(RB.getString(UrlValidator.class, "INVALID_URL_PROTOCOL_LOG", fieldName, url, protocol, String.join(", ", allowedProtocols)));
            throw new FieldValidationFailedException(RB.getString(UrlValidator.class, "INVALID_URL_PROTOCOL", fieldName, protocol, String.join(", ", allowedProtocols)));
        }

        // Check url has host
        String host = uri.getHost();
        // A URI such as "mailto:a@b" or "file:/tmp/x" has no host and fails here even if its
        // scheme is allowed.
        if (host == null || host.trim().isEmpty()) {
            CFLogs.APPLICATION_LOG.error(RB.getString(UrlValidator.class, "MISSING_URL_HOST_LOG", fieldName, url));
            throw new FieldValidationFailedException(RB.getString(UrlValidator.class, "MISSING_URL_HOST", fieldName));
        }

        return true;
    }

}
