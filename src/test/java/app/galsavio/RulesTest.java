/*
 * The rules the jobs rest on: the vault's refusals, the vault content's lengths, the phrase check's
 * sentences and the codes of importKey.
 */
package app.galsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import keystore.AndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** A quick stand-in for scrypt: the vault's own format and GCM are what is tried here. */
    private static final Vault.Kdf QUICK = (password, salt, logN, r, p) -> {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(password);
            return sha.digest(salt);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    };

    @Test
    public void vaultRefusesWrongPasswordAndOtherFiles() throws Exception {
        byte[] sealed = Vault.seal("secret".getBytes(StandardCharsets.UTF_8), "password one", QUICK, new SecureRandom());
        assertEquals("secret", new String(Vault.open(sealed, "password one", QUICK), StandardCharsets.UTF_8));
        // A wrong password fails with its own type, WrongPassword.
        assertThrows(Vault.WrongPassword.class, () -> Vault.open(sealed, "password two", QUICK));
        sealed[0] = 'X';
        // With the first byte overwritten, open refuses the data as "not a vault" instead of
        // trying the password.
        assertEquals("not a vault",
                assertThrows(GeneralSecurityException.class, () -> Vault.open(sealed, "password one", QUICK)).getMessage());
    }

    @Test
    public void secretsRefuseBadLengths() {
        // 66 bytes whose last part is 47 long, one under Secrets.KEY_SEED; decode must refuse it
        // like the empty, three-byte and twenty-byte inputs.
        byte[] shortSeed = new byte[2 + 16 + 1 + 47];
        shortSeed[0] = 2;
        shortSeed[1] = 16;
        shortSeed[18] = 1;
        for (byte[] data : new byte[][] {{}, {1, 2, 3}, new byte[20], shortSeed})
            assertThrows(GeneralSecurityException.class, () -> Secrets.decode(data));
    }

    @Test
    public void phraseCheckNamesTheProblem() throws Exception {
        // The word list is read from the source tree, the same asset the activity opens.
        Phrase phrase = new Phrase(Files.readAllLines(Paths.get("src/main/assets/english.txt")));
        assertNull(phrase.check(JobsTest.TEST_WORDS));
        // The position in the message counts from 1.
        assertEquals("Word 12 (\"junky\") is not one of the 2048 recovery words.", phrase.check(JobsTest.TEST_WORDS + "y"));
        assertEquals("These are 11 words. 24 are needed, or 12.", phrase.check(JobsTest.TEST_WORDS.replace(" junk", "")));
        assertEquals("These words do not belong together. Check their order and spelling.",
                phrase.check(JobsTest.TEST_WORDS.replace("junk", "test")));
    }

    @Test
    public void importKeyCodes() throws Exception {
        AndroidKeyStore.install();
        Phrase phrase = new Phrase(Files.readAllLines(Paths.get("src/main/assets/english.txt")));
        Store store = new Store(RuntimeEnvironment.getApplication());
        Secrets full = new Secrets(phrase.toEntropy(JobsTest.TEST_WORDS));
        // MAX_KEYS zero seeds fill the account list, so a key that passes every check is refused
        // only as too_many.
        for (int i = 0; i < Secrets.MAX_KEYS; i++) full.keys.add(new byte[Secrets.KEY_SEED]);
        // Sealed with Native::scrypt, so the wallet's own unlock can open it.
        store.writeVault(Vault.seal(full.encode(), "password one", Native::scrypt, new SecureRandom()));
        Wallet wallet = new Wallet(store, phrase);
        wallet.unlock("password one");

        byte[] seed = new byte[Secrets.KEY_SEED];
        seed[0] = 1;
        String key = Hex.encode(Native.accountKey(seed));
        // Keeps the first 48 bytes and zeroes PK.root, so the key no longer matches what its seeds
        // give.
        String other = key.substring(0, 96) + Hex.encode(new byte[32]);
        // 32 bytes give ordinary_key, 63 bytes bad_key, and a well-formed "0x" key reaches the
        // full list and gets too_many.
        String[][] cases = {{key.substring(0, 64), "ordinary_key"}, {key.substring(2), "bad_key"},
                {other, "bad_key"}, {"0x" + key, "too_many"}};
        // The input is the assertion message, so a failure names its case.
        for (String[] input : cases)
            assertEquals(input[0], input[1], assertThrows(Wallet.Problem.class,
                    () -> wallet.importKey(input[0], "password one", "")).code);
    }
}
