/*
 * Computes the MD5 digest on the first getDigest call and caches it, then renders it as text. The
 * static stringify methods work on any byte array, so a digest computed elsewhere can be formatted
 * the same way.
 */
package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * MD5 digest of a byte array or of a string's UTF-8 bytes, and the text forms of a digest: upper-case
 * hex (the default), base64 or base64url.
 */
public class MD5 {

    private final byte[] input;
    private byte[] digest;

    public MD5(byte[] input) {
        this.input = input;
    }

    public MD5(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getDigest() {
        // Repeated calls return the same cached array without hashing again.
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5").digest(input);
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so the checked exception is wrapped as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return digest;
    }

    public String getStringDigest(String encoding) {
        return stringify(getDigest(), encoding);
    }

    public static String stringify(byte[] bytes) {
        return stringify(bytes, "hex");
    }

    /**
     * A null or empty encoding means hex. Any other name than hex, base64 and base64url is refused.
     */
    public static String stringify(byte[] bytes, String encoding) {
        // Encoding names are matched case-insensitively, so "HEX" and "Base64" are accepted.
        if (encoding == null || encoding.isEmpty() || encoding.equalsIgnoreCase("hex")) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // High nibble first, masked so negative bytes work: byte -1 (0xFF) gives 15 twice,
                // "FF". forDigit yields lower case, hence toUpperCase.
                sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            return sb.toString();
        }
        if (encoding.equalsIgnoreCase("base64")) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        if (encoding.equalsIgnoreCase("base64url")) {
            // Uses the URL-safe alphabet without '=' padding, so a 16-byte digest gives 22
            // characters instead of base64's 24.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        throw new InvalidEncodingException(encoding);
    }

    /**
     * The encoding {encoding} is not supported for a digest. Use hex, base64 or base64url.
     */
    public static class InvalidEncodingException extends ExpressionException {
        private static final long serialVersionUID = 1L;

        public String encoding;

        public InvalidEncodingException(String encoding) {
            this.encoding = encoding;
        }
    }
}
