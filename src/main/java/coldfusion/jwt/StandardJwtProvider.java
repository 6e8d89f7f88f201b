/*
 * Signs, encrypts, verifies and decrypts JSON Web Tokens through jose4j, taking a struct or string
 * payload and returning a compact token or a struct of claims. Each public method first resolves a
 * key from its options object (a Key, a KeyPair, a keystore or secret-key Struct, or a String),
 * then sets the algorithm headers from the config map and lets jose4j serialize or parse. Verified
 * or decrypted JSON objects pass through validateResponse, which turns exp and nbf into dates and
 * adds a valid flag, allowing for clock skew. String keys are Base64-decoded for HMAC and AES key
 * wrap, used as UTF-8 password bytes for PBES2, or else parsed as a JWKS.
 */
package coldfusion.jwt;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.util.KeystoreUtils;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.DecryptionJwkSelector;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.VerificationJwkSelector;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.ByteUtil;
import org.jose4j.lang.JoseException;

/**
 * Holds no instance state; every call builds its own JsonWebSignature or JsonWebEncryption, and
 * the only shared field is the immutable PBES2_ONLY constraint set.
 */
public class StandardJwtProvider implements JwtProvider {

    public static final String EXP = "exp";
    public static final String NBF = "nbf";
    public static final String IAT = "iat";
    /**
     * The random token identifier made by generateJti is stored under this "id" key, not under
     * "jti".
     */
    public static final String JTI = "id";
    public static final String ALGORITHM = "algorithm";
    public static final String ENCRYPTION = "encryption";
    public static final String PLAINTEXT = "plaintext";
    /**
     * Compared case-insensitively with the returnType config value; any other value keeps claims
     * mode.
     */
    public static final String PLAINTEXT_MODE = "plaintext";
    public static final String RETURN_TYPE = "returnType";
    /**
     * Read with a plain (int) cast, so the config value must be an Integer; a Long or Double here
     * throws ClassCastException.
     */
    public static final String CLOCK_SKEW = "clockSkew";
    public static final String VALID = "valid";
    public static final String VALIDATION_FAILED_REASON = "validation_failed_reason";
    public static final String GENERATE_IAT = "generateIssuedAt";
    public static final String GENERATE_JTI = "generateJti";
    /**
     * Struct entry holding a Base64-encoded secret key; when present, the struct is read as a
     * secret key with keyAlg instead of as a keystore.
     */
    public static final String KEY = "key";

    // Key algorithm config key for secret-key based encryption (SecretKeySpec)
    public static final String KEY_ALGORITHM = "keyAlg";

    // jose4j blocks PBES2 unless the constraints permit it; its branches below permit only PBES2
    private static final AlgorithmConstraints PBES2_ONLY = new AlgorithmConstraints(ConstraintType.PERMIT,
            KeyManagementAlgorithmIdentifiers.PBES2_HS256_A128KW, KeyManagementAlgorithmIdentifiers.PBES2_HS384_A192KW,
            KeyManagementAlgorithmIdentifiers.PBES2_HS512_A256KW);

