package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

/**
 * Contract for passkey ceremonies: building and verifying registration and authentication options,
 * plus challenge storage looked up by CSRF token, with results returned as Structs. The two
 * verifyAttestationObject overloads differ in their second argument: origin in the three-argument
 * form, and clientDataJSON, which may be null, in the form with legacy_rpidHash. Arguments must
 * therefore be passed by position with care. The validateAssertionSignature overload with counter
 * arguments takes previousSignCount as a boxed Long. The getChallenge and removeChallenge pairs
 * each add an optional username to the CSRF token key. The store type is exposed both as a String
 * and as a ChallengeStoreType. release frees the service's resources, and the factory calls it on
 * reset.
 */
public interface PasskeyService {

    /**
     * Generates registration options for passkey registration.
     *
     * @param options the registration options
     * @return registration options
     */
    public Struct generateRegistrationOptions(PasskeyRegistrationOptions options);

    /**
     * Verifies a passkey registration response.
     *
     * @param response the response collected from client
     * @return verification result
     */
    public Struct verifyRegistrationResponse(Struct response);

    /**
     * Verifies an attestation object.
     *
     * @param attestationObjectB64 Base64URL-encoded attestation object
     * @param origin allowed origin
     * @param rpId Relying Party ID
     * @return verification result
     */
    public Struct verifyAttestationObject(String attestationObjectB64, String origin, String rpId);

    /**
     * Verifies an attestation object with optional clientDataJSON.
     *
     * @param attestationObjectB64 Base64URL-encoded attestation object
     * @param clientDataJSON optional Base64URL-encoded clientDataJSON (may be null)
     * @param rpId Relying Party ID
     * @return verification result
     */
    public Struct verifyAttestationObject(String attestationObjectB64, String clientDataJSON, String rpId, boolean legacy_rpidHash);

    /**
     * Generates authentication options for passkey authentication.
     *
     * @param username optional username
     * @return authentication options
     */
    public Struct generateAuthenticationOptions(String username);

    /**
     * Verifies a passkey authentication response.
     *
     * @param response the response collected from client
     * @return verification result
     */
    public Struct verifyAuthenticationResponse(Struct response);

    /**
     * Validates the signature of an assertion.
     *
     * @param assertion the assertion data
     * @param credentialPublicKeyB64 the credential's public key (Base64URL encoded)
     * @return validation result
     */
    public Struct validateAssertionSignature(Struct assertion, String credentialPublicKeyB64);

    /**
     * Validates the signature of an assertion with counter validation.
     *
     * @param assertion the assertion data
     * @param credentialPublicKeyB64 the credential's public key (Base64URL encoded)
     * @param verifyCounter whether to verify sign counter
     * @param previousSignCount previous signature counter value
     * @return validation result
     */
    public Struct validateAssertionSignature(Struct assertion, String credentialPublicKeyB64,
            boolean verifyCounter, Long previousSignCount);

    /**
     * Gets the configured challenge store type.
     *
     * @return the store type
     */
    public String getChallengeStoreType();

    /**
     * Gets the challenge time-to-live in seconds.
     *
     * @return TTL in seconds
     */
    public long getChallengeTtlSeconds();

    /**
     * Gets the challenge store type enum.
     *
     * @return the store type
     */
    public ChallengeStoreType getChallengeStoreTypeEnum();

    /**
     * Retrieves a stored challenge by CSRF token.
     *
     * @param csrfToken the CSRF token to look up
     * @return stored challenge data
     */
    public StoredChallengeData getChallenge(String csrfToken);

    /**
     * Retrieves a stored challenge for a username.
     *
     * @param csrfToken the CSRF token to look up
     * @param username optional username
     * @return stored challenge data
     */
    public StoredChallengeData getChallenge(String csrfToken, String username);

    /**
     * Removes a challenge from storage.
     *
     * @param csrfToken the CSRF token of the challenge to remove
     * @return true if challenge was removed
     */
    public boolean removeChallenge(String csrfToken);

    /**
     * Removes a challenge from storage for a username.
     *
     * @param csrfToken the CSRF token of the challenge to remove
     * @param username optional username
     * @return true if challenge was removed
     */
    public boolean removeChallenge(String csrfToken, String username);

    /**
     * Releases resources associated with the service.
     */
    public void release();
}
