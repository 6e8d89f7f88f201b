/*
 * Declares the JWT operations as two pairs, signing with verifying and encrypting with decrypting.
 * Each verify method takes the token string that its create method returns, plus keys and a config
 * map.
 */
package coldfusion.jwt;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Creates and verifies JSON Web Tokens. Signed tokens are JWS compact serializations and encrypted
 * ones JWE compact serializations. Keys are given as a Key, a KeyPair, a keystore Struct or a
 * String, and config names the algorithms and options. Verification returns the claims as a Struct
 * with a "valid" flag and, when invalid, the reason; a plaintext payload comes back under
 * "plaintext".
 */
public interface JwtProvider {

    String createSignedJWT(Object payload, Object signOptions, Map config);

    Struct verifySignedJwt(String token, Object signOptions, Map config);

    String createEncryptedJwt(Object payload, Object encryptOptions, Map config);

    Struct verifyEncryptedJwt(String token, Object decryptOptions, Map config);
}