    /**
     * A Struct payload is changed in place when iat or id generation is requested, then serialized
     * to JSON; a String payload is used as is, and any other payload leaves jose4j without a
     * payload. The key is resolved before the algorithm is checked, so a String key with no
     * algorithm fails with the datatype error rather than the missing-field error. Each failure
     * inside jose4j becomes a logged JWTException.
     */
    @Override
    public String createSignedJWT(Object payload, Object signOptions, Map config) {
        JsonWebSignature jws = new JsonWebSignature();

        if (payload instanceof Struct) {
            Struct payLoadData = (Struct) payload;

            // check if we want to generate any registered claims
            if (config.get(GENERATE_IAT) != null && Cast._boolean(config.get(GENERATE_IAT))) {
                // Generation runs only when the flag is present and casts to true; a missing flag
                // is skipped before Cast._boolean sees a null.
                generateIat(payLoadData);
            }
            if (config.get(GENERATE_JTI) != null && Cast._boolean(config.get(GENERATE_JTI))) {
                generateJti(payLoadData);
            }

            // Serialization comes after claim generation so that the added iat and id claims end
            // up in the signed payload.
            String json = JSONUtils.serializeJSON(payLoadData);
            jws.setPayload(json);
        } else if (payload instanceof String) {
            jws.setPayload((String) payload);
        }


        // Try getting key from Key, KeyPair, Struct or String
        Key signingKey = null;
        // Signing needs the private half: a KeyPair or keystore struct yields its private key,
        // while a bare Key is passed through unchanged.
        if (signOptions instanceof Key) {
            signingKey = (Key) signOptions;

        } else if (signOptions instanceof KeyPair) {
            KeyPair keyPair = (KeyPair) signOptions;
            signingKey = keyPair.getPrivate();

        } else if (signOptions instanceof Struct) {
            // The struct describes a keystore entry that KeystoreUtils opens; only the private key
            // of the returned pair is used here.
            KeyPair structKeyPair = KeystoreUtils.getKeyPair((Map) signOptions);
            signingKey = structKeyPair.getPrivate();

        } else if (signOptions instanceof String) {
            // Allow a raw secret key string for HMAC algorithms only (HS256/HS384/HS512).
            // The incoming String is expected to be Base64-encoded.
            Object algoHint = config.get(ALGORITHM);
            // Only an HMAC algorithm makes a String key acceptable. For example "hs256" maps to
            // HmacSHA256 because the match ignores case, while "RS256" or a missing algorithm
            // gives null and the next check throws.
            String jcaAlgo = algoHint instanceof String ? hmacJcaAlgorithm((String) algoHint) : null;
            if (jcaAlgo == null) {
                throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct (String is only accepted for HMAC algorithms HS256/HS384/HS512)");
            }
            // The string is Base64-decoded into raw key bytes; undecodable input surfaces as a
            // JWTException from decodeBase64Key.
            byte[] keyBytes = decodeBase64Key((String) signOptions);
            signingKey = new SecretKeySpec(keyBytes, jcaAlgo);
        } else {
            throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct or String");
        }

        // The algorithm must be present and a String; it is written to the header unchanged, and
        // jose4j checks it against the key only when serializing.
        Object algorithm = config.get(ALGORITHM);
        if (algorithm == null) {
            throw new JwtMissingFieldException(ALGORITHM);

        } else if (!(algorithm instanceof String)) {
            throw new IncorrectDatatypeException(ALGORITHM, "String");
        }

        jws.setAlgorithmHeaderValue((String) algorithm);
        jws.setKey(signingKey);

        // Get the JWS Compact Serialization
        try {
            // Signing happens here; a JoseException, such as an algorithm that does not match the
            // key type, is logged to the security log and rethrown with a localized message.
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToCreateJwt");
            CFLogs.SECURITY_LOG.error(exc, e);
            throw new JWTException(exc, e);
        }
    }


