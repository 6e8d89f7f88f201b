package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Path Validator
 *
 */
public abstract class AbstractCfPathValidator {

    /**
     * path to pathfilter.json
     */
    public static final String PATH_FILTER_FILE = CFService.getLibPath() + java.io.File.separator + "pathfilter.json";

    public enum Status {UNDECIDED, ALLOWED, REJECTED}

    /**
     * Characters escaped with a backslash when a glob becomes a regex. '*' is absent because
     * matchesFilter handles it as a glob token first.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\.^$[](){}+|";

    /**
     * Regex pattern for detecting null bytes.
     */
    protected static final Pattern NULL_BYTE_PATTERN = Pattern.compile("\\x00");

    /**
     * Regex pattern for detecting directory traversal sequences of form `..`.
     */
    protected static final Pattern TRAVERSAL_PATTERN =
            Pattern.compile("(^|[\\\\/])\\.\\.($|[\\\\/])");


    protected ObjectMapper jsonMapper = new ObjectMapper();

    public abstract boolean validatePath(String path, boolean logOnFailure);

    /**
     * Helper method to generate the predicate function from a set of rules.
     *
     * @param filterString A string containing a set of path filter rules separated by a semicolon.
     * @return A list of functions which can be used to perform path filtering in the future.
     */
    public List<Function<String, Status>> createFilters(String filterString) {
        final List<Function<String, Status>> filters = new ArrayList<>();

        // filterString must be non-null. Empty pieces from ";;" or a trailing ';' are skipped.
        final String[] filterArray = filterString.split(";");

        for (String filter : filterArray) {
            filter = filter.trim();
            if (filter.isEmpty()) continue;

            // A leading '!' marks a rejecting rule and is removed before normalization.
            final boolean isBlacklist = filter.startsWith("!");
            final String filterPath = isBlacklist ? filter.substring(1) : filter;

            // Normalize the filter path to match the input path format
            final String normalizedFilterPath = normalizeFilterPath(filterPath);

            // Add both Linux and Windows filter based on the original filter path
            final String linuxPath = normalizedFilterPath.replaceAll("\\\\", "\\/");
            final String windowsPath = normalizedFilterPath.replaceAll("\\/", "\\\\");

            if (isBlacklist) {
                filters.add(path -> matchesFilter(path, linuxPath) ? Status.REJECTED : Status.UNDECIDED);
                filters.add(path -> matchesFilter(path, windowsPath) ? Status.REJECTED : Status.UNDECIDED);
            } else {
                filters.add(path -> matchesFilter(path, linuxPath) ? Status.ALLOWED : Status.UNDECIDED);
                filters.add(path -> matchesFilter(path, windowsPath) ? Status.ALLOWED : Status.UNDECIDED);
            }
        }
        return filters;
    }

