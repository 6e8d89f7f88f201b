/*
 * Runs WebAuthn passkey registration and sign-in on top of webauthn4j and hands results back as
 * runtime Structs. A generate call makes a random challenge and a CSRF token and stores two JSON
 * entries: the challenge with its options, and a ceremony PasskeyState under the same key with a
 * prefix. The matching verify call reads the challenge back and swaps it to VALIDATED with a
 * compare-and-replace before the library checks the browser's data, so each challenge admits one
 * verification. Every verify method returns a Struct with verified true and details, or verified
 * false and a reason, and does not throw.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.webauthn4j.WebAuthnManager;
import com.webauthn4j.converter.AttestationObjectConverter;
import com.webauthn4j.converter.CollectedClientDataConverter;
import com.webauthn4j.converter.jackson.deserializer.cbor.COSEKeyEnvelope;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.AuthenticatorTransport;
import com.webauthn4j.data.PublicKeyCredentialParameters;
import com.webauthn4j.data.PublicKeyCredentialType;
import com.webauthn4j.data.RegistrationData;
import com.webauthn4j.data.RegistrationParameters;
import com.webauthn4j.data.RegistrationRequest;
import com.webauthn4j.data.attestation.AttestationObject;
import com.webauthn4j.data.attestation.authenticator.AAGUID;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.authenticator.AuthenticatorData;
import com.webauthn4j.data.attestation.authenticator.COSEKey;
import com.webauthn4j.data.attestation.statement.COSEAlgorithmIdentifier;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.client.CollectedClientData;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;
import com.webauthn4j.util.SignatureUtil;
import com.webauthn4j.util.exception.WebAuthnException;
import tools.jackson.core.JacksonException;

/**
 * The passkey service: WebAuthn registration and authentication through webauthn4j. Each ceremony
 * gets a random challenge kept, with its options, under a CSRF token (and the user name when one is
 * given) in the configured challenge store, together with the ceremony's PasskeyState. A challenge
 * is consumed by the first verification that presents it: a second use, an unknown token or an
 * expired challenge gives a result with verified false and the reason. The relying party, origin,
 * store and time-to-live come from the security service's passkey settings (keys rpId, rpName,
 * origin, challengeStore, challengeTtl, userVerification), else from a map given to the
 * constructor; unset ones default to localhost, memory and 300 seconds.
 */
public class DefaultPasskeyService implements PasskeyService {

    /**
     * The PasskeyState of a ceremony lives beside its challenge entry under this prefix plus the
     * same key, so removing a challenge has to delete both entries.
     */
    private static final String STATE_PREFIX = "state:";
    private static final long DEFAULT_TTL_SECONDS = 300;
    /**
     * One shared generator feeds every token and challenge. Each call to randomToken draws fresh
     * bytes from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The manager, the COSE key reader and describeAttestation all share this converter, so a
     * public key written by describeAttestation is read back in the same CBOR form.
     */
    private final ObjectConverter objectConverter = new ObjectConverter();
    private final WebAuthnManager webAuthnManager = WebAuthnManager.createNonStrictWebAuthnManager(objectConverter);
    private final String rpId;
    private final String rpName;
    private final String origin;
    private final String userVerification;
    private final ChallengeStoreType storeType;
    private final long ttlSeconds;
    /**
     * Holds JSON strings keyed by storeKey. The replace method compares the expected old value and
     * swaps it, which consumeChallenge relies on to stop a challenge from being used twice.
     */
    private final ChallengeStore store;

    public DefaultPasskeyService() {
        this(configuredSettings());
    }

    public DefaultPasskeyService(Map config) {
        Map settings = config != null ? config : Collections.emptyMap();
        rpId = setting(settings, "rpId", "localhost");
        rpName = setting(settings, "rpName", rpId);
        origin = setting(settings, "origin", "https://" + rpId);
        userVerification = setting(settings, "userVerification", "preferred");
        // A null value is passed through when the store type is unset, and ChallengeStoreType
        // decides the default from that.
        storeType = ChallengeStoreType.fromString(setting(settings, "challengeStore", null));
        long ttl = DEFAULT_TTL_SECONDS;
        String ttlSetting = setting(settings, "challengeTtl", null);
        if (ttlSetting != null) {
            try {
                ttl = Long.parseLong(ttlSetting.trim());
            } catch (NumberFormatException e) {
                PasskeyLogger.warn("Passkey.InvalidTtl", ttlSetting);
            }
        }
        // A non-numeric value has already been logged and left at 300. Zero or a negative value
        // also falls back to 300, so the time-to-live is always positive.
        ttlSeconds = ttl > 0 ? ttl : DEFAULT_TTL_SECONDS;
        // Entries outlive the challenge's own time-to-live, so that an expired challenge is still
        // found and reported as expired rather than unknown.
        store = ChallengeStore.create(storeType, ttlSeconds * 2);
    }