    /**
     * Mirrors createSignedJwt on the reading side: KeyPair and keystore options give the public
     * key, and a String is turned into a key only after the token is parsed, because its algorithm
     * may come from the token header. The result is either the validated claims struct or a struct
     * holding only the plaintext.
     */
    @Override
    public Struct verifySignedJwt(String token, Object signOptions, Map config) {
        boolean plainTextMode = false;
        int clockSkew = 0;

        if (config.containsKey(CLOCK_SKEW)) {
            // Skew stays 0 when absent, so exp and nbf are then compared with the current time
            // exactly.
            clockSkew = (int) config.get(CLOCK_SKEW);
        }

        if (config.containsKey(RETURN_TYPE)) {
            // The value must be a String or this cast fails; a null value would fail on
            // equalsIgnoreCase.
            String mode = ((String) config.get(RETURN_TYPE));
            if (mode.equalsIgnoreCase(PLAINTEXT_MODE)) {
                plainTextMode = true;
            }
        }
        Struct result = new Struct();

        Key verificationKey = null;
        // Marks that the String must be turned into a key after the token header is available,
        // since the key type depends on the algorithm.
        boolean stringSignOptions = false;
        if (signOptions instanceof Key) {
            verificationKey = (Key) signOptions;

        } else if (signOptions instanceof KeyPair) {
            verificationKey = ((KeyPair) signOptions).getPublic();

        } else if (signOptions instanceof Struct) {
            KeyPair keyPair = KeystoreUtils.getKeyPair((Map) signOptions);
            verificationKey = keyPair.getPublic();

        } else if (signOptions instanceof String) {
            // Allow a raw HMAC secret key string or a JWKS JSON string.
            stringSignOptions = true;
        } else {
            throw new IncorrectDatatypeException("signOptions", "Key or KeyPair or Struct or String");
        }

        JsonWebSignature jws = new JsonWebSignature();

        try {
            // Parsing the compact form first makes the alg header readable for the String key
            // cases below; a malformed token throws a JoseException here.
            jws.setCompactSerialization(token);

            // If the user provided a String, construct the verification key from it.
            if (stringSignOptions) {
                // Try to infer algorithm from config or the token header
                Object algoObj = config.get(ALGORITHM);
                // A String algorithm in config takes precedence over the token header. For
                // example, with no config algorithm and a header of HS384, the string is decoded
                // into an HmacSHA384 key.
                String algo = (algoObj instanceof String) ? (String) algoObj : jws.getAlgorithmHeaderValue();
                String jcaAlgo = hmacJcaAlgorithm(algo);
                if (jcaAlgo != null) {
                    byte[] keyBytes = decodeBase64Key((String) signOptions);
                    verificationKey = new SecretKeySpec(keyBytes, jcaAlgo);
                } else {
                    // Fall back to treating the string as the JWKS JSON for asymmetric algorithms
                    JsonWebKeySet jsonWebKeySet = new JsonWebKeySet((String) signOptions);
                    // The selector picks the key in the set that fits the parsed token's header,
                    // such as a matching key id and key type.
                    VerificationJwkSelector jwkSelector = new VerificationJwkSelector();

                    JsonWebKey jwk = jwkSelector.select(jws, jsonWebKeySet.getJsonWebKeys());
                    // No matching key in the set leaves none, which jose4j refuses below.
                    verificationKey = jwk != null ? jwk.getKey() : null;
                }
            }

            jws.setKey(verificationKey);
            // Reading the payload runs signature verification with the key just set, so a wrong
            // key or tampered token ends in a JoseException and the JWTException below.
            String plaintext = jws.getPayload();


            // In plaintext mode, or when the payload is not a JSON object, the result holds only
            // the "plaintext" entry. It has no "valid" flag and no exp/nbf checks. Only the claims
            // of a JSON object go through validateResponse.
            Object claims = plainTextMode || !JSONUtils.isJSON(plaintext) ? null : JSONUtils.deserializeJSON(plaintext);
            // A JSON array or scalar also lands here, because only a deserialized Struct counts as
            // claims.
            if (!(claims instanceof Struct)) {
                result.put(PLAINTEXT, plaintext);
            } else {
                // The deserialized claims struct itself is returned, with exp and nbf replaced and
                // the valid flag added.
                return validateResponse((Struct) claims, clockSkew);
            }

        } catch (JoseException e) {
            String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToVerifyJwt");
            CFLogs.SECURITY_LOG.error(exc, e);
            throw new JWTException(exc, e);
        }
        // Reached only for the plaintext case; the claims case returns early.
        return result;
    }