    /**
     * Normalizes filter paths for cross-platform compatibility using Java's NIO Path API.
     * Handles UNC paths (\\server\share\**) by preserving the leading double backslashes.
     */
    protected String normalizeFilterPath(String filterPath) {
        // Temporarily replace glob patterns with placeholders
        String placeholder = "__DOUBLE_STAR__";
        String singlePlaceholder = "__SINGLE_STAR__";

        // Stars are hidden behind placeholders because Paths.get rejects '*' on Windows. "**" must
        // be replaced before "*", or it would become two single-star placeholders.
        String pathToNormalize = filterPath.replace("**", placeholder)
                .replace("*", singlePlaceholder);

        try {
            // Check if this is a UNC path (starts with \\)
            boolean isUncPath = pathToNormalize.startsWith("\\\\");

            // Check if this is a Windows path (contains backslashes or Windows drive letters)
            boolean isWindowsPath = pathToNormalize.contains("\\") ||
                    pathToNormalize.matches("^[A-Za-z]:");

            // UNC rules bypass Path normalization; only the star placeholders are restored.
            if (isUncPath) {
                // For UNC paths, preserve the \\ prefix and just replace glob patterns
                String result = pathToNormalize
                        .replace(placeholder, "**")
                        .replace(singlePlaceholder, "*");
                return result;
            } else if (isWindowsPath) {
                // Normalize Windows paths: Convert to Unix-style for Path operations
                String unixStylePath = pathToNormalize.replace("\\", "/");
                // Windows rules are normalized in forward-slash form and turned back, e.g.
                // C:\app\..\web\** becomes C:\web\**.
                Path normalized = Paths.get(unixStylePath).normalize();
                // Convert back to Windows style
                String normalizedStr = normalized.toString().replace("/", "\\");

                // Restore glob patterns
                normalizedStr = normalizedStr
                        .replace(placeholder, "**")
                        .replace(singlePlaceholder, "*");
                return normalizedStr;
            } else {
                // Linux/Unix paths: Use Java's Path API for full normalization
                Path normalized = Paths.get(pathToNormalize).normalize();
                String normalizedStr = normalized.toString();

                // Restore glob patterns
                normalizedStr = normalizedStr
                        .replace(placeholder, "**")
                        .replace(singlePlaceholder, "*");
                return normalizedStr;
            }
        } catch (Exception e) {
            // If normalization fails for any reason, fallback to original path
            CFLogs.SERVER_LOG.warn("Could not normalize filter path '" + filterPath + "': " + e.getMessage());
            // On failure the rule is used exactly as written, stars and any ".." included.
            return filterPath;
        }
    }

