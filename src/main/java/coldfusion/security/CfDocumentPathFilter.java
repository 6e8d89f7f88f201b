/*
 * Decides whether a document path may be used by checking it against the allow-list stored under
 * the documentaccesspaths setting. validatePath rejects null or empty input, passes through any
 * URI whose scheme is not file, and turns file URIs into local paths. It then runs the base class
 * sanitization checks, resolves the path to an absolute real form and matches that form against
 * filters that getOrLoadFilters builds once per instance. The default allow-list depends on the
 * licence edition, which falls back to deny-all whenever the license service cannot be reached.
 * Callers get the shared instance through getFilterForValidation, which a test can replace with
 * setTestInstance.
 */
package coldfusion.security;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Filters document/attachment file paths against an allow-list loaded from
 * the {@code documentaccesspaths} setting.
 *
 * <p>Default: {@code !*} (deny all) on non-developer editions;
 * {@code /**} (allow all) on developer edition.
 *
 * <h3>Symbolic-link &amp; path normalisation</h3>
 * <ul>
 *   <li>{@link Path#normalize()} collapses {@code ..} traversals.</li>
 *   <li>{@link Path#toRealPath()} follows symbolic links when the path
 *       exists. Symbolic links are allowed, but the resolved real
 *       path must match an allowlist pattern. <b>Broken</b>
 *       (non-existing) symbolic links are rejected.</li>
 *   <li>If the file is deleted between this check and the actual I/O,
 *       the caller will get {@link java.io.IOException}, not a
 *       path-security violation.</li>
 * </ul>
 *
 * <h3>Trust boundary</h3>
 * <p><b>URI-scheme paths other than {@code file://} bypass the allowlist.</b>
 * {@code file://} URIs are converted to local paths and checked like them.
 */
public class CfDocumentPathFilter extends AbstractCfPathValidator {

    /**
     * Name of the setting read for the allow-list, and also the label passed to
     * onValidationComplete when a result is logged.
     */
    public static final String DOCUMENT_ACCESS_PATHS = "documentaccesspaths";

    // ── URI scheme detection ─────────────────────────────────────────────
    private static final Pattern URI_SCHEME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+\\-.]+://");

    // ── Editable filters (loaded lazily) ─────────────────────────────────
    private volatile List<Function<String, Status>> filters;

    /**
     * Returns the default allowed-paths pattern based on the server edition.
     * Developer edition defaults to {@code /**} (allow all); other editions
     * default to {@code !*} (deny all).
     */
    @Override
    public String getDefaultAllowedPaths() {
        // Decided on every call, so the answer follows whatever isDeveloperEdition reports at that
        // moment, and any failure there yields the deny-all form.
        return isDeveloperEdition() ? "/**;" : "!*;";
    }

    /**
     * Checks whether the running server uses a developer edition license.
     */
    boolean isDeveloperEdition() {
        try {
            LicenseService licenseService =
                    ServiceFactory.getLicenseService();
            // A missing service also counts as non-developer, so getDefaultAllowedPaths then
            // returns the deny-all pattern.
            if (licenseService == null) {
                return false;
            }
            return licenseService.isDeveloper();
        } catch (Throwable t) {
            // The ServiceFactory may not be initialised — default to the
            // safe (deny-all) path.
            return false;
        }
    }

    /**
     * Returns {@code true} if the LicenseService is available for edition
     * detection.
     */
    protected boolean isLicenseServiceAvailable() {
        // Uses the same failure handling as isDeveloperEdition: any Throwable from the factory
        // reports the service as unavailable rather than propagating.
        try {
            return ServiceFactory.getLicenseService() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Test accessor ────────────────────────────────────────────────────
    private static volatile CfDocumentPathFilter testInstance = null;

    public static CfDocumentPathFilter getFilterForValidation() {
        // The volatile field is read once into a local, so the null check and the returned value
        // refer to the same instance even if setTestInstance runs at the same moment.
        CfDocumentPathFilter f = testInstance;
        return f != null ? f : DEFAULT;
    }

    /** Install or remove a test-injected filter.  Test-only entry point. */
    public static void setTestInstance(CfDocumentPathFilter instance) {
        // Passing null makes getFilterForValidation return DEFAULT again.
        testInstance = instance;
    }

    /**
     * Shared instance used when no test instance is set. Its filters are cached on first use and,
     * since only getOrLoadFilters assigns that private field, they stay fixed for the life of the
     * instance.
     */
    private static final CfDocumentPathFilter DEFAULT = new CfDocumentPathFilter();

    /**
     * Validates a local file-system path (or URI-scheme reference) against
     * the document-access allow-list.
     *
     * @param filePath the path string to validate
     * @param logOnFailure whether to emit a warning log entry on rejection.
     * @return {@code true} if the path is allowed; {@code false} if it is
     *         denied OR if a symbolic link resolves to a broken target.
     */
    @Override
    public boolean validatePath(String filePath, boolean logOnFailure) {
        // Null or empty input is denied without any log entry, whatever logOnFailure says.
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        // URI-scheme paths are accepted outright, except file:// URIs,
        // which refer to local files and are checked as local paths.
        String localPath = filePath;
        // hasUriScheme requires a scheme followed by "://", so a Windows path such as
        // C:\docs\a.pdf is not taken for a URI and goes on to the local checks.
        if (hasUriScheme(filePath)) {
            if (!isFileUri(filePath)) {
                return true;
            }
            localPath = fileUriToPath(filePath);
            if (localPath == null) {
                logWarn(logOnFailure,
                        "Document path validation failed: invalid file URI: " + filePath);
                return false;
            }
        }

        // Delegate to base class — sanitization checks.
        if (!super.passesSanitizationChecks(localPath, logOnFailure)) {
            // Sanitization runs on the unresolved path before any file-system access, and a
            // failure here skips both resolution and the allow-list.
            return false;
        }

        // Resolve to canonical real path (follows symlinks, collapses ..
        // traversals). Broken symlinks and unresolvable paths yield null.
        // Symbolic links themselves are allowed as long as the resolved
        // real path still passes the allowlist check below.
        String resolvedPath = resolveAndNormalize(localPath, logOnFailure);
        if (resolvedPath == null) {
            return false;
        }

        // Get filters (cached)
        List<Function<String, Status>> currentFilters = getOrLoadFilters();

        // Validate against allowlist
        Status status = checkInput(resolvedPath, currentFilters);

        // Log (consistent with other CF security filters)
        onValidationComplete(status, filePath, DOCUMENT_ACCESS_PATHS, logOnFailure);

        // The allow-list is matched against the resolved absolute path, not the caller's text, so
        // a link /data/in that points at /etc is judged as /etc. Only Status.ALLOWED grants
        // access.
        return status == Status.ALLOWED;
    }

    /**
     * Returns {@code true} if the path starts with a URI scheme such as
     * {@code http://}.
     */
    private boolean hasUriScheme(String path) {
        // find() with the ^ anchor looks only at the start of the string. The scheme must be a
        // letter followed by at least one more scheme character, then "://".
        return URI_SCHEME_PATTERN.matcher(path).find();
    }

    /** Returns {@code true} if the path uses the {@code file} URI scheme. */
    private boolean isFileUri(String path) {
        return path.regionMatches(true, 0, "file:", 0, 5);
    }

    /**
     * Converts a {@code file://} URI to a local path string.
     *
     * @return the local path, or {@code null} if the URI cannot be converted
     */
    private String fileUriToPath(String uriString) {
        try {
            // new URI throws on bad syntax, and Paths.get(URI) throws for a URI it cannot map to
            // the default file system, for example one with a query or fragment. Every such case
            // becomes null.
            return Paths.get(new URI(uriString)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Attempts to resolve the file path to its canonical real path.
     *
     * @return the resolved real-path string, or {@code null} if the path
     *         is invalid, could not be resolved, or is a broken symbolic link.
     */
    private String resolveAndNormalize(String filePath, boolean logOnFailure) {
        try {
            // Both getCanonicalPath and toRealPath resolve relative input against the process
            // working directory, so the string returned on success is always absolute.
            Path path = Paths.get(filePath);
            // normalize works on the text only: for example, /docs/a/../b.pdf becomes /docs/b.pdf
            // before anything touches the disk.
            Path normalized = path.normalize();

            // Broken symbolic link: target does not exist. Reject it.
            if (Files.isSymbolicLink(normalized) && !Files.exists(normalized)) {
                logWarn(logOnFailure,
                        "Document path validation failed: broken symbolic link: " + filePath);
                return null;
            }

            // If the path doesn't exist yet (e.g. pre-creation validation),
            // resolve its nearest existing ancestor and append the remainder (as the canonical
            // path does).
            if (!normalized.toFile().exists()) {
                // toRealPath would throw NoSuchFileException for a missing path, which is why this
                // case takes its own branch first and can still reach the allow-list check.
                return normalized.toFile().getCanonicalPath();
            }

            // toRealPath() follows symbolic links and resolves all ".."
            // and "." components, returning the canonical filesystem path.
            Path realPath = normalized.toRealPath();
            return realPath.toString();

        } catch (IOException e) {
            // Covers a file removed between the exists check and toRealPath, or a lookup the
            // operating system refuses. The path is denied and the message includes the exception
            // text.
            logWarn(logOnFailure,
                    "Document path validation failed: could not resolve real path for: "
                            + filePath + " (" + e.getMessage() + ")");
            return null;
        } catch (Exception e) {
            // Invalid path syntax or other resolution error.
            logWarn(logOnFailure,
                    "Document path validation failed: invalid path: "
                            + filePath + " (" + e.getMessage() + ")");
            // An InvalidPathException from Paths.get, such as one caused by a NUL character in the
            // string, lands here and also denies the path.
            return null;
        }
    }

    /** Lazily loads the allowlist filters (cached after first load). */
    private List<Function<String, Status>> getOrLoadFilters() {
        // Double-checked locking: the volatile field is read once outside the lock and again
        // inside it, so concurrent first callers build the filters only once and later calls skip
        // synchronization.
        List<Function<String, Status>> result = filters;
        if (result == null) {
            synchronized (this) {
                result = filters;
                if (result == null) {
                    // The setting value gets a trailing ";" before createFilters parses it; both
                    // loadPathFilter and createFilters are inherited from AbstractCfPathValidator.
                    String filterInputs = loadPathFilter(DOCUMENT_ACCESS_PATHS) + ";";
                    result = createFilters(filterInputs);
                    // The list is published only after it is fully built, so other threads reading
                    // filters never see a partly built result.
                    filters = result;
                }
            }
        }
        return result;
    }
}