    /**
     * Builds a JWE with the same payload handling as createSignedJWT, including in-place claim
     * generation. Encryption uses the public half of a KeyPair or keystore struct, a secret key
     * from a key/keyAlg struct, or a String whose meaning is picked by the algorithm: a password
     * for PBES2, a Base64 AES key for key wrap. Both the alg and enc values are required Strings.
     */
    @Override
    public String createEncryptedJwt(Object payload, Object encryptOptions, Map config) {
        JsonWebEncryption jwe = new JsonWebEncryption();

        if (payload instanceof Struct) {
            Struct payLoadData = (Struct) payload;

            // check if we want to generate any registered claims
            if (config.get(GENERATE_IAT) != null && Cast._boolean(config.get(GENERATE_IAT))) {
                generateIat(payLoadData);
            }
            if (config.get(GENERATE_JTI) != null && Cast._boolean(config.get(GENERATE_JTI))) {
                generateJti(payLoadData);
            }
            String json = JSONUtils.serializeJSON(payLoadData);
            jwe.setPayload(json);
        } else if (payload instanceof String) {
            jwe.setPayload((String) payload);
        }

        Key encryptionKey = null;
        if (encryptOptions instanceof Key) {
            encryptionKey = (Key) encryptOptions;

        } else if (encryptOptions instanceof KeyPair) {
            KeyPair keyPair = (KeyPair) encryptOptions;
            encryptionKey = keyPair.getPublic();

        } else if (encryptOptions instanceof Struct) {
            // encryptOptions can be a struct if a key pair was generated or a structure with key and alg for symmetric encryption.
            Struct keyStruct = (Struct) encryptOptions;
            // The key algorithm name comes from keyAlg; if it is missing, SecretKeySpec gets a
            // null algorithm and throws IllegalArgumentException.
            if (keyStruct.containsKey(KEY)) {
                // Use the provided Base64-encoded secret key directly
                byte[] secKeyBytes = decodeBase64Key((String) keyStruct.get(KEY));
                encryptionKey = new SecretKeySpec(secKeyBytes, (String) keyStruct.get(KEY_ALGORITHM));
            } else {
                // Otherwise obtain a KeyPair from the keystore struct
                KeyPair structKeyPair = KeystoreUtils.getKeyPair((Map) encryptOptions);
                encryptionKey = structKeyPair.getPublic();
            }

        } else if (encryptOptions instanceof String) {
            // Determine compatibility with provided algorithm in config
            Object algoHint = config.get(ALGORITHM);
            // An absent or non-String algorithm becomes an empty string, which matches neither
            // family below and leads to the datatype error.
            String algo = algoHint instanceof String ? (String) algoHint : "";

            if (isPbes2Algorithm(algo)) {
                // PBES2 takes the string as a password, using its UTF-8 bytes without Base64
                // decoding, and the PBES2-only constraints let jose4j accept these algorithms.
                byte[] passwordBytes = ((String) encryptOptions).getBytes(StandardCharsets.UTF_8);
                encryptionKey = new SecretKeySpec(passwordBytes, "PBES2");
                jwe.setAlgorithmConstraints(PBES2_ONLY);
            } else if (isAesKeyWrapAlgorithm(algo)) {
                // AES key wrap, including the GCM variants, expects the raw key Base64-encoded;
                // its decoded length has to fit the chosen AxxxKW size, which jose4j checks on
                // serialization.
                byte[] keyBytes = decodeBase64Key((String) encryptOptions);
                encryptionKey = new SecretKeySpec(keyBytes, "AES");
            } else {
                throw new IncorrectDatatypeException("encryptOptions", "Key or KeyPair or Struct (String is only accepted for AES key-wrap and PBES2 algorithms)");
            }
        } else {
            throw new IncorrectDatatypeException("encryptOptions", "Key or KeyPair or Struct or String");
        }

        // Setting the key before the headers is fine, because nothing is used until
        // getCompactSerialization.
        jwe.setKey(encryptionKey);

        Object algorithm = config.get(ALGORITHM);
        if (algorithm == null) {
            throw new JwtMissingFieldException(ALGORITHM);

        } else if (!(algorithm instanceof String)) {
            throw new IncorrectDatatypeException(ALGORITHM, "String");
        }
        jwe.setAlgorithmHeaderValue((String) algorithm);

        // The content encryption method, written to the enc header, is a separate required setting
        // from the key management algorithm.
        Object encryptionAlgorithm = config.get(ENCRYPTION);
        if (encryptionAlgorithm == null) {
            throw new JwtMissingFieldException(ENCRYPTION);

        } else if (!(encryptionAlgorithm instanceof String)) {
            throw new IncorrectDatatypeException(ENCRYPTION, "String");
        }
        jwe.setEncryptionMethodHeaderParameter((String) encryptionAlgorithm);

        // Get the JWE Compact Serialization
        try {
            // Content encryption and key wrapping happen in this call, so key or algorithm
            // mismatches show up here as a JoseException.
            String token = jwe.getCompactSerialization();
            return token;

        } catch (JoseException e) {
            String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToEncryptJwt");
            CFLogs.SECURITY_LOG.error(exc, e);
            throw new JWTException(exc, e);
        }
    }