    public boolean matchesFilter(String path, String filterPath) {
        Path normalizedPath = Paths.get(path).normalize();
        StringBuilder regex = new StringBuilder(filterPath.length() * 2);
        regex.append("^");
        char[] chars = filterPath.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '*' && i + 1 < chars.length && chars[i + 1] == '*') {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/\\\\]+");
            } else if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }

        regex.append("$");
        return normalizedPath.toString().matches(regex.toString());
    }

    /**
     * Validates a path against a list of filters to determine if the path is allowed or rejected.
     *
     * @param filePath The path to check.
     * @param filters  List of filters created by `createFilters`. The filters are checked in the order they were provided.
     * @return Status - Allowed, Rejected or Undecided.
     * Returns first non-undecided status found.
     * If none of the filters match, return `rejected` status which is typically the least privileged action.
     */
    public Status checkInput(final String filePath, final List<Function<String, Status>> filters) {
        final Optional<Status> statusOfFilter = filters.stream()
                .map(filter -> filter.apply(filePath))
                .filter(status -> !Status.UNDECIDED.equals(status))
                .findFirst();
        // An empty filter list, or one where every filter is undecided, gives REJECTED.
        return statusOfFilter.orElse(Status.REJECTED);
    }

    /**
     * Loads path patterns for a given dot-notation key from <cf-install-dir>/lib/pathfilter.json.
     *
     * @param key dot-separated JSON path
     * @return ';'-joined "path;!exclusion;..." string (same shape as the internal defaults)
     */
    public String loadPathFilter(final String key) {
        File file = new File(PATH_FILTER_FILE);
        if (!file.exists() || file.isDirectory()) {
            // File not found - using hardcoded defaults
            return this.getDefaultAllowedPaths();
        }

        // Defaults come before the file's rules, so they take precedence in checkInput. The two
        // strings are joined with nothing in between. A non-empty default must therefore end with
        // ';' to keep its last rule apart from the first file rule.
        String pathsFromFile = parseFilterFile(file, key);
        if (pathsFromFile.isEmpty()) {
            logNoPathsWarning(key);
            return this.getDefaultAllowedPaths();
        }
        // Combine user-exposed paths with internal defaults
        return this.getDefaultAllowedPaths() + pathsFromFile;
    }

    /**
     * Default hardcoded fallback paths. Subclasses override to provide
     * context-specific defaults.
     */
    public String getDefaultAllowedPaths() {
        return "";
    }

    protected String parseFilterFile(final File file, final String key) {
        try {
            JsonNode rootNode = jsonMapper.readTree(file);
            for (final String part : key.split("\\.")) {
                if (rootNode == null) {
                    break;
                }
                rootNode = rootNode.get(part);
            }
            String pathsFromJson = rootNode != null ? rootNode.asText("") : "";
            // Remove ALL whitespace (spaces, newlines, tabs) to prevent validation failures
            // and allow multi-line formatting in JSON for readability.
            return pathsFromJson.replaceAll("\\s+", "").trim();
        } catch (IOException e) {
            logParseError(e);
        }
        return "";
    }

    protected void logNoPathsWarning(final String key) {
        CFLogs.SERVER_LOG.warn("No paths found for key '" + key + "' in pathfilter.json");
    }

    protected void logParseError(final IOException e) {
        CFLogs.SERVER_LOG.error("Error reading path filter JSON file: " + e.getMessage());
    }

    /**
     * Runs input sanitization checks on a path before filter list evaluation.
     * Returns false (and optionally logs) if the path is invalid or unsafe.
     */
    protected boolean passesSanitizationChecks(final String path, final boolean logOnFailure) {
        // Check for null bytes (used in some injection/exploit attempts)
        if (NULL_BYTE_PATTERN.matcher(path).find()) {
            logWarn(logOnFailure, "Document path validation failed: null byte detected in path");
            return false;
        }

        // Null bytes are checked on the raw path, traversal after NFKC. NFKC folds compatibility
        // forms such as the fullwidth full stop U+FF0E to '.', so "．．/" is caught. The pattern
        // matches ".." only as a whole segment: "a/../b" and "..\x" are caught, "a..b" and "..."
        // are not.
        final String normalized = Normalizer.normalize(path, Normalizer.Form.NFKC);

        // Check for directory traversal sequences
        if (TRAVERSAL_PATTERN.matcher(normalized).find()) {
            logWarn(logOnFailure,
                    "Document path validation failed: directory traversal detected in path: " + path);
            return false;
        }
        
        // Encoded traversal protects against URL-encoded attacks like %2e%2e
        if (containsEncodedTraversal(normalized)) {
            logWarn(logOnFailure,
                    "Document path validation failed: encoded directory traversal detected in path: " + path);
            return false;
        }

        return true;
    }

    /**
     * Encoded traversal protects against URL-encoded traversal sequences such as
     * `%2e%2e%2f`.
     * @param path Path to sanitize
     * @return true iff directory traversal is detected in encoded form.
     */
    private static boolean containsEncodedTraversal(final String path) {
        // One URL-decoding pass, e.g. %2e%2e%2f decodes to ../ and is reported. A malformed escape
        // such as a lone '%' makes decode throw, which counts as no traversal.
        try {
            final String decoded = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
            if (decoded.equals(path)) {
                return false; // Optimization: if decoding didn't change anything, we already checked the raw path.
            }
            return TRAVERSAL_PATTERN.matcher(decoded).find();
        } catch (final Exception ignored) {
            return false;
        }
    }

    /** Logs a warning message, silently ignoring any failure. */
    protected void logWarn(final boolean shouldLog, final String message) {
        // Logging failures are swallowed, so a logging exception never replaces a validation
        // result.
        if (!shouldLog) return;
        try {
            CFLogs.SERVER_LOG.warn(message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called after filter evaluation completes. Logs an info message when a path
     * is rejected and {@code logOnFailure} is true, including where and how to
     * add the path to pathfilter.json. Subclasses can override to customise the message.
     */
    protected void onValidationComplete(final Status status, final String filePath,
                                        final String key, final boolean logOnFailure) {
        // Only rejections are reported, and only when the caller asked for logging.
        if (status == Status.REJECTED && logOnFailure) {
            CFLogs.SERVER_LOG.info("Path '" + filePath + "' is not in the allowed list for key '" + key
                    + "' in pathfilter.json. Add this path to <ColdFusion-install>/lib/pathfilter.json to allow access.");
        }
    }

}
