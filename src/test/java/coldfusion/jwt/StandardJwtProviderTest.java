/*
 * Round-trips tokens through StandardJwtProvider: each test creates a token with createSignedJWT
 * or createEncryptedJwt and checks it with verifySignedJwt or verifyEncryptedJwt. Keys come in
 * every form the provider takes: a base64 secret string, a KeyPair, separate private and public
 * keys, a keystore Struct, a JWKS JSON string, a key Struct and a password. Claims from the claims
 * helper carry exp and nbf dates relative to the current time. A verification returns a Struct
 * with a valid flag and the claims, or a plaintext entry for a payload that is not a claims
 * object. Wrong keys, altered tokens and missing options must raise the provider's own exception
 * types.
 */
package coldfusion.jwt;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.junit.jupiter.api.Test;

class StandardJwtProviderTest {

    private final StandardJwtProvider provider = new StandardJwtProvider();
    /**
     * Sixteen ASCII bytes give a 128-bit AES key, the size that A128KW wraps with.
     */
    private static final String AES_KEY = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
    /**
     * Thirty-two bytes give 256 bits, enough for HS256, and exactly the content key that A256GCM
     * needs when the key is used directly.
     */
    private static final String SECRET = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes());

    /**
     * A new generator runs on every call, so each call yields a distinct pair; the refusal tests
     * rely on this to get a key that does not match.
     */
    private static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
        gen.initialize(size);
        return gen.generateKeyPair();
    }

    /** A PKCS12 keystore made by the JDK's keytool, described as the JWT functions take it. */
    private static Struct keystore() throws Exception {
        // Each call gets a new temporary directory, so keytool never finds an existing file or
        // alias there.
        File file = new File(Files.createTempDirectory("jwtks").toFile(), "signing.p12");
        // keytool is taken from the running JVM's java.home. Its error stream is merged into the
        // discarded output, so the process never waits on a pipe that nothing reads.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "jwt", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor blocks until keytool ends, and a non-zero exit fails the test before a missing
        // or partial file is used.
        assertEquals(0, p.waitFor());
        // The same Struct of path, password and alias is passed for both signing and verifying.
        Struct keystore = new Struct();
        keystore.put("keystore", file.getPath());
        keystore.put("keystorePassword", "changeit");
        keystore.put("keystoreAlias", "jwt");
        return keystore;
    }

    /**
     * Offsets are in seconds and are multiplied by 1000 for milliseconds. For example, claims(600,
     * -60) expires ten minutes from now and became valid a minute ago, while a negative
     * expSecondsFromNow gives a token that has already expired.
     */
    private static Struct claims(long expSecondsFromNow, long nbfSecondsFromNow) {
        Struct claims = new Struct();
        claims.put("sub", "alice");
        claims.put("role", "editor");
        claims.put("exp", new OleDateTime(System.currentTimeMillis() + expSecondsFromNow * 1000));
        claims.put("nbf", new OleDateTime(System.currentTimeMillis() + nbfSecondsFromNow * 1000));
        return claims;
    }

    @Test
    void signsAndVerifiesWithSecretKeyPairAndKey() throws Exception {
        KeyPair rsa = keyPair("RSA", 2048);
        KeyPair ec = keyPair("EC", 256);
        // Each row holds the algorithm, the signing key and the verifying key. HS256 uses one
        // secret on both sides, RS256 passes the whole KeyPair both times, and ES256 splits the
        // pair.
        Object[][] cases = {{"HS256", SECRET, SECRET}, {"RS256", rsa, rsa}, {"ES256", ec.getPrivate(), ec.getPublic()}};
        for (Object[] c : cases) {
            // generateJti is needed for the id entry that is checked below.
            String token = provider.createSignedJWT(claims(600, -60), c[1], Map.of("algorithm", c[0], "generateJti", true));
            // A compact JWS has header, payload and signature joined by dots; split takes a regex,
            // so the dot is escaped.
            assertEquals(3, token.split("\\.").length);
            Struct result = provider.verifySignedJwt(token, c[2], Map.of());
            assertEquals(true, result.get("valid"), (String) c[0]);
            assertEquals("alice", result.get("sub"));
            assertNotNull(result.get("id"));
        }
        // the issued-at claim it generates is a NumericDate, in seconds since the epoch
        String issued = provider.createSignedJWT(claims(600, -60), SECRET, Map.of("algorithm", "HS256", "generateIssuedAt", true));
        // The generated iat is compared with the current time in seconds, within 60 seconds. A
        // value in milliseconds would be a thousand times larger and fail.
        assertEquals(System.currentTimeMillis() / 1000.0, ((Number) provider.verifySignedJwt(issued, SECRET, Map.of()).get("iat")).doubleValue(), 60);
        Struct keystore = keystore();
        String stored = provider.createSignedJWT(claims(600, -60), keystore, Map.of("algorithm", "RS256"));
        assertEquals(true, provider.verifySignedJwt(stored, keystore, Map.of()).get("valid"));
        // RSA-OAEP-256 wraps the content key with the public key, and verifying unwraps it with
        // the private key of the same pair.
        String token = provider.createEncryptedJwt(claims(600, -60), rsa, Map.of("algorithm", "RSA-OAEP-256", "encryption", "A256GCM"));
        assertEquals("editor", provider.verifyEncryptedJwt(token, rsa, Map.of()).get("role"));
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(rsa.getPublic());
        jwk.setPrivateKey(rsa.getPrivate());
        // INCLUDE_PRIVATE puts the private key into the JWKS, because decrypting needs it.
        String jwks = new JsonWebKeySet(jwk).toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        assertEquals("editor", provider.verifyEncryptedJwt(token, jwks, Map.of()).get("role"));
        // A JSON array is not a claims object, so its text comes back under plaintext.
        String array = provider.createSignedJWT("[1,2]", SECRET, Map.of("algorithm", "HS256"));
        assertEquals("[1,2]", provider.verifySignedJwt(array, SECRET, Map.of()).get("plaintext"));
        String plain = provider.createEncryptedJwt("just text", AES_KEY, Map.of("algorithm", "A128KW", "encryption", "A128CBC-HS256"));
        assertEquals("just text", provider.verifyEncryptedJwt(plain, AES_KEY, Map.of()).get("plaintext"));
        // With dir the Struct's key is itself the content key, so the 32 bytes of SECRET match
        // A256GCM.
        Struct direct = new Struct();
        direct.put("key", SECRET);
        direct.put("keyAlg", "AES");
        String dir = provider.createEncryptedJwt(claims(600, -60), direct, Map.of("algorithm", "dir", "encryption", "A256GCM"));
        assertEquals(true, provider.verifyEncryptedJwt(dir, direct, Map.of()).get("valid"));
    }

    @Test
    void encryptsAndDecryptsWithAPassword() {
        // With PBES2 the key-wrapping key is derived from the password, so the same string
        // decrypts.
        String token = provider.createEncryptedJwt(claims(600, -60), "correct horse", Map.of("algorithm", "PBES2-HS256+A128KW", "encryption", "A128CBC-HS256"));
        assertEquals("alice", provider.verifyEncryptedJwt(token, "correct horse", Map.of()).get("sub"));
    }

    @Test
    void expiryNotBeforeAndClockSkew() {
        Map<String, Object> hs = Map.of("algorithm", "HS256");
        // exp ten seconds in the past makes valid false with this exact reason; verifying does not
        // throw.
        Struct expired = provider.verifySignedJwt(provider.createSignedJWT(claims(-10, -60), SECRET, hs), SECRET, Map.of());
        assertEquals(false, expired.get("valid"));
        assertEquals("The token has expired.", expired.get("validation_failed_reason"));
        String lateToken = provider.createSignedJWT(claims(-10, -60), SECRET, hs);
        // A 30-second skew covers the ten seconds of lateness.
        assertEquals(true, provider.verifySignedJwt(lateToken, SECRET, Map.of("clockSkew", 30)).get("valid"));

        // nbf one minute ahead fails without skew and passes with 120 seconds of skew.
        String earlyToken = provider.createSignedJWT(claims(600, 60), SECRET, hs);
        Struct early = provider.verifySignedJwt(earlyToken, SECRET, Map.of());
        assertEquals(false, early.get("valid"));
        assertTrue(((String) early.get("validation_failed_reason")).contains("not valid yet"));
        assertEquals(true, provider.verifySignedJwt(earlyToken, SECRET, Map.of("clockSkew", 120)).get("valid"));
    }

    @Test
    void numericDatesOfOtherIssuersAreSecondsSinceTheEpoch() {
        // A payload given as a raw JSON string carries exp and nbf as plain numbers of seconds, as
        // other issuers write them.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> hs = Map.of("algorithm", "HS256");
        String expired = provider.createSignedJWT("{\"sub\":\"bob\",\"exp\":" + (now - 600) + "}", SECRET, hs);
        assertEquals("The token has expired.", provider.verifySignedJwt(expired, SECRET, Map.of()).get("validation_failed_reason"));
        String current = provider.createSignedJWT("{\"sub\":\"bob\",\"nbf\":" + (now - 60) + ",\"exp\":" + (now + 600) + "}", SECRET, hs);
        assertEquals(true, provider.verifySignedJwt(current, SECRET, Map.of()).get("valid"));
    }

    @Test
    void tamperedTokensOtherKeysAndMissingSettingsAreRefused() throws Exception {
        KeyPair rsa = keyPair("RSA", 2048);
        String token = provider.createSignedJWT(claims(600, -60), rsa, Map.of("algorithm", "RS256"));
        String[] parts = token.split("\\.");
        String forgedPayload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"mallory\"}".getBytes());
        // The forged payload keeps the original header and signature, so the signature check
        // fails, and that raises an exception instead of returning valid false.
        String tampered = parts[0] + "." + forgedPayload + "." + parts[2];
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifySignedJwt(tampered, rsa, Map.of()));
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifySignedJwt(token, keyPair("RSA", 2048), Map.of()));
        // A JWKS holding only an EC public key cannot verify an RS256 token.
        String ecJwks = new JsonWebKeySet(PublicJsonWebKey.Factory.newPublicJwk(keyPair("EC", 256).getPublic())).toJson();
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifySignedJwt(token, ecJwks, Map.of()));
        String other = Base64.getEncoder().encodeToString("another-secret-another-secret-32".getBytes());
        String hsToken = provider.createSignedJWT("payload", SECRET, Map.of("algorithm", "HS256"));
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifySignedJwt(hsToken, other, Map.of()));
        String encrypted = provider.createEncryptedJwt("secret", AES_KEY, Map.of("algorithm", "A128KW", "encryption", "A128GCM"));
        String otherAes = Base64.getEncoder().encodeToString("fedcba9876543210".getBytes());
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifyEncryptedJwt(encrypted, otherAes, Map.of()));
        Struct notBase64 = new Struct();
        notBase64.put("key", "not base64!");
        notBase64.put("keyAlg", "AES");
        // A key that is not base64 is refused both when encrypting and when decrypting.
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.createEncryptedJwt("p", notBase64, Map.of("algorithm", "dir", "encryption", "A128GCM")));
        assertThrows(StandardJwtProvider.JWTException.class, () -> provider.verifyEncryptedJwt(encrypted, notBase64, Map.of()));

        // Without an algorithm option, creating a token raises JwtMissingFieldException.
        assertThrows(StandardJwtProvider.JwtMissingFieldException.class, () -> provider.createSignedJWT("p", rsa, Map.of()));
        // RS256 with a string secret is a type mismatch, not a missing field.
        assertThrows(StandardJwtProvider.IncorrectDatatypeException.class, () -> provider.createSignedJWT("p", SECRET, Map.of("algorithm", "RS256")));
        // An encrypted token also needs the encryption option.
        assertThrows(StandardJwtProvider.JwtMissingFieldException.class,
                () -> provider.createEncryptedJwt("p", rsa, Map.of("algorithm", "RSA-OAEP-256")));
        // An Integer is none of the accepted key types, and the message lists those types.
        assertEquals("The value of decryptOptions must be of type Key or KeyPair or Struct or String.",
                assertThrows(StandardJwtProvider.IncorrectDatatypeException.class, () -> provider.verifyEncryptedJwt(encrypted, 42, Map.of())).getMessage());
    }
}