    /**
     * Reverses createEncryptedJwt: KeyPair and keystore options give the private key, a key/keyAlg
     * struct gives a secret key, and a String is interpreted after parsing, using the config
     * algorithm or the token's alg header. Decrypted JSON objects are validated like signed
     * claims; anything else comes back as plaintext only.
     */
    @Override
    public Struct verifyEncryptedJwt(String token, Object decryptOptions, Map config) {
        boolean plainTextMode = false;
        int clockSkew = 0;

        if (config.containsKey(CLOCK_SKEW)) {
            // Same rule as in verifySignedJwt: the value must be an Integer for this cast to
            // succeed.
            clockSkew = (int) config.get(CLOCK_SKEW);
        }

        if (config.containsKey(RETURN_TYPE)) {
            String mode = ((String) config.get(RETURN_TYPE));
            if (mode.equalsIgnoreCase(PLAINTEXT_MODE)) {
                plainTextMode = true;
            }
        }

        Struct result = new Struct();

        Key decryptionKey = null;
        boolean stringDecryptOptions = false;

        if (decryptOptions instanceof Key) {
            decryptionKey = (Key) decryptOptions;

        } else if (decryptOptions instanceof KeyPair) {
            decryptionKey = ((KeyPair) decryptOptions).getPrivate();

        } else if (decryptOptions instanceof Struct) {
            Struct keyStruct = (Struct) decryptOptions;
            // Same key/keyAlg reading as in createEncryptedJwt, so a token encrypted with a
            // secret-key struct is decrypted with the same struct.
            if (keyStruct.containsKey(KEY)) {
                byte[] secKeyBytes = decodeBase64Key((String) keyStruct.get(KEY));
                decryptionKey = new SecretKeySpec(secKeyBytes, (String) keyStruct.get(KEY_ALGORITHM));
            } else {
                KeyPair keyPair = KeystoreUtils.getKeyPair((Map) decryptOptions);
                decryptionKey = keyPair.getPrivate();
            }
        } else if (decryptOptions instanceof String) {
            // Allow a JWKS in string form (JSON), a password or a raw secret key string for symmetric ciphers.
            stringDecryptOptions = true;
        } else {
            throw new IncorrectDatatypeException("decryptOptions", "Key or KeyPair or Struct or String");
        }

        JsonWebEncryption jwe = new JsonWebEncryption();

        try {
            jwe.setCompactSerialization(token);

            if (stringDecryptOptions) {
                // Use the alg from config, or else the JWE header, to decide if we're using PBES2 / AES key wrap or a JWK-based key.
                Object algoObj = config.get(ALGORITHM);
                // The config algorithm wins over the header; for example, a token with alg A256KW
                // and no config algorithm treats the string as a Base64 AES key.
                String jweAlgo = algoObj instanceof String ? (String) algoObj : jwe.getAlgorithmHeaderValue();
                String keyStr = (String) decryptOptions;

                if (isPbes2Algorithm(jweAlgo)) {
                    // PBES2 expects password string (we use UTF-8 bytes)
                    byte[] passwordBytes = keyStr.getBytes(StandardCharsets.UTF_8);
                    decryptionKey = new SecretKeySpec(passwordBytes, "PBES2");
                    jwe.setAlgorithmConstraints(PBES2_ONLY);
                } else if (isAesKeyWrapAlgorithm(jweAlgo)) {
                    byte[] keyBytes = decodeBase64Key(keyStr);
                    decryptionKey = new SecretKeySpec(keyBytes, "AES");
                } else {
                    // Fall back to treating the string as a JWKS set for asymmetric algorithms (e.g. RSA-OAEP)
                    JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(keyStr);
                    // The selector chooses the set's key that fits the JWE header.
                    DecryptionJwkSelector jwkSelector = new DecryptionJwkSelector();
                    JsonWebKey jwk = jwkSelector.select(jwe, jsonWebKeySet.getJsonWebKeys());
                    // An RSA or EC key decrypts with its private half; no matching key leaves
                    // none, which jose4j refuses below.
                    decryptionKey = jwk instanceof PublicJsonWebKey ? ((PublicJsonWebKey) jwk).getPrivateKey()
                            : jwk != null ? jwk.getKey() : null;
                }
            }

            // A null key from an empty JWKS match is still set here; jose4j then rejects
            // decryption with a JoseException.
            jwe.setKey(decryptionKey);
            // Decryption runs in this call; a wrong key, a wrong password or a tampered token
            // throws a JoseException that is mapped to a JWTException below.
            String plaintext = jwe.getPlaintextString();

            // As with signed tokens, plaintext mode or a payload that is no JSON object returns
            // just "plaintext", with no "valid" flag and no time checks.
            Object claims = plainTextMode || !JSONUtils.isJSON(plaintext) ? null : JSONUtils.deserializeJSON(plaintext);
            if (!(claims instanceof Struct)) {
                result.put(PLAINTEXT, plaintext);
            } else {
                return validateResponse((Struct) claims, clockSkew);
            }

        } catch (JoseException e) {
            String exc = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.UnableToDecryptJwt");
            CFLogs.SECURITY_LOG.error(exc, e);
            throw new JWTException(exc, e);
        }

        // Reached only for the plaintext case; the claims case returns early.
        return result;
    }

