/*
 * Each job of the start, driven through MainActivity as a user does: fill the fields, press the
 * button, read what the screen shows.
 */
package app.galsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import keystore.AndroidKeyStore;

import org.bouncycastle.crypto.params.SLHDSAParameters;
import org.bouncycastle.crypto.params.SLHDSAPublicKeyParameters;
import org.bouncycastle.crypto.signers.SLHDSASigner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Twelve words that restore to SelfTestValues.PUBLIC_KEY as the first account; replacing
     * "junk" with "test" gives the bad_words refusal in both test classes.
     */
    static final String TEST_WORDS = "test test test test test test test test test test test junk";
    private static final String PASSWORD = "correct horse";
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The provider is registered before the activity is built; install adds it only once, so
        // the second and later tests reuse it.
        AndroidKeyStore.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onCreate ends with run(() -> ""), so the first state line and account rows appear only
        // after that worker job runs and the main looper shows it.
        settle();
    }

    @Test
    public void newWalletLockAndUnlock() throws Exception {
        assertEquals("Locked", activity.state.getText().toString());
        assertEquals(0, activity.accounts.getChildCount());
        press("New words");
        assertEquals(24, shown().split(" ").length);
        press("Forget words");
        type(activity.password, PASSWORD);
        press("Create");
        // After Forget words there is no phrase to create from: the Problem has no seconds and no
        // detail, so only its code is shown.
        assertEquals("no_phrase", shown());
        // A second New words gives Create a phrase again, so the next refusal comes from the short
        // password alone.
        press("New words");
        type(activity.password, "short");
        press("Create");
        assertEquals("password too short", shown());
        type(activity.password, PASSWORD);
        press("Create");
        assertEquals("Done.", shown());
        assertEquals("Unlocked", activity.state.getText().toString());
        // The selected account's row starts with "> ", the others with two spaces.
        assertTrue(row(0).startsWith("> Account 1"));

        press("Lock");
        assertEquals("Locked", activity.state.getText().toString());
        type(activity.password, "wrong password");
        // Four wrong tries show the plain code; on the fifth the Problem carries seconds > 0,
        // which run shows as " (30 s)".
        for (int i = 1; i < 5; i++) {
            press("Unlock");
            assertEquals("wrong_password", shown());
        }
        press("Unlock");
        assertEquals("wrong_password (30 s)", shown());
        type(activity.password, PASSWORD);
        press("Unlock");
        // During the wait even the right password is refused with code wait.
        assertEquals("wait (30 s)", shown());
        // Advances the main looper's clock by the 30 s wait, after which the same Unlock succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        press("Unlock");
        assertEquals("Unlocked", activity.state.getText().toString());

        type(activity.text, TEST_WORDS);
        press("Restore");
        // Restore over an existing wallet is refused with exists.
        assertEquals("exists", shown());
    }

    @Test
    public void restoredWalletAccountsAndKeys() throws Exception {
        type(activity.password, PASSWORD);
        type(activity.text, TEST_WORDS.replace("junk", "test"));
        press("Restore");
        // A Problem with a detail is shown as "code: detail"; the detail is Phrase.check's
        // sentence.
        assertEquals("bad_words: These words do not belong together. Check their order and spelling.", shown());
        type(activity.text, TEST_WORDS);
        press("Restore");
        assertEquals(SelfTestValues.PUBLIC_KEY, key(0));

        press("Add account");
        assertTrue(row(1).startsWith("> Account 2"));
        type(activity.index, "1");
        press("Peek");
        // Peek at index 1 shows the same key the added second account has.
        assertEquals(key(1), shown());
        // Tapping row 0 sets selected in the activity and queues wallet.selectAccount; settle lets
        // both finish before Rename reads selected.
        activity.accounts.getChildAt(0).performClick();
        settle();
        type(activity.name, "Main");
        press("Rename");
        assertTrue(row(0).startsWith("> Main"));

        press("Reveal words");
        assertEquals(TEST_WORDS, shown());
        press("Export key");
        String exported = shown();
        // The 64-byte private key ends with PK.seed || PK.root, the 32-byte public key, so its
        // last 64 hex digits are the key in row 0.
        assertTrue(exported.matches("0x[0-9a-f]{128}") && exported.endsWith(key(0)));
        type(activity.text, exported);
        press("Import key");
        // Re-importing an account's own exported key is refused with known_account.
        assertEquals("known_account", shown());
        byte[] seed = new byte[48];
        Arrays.fill(seed, (byte) 7);
        // 48 bytes of 7 make a new key through Native.accountKey, typed as bare hex with no "0x".
        type(activity.text, Hex.encode(Native.accountKey(seed)));
        // With an empty name the imported account gets the next default name, "Account 3".
        type(activity.name, "");
        press("Import key");
        assertTrue(row(2).startsWith("> Account 3"));

        // 64 hex digits are the 32 bytes Native.sign requires.
        String hash = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        type(activity.text, hash);
        press("Sign");
        SLHDSASigner verifier = new SLHDSASigner();
        // Sign acts on the selected account, here the imported one, so its row key verifies the
        // signature.
        verifier.init(false, new SLHDSAPublicKeyParameters(SLHDSAParameters.sha2_128s, Hex.decode(key(2))));
        assertTrue(verifier.verifySignature(Hex.decode(hash), Hex.decode(shown())));
    }

    @Test
    public void biometricUnlock() throws Exception {
        type(activity.password, PASSWORD);
        type(activity.text, TEST_WORDS);
        press("Restore");
        press("Biometrics on");
        // Biometrics on returns the prompt text at once; the saving step runs only after authorise
        // fires the callback.
        authorise();
        assertEquals("Done.", shown());
        press("Lock");
        press("Biometric unlock");
        authorise();
        assertEquals("Unlocked", activity.state.getText().toString());
        assertEquals(SelfTestValues.PUBLIC_KEY, key(0));
    }

    @Test
    public void deleteEverythingKeepsTheRelayer() throws Exception {
        // A preference written outside the vault, before the wallet exists.
        activity.getSharedPreferences("app", 0).edit().putString("relayer", "https://relay.test").commit();
        type(activity.password, PASSWORD);
        type(activity.text, TEST_WORDS);
        press("Restore");
        press("Delete all");
        assertEquals("Locked", activity.state.getText().toString());
        assertEquals(0, activity.accounts.getChildCount());
        assertFalse(new File(activity.getNoBackupFilesDir(), "vault.bin").exists());
        assertEquals("https://relay.test", activity.getSharedPreferences("app", 0).getString("relayer", null));
    }

    /** The user's finger on the sensor: the prompt's own callback gets the cipher it was shown. */
    private void authorise() throws Exception {
        // Hands the callback the CryptoObject the activity built for this prompt;
        // onAuthenticationSucceeded then queues the next step on the worker.
        activity.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(activity.crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        settle();
    }

    private void type(EditText field, String value) { field.setText(value); }

    private void press(String label) throws Exception {
        // performClick answers true only when a click listener ran; the label is the failure
        // message.
        assertTrue(label, find(activity.getWindow().getDecorView(), label).performClick());
        settle();
    }

    /**
     * Depth-first search from the decor view for the first Button whose text equals the label;
     * null when none does.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets the worker finish and the main thread show what it posted, twice for the prompt's round. */
    private void settle() throws Exception {
        // Waiting on an empty task drains the single worker, since it runs tasks in order; two
        // rounds cover a worker job that posts to the main thread, which then queues another
        // worker job (the prompt's callback, a tapped row).
        for (int i = 0; i < 2; i++) {
            activity.worker.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String shown() { return activity.result.getText().toString(); }

    private String row(int i) { return ((TextView) activity.accounts.getChildAt(i)).getText().toString(); }

    /**
     * A row reads "> name\n  key", so the key is the trimmed second line.
     */
    private String key(int i) { return row(i).split("\n")[1].trim(); }
}
