/*
 * Holds the entropy and the derived key seeds in memory and converts them to bytes and back.
 * encode writes version 1 when there are no keys and version 2 otherwise. decode accepts either
 * version and checks every length before copying. wipe zeroes the arrays in place.
 */
package app.galsavio;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vault's contents: one backup phrase and every account key derived from it. */
final class Secrets {
    /** One account key's seed bytes. */
    static final int KEY_SEED = 48;
    /** How many keys a phone may hold. */
    static final int MAX_KEYS = 50;

    /**
     * 16 or 32 bytes, checked by the constructor. It is stored by reference, so wipe also zeroes
     * the caller's array.
     */
    final byte[] entropy;
    /** Account key seeds. */
    final List<byte[]> keys = new ArrayList<>();
    /** Version 1 holds only the entropy; version 2 adds its length, the key count and the key seeds. */
    byte[] encode() {
        // Version 1 is 17 or 33 bytes long, and decode recognises it by those lengths.
        if (keys.isEmpty()) {
            byte[] out = new byte[1 + entropy.length];
            out[0] = 1;
            System.arraycopy(entropy, 0, out, 1, entropy.length);
            return out;
        }
        // Example: 16-byte entropy and 2 keys give 2 + 16 + 1 + 96 = 115 bytes. Each seed must be
        // KEY_SEED bytes, and the count fits in one byte.
        byte[] out = new byte[2 + entropy.length + 1 + keys.size() * KEY_SEED];
        out[0] = 2;
        out[1] = (byte) entropy.length;
        System.arraycopy(entropy, 0, out, 2, entropy.length);
        int at = 2 + entropy.length;
        out[at++] = (byte) keys.size();
        for (byte[] key : keys) { System.arraycopy(key, 0, out, at, KEY_SEED); at += KEY_SEED; }
        return out;
    }

    Secrets(byte[] entropy) {
        if (entropy.length != 16 && entropy.length != 32)
            throw new IllegalArgumentException("entropy");
        this.entropy = entropy;
    }

    static Secrets decode(byte[] data) throws GeneralSecurityException {
        // An empty array reads as version 0 and falls through to the rejection below.
        byte version = data.length > 0 ? data[0] : 0;
        if (version == 1 && (data.length == 17 || data.length == 33))
            return new Secrets(Arrays.copyOfRange(data, 1, data.length));
        byte length = data.length > 1 ? data[1] : 0;
        // The data must reach the count byte before it is read.
        if (version != 2 || (length != 16 && length != 32) || data.length < 2 + length + 1)
            throw new GeneralSecurityException("unknown vault content");
        // The byte is signed, so counts above 127 read as negative and fail count < 1.
        int count = data[2 + length];
        // An exact length match rejects trailing or missing bytes.
        if (count < 1 || count > MAX_KEYS
                || data.length != 2 + length + 1 + count * KEY_SEED)
            throw new GeneralSecurityException("unknown vault content");
        Secrets secrets = new Secrets(Arrays.copyOfRange(data, 2, 2 + length));
        int at = 2 + length + 1;
        // Each seed is copied out, so the result shares no memory with data.
        for (int i = 0; i < count; i++, at += KEY_SEED)
            secrets.keys.add(Arrays.copyOfRange(data, at, at + KEY_SEED));
        return secrets;
    }

    void wipe() {
        Arrays.fill(entropy, (byte) 0);
        for (byte[] key : keys) Arrays.fill(key, (byte) 0);
    }
}
