/*
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: a provider named
 * "AndroidKeyStore" that keeps AES keys in memory by alias. It offers what Store reaches, a KeyStore
 * (load, getKey, containsAlias, deleteEntry) and an AES KeyGenerator that takes a KeyGenParameterSpec
 * for the alias and the key size. It enforces no user authentication and keeps nothing in hardware.
 * It is on the test class path only; the runs under Robolectric install it, as a phone's platform has it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The in-memory "AndroidKeyStore" provider. */
public final class AndroidKeyStore extends Provider {
    /** Alias to key, shared by every KeyStore and KeyGenerator of this provider. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Adds the provider once; later calls leave it as it is. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        /** A new key under the spec's alias, replacing any key the alias had. */
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

        @Override public int engineSize() { return KEYS.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Certificate engineGetCertificate(String alias) { return null; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("kept in memory");
        }
    }
}
