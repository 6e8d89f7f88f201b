/*
 * Tests DefaultPasskeyService by acting as both browser and authenticator. webauthn4j encodes a
 * "none" attestation for a fixed credential id and the test's EC public key. Assertions are signed
 * with the matching private key over authenticator data followed by the SHA-256 of the client data
 * JSON. register feeds the challenge, csrfToken and user name from generated creation options into
 * a response and verifies it. authenticate does the same with request options and the stored
 * public key. The tests cover the factory's default service, settings read from
 * neo-security.properties, each challenge store, replayed challenges, foreign keys, wrong origins,
 * sign counters, malformed input, and the one-way challenge and ceremony states.
 */
package coldfusion.tagext.security.passkey;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Map;

import com.webauthn4j.converter.AttestationObjectConverter;
import com.webauthn4j.converter.AuthenticatorDataConverter;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.EC2COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultPasskeyServiceTest {

    /** A software authenticator: one EC key pair for localhost, signing as a browser's would. */
    private final ObjectConverter converter = new ObjectConverter();
    /**
     * JUnit builds a new instance for each test by default, so each test signs with its own key
     * pair.
     */
    private final KeyPair keys;
    /**
     * Every registration and assertion reuses this id, and the service echoes it back
     * base64url-encoded.
     */
    private final byte[] credentialId = "credential-0001".getBytes(StandardCharsets.UTF_8);

    DefaultPasskeyServiceTest() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key matches ES256, the algorithm the attestation declares for it.
        gen.initialize(256);
        keys = gen.generateKeyPair();
    }

    @AfterEach
    void resetFactory() {
        // The factory is a singleton, so it is reset after each test; a service built under one
        // test's settings would otherwise leak into the next.
        PasskeyServiceFactory.getInstance().reset();
    }

    @Test
    void registersAndAuthenticatesThroughTheFactoryService() throws Exception {
        PasskeyService service = PasskeyServiceFactory.getInstance().getPasskeyService();
        assertInstanceOf(DefaultPasskeyService.class, service);
        assertEquals(ChallengeStoreType.MEMORY, service.getChallengeStoreTypeEnum());

        Struct registered = register(service, "alice");
        // The service's reason is passed as the failure message, so a refusal shows why.
        assertEquals(true, registered.get("verified"), String.valueOf(registered.get("reason")));
        assertEquals(b64(credentialId), registered.get("credentialId"));
        assertEquals("none", registered.get("fmt"));

        Struct result = authenticate(service, registered, 1, false);
        assertEquals(true, result.get("verified"), String.valueOf(result.get("reason")));
        // Counter 1 comes from the signed authenticator data. The value is read as a Number
        // because its boxed type isn't fixed here.
        assertEquals(1L, ((Number) result.get("signCount")).longValue());
    }

    @Test
    void theFactoryServiceTakesThePasskeySettingsOfTheServer() throws Exception {
        // The settings file is written where CFService looks for it. Clearing the cached security
        // service makes the factory read the file. The finally block deletes the file and clears
        // the cache again so later tests get defaults.
        Path settings = Path.of(CFService.getFile("neo-security.properties").getPath());
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "passkey.rpId=shop.example.com\npasskey.rpName=Shop\n");
        ServiceFactory.setSecurityService(null);
        try {
            Struct rp = (Struct) PasskeyServiceFactory.getInstance().getPasskeyService()
                    .generateRegistrationOptions(new PasskeyRegistrationOptions(null, null, null, "dan", "Dan")).get("rp");
            assertEquals("shop.example.com", rp.get("id"));
            assertEquals("Shop", rp.get("name"));
        } finally {
            Files.delete(settings);
            ServiceFactory.setSecurityService(null);
        }
    }

    @Test
    void everyStoreTypeRejectsAChallengeUsedTwiceAndAForeignSignature() throws Exception {
        // Every store type runs the same steps, and each service is released in the finally block
        // even when an assertion fails.
        for (String storeType : new String[] {"memory", "ehcache", "servercache"}) {
            DefaultPasskeyService service = new DefaultPasskeyService(Map.of("challengeStore", storeType));
            try {
                assertEquals(storeType, service.getChallengeStoreType());
                PasskeyRegistrationOptions options = new PasskeyRegistrationOptions("localhost", "Shop", "https://localhost", "bob", "Bob");
                Struct creation = service.generateRegistrationOptions(options);
                Struct response = registrationResponse(creation);
                assertEquals(true, service.verifyRegistrationResponse(response).get("verified"), storeType);
                // The first verify used up the challenge, so the same response is refused as
                // already used. The stored challenge, looked up by csrfToken and user name, stays
                // VALIDATED.
                Struct replay = service.verifyRegistrationResponse(response);
                assertEquals(false, replay.get("verified"), storeType);
                assertEquals(PasskeyLogger.getMessage("Passkey.ChallengeAlreadyUsed"), replay.get("reason"));
                assertEquals(ChallengeState.VALIDATED, service.getChallenge((String) creation.get("csrfToken"), "bob").getState());

                Struct registered = register(service, "carol");
                // A freshly generated key signs this assertion, so it can't match the public key
                // registered for carol.
                Struct forged = authenticate(service, registered, 1, true);
                assertEquals(false, forged.get("verified"), storeType);
                // Removing returns true for a challenge that exists, and afterwards it can't be
                // found.
                assertTrue(service.removeChallenge((String) creation.get("csrfToken"), "bob"));
                assertNull(service.getChallenge((String) creation.get("csrfToken"), "bob"));
            } finally {
                service.release();
            }
        }
    }

    @Test
    void unknownTokensWrongOriginsAndNonGrowingCountersAreRefused() throws Exception {
        // Settings are passed as strings, here a challenge time-to-live of 60.
        DefaultPasskeyService service = new DefaultPasskeyService(Map.of("challengeTtl", "60"));
        Struct unknown = new Struct();
        unknown.put("csrfToken", "no-such-token");
        unknown.put("response", new Struct());
        assertEquals(PasskeyLogger.getMessage("Passkey.ChallengeNotFound"), service.verifyRegistrationResponse(unknown).get("reason"));

        Struct creation = service.generateRegistrationOptions(new PasskeyRegistrationOptions("localhost", "Shop", "https://evil.example", "dave", "Dave"));
        assertEquals(false, service.verifyRegistrationResponse(registrationResponse(creation)).get("verified"));

        Struct registered = register(service, "erin");
        Struct assertion = assertion(service.generateAuthenticationOptions("erin"), 5, false);
        String publicKey = (String) registered.get("publicKey");
        // The assertion carries counter 5. Against a stored count of 4 it grows and passes,
        // against 5 it doesn't and fails, and the two-argument call skips the counter check.
        assertEquals(true, service.validateAssertionSignature(assertion, publicKey, true, 4L).get("verified"));
        assertEquals(false, service.validateAssertionSignature(assertion, publicKey, true, 5L).get("verified"));
        assertEquals(true, service.validateAssertionSignature(assertion, publicKey).get("verified"));
        Struct request = service.generateAuthenticationOptions("erin");
        Struct noCount = assertion(request, 6, false);
        noCount.put("csrfToken", request.get("csrfToken"));
        noCount.put("username", "erin");
        noCount.put("publicKey", publicKey);
        // An empty string in place of the stored sign count is refused.
        noCount.put("signCount", "");
        assertEquals(false, service.verifyAuthenticationResponse(noCount).get("verified"));

        // Only the user name is given; the client data is then swapped for bytes that aren't JSON.
        Struct garbled = registrationResponse(service.generateRegistrationOptions(new PasskeyRegistrationOptions(null, null, null, "gus", null)));
        ((Map) garbled.get("response")).put("clientDataJSON", b64("not json".getBytes(StandardCharsets.UTF_8)));
        assertEquals(false, service.verifyRegistrationResponse(garbled).get("verified"));
        // A short string that isn't an attestation object is refused instead of throwing.
        assertEquals(false, service.verifyAttestationObject("AAAA", "https://localhost", "localhost").get("verified"));

        Struct attested = service.verifyAttestationObject(attestationObject(), "https://localhost", "localhost");
        assertEquals(true, attested.get("verified"));
        // The authenticator data hashes "localhost" and the origin is the same as above, so
        // changing both to other.example fails.
        assertEquals(false, service.verifyAttestationObject(attestationObject(), "https://other.example", "other.example").get("verified"));
    }

    @Test
    void challengeAndCeremonyStatesMoveOneWayOnly() {
        // Created 10,000 ms ago, so the argument is in seconds: 10 s is past 5 but within 60. Once
        // marked expired, it can't be validated.
        StoredChallengeData stale = new StoredChallengeData(new Struct(), null, System.currentTimeMillis() - 10_000);
        assertTrue(stale.isExpired(5));
        assertFalse(stale.isExpired(60));
        assertTrue(stale.markExpired());
        assertFalse(stale.markValidated());
        // A JSON round trip keeps the registration options, and default options ask for "none"
        // attestation. A validated challenge can't then expire.
        StoredChallengeData fresh = StoredChallengeData.fromJson(new StoredChallengeData(new Struct(), new PasskeyRegistrationOptions(), System.currentTimeMillis()).toJson());
        assertTrue(fresh.markValidated());
        assertFalse(fresh.markExpired());
        assertEquals("none", fresh.originalRegistrationOptions.getAttestation());

        PasskeyState state = new PasskeyState("token-123456");
        // Trace: registration can't complete before it starts. Authentication starts, which blocks
        // a registration. It then completes once, a second completion is refused, and the JSON
        // round trip keeps the final state.
        assertFalse(state.completeRegistration("id", new Struct()));
        assertTrue(state.startAuthentication(new Struct(), "challenge"));
        assertFalse(state.startRegistration(new Struct(), "challenge", "frank"));
        assertTrue(state.completeAuthentication("frank", "id", new Struct()));
        assertFalse(state.completeAuthentication("frank", "id", new Struct()));
        PasskeyState restored = PasskeyState.fromJson(state.toJson());
        assertEquals(PasskeyStateType.AUTHENTICATION_COMPLETE, restored.getState());
        assertTrue(restored.isComplete());
    }

    private Struct register(PasskeyService service, String user) throws Exception {
        Struct creation = service.generateRegistrationOptions(new PasskeyRegistrationOptions(null, null, null, user, null));
        return service.verifyRegistrationResponse(registrationResponse(creation));
    }

    /**
     * Builds the shape a browser's create() result is posted in. csrfToken and username are copied
     * from the options so the service can find the stored challenge.
     */
    private Struct registrationResponse(Struct creation) throws Exception {
        Struct inner = new Struct();
        inner.put("attestationObject", attestationObject());
        inner.put("clientDataJSON", clientData("webauthn.create", (String) creation.get("challenge")));
        Struct response = new Struct();
        response.put("id", b64(credentialId));
        response.put("response", inner);
        response.put("csrfToken", creation.get("csrfToken"));
        response.put("username", ((Map) creation.get("user")).get("name"));
        return response;
    }

    private String attestationObject() throws Exception {
        // AAGUID.ZERO with a none statement makes an attestation with no certification, so the
        // result reports fmt "none".
        AttestedCredentialData credential = new AttestedCredentialData(AAGUID.ZERO, credentialId,
                EC2COSEKey.create((ECPublicKey) keys.getPublic(), COSEAlgorithmIdentifier.ES256));
        // Flags are user present and attested data included, the counter is 0, and the rpId hash
        // is the SHA-256 of "localhost".
        AuthenticatorData authData = new AuthenticatorData(sha256("localhost".getBytes(StandardCharsets.UTF_8)),
                (byte) (AuthenticatorData.BIT_UP | AuthenticatorData.BIT_AT), 0, credential);
        return new AttestationObjectConverter(converter).convertToBase64urlString(new AttestationObject(authData, new NoneAttestationStatement()));
    }

    private Struct authenticate(PasskeyService service, Struct registered, long counter, boolean foreignKey) throws Exception {
        Struct request = service.generateAuthenticationOptions((String) registered.get("username"));
        Struct response = assertion(request, counter, foreignKey);
        response.put("csrfToken", request.get("csrfToken"));
        response.put("username", registered.get("username"));
        response.put("publicKey", registered.get("publicKey"));
        // signCount 0 as stored lets the signed counter of 1 count as growth.
        response.put("signCount", 0.0); // a page's number
        return service.verifyAuthenticationResponse(response);
    }

    private Struct assertion(Struct request, long counter, boolean foreignKey) throws Exception {
        byte[] authData = new AuthenticatorDataConverter(converter).convert(new AuthenticatorData(
                sha256("localhost".getBytes(StandardCharsets.UTF_8)), AuthenticatorData.BIT_UP, counter));
        String clientData = clientData("webauthn.get", (String) request.get("challenge"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        // With foreignKey set, a freshly generated private key signs, so the signature can't match
        // the registered public key.
        signer.initSign(foreignKey ? gen.generateKeyPair().getPrivate() : keys.getPrivate());
        signer.update(authData);
        // The hash covers the raw JSON bytes, so the base64url client data is decoded first;
        // signing the encoded text would not verify.
        signer.update(sha256(Base64.getUrlDecoder().decode(clientData)));
        Struct inner = new Struct();
        inner.put("authenticatorData", b64(authData));
        inner.put("clientDataJSON", clientData);
        inner.put("signature", b64(signer.sign()));
        Struct response = new Struct();
        response.put("id", b64(credentialId));
        response.put("response", inner);
        return response;
    }

    private static String clientData(String type, String challenge) {
        String json = "{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"https://localhost\"}";
        return b64(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] bytes) {
        // Base64url without padding is the encoding WebAuthn uses for ids and binary fields.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