    /**
     * Stores the current time as seconds since the epoch, a JWT NumericDate.
     */
    private void generateIat(Struct input) {
        // Integer division truncates milliseconds; for example 1700000000999 ms is stored as
        // 1700000000.
        Date date = new Date();
        input.put(IAT, date.getTime() / 1000);
    }

    private void generateJti(Struct input) {
        // Sixteen random bytes encode to a 22-character base64url string without padding.
        byte[] randomBytes = ByteUtil.randomBytes(16);
        String jti = Base64Url.encode(randomBytes);
        input.put(JTI, jti);
    }

    /**
     * Changes the claims struct in place and returns it. One Calendar is reused for exp and nbf,
     * so each block resets it with setTime before shifting by the skew. Valid is true only when
     * neither check fails; if both fail, the nbf reason replaces the exp reason, since only one
     * reason is kept.
     */
    private Struct validateResponse(Struct responseStruct, int clockSkew) {
        boolean valid = true;
        String invalidReason = null;

        Calendar calendar = Calendar.getInstance();

        if (responseStruct.containsKey(EXP)) {
            Date expiryDate = toDate(responseStruct.get(EXP));
            calendar.setTime(expiryDate);
            responseStruct.put(EXP, calendar.getTime());

            // The skew pushes expiry later. Example: exp of 1000 seconds and a skew of 60 give a
            // limit of 1060000 ms, so the token stays valid until that instant.
            calendar.add(Calendar.SECOND, clockSkew);
            if (calendar.getTimeInMillis() < new Date().getTime()) {
                valid = false;
                invalidReason = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.Expired");
            }
            // The stored exp includes the skew shift, so callers see the adjusted time, not the
            // raw claim.
            responseStruct.put(EXP, new OleDateTime(calendar.getTimeInMillis()));
        }
        if (responseStruct.containsKey(NBF)) {
            Date notBeforeDate = toDate(responseStruct.get(NBF));
            calendar.setTime(notBeforeDate);
            responseStruct.put(NBF, calendar.getTime());

            // clock skew gives leeway, so the not-before time moves earlier
            calendar.add(Calendar.SECOND, -clockSkew);
            // A not-before time still in the future after the skew is subtracted fails; with nbf
            // at 2000 seconds and a skew of 60, the token is accepted from 1940000 ms.
            if (calendar.getTimeInMillis() > new Date().getTime()) {
                valid = false;
                invalidReason = RB.getString(StandardJwtProvider.class, "StandardJwtProvider.InvalidNbf");
            }
            responseStruct.put(NBF, new OleDateTime(calendar.getTimeInMillis()));
        }

        // The valid flag is always written, so callers of the claims path can rely on it being
        // present.
        responseStruct.put(VALID, valid);
        if (invalidReason != null) {
            responseStruct.put(VALIDATION_FAILED_REASON, invalidReason);
        }
        return responseStruct;
    }

