/*
 * Seals a byte array under a password and opens it again. seal draws a random salt and nonce and
 * writes them, with a fixed magic and the scrypt cost, into a 53-byte header. gcm derives the AES
 * key from the password and that header and authenticates the whole header. open checks the magic,
 * rebuilds the same cipher from the stored header and reports a tag failure as WrongPassword. utf8
 * fixes how a password becomes bytes, so seal and open agree.
 */
package app.galsavio;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vault file: secret bytes encrypted under a password with AES-GCM, the key derived by scrypt.
 *
 * The scrypt itself sits behind `Kdf`; the format and the GCM around it stay here. A phone that
 * cannot allocate scrypt's memory fails that one call.
 */
final class Vault {
    /**
     * Receives the password bytes, the salt and the three cost values; a null result is treated as
     * scrypt running out of memory.
     */
    interface Kdf { byte[] derive(byte[] password, byte[] salt, int logN, int r, int p); }

    private Vault() {}

    /** scrypt cost written into new vaults; opening accepts 2^15 to 2^18. */
    static final int LOG_N = 17;
    /**
     * seal counts this in code points, so a surrogate pair counts as one.
     */
    static final int MIN_PASSWORD = 8;

    /**
     * open compares all six bytes, so other version bytes mean "not a vault".
     */
    private static final byte[] START = {'Q', 'M', 'W', 'V', 1, 1};
    /** start(6) + parameters(3) + salt(32) + nonce(12): the GCM tag follows, so the header is the AAD. */
    private static final int HEADER = 6 + 3 + 32 + 12;

    /** This password was not the one the file was made with, or the file was changed: GCM cannot tell which. */
    static final class WrongPassword extends Exception {}

    static byte[] seal(byte[] plaintext, String password, Kdf kdf, SecureRandom rng) throws GeneralSecurityException {
        if (password.codePointCount(0, password.length()) < MIN_PASSWORD)
            throw new IllegalArgumentException("password too short");
        byte[] salt = new byte[32];
        byte[] nonce = new byte[12];
        rng.nextBytes(salt);
        rng.nextBytes(nonce);
        // Cost at offsets 6, 7 and 8: log2 N = LOG_N, r = 8, p = 1.
        byte[] header = ByteBuffer.allocate(HEADER)
                .put(START).put((byte) LOG_N).put((byte) 8).put((byte) 1)
                .put(salt).put(nonce).array();
        byte[] ciphertext = gcm(Cipher.ENCRYPT_MODE, header, password, kdf).doFinal(plaintext);
        // Size is 53 + plaintext + 16; for example, 115 plaintext bytes give 184.
        return ByteBuffer.allocate(HEADER + ciphertext.length).put(header).put(ciphertext).array();
    }

    static byte[] open(byte[] file, String password, Kdf kdf) throws GeneralSecurityException, WrongPassword {
        // 69 bytes is the shortest file possible: a header and a tag.
        if (file.length < HEADER + 16 ||
                !Arrays.equals(Arrays.copyOf(file, START.length), START))
            throw new GeneralSecurityException("not a vault");
        try {
            return gcm(Cipher.DECRYPT_MODE, Arrays.copyOf(file, HEADER), password, kdf)
                    .doFinal(file, HEADER, file.length - HEADER);
        } catch (AEADBadTagException e) {
            throw new WrongPassword();
        }
    }

    /** An AES-GCM cipher keyed by scrypt over the password, with the header as associated data. */
    private static Cipher gcm(int mode, byte[] header, String password, Kdf kdf) throws GeneralSecurityException {
        // Range-checked before any scrypt memory is spent, so no header can ask for more than
        // 2^18.
        int logN = header[6], r = header[7], p = header[8];
        if (logN < 15 || logN > 18 || r != 8 || p < 1 || p > 2)
            throw new GeneralSecurityException("scrypt cost");
        byte[] pw = utf8(password);
        // The salt is bytes 9 to 40; the GCM nonce below is bytes 41 to 52.
        byte[] key = kdf.derive(pw, Arrays.copyOfRange(header, 9, 41), logN, r, p);
        Arrays.fill(pw, (byte) 0);
        if (key == null) throw new GeneralSecurityException("scrypt failed: not enough memory");
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, header, 41, 12));
        gcm.updateAAD(header);
        // SecretKeySpec keeps its own copy, so clearing key does not affect the cipher.
        Arrays.fill(key, (byte) 0);
        return gcm;
    }

    /** Java strings are UTF-16, and a lone surrogate becomes '?' on encoding, which quietly
     *  makes two different passwords the same. Refuse them instead. */
    static byte[] utf8(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A valid high-low pair is skipped as one character; any other surrogate is unpaired.
            if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) { i++; continue; }
            if (Character.isSurrogate(c)) throw new IllegalArgumentException("password has an unpaired surrogate");
        }
        // NFKC gives the same bytes for composed and decomposed text, such as é typed as one
        // character or as e plus an accent.
        return Normalizer.normalize(s, Normalizer.Form.NFKC).getBytes(StandardCharsets.UTF_8);
    }

}
