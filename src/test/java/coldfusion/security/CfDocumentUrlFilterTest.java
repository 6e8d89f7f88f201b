/*
 * Checks CfDocumentUrlFilter.validateUrl. Only well-formed http and https URLs pass, and null
 * fails. With false as the second argument, the developer edition allows internal hosts, while
 * another edition refuses them. The other edition is made here by overriding isDeveloperEdition.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CfDocumentUrlFilterTest {

    @Test
    void allowsWebUrlsAndRefusesOtherSchemes() {
        CfDocumentUrlFilter filter = new CfDocumentUrlFilter();
        assertTrue(filter.validateUrl("https://example.com/report.pdf", true));
        assertTrue(filter.validateUrl("http://example.com/page.html", true));
        assertFalse(filter.validateUrl("ftp://example.com/report.pdf", true));
        assertFalse(filter.validateUrl("file:///etc/passwd", true));
        // A space inside the host is refused even though the scheme is https.
        assertFalse(filter.validateUrl("https://exa mple.com", true));
        assertFalse(filter.validateUrl(null, true));
    }

    @Test
    void internalHostsAreRefusedOutsideTheDeveloperEdition() {
        CfDocumentUrlFilter developer = new CfDocumentUrlFilter();
        // Reports a non-developer edition, so the internal-host check applies.
        CfDocumentUrlFilter standard = new CfDocumentUrlFilter() {
            @Override
            boolean isDeveloperEdition() {
                return false;
            }
        };
        for (String url : new String[] {"http://localhost:8500/", "http://10.1.2.3/", "http://172.20.0.1/",
                "http://192.168.1.1/", "http://169.254.169.254/latest", "http://[::1]/", "http://metadata.google.internal/",
                "http://[0:0:0:0:0:0:0:1]/"}) {
            assertTrue(developer.validateUrl(url, false), url);
            // Loopback in both IPv6 spellings, private and link-local addresses, and an internal
            // metadata host name are all refused.
            assertFalse(standard.validateUrl(url, false), url);
        }
        assertTrue(standard.validateUrl("http://172.32.0.1/", false));
        assertTrue(standard.validateUrl("https://11.0.0.1/", false));
    }
}
