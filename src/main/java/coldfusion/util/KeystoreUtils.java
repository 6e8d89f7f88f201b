/*
 * Loads a private key and its certificate's public key from a keystore file described by an
 * options map. getKeyPair reads each option through option(), which matches names without regard
 * to case, fills in defaults, checks the file, loads the store and pairs the alias's key with the
 * alias's certificate. Every failure surfaces as InvalidKeystoreException carrying the path and a
 * reason.
 */
package coldfusion.util;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;

/**
 * Reads a key pair from a keystore that a struct describes, as the JWT functions take it:
 * keystore (the file), keystorePassword, keystoreAlias, and optionally keypairPassword (the
 * private key's password; the keystore's by default) and keystoreType (PKCS12 unless the file is
 * a .jks). Key names are matched without regard to case.
 */
public class KeystoreUtils
{
    private KeystoreUtils()
    {
    }

    public static KeyPair getKeyPair(Map options)
    {
        String path = option(options, "keystore");
        String password = option(options, "keystorePassword");
        String alias = option(options, "keystoreAlias");
        // Without a path or an alias there is nothing to open or look up, so this fails before the
        // file system is touched; a missing password is allowed.
        if (path == null || alias == null)
            throw new InvalidKeystoreException(path, "the keystore and keystoreAlias keys are required");
        String keyPassword = option(options, "keypairPassword");
        if (keyPassword == null)
            keyPassword = password;
        String type = option(options, "keystoreType");
        if (type == null)
            type = path.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
        File file = new File(path);
        if (!file.isFile())
            throw new InvalidKeystoreException(path, "the file does not exist");
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance(type);
            // A null password loads the store without checking its integrity, which KeyStore.load
            // permits.
            store.load(in, password == null ? null : password.toCharArray());
            Key key = store.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray());
            Certificate cert = store.getCertificate(alias);
            // A missing alias gives a null key or certificate, and a secret-key entry isn't a
            // PrivateKey; both are reported as holding no key pair.
            if (!(key instanceof PrivateKey) || cert == null)
                throw new InvalidKeystoreException(path, "it holds no key pair under the alias " + alias);
            return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        } catch (InvalidKeystoreException ex) {
            throw ex;
        } catch (Exception ex) {
            // Other failures, such as a wrong password or an unknown store type, keep the
            // exception's class and message as the reason.
            throw new InvalidKeystoreException(path, ex.toString());
        }
    }

    private static String option(Map options, String name)
    {
        // A linear scan works for any map, whatever its own key matching; the first matching name
        // with a non-null value wins, so a null value counts as absent.
        for (Object o : options.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(name) && e.getValue() != null)
                return e.getValue().toString();
        }
        return null;
    }

    /**
     * The keystore {keystore} can't be used: {reason}.
     */
    public static class InvalidKeystoreException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String keystore;
        public String reason;

        public InvalidKeystoreException(String keystore, String reason)
        {
            this.keystore = keystore;
            this.reason = reason;
        }
    }
}
