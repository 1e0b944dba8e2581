/*
 * Converts bytes to lowercase hexadecimal text and back.
 */
package app.galsavio;

/** Lowercase hex, two characters a byte. */
final class Hex {
    private Hex() {}

    static String encode(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    /** Either case is read; an odd length or a character that is no hex digit throws. */
    static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16), low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("not hex");
            out[i] = (byte) (high << 4 | low);
        }
        return out;
    }
}
