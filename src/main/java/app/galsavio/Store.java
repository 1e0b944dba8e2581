/*
 * Keeps two AES-GCM encrypted files in the no-backup directory, each under its own Android
 * Keystore key, plus the app's shared preferences. The device file is written and read directly,
 * and its key is created on the first write. The biometric file takes two calls each way:
 * newBioCipher then writeBio to store it, openBioCipher then readBio to load it, with the user
 * authorising the cipher in between. Both files share one layout, a 12-byte nonce followed by
 * ciphertext and tag. write produces that layout and cipher parses it.
 */
package app.galsavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The vault on disk and the ways to open it.
 *
 * The vault file is wrapped under a key kept in the Android Keystore. A second file holds the same
 * contents under a key that needs biometric authentication.
 *
 * Everything here touches the disk or the Keystore and calls no UI: the password work lives in `Vault`.
 */
final class Store {
    /** Encrypts the phone's own vault. The key never leaves the Keystore. */
    private static final String DEVICE_KEY = "galsavio-device";
    /** Encrypts the biometric-gated copy; invalidated when biometric enrolment changes. */
    private static final String BIO_KEY = "galsavio-biometric";
    private static final String KEYSTORE = "AndroidKeyStore";

    /** The phone's own vault, wrapped with the device key. */
    private final File vault;
    /** The same contents behind biometric authentication. */
    private final File bio;
    /**
     * The "app" preferences; deleteAll clears them except for the relayer entry.
     */
    final SharedPreferences prefs;

    Store(Context context) {
        // The no-backup directory keeps both files out of Android's automatic backup.
        vault = new File(context.getNoBackupFilesDir(), "vault.bin");
        bio = new File(context.getNoBackupFilesDir(), "bio.bin");
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    boolean hasVault() { return vault.exists(); }

    boolean hasBio() { return bio.exists(); }

    // The phone's vault. It is wrapped under a key that never leaves the Keystore, so copying the file
    // gets nobody anything.

    void writeVault(byte[] secret) throws GeneralSecurityException, IOException {
        SecretKey key = key(DEVICE_KEY);
        // Created on the first write and reused for every later one.
        if (key == null) key = newKey(DEVICE_KEY, false);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: Keystore keys require randomised encryption by default, so the cipher
        // picks a fresh nonce, which getIV reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        write(vault, cipher.getIV(), cipher.doFinal(secret));
    }

    byte[] readVault() throws GeneralSecurityException, IOException {
        SecretKey key = key(DEVICE_KEY);
        // A missing key is an error here, because a new key could not decrypt the existing file.
        if (key == null) throw new GeneralSecurityException("the phone's key is gone");
        byte[] data = Files.readAllBytes(vault.toPath());
        // Skip the nonce; cipher has already checked the length and taken the nonce from the
        // file's start.
        return cipher(key, data).doFinal(data, 12, data.length - 12);
    }

    // The second slot. Its key needs biometric authentication for each use and is invalidated when the
    // enrolled biometrics change.

    Cipher newBioCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Generates a new biometric key on every call rather than looking up the existing one.
        cipher.init(Cipher.ENCRYPT_MODE, newKey(BIO_KEY, true));
        return cipher;
    }

    void writeBio(Cipher cipher, byte[] secret) throws GeneralSecurityException, IOException {
        // The cipher must come from newBioCipher and be authorised by the user first, because the
        // key requires authentication for each use.
        write(bio, cipher.getIV(), cipher.doFinal(secret));
    }

    Cipher openBioCipher() throws GeneralSecurityException, IOException {
        SecretKey key = key(BIO_KEY);
        if (key == null) throw new GeneralSecurityException("no biometric key");
        // The cipher takes its nonce from the file as it is now. readBio reads the file again, so
        // the file must not be rewritten between the two calls.
        return cipher(key, Files.readAllBytes(bio.toPath()));
    }

    byte[] readBio(Cipher cipher) throws GeneralSecurityException, IOException {
        byte[] data = Files.readAllBytes(bio.toPath());
        // A changed file or a replaced key fails the GCM tag here.
        return cipher.doFinal(data, 12, data.length - 12);
    }

    void deleteBio() throws GeneralSecurityException, IOException {
        Files.deleteIfExists(bio.toPath());
        deleteKey(BIO_KEY);
    }

    /** Everything the phone holds, gone, except the relayer setting. */
    void deleteAll() throws GeneralSecurityException, IOException {
        // Deletes the biometric copy, then the vault, then the device key; an exception stops the
        // remaining steps.
        deleteBio();
        Files.deleteIfExists(vault.toPath());
        deleteKey(DEVICE_KEY);
        String relayer = prefs.getString("relayer", null);
        // commit writes synchronously. If no relayer was set, putting null leaves no entry.
        prefs.edit().clear().putString("relayer", relayer).commit();
    }

    // The file layout: a twelve-byte nonce then the AEAD output, which carries its own tag.

    private static Cipher cipher(SecretKey key, byte[] data) throws GeneralSecurityException {
        // 28 bytes is the minimum: a 12-byte nonce and a 16-byte tag with no ciphertext.
        if (data.length < 12 + 16) throw new GeneralSecurityException("file too short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
        return cipher;
    }

    private static void write(File file, byte[] nonce, byte[] ciphertext) throws IOException {
        // Readers always take exactly 12 bytes off the front, so any other length would misread
        // the file.
        if (nonce.length != 12) throw new IOException("unexpected nonce length");
        // Write to a side file, sync it, then rename it over the target, so a failure part-way
        // leaves the previous file in place.
        File tmp = new File(file.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(nonce);
            out.write(ciphertext);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file.getName());
    }

    // The Keystore. Keys never leave it; what is held around each use is a handle.

    private static SecretKey key(String alias) throws GeneralSecurityException {
        try {
            KeyStore keystore = KeyStore.getInstance(KEYSTORE);
            keystore.load(null);
            // getKey returns null when the alias is absent, and callers test for that.
            return (SecretKey) keystore.getKey(alias, null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static void deleteKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore keystore = KeyStore.getInstance(KEYSTORE);
        keystore.load(null);
        // Deleting an absent alias is not an error.
        if (keystore.containsAlias(alias)) keystore.deleteEntry(alias);
    }

    private static SecretKey newKey(String alias, boolean biometric) throws GeneralSecurityException {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        // The device key has no user-authentication requirement.
        if (biometric)
            spec.setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(spec.build());
        return generator.generateKey();
    }
}
