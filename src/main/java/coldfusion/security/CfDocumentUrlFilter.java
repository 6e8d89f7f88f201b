/*
 * Accepts or rejects a URL for document operations in a fixed order: parse it with java.net.URI,
 * require an http or https scheme, require a host, then refuse hosts that name loopback, private,
 * link-local or unspecified addresses. isSSRFTarget first compares the host text with fixed names
 * and IPv4 and IPv6 patterns. Only for bracketed or all-digit-and-dot hosts does it ask
 * InetAddress to parse the literal, so other host names are never looked up. On a
 * developer-edition licence a matching host is allowed with a forced warning instead of being
 * rejected.
 */
package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Validates URLs used in document operations.
 *
 * <p>Allows only {@code http} and {@code https} schemes.
 */
public class CfDocumentUrlFilter {

    private static final Set<String> ALLOWED_SCHEMES = Set.of("http", "https");

    /** Hostnames that are always blocked. */
    private static final Set<String> BLOCKED_HOSTNAMES = Set.of(
        "localhost", "metadata.google.internal"
    );

    /** 127.x.x.x — full loopback block. */
    private static final Pattern LOOPBACK_PATTERN =
        Pattern.compile("^127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    /** 10.x.x.x — RFC 1918 Class A. */
    private static final Pattern CLASS_A_PATTERN =
        Pattern.compile("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    /** 192.168.x.x — RFC 1918 Class C. */
    private static final Pattern CLASS_C_PATTERN =
        Pattern.compile("^192\\.168\\.\\d{1,3}\\.\\d{1,3}$");

    /** 169.254.x.x — RFC 3927 link-local / cloud metadata. */
    private static final Pattern LINK_LOCAL_PATTERN =
        Pattern.compile("^169\\.254\\.\\d{1,3}\\.\\d{1,3}$");

    /** 172.16.0.0 – 172.31.255.255 — RFC 1918 Class B. */
    private static final Pattern CLASS_B_PATTERN =
        Pattern.compile("^172\\.(1[6-9]|2[0-9]|3[01])\\.\\d{1,3}\\.\\d{1,3}$");

    /** ::1 — IPv6 loopback. */
    private static final Pattern IPV6_LOOPBACK_PATTERN =
        Pattern.compile("^\\[?::1]?$");

    /** fe80:: — IPv6 link-local. */
    private static final Pattern IPV6_LINK_LOCAL_PATTERN =
        Pattern.compile("^\\[?fe80:", Pattern.CASE_INSENSITIVE);

    /**
     * Validates a URL using URI-format validation and SSRF hardening.
     * Only http:// and https:// schemes are allowed. Hosts that are
     * private/loopback/link-local addresses are blocked, except on
     * developer edition, where they are only logged.
     *
     * @param url          the URL to validate
     * @param logOnFailure whether to emit a warning log on rejection
     * @return true if the URL uses an allowed scheme and its host passes the
     *         SSRF check; false otherwise
     */
    public boolean validateUrl(String url, boolean logOnFailure) {
        // Unlike CfDocumentPathFilter.validatePath, this case is logged when logOnFailure is set.
        if (url == null || url.isEmpty()) {
            logWarn(logOnFailure, "URL validation failed: URL is null or empty");
            return false;
        }

        URI uri;
        try {
            // new URI does not check the scheme or host; for example, a URL containing a space
            // throws URISyntaxException and is rejected here.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            logWarn(logOnFailure, "URL validation failed: malformed URL: " + url);
            return false;
        }

        String scheme = uri.getScheme();
        // A URL without a scheme, such as //example.com/a, yields a null scheme and is rejected.
        if (scheme == null || !ALLOWED_SCHEMES.contains(scheme.toLowerCase())) {
            logWarn(logOnFailure, "URL validation failed: unsupported scheme '"
                    + scheme + "' in URL: " + url
                    + ". Only http:// and https:// are allowed.");
            return false;
        }

        if ("http".equalsIgnoreCase(scheme)) {
            // Passing true logs every http URL, even when the caller turned off failure logging;
            // the URL is still accepted.
            logWarn(true, "URL uses insecure http:// scheme: " + url
                    + ". Consider using https:// for secure communication.");
        }

        // SSRF hardening
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            logWarn(logOnFailure, "URL validation failed: no host in URL: " + url);
            return false;
        }

        if (isSSRFTarget(host)) {
            // The edition is checked only after a host has matched, so the license service is not
            // consulted for ordinary public hosts.
            if (isDeveloperEdition()) {
                // Developer edition allows the URL but always emits a warning.
                logWarn(true, "SSRF warning (Developer edition, allowing): "
                        + "URL '" + url + "' targets a private/internal address ("
                        + host + "). This would be blocked in Enterprise/Standard editions.");
                return true;
            }
            logWarn(logOnFailure, "URL validation failed: SSRF protection blocked URL '"
                    + url + "' targeting private/internal address: " + host);
            return false;
        }

        return true;
    }

    /**
     * Checks if the given host represents a private, loopback, or link-local
     * address that should be blocked for SSRF protection.
     */
    boolean isSSRFTarget(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }

        // The lowercased form is used for the name set and the fe80 test. The numeric patterns use
        // host as given, because digits have no case.
        String lower = host.toLowerCase();

        // For example, LocalHost becomes localhost and is blocked, while a.localhost is not in the
        // set and goes on to the later checks.
        if (BLOCKED_HOSTNAMES.contains(lower)) {
            return true;
        }

        if ("0.0.0.0".equals(host)) {
            return true;
        }

        if (LOOPBACK_PATTERN.matcher(host).matches()) {
            return true;
        }

        if (CLASS_A_PATTERN.matcher(host).matches()) {
            return true;
        }

        if (CLASS_B_PATTERN.matcher(host).matches()) {
            return true;
        }

        if (CLASS_C_PATTERN.matcher(host).matches()) {
            return true;
        }

        if (LINK_LOCAL_PATTERN.matcher(host).matches()) {
            return true;
        }

        // URI.getHost keeps the brackets of an IPv6 literal, as in [::1], which is why the IPv6
        // patterns accept an optional leading bracket.
        if (IPV6_LOOPBACK_PATTERN.matcher(host).matches()) {
            return true;
        }

        // find() with the ^ anchor tests only the prefix, so any host text starting with fe80: or
        // [fe80: counts as link-local.
        if (IPV6_LINK_LOCAL_PATTERN.matcher(lower).find()) {
            return true;
        }

        // An address written another way (full IPv6, IPv4-mapped, one number) is read as one;
        // host names are not resolved.
        if (!host.startsWith("[") && !host.matches("[0-9.]+")) {
            // Ordinary names such as example.com stop here and are reported as not a target.
            return false;
        }

        try {
            // For [0:0:0:0:0:0:0:1], which the ::1 pattern misses, getAllByName returns the IPv6
            // loopback address and the loop reports a target. isSiteLocalAddress covers the three
            // private IPv4 ranges and fec0::/10.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()
                        || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()) {
                    return true;
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            // A literal that InetAddress cannot parse, or a refusal from a security manager,
            // counts as not a target, which leaves the URL allowed.
            return false;
        }

        return false;
    }

    /**
     * Checks whether the running server uses a developer edition license.
     * Same implementation as {@link CfDocumentPathFilter#isDeveloperEdition()}.
     */
    boolean isDeveloperEdition() {
        try {
            LicenseService licenseService =
                    ServiceFactory.getLicenseService();
            if (licenseService == null) {
                // A missing service, like any Throwable below, gives false, so private hosts are
                // then blocked.
                return false;
            }
            return licenseService.isDeveloper();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void logWarn(boolean shouldLog, String message) {
        // Callers pass either logOnFailure or a literal true; false suppresses the message
        // entirely.
        if (!shouldLog) {
            return;
        }
        try {
            CFLogs.SERVER_LOG.warn(message);
        } catch (Throwable logErr) {
            // Ignore logging errors — the method should still work.
        }
    }
}