    /**
     * A number is a JWT NumericDate, in seconds since the epoch; any other value is read as a date.
     */
    private static Date toDate(Object value) {
        // Going through double keeps fractional seconds, for example 1.5 becomes 1500 ms; strings
        // and other values are left to Cast._Date, which throws on input it cannot read.
        return value instanceof Number ? new Date((long) (((Number) value).doubleValue() * 1000)) : Cast._Date(value);
    }

    /**
     * Inner, non-static class, so it can only be created with an enclosing StandardJwtProvider;
     * field names the config key that was missing.
     */
    public class JwtMissingFieldException extends ApplicationException {
        public String field;

        public JwtMissingFieldException(String field) {
            this.field = field;
        }
    }

    /**
     * Records which argument or config key had the wrong type and a description of the types it
     * accepts.
     */
    public class IncorrectDatatypeException extends ApplicationException {
        public Object input;
        public String type;

        public IncorrectDatatypeException(Object input, String type) {
            this.input = input;
            this.type = type;
        }
    }

    /**
     * The cause goes to the superclass, while the localized text is kept in the public message
     * field.
     */
    public class JWTException extends ApplicationException {
        public String message;

        public JWTException(String message, Throwable e) {
            super(e);
            this.message = message;
        }
    }

    // Helper: map JWS algorithm (e.g., "HS256") to Java Crypto algorithm string for SecretKeySpec
    private String hmacJcaAlgorithm(String jwsAlgorithm) {
        // Matching ignores case; a null or any non-HMAC name gives null, which callers read as the
        // string not being an HMAC secret.
        if (jwsAlgorithm == null) return null;
        if ("HS256".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA256";
        if ("HS384".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA384";
        if ("HS512".equalsIgnoreCase(jwsAlgorithm)) return "HmacSHA512";
        return null;
    }

    /**
     * Case-insensitive match against the three PBES2 key-wrap identifiers; null is never a match.
     */
    private boolean isPbes2Algorithm(String algorithm) {
        if (algorithm == null) return false;
        return KeyManagementAlgorithmIdentifiers.PBES2_HS256_A128KW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.PBES2_HS384_A192KW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.PBES2_HS512_A256KW.equalsIgnoreCase(algorithm);
    }

    /**
     * Covers plain AES key wrap and AES-GCM key wrap at all three key sizes, each taking a Base64
     * AES key string.
     */
    private boolean isAesKeyWrapAlgorithm(String algorithm) {
        if (algorithm == null) return false;
        return KeyManagementAlgorithmIdentifiers.A128KW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.A192KW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.A256KW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.A128GCMKW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.A192GCMKW.equalsIgnoreCase(algorithm) ||
                KeyManagementAlgorithmIdentifiers.A256GCMKW.equalsIgnoreCase(algorithm);
    }


    // Helper: Base64-decode raw key strings and provide helpful error message when decoding fails
    private byte[] decodeBase64Key(String base64Key) {
        // Any decoding failure, of whatever exception type, is wrapped in a JWTException so
        // callers see one error type for bad key strings.
        try {
            return Base64Encoder.decode(base64Key);
        } catch (Exception e) {
            throw new JWTException("Invalid Base64-encoded key \u2014 the key string could not be decoded", e);
        }
    }

}
