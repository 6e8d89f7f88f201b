/*
 * Covers SecurityUtils hashing from Java: digests, HMAC, random bytes and password hashes with
 * their option checks. It then runs the same functions from CFML pages through PageRunner. It also
 * covers CSRF tokens across the requests of one session, carried by copying set-cookie values into
 * a Cookie header, together with session rotation and invalidation. Page results are compared
 * upper-cased, so boolean output matches whatever case it prints in.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.PageRunner;
import coldfusion.runtime.Struct;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SecurityUtilsTest {

    @Test
    void hashesHmacsAndPasswordHashes() throws Exception {
        // With a null algorithm the result equals the cfmx_compat one, and digests are upper-case
        // hex.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", SecurityUtils.hash("hello", null, null, null));
        assertEquals("5D41402ABC4B2A76B9719D911017C592", SecurityUtils.hash("hello", "cfmx_compat", null, null));
        assertEquals("2CF24DBA5FB0A30E26E83B2AC5B9E29E1B161E5C1FA7425E73043362938B9824",
                SecurityUtils.hash("hello", "SHA-256", "UTF-8", null));
        // Byte input with base64 as the format gives the same SHA-256 digest of "hello" as the
        // line before, encoded as base64 instead of hex.
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=",
                SecurityUtils.hash("hello".getBytes(StandardCharsets.UTF_8), "SHA-256", null, null, 0, "base64"));
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                SecurityUtils.hmac("The quick brown fox jumps over the lazy dog", "key", "HmacSHA256", "UTF-8"));
        assertEquals(32, SecurityUtils.generateRandom(32).length);
        // A requested length of 0 falls back to 20 bytes.
        assertEquals(20, SecurityUtils.generateRandom(0).length);

        for (String algorithm : new String[] {"bcrypt", "scrypt", "argon2"}) {
            // Null options use the defaults, and each hash verifies only the exact password, not
            // one differing in its last character.
            String hash = SecurityUtils.PasswordHashGenerate("s3cret!", algorithm, null);
            assertTrue(SecurityUtils.PasswordHashVerify("s3cret!", hash, algorithm), algorithm);
            assertFalse(SecurityUtils.PasswordHashVerify("s3cret?", hash, algorithm), algorithm);
        }
    }

    @Test
    void saltIterationsAndRefusedSettings() throws Exception {
        String salted = SecurityUtils.hash("pw", "SHA-256", "UTF-8", "salt");
        // The salt is put in front of the input before hashing: salt "salt" with "pw" equals
        // hashing "saltpw".
        assertEquals(SecurityUtils.hash("saltpw", "SHA-256", "UTF-8", null), salted);
        String once = SecurityUtils.hash("pw", "SHA-256", "UTF-8", null, 1);
        // Passing an iteration count of 1 gives a different digest than leaving the count out.
        assertNotEquals(SecurityUtils.hash("pw", "SHA-256", "UTF-8", null), once);

        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.hash("pw", "SHA-999", null, null));
        // cfmx_compat is accepted by hash but refused as an HMAC algorithm, while an unknown Hmac
        // name raises HmacException rather than InvalidAlgoException.
        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.hmac("m", "k", "CFMX_COMPAT", null));
        assertThrows(SecurityUtils.HmacException.class, () -> SecurityUtils.hmac("m", "k", "HmacNone", null));
        // Names outside bcrypt, scrypt and argon2 are refused by algorithm, while bad option
        // values below raise PasswordHashException.
        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.PasswordHashGenerate("pw", "md4", null));

        Struct rounds = new Struct();
        // Option keys are upper-case; 3 bcrypt rounds is refused.
        rounds.put("ROUNDS", 3);
        assertThrows(SecurityUtils.PasswordHashException.class, () -> SecurityUtils.PasswordHashGenerate("pw", "BCRYPT", rounds));
        Struct version = new Struct();
        // A bcrypt version prefix the code does not support gets its own BCryptVersionException.
        version.put("VERSION", "$2x");
        assertThrows(SecurityUtils.BCryptVersionException.class, () -> SecurityUtils.BCrypt("pw", version));
        Struct cpu = new Struct();
        cpu.put("CPUCOST", 1000);
        assertThrows(SecurityUtils.PasswordHashException.class, () -> SecurityUtils.SCrypt("pw", cpu));
        Struct keyLength = new Struct();
        keyLength.put("KEYLENGTH", 48);
        // A 48-byte scrypt key is accepted, and verifySCrypt checks it without any options, so the
        // hash carries its own settings.
        String longKey = SecurityUtils.SCrypt("pw", keyLength);
        assertTrue(SecurityUtils.verifySCrypt("pw", longKey));
        // A null password verifies as false rather than throwing.
        assertFalse(SecurityUtils.PasswordHashVerify(null, longKey, "scrypt"));
    }

    /**
     * Builds a Cookie header by keeping each set-cookie value's part before the first semicolon
     * and joining the parts with "; ".
     */
    private static String cookies(HttpResponse<String> r) {
        StringBuilder b = new StringBuilder();
        for (String c : r.headers().allValues("set-cookie")) b.append(c.split(";")[0]).append("; ");
        return b.toString();
    }

    @Test
    void hashesFromPages() throws Exception {
        // The page calls hash as a function and as a string member, and passes 1 as hash's fourth
        // argument, the extra iteration count. Its third value is therefore not the plain SHA-256
        // digest asserted earlier.
        PageRunner.write("csrf/hash.cfm", "<cfset s='hello'><cfoutput>#hash('hello')#|#s.hash()#|#hash('hello', 'SHA-256', 'UTF-8', 1)#"
                + "|#hmac('The quick brown fox jumps over the lazy dog', 'key', 'HmacSHA256')#"
                + "|#verifyBCryptHash('pw', generateBCryptHash('pw', {rounds: 4}))#|#verifySCryptHash('pw', generateSCryptHash('pw'))#"
                + "|#argon2CheckHash('pw', generateArgon2Hash('pw'))#|#argon2CheckHash('pw2', generateArgon2Hash('pw'))#</cfoutput>");
        HttpResponse<String> r = PageRunner.get("/csrf/hash.cfm");
        // The last two values show argon2CheckHash accepting the right password and refusing a
        // different one.
        assertEquals("5D41402ABC4B2A76B9719D911017C592|5D41402ABC4B2A76B9719D911017C592|9595C9DF90075148EB06860365DF33584B75BFF782A510C6CD4883A419833D50"
                + "|F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8|YES|YES|YES|NO", r.body().trim().toUpperCase(), r.body());
    }

    @Test
    void unknownEncodingAndEmptyHmacKeyFromPages() throws Exception {
        // Each call fails inside cftry and prints its own message, so the body holds both messages
        // joined by "|", the second from an empty HMAC key.
        PageRunner.write("csrf/badenc.cfm", "<cftry><cfset hash('a', 'SHA-256', 'NOPE-8')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "|<cftry><cfset hmac('a', '')><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        assertEquals("The character encoding NOPE-8 is not supported.|The HMAC could not be computed: Empty key",
                PageRunner.get("/csrf/badenc.cfm").body().trim());
    }

    @Test
    void csrfTokensAndSessionsFromPages() throws Exception {
        // Session management is enabled here; the second application below leaves it off, and its
        // token page fails.
        PageRunner.write("csrf/Application.cfc", "<cfcomponent><cfset this.name='csrfshop'><cfset this.sessionManagement=true></cfcomponent>");
        // t is the token without a key, and asking again returns the same t. k is forced new for
        // the key login and is a different value. t verifies with no key but not with login.
        PageRunner.write("csrf/token.cfm", "<cfset session.user='ann'><cfset t=csrfGenerateToken()><cfset k=csrfGenerateToken('login', true)>"
                + "<cfoutput>#t#|#k#|#t eq generateCSRFToken()#|#csrfVerifyToken(t)#|#verifyCSRFToken(k, 'login')#|#csrfVerifyToken(t, 'login')#</cfoutput>");
        HttpResponse<String> first = PageRunner.get("/csrf/token.cfm");
        String[] out = first.body().trim().split("\\|");
        // A token is 40 characters long.
        assertEquals(40, out[0].length(), first.body());
        assertNotEquals(out[0], out[1]);
        assertEquals("YES|YES|YES|NO", String.join("|", out[2], out[3], out[4], out[5]).toUpperCase());
        String session = cookies(first);

        // the next request of the session: its token passes, a wrong one doesn't; rotate keeps the variables;
        // forceNew replaces the token
        PageRunner.write("csrf/rotate.cfm", "<cfset old=session.sessionid><cfoutput>#verifyCSRFToken(url.t)# #verifyCSRFToken('0' & url.t)#</cfoutput>"
                + "<cfset sessionRotate()><cfoutput> #old neq session.sessionid# #session.user# #verifyCSRFToken(url.t)#"
                + " #isInstanceOf(getSessionMetadata().startTime, 'java.util.Date')#"
                + " #verifyCSRFToken(generateCSRFToken('', true))# #verifyCSRFToken(url.t)#</cfoutput>");
        // Sending the first response's cookies continues the same session.
        HttpResponse<String> rotated = PageRunner.get("/csrf/rotate.cfm?t=" + out[0], "Cookie", session);
        // The first token verifies and a copy with "0" in front fails. sessionRotate changes the
        // session id but keeps user and the token, and the session's start time is a Date. A token
        // forced new for the empty key verifies, after which the original no longer does.
        assertEquals("YES NO YES ANN YES YES YES NO", rotated.body().trim().toUpperCase());
        PageRunner.write("csrf/who.cfm", "<cfoutput>#structKeyExists(session, 'user')#</cfoutput>");
        String newIds = cookies(rotated);
        // The rotated response's cookies reach the session, and the cookies from before rotation
        // no longer do.
        assertEquals("YES", PageRunner.get("/csrf/who.cfm", "Cookie", newIds).body().trim().toUpperCase());
        assertEquals("NO", PageRunner.get("/csrf/who.cfm", "Cookie", session).body().trim().toUpperCase());

        // invalidate: the variables are gone, now and on the next request
        PageRunner.write("csrf/logout.cfm", "<cfset sessionInvalidate()><cfoutput>#structKeyExists(session, 'user')#</cfoutput>");
        // sessionInvalidate removes the variables in the same request, and the following request
        // finds none either.
        assertEquals("NO", PageRunner.get("/csrf/logout.cfm", "Cookie", newIds).body().trim().toUpperCase());
        assertEquals("NO", PageRunner.get("/csrf/who.cfm", "Cookie", newIds).body().trim().toUpperCase());

        // an application without sessions
        PageRunner.write("csrfnosession/Application.cfc", "<cfcomponent><cfset this.name='csrfplain'></cfcomponent>");
        PageRunner.write("csrfnosession/t.cfm", "<cfoutput>#generateCSRFToken()#</cfoutput>");
        HttpResponse<String> none = PageRunner.get("/csrfnosession/t.cfm");
        // Without session management, token generation fails the request with status 500 and a
        // message asking for sessions.
        assertEquals(500, none.statusCode());
        assertTrue(none.body().contains("enable session management"), none.body());
    }
}
