/*
 * Converts between entropy and recovery words, and derives account-key seeds from the words.
 * fromEntropy appends the first SHA-256 byte to the entropy and reads consecutive 11-bit groups as
 * list indexes. bits reverses that, and check validates a phrase by decoding it, re-encoding the
 * result and comparing. toEntropy runs check before decoding. accountKeySeed and hkdf are static
 * and do not use the list: they stretch the joined words with PBKDF2 and expand the result with
 * HKDF.
 */
package app.galsavio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Recovery words: a 2048-word list with a checksum.
 * 16 bytes of entropy become 12 words; 32 bytes become 24.
 * The account key is derived from the phrase with PBKDF2-SHA512 stretching feeding HKDF-SHA256.
 */
final class Phrase {
    /** Domain-separation label mixed into every key derivation. Changing it changes every key. */
    private static final byte[] KEY_LABEL =
            "galsavio/account-key/slh-dsa-sha2-128s/v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Kept by reference, not copied; each entry's position is the index that word stands for.
     */
    private final List<String> words;

    Phrase(List<String> words) {
        // 2048 is 2^11, so every 11-bit group maps to exactly one word and back.
        if (words.size() != 2048)
            throw new IllegalArgumentException("word list");
        this.words = words;
    }

    /** Write entropy out as words: 16 bytes to 12 words, 32 bytes to 24 words. */
    String[] fromEntropy(byte[] entropy) throws GeneralSecurityException {
        if (entropy.length != 16 && entropy.length != 32)
            throw new IllegalArgumentException("entropy");
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(entropy);
        // Entropy plus one checksum byte. 16 bytes give 136 bits, of which 12 words use 132, so
        // only the top 4 hash bits count. 32 bytes give 264 bits, which fill exactly 24 words.
        byte[] bits = Arrays.copyOf(entropy, entropy.length + 1);
        bits[entropy.length] = sha256[0];
        // 16*3/4 = 12 words, 32*3/4 = 24 words.
        String[] out = new String[entropy.length * 3 / 4];
        for (int k = 0; k < out.length; k++) {
            int index = 0;
            // Word k takes bits 11k to 11k+10, most significant first; word 1 takes the low 5 bits
            // of byte 1 and the top 6 of byte 2. The & 1 discards sign extension from the signed
            // byte.
            for (int i = 11 * k; i < 11 * k + 11; i++)
                index = index << 1 | bits[i / 8] >> (7 - i % 8) & 1;
            out[k] = words.get(index);
        }
        Arrays.fill(bits, (byte) 0);
        return out;
    }

    /** Split a phrase into lowercase words, tolerant of spacing and case. */
    private static String[] split(String phrase) {
        // List entries match only if they are lowercase and in NFKD form, since input is brought
        // to that form before comparing.
        phrase = Normalizer.normalize(phrase, Normalizer.Form.NFKD)
                .trim().toLowerCase(Locale.ROOT);
        // A blank phrase gives zero words rather than one empty word, so check reports "0 words".
        return phrase.isEmpty() ? new String[0] : phrase.split("\\s+");
    }

    /** Null when the phrase is whole, otherwise a sentence naming the first problem. */
    String check(String phrase) throws GeneralSecurityException {
        String[] parts = split(phrase);
        // Unknown words are reported before the count, so a bad word is named even when the length
        // is also wrong.
        for (int i = 0; i < parts.length; i++)
            if (!words.contains(parts[i])) {
                String shown = parts[i];
                // Cut the echoed word to at most 20 code points, so a surrogate pair is never
                // split.
                shown = shown.substring(0, shown.offsetByCodePoints(0, Math.min(20, shown.codePointCount(0, shown.length()))));
                return "Word " + (i + 1) + " (\"" + shown + "\") is not one of the 2048 recovery words.";
            }
        // Must come before bits, which handles only 12 or 24 words.
        if (parts.length != 12 && parts.length != 24)
            return "These are " + parts.length + " words. 24 are needed, or 12.";
        // Decoding drops the checksum bits and re-encoding recomputes them, so the arrays match
        // only when the phrase's checksum bits are right.
        if (!Arrays.equals(fromEntropy(bits(parts)), parts))
            return "These words do not belong together. Check their order and spelling.";
        return null;
    }

    /** The entropy a whole phrase stands for. Entropy is the account's root secret. */
    byte[] toEntropy(String phrase) throws GeneralSecurityException {
        if (check(phrase) != null)
            throw new IllegalArgumentException("recovery words");
        return bits(split(phrase));
    }

    /** Read the eleven-bit indexes back out as entropy bytes. The checksum is cut away. */
    private byte[] bits(String[] parts) {
        // 12 words give 16 bytes and 24 give 32; the 4 or 8 bits left over are the checksum and
        // are never read.
        byte[] out = new byte[parts.length * 4 / 3];
        // Bit n is bit 10 - n%11 of word n/11's index, placed from the top of byte n/8.
        for (int bit = 0; bit < out.length * 8; bit++)
            if ((words.indexOf(parts[bit / 11]) >> (10 - bit % 11) & 1) == 1)
                out[bit / 8] |= 0x80 >> bit % 8;
        return out;
    }

    /**
     * The 48-byte account-key seed: PBKDF2-SHA512 over the words, then HKDF-SHA256 with the label
     * and the key index.
     */
    static byte[] accountKeySeed(String[] words, int keyId) throws GeneralSecurityException {
        // Joined with single spaces as given; nothing here normalises the words.
        char[] password = String.join(" ", words).toCharArray();
        // Fixed salt, 2048 iterations and a 512-bit output, so the same words always give the same
        // 64-byte seed.
        PBEKeySpec spec = new PBEKeySpec(password,
                "mnemonic".getBytes(StandardCharsets.US_ASCII), 2048, 512);
        byte[] seed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        spec.clearPassword();
        Arrays.fill(password, '\0');
        // The info is the label followed by keyId in big-endian order: keyId 1 appends 00 00 00
        // 01.
        byte[] indexed = Arrays.copyOf(KEY_LABEL, KEY_LABEL.length + 4);
        for (int i = 0; i < 4; i++)
            indexed[KEY_LABEL.length + i] = (byte) (keyId >>> 24 - 8 * i);
        byte[] seed48 = hkdf(seed, indexed, 48);
        Arrays.fill(seed, (byte) 0);
        return seed48;
    }

    static byte[] hkdf(byte[] material, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] key = mac.doFinal(material);
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] out = new byte[length];
        byte[] block = {};
        // Each round yields 32 bytes. For length 48, round 1 fills bytes 0-31 and round 2 adds 16
        // more.
        for (int done = 0, round = 1; done < length; round++) {
            mac.update(block);
            mac.update(info);
            mac.update((byte) round);
            block = mac.doFinal();
            int take = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, take);
            done += take;
        }
        // Only the intermediate key is cleared; the output belongs to the caller.
        Arrays.fill(key, (byte) 0);
        return out;
    }
}
