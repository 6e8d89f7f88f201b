/*
 * Groups static security helpers: random bytes, message digests with optional salt and extra
 * rounds, HMAC, password hashing and verification with Argon2, BCrypt and SCrypt through the
 * Spring Security encoders, session rotation and metadata, CSRF tokens, a password complexity test
 * and a check on the JCE key-length policy. The hashing entry points turn a null algorithm into a
 * default and turn text into bytes with a charset they have checked. They then pass the bytes to
 * JCA or Spring classes and wrap library failures in the nested exception types. Session and CSRF
 * helpers read the SESSION entry of the current FusionContext's hidden scope and throw when that
 * entry is not a SessionScope. One SecureRandom instance is shared by random generation and BCrypt
 * salting.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.MD5;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.SessionTracker;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.scrypt.SCryptPasswordEncoder;

public class SecurityUtils
{
    private static final String CFMX_COMPAT = "CFMX_COMPAT";
    public static final String SHA_1 = "SHA-1";
    public static final String SHA_256 = "SHA-256";
    public static final String DEFAULT_HASH_ALGO = "SHA-256";
    public static final String BCRYPT_ALGO = "BCRYPT";
    public static final String SCYPT_ALGO = "SCRYPT";
    public static final String ARGON2_ALGO = "ARGON2";
    public static final String DEFAULT_PASSWORD_HASH_ALGO = "ARGON2";
    private static final String ARGON2_NAME = "Argon2";
    private static final String BCRYPT_NAME = "BCrypt";
    private static final String SCRYPT_NAME = "SCrypt";

    private static final String DEFAULT_HMAC_ALGO = "HmacMD5";
    /**
     * Option keys are matched exactly as written, in upper case, by the lookups in argon2, BCrypt
     * and SCrypt.
     */
    private static final String ROUNDS = "ROUNDS";
    private static final String VERSION = "VERSION";
    private static final String CPU_COST = "CPUCOST";
    private static final String MEMORY_COST = "MEMORYCOST";
    private static final String PARALLELIZATION_PARAMETER = "PARALLEL";
    private static final String KEY_LENGTH = "KEYLENGTH";
    private static final String SALT_LENGTH = "SALTLENGTH";
    private static final String HASH_LENGTH = "HASHLENGTH";
    /**
     * These SCrypt defaults repeat as literals in SCrypt and verifySCrypt, so a change here must
     * be made there too.
     */
    private static final int CPU_COST_DEFAULT = 16384;
    private static final int MEMORY_COST_DEFAULT = 8;
    private static final int SALT_LENGTH_DEFAULT = 8;
    private static final int PARALLELIZATION_DEFAULT = 1;
    private static final int KEYLENGTH_DEFAULT = 32;

    private static final int ROUNDS_DEFAULT = 10;

    /**
     * These Argon2 defaults repeat as literals in argon2 and verifyArgon2, so a change here must
     * be made there too.
     */
    private static final int ARGON2_SALT_LENGTH_DEFAULT = 16;
    private static final int ARGON2_HASH_LENGTH_DEFAULT = 32;
    private static final int ARGON2_PARALLELISM_DEFAULT = 1;
    private static final int ARGON2_MEMORY_DEFAULT = 4096;
    private static final int ARGON2_CPU_COST_DEFAULT = 3;
    private static final int USER_SALT_SIZE = 16;
    private static final String SESSION_START_TIME = "STARTTIME";
    /**
     * Declared as Random but built as a SecureRandom, which the cast in BCrypt depends on;
     * generateRandom also uses it.
     */
    private static Random secRandom = new SecureRandom();
    /**
     * Matches the "hex" literal that the five-argument hash passes on.
     */
    private static final String DEFAULT_OUTPUT_ENCODING = "hex";

    public static final byte[] generateRandom() { return
        generateRandom(20); }

    /**
     * A count of zero or less falls back to 20 bytes, so callers always get a non-empty array; for
     * example, generateRandom(-5) returns 20 random bytes.
     */
    public static byte[] generateRandom(int numBytes)
    {
        byte[] salt;

        if (numBytes <= 0) {
            numBytes = 20;
        }
        salt = new byte[numBytes];
        secRandom.nextBytes(salt);
        return salt;
    }

    public static String hash(Object string, String algorithm, String encoding, String salt)
    throws IOException
    {
        return hash(string, algorithm, encoding, salt, 0);
    }

    /**
     * numIter is the number of extra digest rounds applied after the first one; 0 means a single
     * digest.
     */
    public static String hash(Object string, String algorithm, String encoding, String salt, int numIter)
    throws IOException
    {
        return hash(string, algorithm, encoding, salt, numIter, "hex");
    }

    /**
     * Returns null for null input. CFMX_COMPAT, or a null algorithm, takes the MD5 path, which
     * ignores encoding, salt and numIter. Any other name is looked up through MessageDigest, and
     * the digest bytes are rendered with outputEncoding.
     */
    public static String hash(Object string, String algorithm, String encoding, String salt, int numIter, String outputEncoding)
    throws IOException
    {
        if (string == null) {
            return null;
        }
        if (algorithm == null || algorithm.equalsIgnoreCase(CFMX_COMPAT)) {
            MD5 md5 = null;
            // Byte arrays are hashed as they are; anything else is converted to a String first.
            if ((string instanceof byte[])) {
                md5 = new MD5((byte[]) string);
            } else {
                md5 = new MD5(Cast._String(string));
            }
            // The digest must be computed before getStringDigest renders it.
            md5.getDigest();
            return md5.getStringDigest(outputEncoding);
        }
        // The charset is checked only on this path, because the MD5 branch above never converts
        // text to bytes.
        if ((encoding == null) || (encoding.isEmpty())) {
            encoding = RuntimeServiceImpl.getDefaultCharset();
        } else if (!Charset.isSupported(encoding)) {
            throw new SecurityUtils.InvalidEncodingException(encoding);
        }
        byte[] input = null;

        if ((string instanceof byte[])) {
            input = (byte[]) string;
        } else
            input = Cast._String(string).getBytes(encoding);
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            CFLogs.SERVER_LOG.error(RB.getString(SecurityUtils.class, "InvalidAlgoException"), e);
            throw new SecurityUtils.InvalidAlgoException(algorithm);
        }
        digest.reset();
        // With a salt the first round hashes salt bytes followed by input bytes; both are encoded
        // with the same charset.
        if ((salt != null) && (salt.length() > 0)) {
            digest.update(salt.getBytes(encoding));
            input = digest.digest(input);
        } else {
            digest.update(input);
            input = digest.digest();
        }
        // Each extra round hashes the previous digest with no salt; numIter 2 gives three digests
        // in all, the salted one and then two more.
        if (numIter > 0) {
            for (int i = 0; i < numIter; i++) {
                digest.reset();
                input = digest.digest(input);
            }
        }
        return MD5.stringify(input, outputEncoding);
    }

    /**
     * Algorithm names are compared in upper case, so "bcrypt" picks BCrypt. A null algorithm means
     * ARGON2, and any other name throws InvalidAlgoException. The options struct is passed to the
     * chosen generator as it is.
     */
    public static String PasswordHashGenerate(String input, String algorithm, Struct options)
    {
        if (input == null) {
            return null;
        }
        if (algorithm == null) {
            algorithm = "ARGON2";
        }
        switch (algorithm.toUpperCase()) {
            case "ARGON2":
                return argon2(input, options);
            case "BCRYPT":
                return BCrypt(input, options);
            case "SCRYPT":
                return SCrypt(input, options);
        }
        throw new SecurityUtils.InvalidAlgoException(algorithm);
    }

    /**
     * Returns false, without throwing, when the input or the hash is null. The algorithm must
     * match the one that produced the hash, because each verifier reads only its own encoded
     * format.
     */
    public static boolean PasswordHashVerify(String input, String hash, String algorithm)
    {
        if ((input == null) || (hash == null)) {
            return false;
        }
        if (algorithm == null) {
            algorithm = "ARGON2";
        }
        switch (algorithm.toUpperCase()) {
            case "ARGON2":
                return verifyArgon2(input, hash);
            case "BCRYPT":
                return verifyBCrypt(input, hash);
            case "SCRYPT":
                return verifySCrypt(input, hash);
        }
        throw new SecurityUtils.InvalidAlgoException(algorithm);
    }

    /**
     * Each option overrides its default only when its key is present and its value is non-null.
     * All values are range-checked before the encoder is built, so bad options throw
     * PasswordHashException with a localized message rather than reaching the library.
     */
    public static String argon2(String input, Struct options)
    {
        if (input == null) {
            return null;
        }
        int saltLength = 16;
        int hashLength = 32;
        int parallelism = 1;
        int memory = 4096;
        int cpuCost = 3;

        if (options != null) {
            if ((options.containsKey("SALTLENGTH")) && (options.get("SALTLENGTH") != null)) {
                saltLength = Cast._int(options.get("SALTLENGTH"));
            }
            if ((options.containsKey("HASHLENGTH")) && (options.get("HASHLENGTH") != null)) {
                hashLength = Cast._int(options.get("HASHLENGTH"));
            }
            if ((options.containsKey("PARALLEL")) && (options.get("PARALLEL") != null)) {
                parallelism = Cast._int(options.get("PARALLEL"));
            }
            if ((options.containsKey("MEMORYCOST")) && (options.get("MEMORYCOST") != null)) {
                memory = Cast._int(options.get("MEMORYCOST"));
            }
            if ((options.containsKey("CPUCOST")) && (options.get("CPUCOST") != null)) {
                cpuCost = Cast._int(options.get("CPUCOST"));
            }
        }
        // Allowed ranges: salt 1 to 1024 bytes, hash 4 to 1024 bytes, parallelism 1 to 128, memory
        // 8 to 4194304, CPU cost 1 to 1000 iterations.
        if ((saltLength < 1) || (saltLength > 1024)) {
            throw new SecurityUtils.PasswordHashException("Argon2", RB.getString(SecurityUtils.class, "PasswordHash.Argon2.SaltLengthInvalid"));
        }
        if ((hashLength < 4) || (hashLength > 1024)) {
            throw new SecurityUtils.PasswordHashException("Argon2", RB.getString(SecurityUtils.class, "PasswordHash.Argon2.HashLengthInvalid"));
        }
        if ((parallelism < 1) || (parallelism > 128)) {
            throw new SecurityUtils.PasswordHashException("Argon2", RB.getString(SecurityUtils.class, "PasswordHash.Argon2.ParallelismInvalid"));
        }
        if ((memory < 8) || (memory > 4194304)) {
            throw new SecurityUtils.PasswordHashException("Argon2", RB.getString(SecurityUtils.class, "PasswordHash.Argon2.MemoryCostInvalid"));
        }
        if ((cpuCost < 1) || (cpuCost > 1000)) {
            throw new SecurityUtils.PasswordHashException("Argon2", RB.getString(SecurityUtils.class, "PasswordHash.Argon2.CpuCostInvalid"));
        }

        String hashcode = null;

        try
        {
            Argon2PasswordEncoder encoder;
            encoder = new Argon2PasswordEncoder(saltLength, hashLength, parallelism, memory, cpuCost);
            // Argon2PasswordEncoder writes its parameters and salt into the encoded string, which
            // is what allows verifyArgon2 to use fixed settings.
            hashcode = encoder.encode(input);
        }
        catch (Throwable e)
        {
            throw new SecurityUtils.PasswordHashException("Argon2",
                e.getMessage(), e);}
        return hashcode;
    }

    /**
     * The encoder's constructor values are only the defaults; matches reads the actual parameters
     * from the encoded hash, so hashes made with custom options still verify.
     */
    public static boolean verifyArgon2(Object plaintext, Object hash)
    {
        if ((plaintext == null) || (hash == null)) {
            return false;
        }
        boolean verify = false;
        try {
            Argon2PasswordEncoder encoder = new Argon2PasswordEncoder(16, 32, 1, 4096, 3);
            verify = encoder.matches(Cast._String(plaintext), Cast._String(hash));
        } catch (Throwable e) {
            throw new SecurityUtils.PasswordHashException("Argon2", e.getMessage(), e);
        }
        return verify;
    }

    /**
     * The version defaults to "$2a" and is upper-cased, so "$2b" becomes "$2B". It must match one
     * of the Spring BCryptVersion values, and rounds must be in 4 to 31, before any hashing
     * happens.
     */
    public static String BCrypt(Object string, Struct options)
    {
        if (string == null) {
            return null;
        }
        int rounds = 10;
        String version = "$2a";
        if (options != null) {
            if ((options.containsKey("ROUNDS")) && (options.get("ROUNDS") != null)) {
                rounds = Cast._int(options.get("ROUNDS"));
            }
            if ((options.containsKey("VERSION")) && (options.get("VERSION") != null)) {
                version = Cast._String(options.get("VERSION"));
            }
        }
        version = version.toUpperCase();
        // This runs before valueOf below, so an unknown version raises BCryptVersionException
        // instead of an enum lookup error.
        checkBCryptVerion(version);

        if ((rounds < 4) || (rounds > 31)) {
            throw new SecurityUtils.PasswordHashException("BCrypt", RB.getString(SecurityUtils.class, "PasswordHash.BCrypt.RoundsInvalid"));
        }

        String hashcode = null;

        try
        {
            BCryptPasswordEncoder encoder;
            // The shared secRandom supplies the salt; the cast holds because the field is
            // initialized with a SecureRandom.
            encoder = new BCryptPasswordEncoder(BCryptPasswordEncoder.BCryptVersion.valueOf(version), rounds, (SecureRandom) secRandom);
            hashcode = encoder.encode(Cast._String(string));
        }
        catch (Throwable e)
        {
            throw new SecurityUtils.PasswordHashException("BCrypt", e.getMessage(), e);
        }
        return hashcode;
    }

    /**
     * Compares the upper-cased version string of every BCryptVersion with the given value, which
     * the caller has already upper-cased; found stays false if there is no match.
     */
    private static void checkBCryptVerion(String givenVersion)
    {
        boolean found = false;
        for (BCryptPasswordEncoder.BCryptVersion version : BCryptPasswordEncoder.BCryptVersion.values()) {
            if (version.getVersion().toUpperCase().equals(givenVersion)) {
                found = true;
            }
        }
        if (!found)
            throw new SecurityUtils.BCryptVersionException();
    }

    /**
     * Uses a default encoder, because BCrypt's matches takes version, cost and salt from the hash
     * itself. Any library error is wrapped as a PasswordHashException for BCrypt.
     */
    public static boolean verifyBCrypt(Object plaintext, Object hash)
    {
        boolean verify = false;
        try {
            BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
            verify = encoder.matches(Cast._String(plaintext), Cast._String(hash));
        }
        catch (Throwable e)
        {
            throw new SecurityUtils.PasswordHashException("BCrypt", e.getMessage(), e);}
        return verify;
    }

    /**
     * Options override the defaults the same way argon2 does. The checks reject the CPU cost
     * unless it is between 2 and 65536, memory cost 1 to 256, parallelism 1 to 128, key length 1
     * to 1024, and salt length 1 to 1024.
     */
    public static String SCrypt(Object string, Struct options)
    {
        if (string == null) {
            return null;
        }
        int cpuCost = 16384;
        int memoryCost = 8;
        int parallelizationParameter = 1;
        int keylength = 32;
        int saltLength = 8;
        if (options != null) {
            if ((options.containsKey("CPUCOST")) && (options.get("CPUCOST") != null)) {
                cpuCost = Cast._int(options.get("CPUCOST"));
            }

            if ((options.containsKey("MEMORYCOST")) && (options.get("MEMORYCOST") != null)) {
                memoryCost = Cast._int(options.get("MEMORYCOST"));
            }

            if ((options.containsKey("PARALLEL")) && (options.get("PARALLEL") != null)) {
                parallelizationParameter = Cast._int(options.get("PARALLEL"));
            }

            if ((options.containsKey("KEYLENGTH")) && (options.get("KEYLENGTH") != null)) {
                keylength = Cast._int(options.get("KEYLENGTH"));
            }

            if ((options.containsKey("SALTLENGTH")) && (options.get("SALTLENGTH") != null)) {
                saltLength = Cast._int(options.get("SALTLENGTH"));
            }
        }

        // CPU cost must be a power of two greater than 1
        if ((cpuCost <= 1) || (cpuCost > 65536) || ((cpuCost & cpuCost - 1) != 0)) {
            // Example: 16384 & 16383 is 0, so 16384 passes; 1000 & 999 is not 0, so 1000 is
            // rejected.
            throw new SecurityUtils.PasswordHashException("SCrypt", RB.getString(SecurityUtils.class, "PasswordHash.SCrypt.CpuCostInvalid"));
        }

        if ((memoryCost < 1) || (memoryCost > 256)) {
            throw new SecurityUtils.PasswordHashException("SCrypt", RB.getString(SecurityUtils.class, "PasswordHash.SCrypt.MemoryCostInvalid"));
        }

        if ((parallelizationParameter < 1) || (parallelizationParameter > 128)) {
            throw new SecurityUtils.PasswordHashException("SCrypt", RB.getString(SecurityUtils.class, "PasswordHash.SCrypt.ParallelismInvalid"));
        }

        if ((keylength < 1) || (keylength > 1024)) {
            throw new SecurityUtils.PasswordHashException("SCrypt", RB.getString(SecurityUtils.class, "PasswordHash.SCrypt.KeyLengthInvalid"));
        }

        if ((saltLength < 1) || (saltLength > 1024)) {
            throw new SecurityUtils.PasswordHashException("SCrypt", RB.getString(SecurityUtils.class, "PasswordHash.SCrypt.SaltLengthInvalid"));
        }

        String hashcode = null;

        try
        {
            SCryptPasswordEncoder encoder;
            encoder = new SCryptPasswordEncoder(cpuCost, memoryCost, parallelizationParameter, keylength, saltLength);
            hashcode = encoder.encode(Cast._String(string));
        }
        catch (Throwable e)
        {
            throw new SecurityUtils.PasswordHashException("SCrypt", e.getMessage(), e);
        }
        return hashcode;
    }

    /**
     * The fixed cost, memory, parallelism and salt values only configure the encoder. The key
     * length is taken from the hash, so the compared derived keys have the same length; a hash
     * that cannot be parsed falls back to 32.
     */
    public static boolean verifySCrypt(Object plaintext, Object hash) {
        if ((plaintext == null) || (hash == null)) {
            return false;
        }

        boolean verify = false;
        String hashStr = Cast._String(hash);
        int keyLength = getSCryptKeyLengthFromHash(hashStr);
        if (keyLength <= 0) {
            keyLength = 32;
        }
        try {
            SCryptPasswordEncoder encoder;
            encoder = new SCryptPasswordEncoder(16384, 8, 1, keyLength, 8);
            verify = encoder.matches(Cast._String(plaintext), hashStr);
        }
        catch (Throwable e) {
            throw new SecurityUtils.PasswordHashException("SCrypt", e.getMessage(), e);
        }
        return verify;
    }

    // Reads the derived key length from the last "$"-separated part of an encoded hash; -1 if unreadable
    private static int getSCryptKeyLengthFromHash(String encodedPassword) {
        if (encodedPassword == null) {
            return -1;
        }
        // A hash with more or fewer than four pieces after splitting on "$" is treated as
        // unreadable.
        String[] parts = encodedPassword.split("\\$");
        if (parts.length != 4)
        {
            return -1;
        }
        try {
            // The decoded byte count of the last piece is the key length; invalid Base64 drops to
            // the -1 return below.
            byte[] derived = Base64.getDecoder().decode(parts[3]);
            return derived.length;
        }
        catch (IllegalArgumentException e) {}

        return -1;
    }

    /**
     * Returns null when the message or key is null, and uses HmacMD5 when the algorithm is null.
     * CFMX_COMPAT is refused because it names no Mac algorithm. The message and the key are both
     * encoded with the same checked charset.
     */
    public static String hmac(Object message, Object key, String algorithm, String encoding)
    throws IOException, HmacException
    {
        if ((message == null) || (key == null)) {
            return null;
        }
        if (algorithm == null) {
            algorithm = "HmacMD5";
        }

        if (algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            // The no-argument constructor records "CFMX_COMPAT or null" as the algorithm.
            throw new SecurityUtils.InvalidAlgoException();
        }

        if ((encoding == null) || (encoding.isEmpty())) {
            encoding = RuntimeServiceImpl.getDefaultCharset();
        } else if (!Charset.isSupported(encoding)) {
            throw new SecurityUtils.InvalidEncodingException(encoding);
        }

        byte[] input = null;
        SecretKey keyObj;
        if ((message instanceof byte[])) {
            input = (byte[]) message;
        } else {
            input = Cast._String(message).getBytes(encoding);
        }

        byte[] keyBytes = null;
        if ((key instanceof byte[])) {
            keyBytes = (byte[]) key;
        } else {
            keyBytes = Cast._String(key).getBytes(encoding);
        }

        try {
            // The key spec is built inside the try so that an empty key, which SecretKeySpec
            // rejects with IllegalArgumentException, is reported as HmacException like the other
            // key and algorithm failures.
            keyObj = new SecretKeySpec(keyBytes, algorithm);
            Mac mac;
            mac = Mac.getInstance(algorithm);
            mac.init(keyObj);
            // The reset follows init, so each call starts with a fresh Mac state even though the
            // instance is new.
            mac.reset();
            mac.update(input, 0, input.length);
            input = mac.doFinal();
        } catch (NoSuchAlgorithmException e) {
            CFLogs.SERVER_LOG.error(RB.getString(SecurityUtils.class, "HmacException"), e);
            throw new SecurityUtils.HmacException(e);
        }
        catch (InvalidKeyException | IllegalArgumentException e) {
            CFLogs.SERVER_LOG.error(RB.getString(SecurityUtils.class, "HmacException"), e);
            throw new SecurityUtils.HmacException(e);
        }

        // Uses the one-argument stringify, so the output format is its default rather than a
        // caller choice.
        return MD5.stringify(input);
    }

    /**
     * Delegates to the current request's AppHelper. When there is none, the method logs a warning
     * and returns without throwing, so callers get no signal that nothing rotated.
     */
    public static void sessionRotate() { AppHelper appHelper = FusionContext.getCurrent().getAppHelper();
        if (appHelper != null) appHelper.sessionRotate();
        else
            CFLogs.APPLICATION_LOG.warn(RB.getString(SecurityUtils.class, "SessionRotateFailure"));
    }

    public static final void sessionInvalidate() { SessionTracker.sessionInvalidate();
    }

    /**
     * Throws SessionManipulationException, after logging a warning, when the hidden scope holds no
     * SessionScope. Otherwise STARTTIME carries the session's creation time as an OleDateTime.
     */
    public static Struct getSessionMetadata()
    {
        Struct metadata = new Struct();
        Scope s = (Scope)FusionContext.getCurrent().hiddenScope.get("SESSION");
        if ((s != null) && ((s instanceof SessionScope))) {
            metadata.put("STARTTIME", new OleDateTime(((SessionScope) s).getCreatedTime()));
            return metadata;
        }

        CFLogs.APPLICATION_LOG.warn(RB.getString(SecurityUtils.class, "NoSession"));
        throw new SecurityUtils.SessionManipulationException();
    }

    /**
     * Token generation and storage are left to the SessionScope; this method only finds that scope
     * in the current context and throws CSRFTokenException when there is none.
     */
    public static String generateCSRFToken(String key, boolean random) {
        Scope s = (Scope)FusionContext.getCurrent().hiddenScope.get("SESSION");
        if ((s != null) && ((s instanceof SessionScope))) {
            SessionScope sessionScope = (SessionScope) s;
            return sessionScope.generateCSRFToken(key, random);
        }

        throw new SecurityUtils.CSRFTokenException();
    }

    /**
     * Checks the token against the one the session keeps for the key; it throws instead of
     * returning false when there is no session.
     */
    public static boolean verifyCSRFToken(String token, String key)
    {
        Scope s = (Scope)FusionContext.getCurrent().hiddenScope.get("SESSION");
        if ((s != null) && ((s instanceof SessionScope))) {
            SessionScope sessionScope = (SessionScope) s;
            return sessionScope.verifyCSRFToken(token, key);
        }

        throw new SecurityUtils.CSRFTokenException();
    }

    /**
     * The password must be non-null and at least 6 characters. It passes once a digit, an
     * upper-case letter and one of the listed special characters have each been seen; for example
     * "Abc12!" returns true at the final "!".
     */
    public boolean isPasswordComplex(String password)
    {
        if (password.length() < 6) {
            return false;
        }
        boolean hasDigit = false;
        boolean hasUppercase = false;
        boolean hasSpecialchar = false;
        // Despite the name, this is a plain list of characters tested with contains, not a regular
        // expression.
        String regex = "~!$%^&*()_=,./;[]{}|-@#";
        char[] cs = password.toCharArray();

        for (char c : cs) {
            Character ch = Character.valueOf(c);
            // Each flag latches once set, so later characters cannot clear it.
            if (!hasDigit) {
                hasDigit = Character.isDigit(ch.charValue());
            }
            if (!hasUppercase) {
                hasUppercase = Character.isUpperCase(ch.charValue());
            }
            if (!hasSpecialchar) {
                hasSpecialchar = regex.contains("" + ch);
            }
            if ((hasDigit) && (hasUppercase) && (hasSpecialchar))
                return true;
        }
        return false;
    }

    /**
     * Returns true only when the JCE reports no limit on AES key length, meaning
     * Integer.MAX_VALUE. Any smaller maximum, or a missing AES provider, returns false.
     */
    public static boolean isPolicyFilesInstalled() {
        try {
            int keyLength = Cipher.getMaxAllowedKeyLength("AES");
            if (keyLength != Integer.MAX_VALUE) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Keeps the root cause's localized text in err; the cause itself is not chained to the
     * superclass.
     */
    public static class HmacException
        extends ExpressionException
    {
        private static final long serialVersionUID = 1L;
        public String err;

        public HmacException(Throwable rootCause)
        {
            super();
            this.err = rootCause.getLocalizedMessage();
        }
    }

    public static class SaltGenerationException
        extends ExpressionException
    {
        private static final long serialVersionUID = 1L;
        public String err;

        /**
         * The constructor is package-private, so only code in this package can create this
         * exception.
         */
        SaltGenerationException(Throwable rootCause)
        {
            super();
            this.err = rootCause.getLocalizedMessage();
        }
    }

    /**
     * Holds the algorithm name that was rejected; the no-argument form is used when HMAC is given
     * CFMX_COMPAT.
     */
    public static class InvalidAlgoException
        extends ExpressionException
    {
        private static final long serialVersionUID = 1L;
        public String algorithm;
        public String function;

        InvalidAlgoException()
        {
            this.algorithm = "CFMX_COMPAT or null";
        }

        InvalidAlgoException(String algorithm)
        {
            this.algorithm = algorithm;
        }
    }

    /** The character encoding {encoding} is not supported. */
    public static class InvalidEncodingException
        extends ExpressionException
    {
        private static final long serialVersionUID = 1L;
        public String encoding;

        InvalidEncodingException(String encoding)
        {
            this.encoding = encoding;
        }
    }

    /** The session cannot be used or changed: session management is not enabled for this application. */
    public static class SessionManipulationException
        extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    /** CSRF tokens are kept in the session: enable session management for this application to use them. */
    public static class CSRFTokenException
        extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    public static class BCryptVersionException
        extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Holds the algorithm name and a message, which is either localized validation text or the
     * wrapped library error's message; the three-argument form also chains that error as the
     * cause.
     */
    public static class PasswordHashException
        extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
        public String algorithm = null;
        public String message = null;

        public PasswordHashException(String algorithm, String message) { this.algorithm = algorithm;
            this.message = message;
        }

        public PasswordHashException(String algorithm, String message, Throwable cause)
        {
            super(cause);
            this.algorithm = algorithm;
            this.message = message;
        }
    }
}
