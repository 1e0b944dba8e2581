/*
 * The slow cryptography: scrypt for the vault key and SLH-DSA-SHA2-128s (FIPS 205) for the account
 * keys and signatures, handed on to Bouncy Castle. Every method answers null where the work fails,
 * and the callers turn null into their own error.
 */
package app.galsavio;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.generators.SLHDSAKeyPairGenerator;
import org.bouncycastle.crypto.params.SLHDSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.SLHDSAParameters;
import org.bouncycastle.crypto.params.SLHDSAPrivateKeyParameters;
import org.bouncycastle.crypto.signers.SLHDSASigner;

/** scrypt and SLH-DSA-SHA2-128s. */
final class Native {
    private Native() {}

    /** A 32-byte scrypt key with N = 2^logN; null when the memory for it cannot be had. */
    static byte[] scrypt(byte[] password, byte[] salt, int logN, int r, int p) {
        try {
            return SCrypt.generate(password, salt, 1 << logN, r, p, 32);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * The 64-byte private key SK.seed || SK.prf || PK.seed || PK.root, made by FIPS 205 key generation
     * from seed bytes 0-15, 16-31 and 32-47; null for any other seed length.
     */
    static byte[] accountKey(byte[] seed48) {
        if (seed48 == null || seed48.length != Secrets.KEY_SEED) return null;
        SLHDSAKeyPairGenerator generator = new SLHDSAKeyPairGenerator();
        generator.init(new SLHDSAKeyGenerationParameters(new SecureRandom(), SLHDSAParameters.sha2_128s));
        AsymmetricCipherKeyPair pair = generator.internalGenerateKeyPair(Arrays.copyOfRange(seed48, 0, 16),
                Arrays.copyOfRange(seed48, 16, 32), Arrays.copyOfRange(seed48, 32, 48));
        return ((SLHDSAPrivateKeyParameters) pair.getPrivate()).getEncoded();
    }

    /** The pure SLH-DSA signature of a 32-byte hash under a 64-byte private key; null on bad input. */
    static byte[] sign(byte[] key64, byte[] hash32) {
        if (key64 == null || key64.length != 64 || hash32 == null || hash32.length != 32) return null;
        SLHDSASigner signer = new SLHDSASigner();
        signer.init(true, new SLHDSAPrivateKeyParameters(SLHDSAParameters.sha2_128s, key64));
        return signer.generateSignature(hash32);
    }
}
