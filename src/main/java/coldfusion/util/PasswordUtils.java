/*
 * getInstance gives the one object that reads and caches the seed, checking the file's
 * modification time on each getSeedValue call. encryptPassword and decryptPassword are static and
 * take the seed as an argument, so callers fetch it first and pass it in. Each encryption derives
 * an AES-256 key with PBKDF2 from the seed and a fresh random salt, and stores salt, IV and sealed
 * text together behind a version prefix. A change of seed is reported through Observable after the
 * lock is released.
 */
package coldfusion.util;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Observable;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and keys that services keep in their settings files, with a key made
 * from the server's seed. The seed is kept in lib/seed.properties under the server root; a server
 * without one gets a new random seed on first use. Observers are told the new seed when the
 * file's seed changes, so that they can encrypt their settings again.
 */
public class PasswordUtils extends Observable
{
    static final String SEED_FILE = "seed.properties";
    /**
     * Marks the stored format; decryptPassword refuses text that doesn't start with it.
     */
    private static final String PREFIX = "v1:";
    /**
     * The salt and IV lengths and the iteration count are part of every stored value: changing any
     * of them makes earlier values fail to decrypt.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 10000;

    private static final PasswordUtils instance = new PasswordUtils();
    private static final SecureRandom random = new SecureRandom();

    private String seed;
    /**
     * -1 until the file is first read; any other modification time causes a reread.
     */
    private long seedFileModified = -1;

    private PasswordUtils()
    {
    }

    public static PasswordUtils getInstance()
    {
        return instance;
    }

    /**
     * The server's seed, read again when its file changed (observers are then told the new seed);
     * null when it can be neither read nor created.
     */
    public String getSeedValue()
    {
        // Set only when a seed was already loaded and the file now holds a different one, so the
        // first read notifies no one.
        String changed = null;
        synchronized (this) {
            File file = CFService.getFile(SEED_FILE);
            try {
                if (!file.isFile())
                    createSeedFile(file);
                // A file without a seed property, or with the same seed, leaves the seed as it
                // was; the time is recorded anyway so the same file isn't parsed again.
                if (file.lastModified() != seedFileModified || seed == null) {
                    Properties props = new Properties();
                    try (InputStream in = new FileInputStream(file)) {
                        props.load(in);
                    }
                    String read = props.getProperty("seed");
                    seedFileModified = file.lastModified();
                    if (read != null && !read.equals(seed)) {
                        if (seed != null)
                            changed = read;
                        seed = read;
                    }
                }
            } catch (IOException ex) {
                // On failure the previous seed, possibly null, is still returned.
                coldfusion.log.CFLogs.SERVER_LOG.error("Unable to read the seed file " + file, ex);
            }
        }
        // Observers run after the synchronized block, without this object's monitor.
        if (changed != null) {
            setChanged();
            notifyObservers(changed);
        }
        return seed;
    }

    private static void createSeedFile(File file) throws IOException
    {
        // 24 random bytes give a seed of 48 hex digits.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        Properties props = new Properties();
        props.setProperty("seed", HexFormat.of().formatHex(bytes));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Seed of the keys that encrypt passwords in the settings files. Keep it secret.");
        }
    }

    /** The text encrypted (AES-GCM) with a key made from the seed; decryptPassword reverses it. */
    public static String encryptPassword(String plain, String seed) throws GeneralSecurityException
    {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(seed, salt), new GCMParameterSpec(128, iv));
        // doFinal appends the 16-byte tag: a 5-byte password gives 21 sealed bytes, 49 bytes in
        // all, 68 Base64 characters, 71 with the prefix.
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + sealed.length);
        out.put(salt).put(iv).put(sealed);
        return PREFIX + Base64.getEncoder().encodeToString(out.array());
    }

    /** The text that encryptPassword encrypted with the same seed; fails for anything else. */
    public static String decryptPassword(String encrypted, String seed) throws GeneralSecurityException
    {
        if (!encrypted.startsWith(PREFIX))
            throw new GeneralSecurityException("Not an encrypted password");
        byte[] all;
        try {
            all = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        } catch (IllegalArgumentException ex) {
            throw new GeneralSecurityException("Not an encrypted password", ex);
        }
        // 16 salt + 12 IV + 16 tag = 44 bytes, the least encryptPassword produces (for empty
        // text).
        if (all.length < SALT_LENGTH + IV_LENGTH + 16)
            throw new GeneralSecurityException("Not an encrypted password");
        ByteBuffer in = ByteBuffer.wrap(all);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        in.get(salt).get(iv);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(seed, salt), new GCMParameterSpec(128, iv));
        // A wrong seed or altered text fails tag verification here with AEADBadTagException, a
        // GeneralSecurityException, instead of giving wrong text.
        return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String seed, byte[] salt) throws GeneralSecurityException
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 10000 iterations of PBKDF2WithHmacSHA256 yield 256 bits, an AES-256 key; the same seed
        // and salt always give the same key.
        byte[] key = factory.generateSecret(new PBEKeySpec(seed.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