    /**
     * Gives null when no security service is available, and the constructor then treats the
     * settings as empty.
     */
    private static Map configuredSettings() {
        SecurityService security = ServiceFactory.getSecurityService();
        return security != null ? security.getPasskeyConfig() : null;
    }

    /**
     * Keys match without regard to case, so RPID or rpid also finds rpId. A null or blank value
     * counts as unset. The first matching entry in the map's iteration order wins.
     */
    private static String setting(Map settings, String key, String defaultValue) {
        for (Object entry : settings.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (key.equalsIgnoreCase(String.valueOf(e.getKey())) && e.getValue() != null
                    && !e.getValue().toString().trim().isEmpty()) {
                return e.getValue().toString();
            }
        }
        return defaultValue;
    }

    // ── Registration ─────────────────────────────────────────────────────

    @Override
    public Struct generateRegistrationOptions(PasskeyRegistrationOptions options) {
        // A missing options object or a blank username is refused before any token or store entry
        // is created.
        if (options == null || options.getUsername() == null || options.getUsername().trim().isEmpty()) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.UsernameRequired"));
        }
        // A caller-supplied CSRF token is kept so the page can send back the one it already holds.
        // Otherwise 32 random bytes become a 43-character Base64URL token.
        String csrfToken = options.getCsrfToken() != null ? options.getCsrfToken() : randomToken(32);
        String challenge = randomToken(32);
        // When no user id is given, 16 random bytes become a 22-character id. It is written back
        // into the options below so verification can report it.
        String userId = options.getUserId() != null ? options.getUserId() : randomToken(16);

        Struct rp = new Struct();
        rp.put("id", options.getRpId() != null ? options.getRpId() : rpId);
        rp.put("name", options.getRpName() != null ? options.getRpName() : rpName);
        Struct user = new Struct();
        user.put("id", userId);
        user.put("name", options.getUsername());
        user.put("displayName", options.getDisplayName() != null ? options.getDisplayName() : options.getUsername());
        Array params = new Array();
        for (Integer alg : options.getAlgorithms()) {
            Struct param = new Struct();
            param.put("type", "public-key");
            param.put("alg", alg);
            params.add(param);
        }
        Struct selection = new Struct();
        selection.put("residentKey", options.getResidentKey());
        // Derived from residentKey, so required gives true, and preferred, discouraged or null
        // give false.
        selection.put("requireResidentKey", "required".equalsIgnoreCase(options.getResidentKey()));
        selection.put("userVerification", options.getUserVerification());
        if (options.getAuthenticatorAttachment() != null) {
            selection.put("authenticatorAttachment", options.getAuthenticatorAttachment());
        }

        Struct result = new Struct();
        result.put("challenge", challenge);
        result.put("rp", rp);
        result.put("user", user);
        result.put("pubKeyCredParams", params);
        // The options timeout is in milliseconds. With no positive timeout in the options and a
        // 300-second TTL, this is 300000.
        result.put("timeout", options.getTimeout() > 0 ? options.getTimeout() : ttlSeconds * 1000);
        result.put("attestation", options.getAttestation());
        result.put("authenticatorSelection", selection);
        result.put("excludeCredentials", credentialDescriptors(options.getExcludeCredentials()));
        result.put("csrfToken", csrfToken);

