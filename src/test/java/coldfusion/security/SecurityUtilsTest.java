package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class SecurityUtilsTest {

    @Test
    void hashesHmacsAndPasswordHashes() throws Exception {
        assertEquals("5D41402ABC4B2A76B9719D911017C592", SecurityUtils.hash("hello", null, null, null));
        assertEquals("2CF24DBA5FB0A30E26E83B2AC5B9E29E1B161E5C1FA7425E73043362938B9824",
                SecurityUtils.hash("hello", "SHA-256", "UTF-8", null));
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=",
                SecurityUtils.hash("hello".getBytes(StandardCharsets.UTF_8), "SHA-256", null, null, 0, "base64"));
        assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8",
                SecurityUtils.hmac("The quick brown fox jumps over the lazy dog", "key", "HmacSHA256", "UTF-8"));
        assertEquals(32, SecurityUtils.generateRandom(32).length);
        assertEquals(20, SecurityUtils.generateRandom(0).length);

        for (String algorithm : new String[] {"bcrypt", "scrypt", "argon2"}) {
            String hash = SecurityUtils.PasswordHashGenerate("s3cret!", algorithm, null);
            assertTrue(SecurityUtils.PasswordHashVerify("s3cret!", hash, algorithm), algorithm);
            assertFalse(SecurityUtils.PasswordHashVerify("s3cret?", hash, algorithm), algorithm);
        }
    }

    @Test
    void saltIterationsAndRefusedSettings() throws Exception {
        String salted = SecurityUtils.hash("pw", "SHA-256", "UTF-8", "salt");
        assertEquals(SecurityUtils.hash("saltpw", "SHA-256", "UTF-8", null), salted);
        String once = SecurityUtils.hash("pw", "SHA-256", "UTF-8", null, 1);
        assertNotEquals(SecurityUtils.hash("pw", "SHA-256", "UTF-8", null), once);

        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.hash("pw", "SHA-999", null, null));
        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.hmac("m", "k", "CFMX_COMPAT", null));
        assertThrows(SecurityUtils.HmacException.class, () -> SecurityUtils.hmac("m", "k", "HmacNone", null));
        assertThrows(SecurityUtils.InvalidAlgoException.class, () -> SecurityUtils.PasswordHashGenerate("pw", "md4", null));

        Struct rounds = new Struct();
        rounds.put("ROUNDS", 3);
        assertThrows(SecurityUtils.PasswordHashException.class, () -> SecurityUtils.PasswordHashGenerate("pw", "BCRYPT", rounds));
        Struct version = new Struct();
        version.put("VERSION", "$2x");
        assertThrows(SecurityUtils.BCryptVersionException.class, () -> SecurityUtils.BCrypt("pw", version));
        Struct cpu = new Struct();
        cpu.put("CPUCOST", 1000);
        assertThrows(SecurityUtils.PasswordHashException.class, () -> SecurityUtils.SCrypt("pw", cpu));
        Struct keyLength = new Struct();
        keyLength.put("KEYLENGTH", 48);
        String longKey = SecurityUtils.SCrypt("pw", keyLength);
        assertTrue(SecurityUtils.verifySCrypt("pw", longKey));
        assertFalse(SecurityUtils.PasswordHashVerify(null, longKey, "scrypt"));
    }
}