        // The options are changed in place before being stored, so the stored copy carries the
        // final token and user id. Those are what verifyRegistrationResponse later reads back.
        options.setCsrfToken(csrfToken);
        options.setUserId(userId);
        // The key must be rebuilt the same way at verification. The client therefore has to send
        // back the same token, and the same username in any letter case, or none if none was given
        // here.
        String key = storeKey(csrfToken, options.getUsername());
        store.put(key, new StoredChallengeData(result, options, System.currentTimeMillis()).toJson());
        // The ceremony state is stored apart from the challenge, so later state updates never
        // change the challenge JSON that consumeChallenge compares against.
        PasskeyState state = new PasskeyState(csrfToken);
        state.startRegistration(result, challenge, options.getUsername());
        store.put(STATE_PREFIX + key, state.toJson());
        PasskeyLogger.debug("Passkey.RegistrationOptionsGenerated", options.getUsername());
        return result;
    }

    /**
     * The response is the browser's PublicKeyCredential as JSON (id, response.attestationObject,
     * response.clientDataJSON, response.transports), with the csrfToken of the options and the
     * username they were made for.
     */
    @Override
    public Struct verifyRegistrationResponse(Struct response) {
        try {
            // Missing fields throw PasskeyException, which becomes a verified-false result with
            // the missing field's name.
            String csrfToken = requireString(response, "csrfToken");
            Map inner = requireMap(response, "response");
            String username = optString(response, "username");
            String key = storeKey(csrfToken, username);
            // The challenge is consumed before the library check. A response that then fails
            // verification has still used up the challenge, and a new ceremony is needed.
            StoredChallengeData challengeData = consumeChallenge(key);
            PasskeyRegistrationOptions registration = challengeData.originalRegistrationOptions;
            if (username == null && registration != null) {
                username = registration.getUsername();
            }
            // Values stored with the options override the service settings, so a ceremony started
            // with its own rpId or origin is checked against those.
            String expectedRpId = registration != null && registration.getRpId() != null ? registration.getRpId() : rpId;
            String expectedOrigin = registration != null && registration.getOrigin() != null ? registration.getOrigin() : origin;
            List<PublicKeyCredentialParameters> params = new ArrayList<>();
            // The algorithms offered in the options are the only ones accepted. The fixed list
            // applies only when no options were stored with the challenge.
            for (Integer alg : registration != null ? registration.getAlgorithms() : List.of(-7, -257)) {
                params.add(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, COSEAlgorithmIdentifier.create(alg)));
            }
            // User verification is enforced only when the options asked for required. Preferred or
            // discouraged leave the UV flag unchecked, but it is still reported as userVerified.
            boolean uvRequired = registration != null && "required".equalsIgnoreCase(registration.getUserVerification());
            ServerProperty serverProperty = new ServerProperty(new Origin(expectedOrigin), expectedRpId,
                    new DefaultChallenge((String) challengeData.getOptions().get("challenge")));

            // Transports are copied as strings for the request and the result. A missing or
            // non-list value gives an empty set.
            Set<String> transports = new HashSet<>();
            Object t = inner.get("transports");
            if (t instanceof List) {
                for (Object o : (List) t) {
                    transports.add(String.valueOf(o));
                }
            }
            RegistrationRequest request = new RegistrationRequest(decode(requireString(inner, "attestationObject")),
                    decode(requireString(inner, "clientDataJSON")), transports);
            // The last argument makes user presence required. Failures surface as
            // WebAuthnException and are turned into a verified-false result below.
            RegistrationData data = webAuthnManager.verify(request, new RegistrationParameters(serverProperty, params, uvRequired, true));

            Struct result = describeAttestation(data.getAttestationObject());
            result.put("verified", true);
            result.put("username", username);
            result.put("userId", registration != null ? registration.getUserId() : null);
            Array transportList = new Array();
            transportList.addAll(transports);
            result.put("transports", transportList);

            // The state is written back only when completeRegistration accepts the credential. A
            // missing or unreadable state entry leaves the verified result unchanged.
            PasskeyState state = PasskeyState.fromJson(store.get(STATE_PREFIX + key));
            if (state != null && state.completeRegistration((String) result.get("credentialId"), result)) {
                store.put(STATE_PREFIX + key, state.toJson());
            }
            PasskeyLogger.info("Passkey.RegistrationVerified", username);
            return result;
        } catch (PasskeyException e) {
            // Refusals from this method, such as a missing field, unknown token, expired or reused
            // challenge, carry their own message. Library and decoding errors are logged and
            // wrapped with the registration-failed message.
            return failure(e.errorMessage);
        } catch (WebAuthnException | IllegalArgumentException | JacksonException e) {
            PasskeyLogger.warn("Passkey.RegistrationFailed", e.getMessage());
            return failure(PasskeyLogger.getMessage("Passkey.RegistrationFailed", e.getMessage()));
        }
    }

    @Override
    public Struct verifyAttestationObject(String attestationObjectB64, String origin, String rpId) {
        String expectedRpId = rpId;
        if (expectedRpId == null && origin != null) {
            expectedRpId = java.net.URI.create(origin).getHost();
        }
        return checkAttestation(attestationObjectB64, null, expectedRpId, false);
    }

    /**
     * With clientDataJSON, its type must be webauthn.create and its origin is reported. With
     * legacy_rpidHash, an rpIdHash made over that origin instead of the rpId is also accepted.
     */
    @Override
    public Struct verifyAttestationObject(String attestationObjectB64, String clientDataJSON, String rpId, boolean legacy_rpidHash) {
        return checkAttestation(attestationObjectB64, clientDataJSON, rpId, legacy_rpidHash);
    }

    /**
     * Checks an attestation object without any stored challenge, so it neither reads nor consumes
     * the store. Only the rpIdHash, the user-present flag and the presence of credential data are
     * checked.
     */
    private Struct checkAttestation(String attestationObjectB64, String clientDataJSON, String expectedRpId, boolean legacyRpIdHash) {
        try {
            if (attestationObjectB64 == null || attestationObjectB64.isEmpty()) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", "attestationObject"));
            }
            AttestationObject attestation = new AttestationObjectConverter(objectConverter).convert(decode(attestationObjectB64));
            String clientOrigin = null;
            if (clientDataJSON != null) {
                CollectedClientData clientData = new CollectedClientDataConverter(objectConverter).convert(decode(clientDataJSON));
                // Only a registration's client data is accepted. Client data from a sign-in
                // carries webauthn.get and is refused here.
                if (!"webauthn.create".equals(clientData.getType().getValue())) {
                    throw new PasskeyException(PasskeyLogger.getMessage("Passkey.WrongClientDataType", clientData.getType().getValue()));
                }
                clientOrigin = clientData.getOrigin().toString();
            }
            AuthenticatorData<?> authData = attestation.getAuthenticatorData();
            byte[] rpIdHash = authData.getRpIdHash();
            // The authenticator data holds the SHA-256 of the relying party id. A null expected
            // rpId never matches.
            boolean rpMatches = expectedRpId != null && Arrays.equals(rpIdHash, sha256(expectedRpId.getBytes(StandardCharsets.UTF_8)));
            if (!rpMatches && legacyRpIdHash && clientOrigin != null) {
                rpMatches = Arrays.equals(rpIdHash, sha256(clientOrigin.getBytes(StandardCharsets.UTF_8)));
            }
            if (!rpMatches) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.RpIdMismatch", expectedRpId));
            }
            if (!authData.isFlagUP()) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.UserNotPresent"));
            }
            // Without attested credential data there is no credential id or key, and
            // describeAttestation would have nothing to read.
            if (authData.getAttestedCredentialData() == null) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", "attestedCredentialData"));
            }
            Struct result = describeAttestation(attestation);
            result.put("verified", true);
            if (clientOrigin != null) {
                result.put("origin", clientOrigin);
            }
            return result;
        } catch (PasskeyException e) {
            return failure(e.errorMessage);
        } catch (WebAuthnException | IllegalArgumentException | JacksonException e) {
            return failure(PasskeyLogger.getMessage("Passkey.RegistrationFailed", e.getMessage()));
        }
    }

    // ── Authentication ───────────────────────────────────────────────────

    @Override
    public Struct generateAuthenticationOptions(String username) {
        // The username only widens the store key. It may be null, and then the challenge is stored
        // under the token alone.
        String csrfToken = randomToken(32);
        String challenge = randomToken(32);
        Struct result = new Struct();
        result.put("challenge", challenge);
        result.put("rpId", rpId);
        result.put("timeout", ttlSeconds * 1000);
        result.put("userVerification", userVerification);
        // The allowed list is left empty, so the browser may offer any passkey for this rpId, and
        // the caller learns which one from the returned id.
        result.put("allowCredentials", new Array());
        result.put("csrfToken", csrfToken);

        String key = storeKey(csrfToken, username);
        store.put(key, new StoredChallengeData(result, null, System.currentTimeMillis()).toJson());
        PasskeyState state = new PasskeyState(csrfToken);
        state.startAuthentication(result, challenge);
        store.put(STATE_PREFIX + key, state.toJson());
        PasskeyLogger.debug("Passkey.AuthenticationOptionsGenerated", username);
        return result;
    }

    /**
     * The response is the browser's assertion (id, response.authenticatorData,
     * response.clientDataJSON, response.signature, response.userHandle) with the csrfToken of the
     * options, the username they were made for, and the stored credential's publicKey and signCount.
     */
    @Override
    public Struct verifyAuthenticationResponse(Struct response) {
        try {
            // The caller has to supply the credential's stored public key, in the form
            // describeAttestation returns, together with its last signCount. This service keeps no
            // credential records.
            String csrfToken = requireString(response, "csrfToken");
            Map inner = requireMap(response, "response");
            String credentialId = requireString(response, "id");
            String publicKey = requireString(response, "publicKey");
            String username = optString(response, "username");
            // A missing signCount counts as zero. A value that is not a number is caught below as
            // an authentication failure.
            long previousCount = response.get("signCount") != null ? coldfusion.runtime.Cast._long(response.get("signCount"), false) : 0L;
            String key = storeKey(csrfToken, username);
            // As with registration, the challenge is used up before the signature is checked, so a
            // bad assertion still burns it.
            StoredChallengeData challengeData = consumeChallenge(key);

            COSEKey coseKey = readCoseKey(publicKey);
            // A minimal record is built from only the id and key, with a zero AAGUID and a none
            // statement. The assertion check needs only these and the previous counter.
            AttestedCredentialData credentialData = new AttestedCredentialData(AAGUID.ZERO, decode(credentialId), coseKey);
            CredentialRecordImpl record = new CredentialRecordImpl(new NoneAttestationStatement(), null, null, null,
                    previousCount, credentialData, null, null, null, null);
            // Sign-in is checked against the service's configured origin and rpId, the same rpId
            // that the authentication options sent to the browser.
            ServerProperty serverProperty = new ServerProperty(new Origin(origin), rpId,
                    new DefaultChallenge((String) challengeData.getOptions().get("challenge")));
            String userHandle = optString(inner, "userHandle");
            AuthenticationRequest request = new AuthenticationRequest(decode(credentialId),
                    userHandle != null ? decode(userHandle) : null,
                    decode(requireString(inner, "authenticatorData")), decode(requireString(inner, "clientDataJSON")),
                    decode(requireString(inner, "signature")));
            boolean uvRequired = "required".equalsIgnoreCase(userVerification);
            AuthenticationData data = webAuthnManager.verify(request,
                    new AuthenticationParameters(serverProperty, record, null, uvRequired, true));

            Struct result = new Struct();
            result.put("verified", true);
            result.put("credentialId", credentialId);
            result.put("username", username);
            result.put("userHandle", userHandle);
            // The new counter from the authenticator data is returned so the caller can store it
            // and pass it as signCount next time.
            result.put("signCount", data.getAuthenticatorData().getSignCount());
            PasskeyState state = PasskeyState.fromJson(store.get(STATE_PREFIX + key));
            if (state != null && state.completeAuthentication(username, credentialId, result)) {
                store.put(STATE_PREFIX + key, state.toJson());
            }
            PasskeyLogger.info("Passkey.AuthenticationVerified", username);
            return result;
        } catch (PasskeyException e) {
            return failure(e.errorMessage);
        } catch (WebAuthnException | IllegalArgumentException | JacksonException | coldfusion.runtime.Cast.NumberConversionException e) {
            PasskeyLogger.warn("Passkey.AuthenticationFailed", e.getMessage());
            return failure(PasskeyLogger.getMessage("Passkey.AuthenticationFailed", e.getMessage()));
        }
    }

    /**
     * Checks the signature only: no counter check and no previous count. No challenge is read, and
     * neither origin nor rpId is compared.
     */
    @Override
    public Struct validateAssertionSignature(Struct assertion, String credentialPublicKeyB64) {
        return validateAssertionSignature(assertion, credentialPublicKeyB64, false, null);
    }

    /**
     * Checks the signature over authenticatorData and the SHA-256 of clientDataJSON with the
     * credential's COSE public key. With verifyCounter, a sign count that does not grow past a
     * non-zero previous count is refused as a possibly cloned authenticator.
     */
    @Override
    public Struct validateAssertionSignature(Struct assertion, String credentialPublicKeyB64, boolean verifyCounter, Long previousSignCount) {
        try {
            // Accepts both the full credential with a nested response map and a flat map holding
            // the three fields directly.
            Map inner = assertion.get("response") instanceof Map ? (Map) assertion.get("response") : assertion;
            byte[] authenticatorData = decode(requireString(inner, "authenticatorData"));
            byte[] clientDataJSON = decode(requireString(inner, "clientDataJSON"));
            byte[] signature = decode(requireString(inner, "signature"));
            if (credentialPublicKeyB64 == null) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", "publicKey"));
            }
            COSEKey coseKey = readCoseKey(credentialPublicKeyB64);
            // The signature algorithm comes from the COSE key itself, so the key's alg value
            // decides, for example, ECDSA or RSA.
            Signature verifier = SignatureUtil.createSignature(coseKey.getAlgorithm().toSignatureAlgorithm());
            verifier.initVerify(coseKey.getPublicKey());
            verifier.update(authenticatorData);
            verifier.update(sha256(clientDataJSON));
            if (!verifier.verify(signature)) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.InvalidSignature"));
            }
            // Authenticator data begins with a 32-byte rpId hash and a 1-byte flags field, then a
            // 4-byte big-endian counter at offset 33. So 37 bytes are the least that holds a
            // counter.
            if (authenticatorData.length < 37) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", "signCount"));
            }
            // The mask reads the counter as unsigned. Bytes FF FF FF FF give int -1, which becomes
            // 4294967295.
            long signCount = ByteBuffer.wrap(authenticatorData, 33, 4).getInt() & 0xFFFFFFFFL;
            long previous = previousSignCount != null ? previousSignCount : 0L;
            // Zero on both sides is allowed for authenticators that keep no counter. Previous 5
            // and new 5 is refused, previous 5 and new 6 passes, and previous 0 with new 3 passes.
            if (verifyCounter && (signCount != 0 || previous != 0) && signCount <= previous) {
                throw new PasskeyException(PasskeyLogger.getMessage("Passkey.CounterNotIncreased", signCount, previous));
            }
            Struct result = new Struct();
            result.put("verified", true);
            result.put("signCount", signCount);
            return result;
        } catch (PasskeyException e) {
            return failure(e.errorMessage);
        } catch (java.security.GeneralSecurityException | WebAuthnException | IllegalArgumentException e) {
            // Key, algorithm and decoding errors all report as an invalid signature, with no
            // detail from the exception.
            return failure(PasskeyLogger.getMessage("Passkey.InvalidSignature"));
        }
    }

    // ── Challenge store ──────────────────────────────────────────────────

    @Override
    public String getChallengeStoreType() {
        return storeType.getValue();
    }

    @Override
    public long getChallengeTtlSeconds() {
        return ttlSeconds;
    }

    @Override
    public ChallengeStoreType getChallengeStoreTypeEnum() {
        return storeType;
    }

    @Override
    public StoredChallengeData getChallenge(String csrfToken) {
        return getChallenge(csrfToken, null);
    }

    @Override
    public StoredChallengeData getChallenge(String csrfToken, String username) {
        // Reads the challenge without consuming it or changing its state. The username must match
        // the one used when the options were made, or the key differs.
        if (csrfToken == null) {
            return null;
        }
        return StoredChallengeData.fromJson(store.get(storeKey(csrfToken, username)));
    }

    @Override
    public boolean removeChallenge(String csrfToken) {
        return removeChallenge(csrfToken, null);
    }

    @Override
    public boolean removeChallenge(String csrfToken, String username) {
        if (csrfToken == null) {
            return false;
        }
        // The state entry is removed first. The return value is the store's answer for the
        // challenge entry alone.
        String key = storeKey(csrfToken, username);
        store.remove(STATE_PREFIX + key);
        return store.remove(key);
    }

    @Override
    public void release() {
        // Closes the store. The service should not be used afterwards.
        store.close();
    }

    /**
     * Moves the stored challenge from INITIATED to VALIDATED, or to EXPIRED once its time-to-live
     * has passed. The swap succeeds only if no other request changed the entry since it was read.
     */
    private StoredChallengeData consumeChallenge(String key) {
        // The original JSON is kept because every replace compares against it. If another request
        // changed the entry after this read, the replace fails.
        String json = store.get(key);
        StoredChallengeData data = StoredChallengeData.fromJson(json);
        if (data == null) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.ChallengeNotFound"));
        }
        // Only a challenge still INITIATED can turn expired. The expired state is written back so
        // later reads see it, and this call then reports expiry whether or not that write
        // succeeded.
        if (data.getState() == ChallengeState.INITIATED && data.isExpired(ttlSeconds) && data.markExpired()) {
            store.replace(key, json, data.toJson());
        }
        if (data.getState() == ChallengeState.EXPIRED) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.ChallengeExpired"));
        }
        // A failed state change, meaning it was already validated, and a lost compare-and-replace
        // race both report the challenge as already used. Of two concurrent requests with the same
        // token, only one gets past this line.
        if (!data.markValidated() || !store.replace(key, json, data.toJson())) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.ChallengeAlreadyUsed"));
        }
        return data;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private Struct describeAttestation(AttestationObject attestation) {
        // The public key is re-encoded as CBOR in Base64URL, the exact form readCoseKey and
        // validateAssertionSignature accept. A caller can store it and pass it back unchanged.
        AuthenticatorData<?> authData = attestation.getAuthenticatorData();
        AttestedCredentialData credential = authData.getAttestedCredentialData();
        Struct result = new Struct();
        result.put("credentialId", encode(credential.getCredentialId()));
        result.put("publicKey", encode(objectConverter.getCborConverter().writeValueAsBytes(credential.getCOSEKey())));
        // The algorithm is null when the COSE key carries none.
        result.put("algorithm", credential.getCOSEKey().getAlgorithm() != null ? credential.getCOSEKey().getAlgorithm().getValue() : null);
        result.put("aaguid", credential.getAaguid().toString());
        result.put("signCount", authData.getSignCount());
        result.put("fmt", attestation.getFormat());
        result.put("userVerified", authData.isFlagUV());
        return result;
    }

    /**
     * Reads a Base64 or Base64URL CBOR COSE key. Malformed input surfaces as a library or argument
     * exception that the callers turn into a failure.
     */
    private COSEKey readCoseKey(String b64) {
        return objectConverter.getCborConverter().readValue(decode(b64), COSEKeyEnvelope.class).getCOSEKey();
    }

    /**
     * Every refusal takes this shape: verified false and a reason, with no other keys.
     */
    private static Struct failure(String reason) {
        Struct result = new Struct();
        result.put("verified", false);
        result.put("reason", reason);
        return result;
    }

    /**
     * A null list gives an empty array, so excludeCredentials is always present in the options.
     */
    private static Array credentialDescriptors(List<String> ids) {
        Array list = new Array();
        if (ids != null) {
            for (String id : ids) {
                Struct descriptor = new Struct();
                descriptor.put("type", "public-key");
                descriptor.put("id", id);
                list.add(descriptor);
            }
        }
        return list;
    }

    /**
     * The username is lower-cased so case does not matter. For example, token abc with Alice gives
     * abc:alice, while a null or empty username gives just abc.
     */
    private static String storeKey(String csrfToken, String username) {
        return username == null || username.isEmpty() ? csrfToken : csrfToken + ":" + username.toLowerCase();
    }

    /**
     * Any non-null value is turned into its string form, so a number in the map comes back as
     * text.
     */
    private static String optString(Map map, String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * An empty string counts as missing, as does null.
     */
    private static String requireString(Map map, String key) {
        String value = optString(map, key);
        if (value == null || value.isEmpty()) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", key));
        }
        return value;
    }

    private static Map requireMap(Map map, String key) {
        Object value = map.get(key);
        if (!(value instanceof Map)) {
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.MissingField", key));
        }
        return (Map) value;
    }

    /**
     * Base64URL without padding: 32 bytes give 43 characters and 16 bytes give 22.
     */
    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return encode(b);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Accepts Base64URL and plain Base64, with or without padding. */
    private static byte[] decode(String value) {
        // Plain Base64 characters are mapped to their URL-safe forms and everything from the first
        // padding sign on is dropped. For example, ab+/cd== becomes ab-_cd before decoding.
        String s = value.trim().replace('+', '-').replace('/', '_');
        int pad = s.indexOf('=');
        return Base64.getUrlDecoder().decode(pad >= 0 ? s.substring(0, pad) : s);
    }

    private static byte[] sha256(byte[] data) {
        try {
            // SHA-256 must be available on every Java platform, so the checked exception is only
            // rethrown unchecked.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
