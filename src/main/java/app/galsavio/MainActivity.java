/*
 * The start: one screen that makes Store, Phrase and Wallet and offers each of the wallet's jobs as a
 * button. Fields hold the password, the text (words, a private key or a hash), a name and a phrase
 * index. Wallet calls run one at a time on a background thread; what they give, or the Problem or
 * error they throw, is shown on the main thread with the accounts from Wallet.view. Biometric
 * unlock goes through the framework's BiometricPrompt with a CryptoObject.
 */
package app.galsavio;

import android.app.Activity;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /** A wallet call made on the worker; its result is shown as text, null as "Done.". */
    interface Job { Object run() throws Exception; }

    /** What follows the user's authorisation of a biometric cipher. */
    interface Authorised { void run(Cipher cipher) throws Exception; }

    /** Wallet calls are slow and synchronized: they run here, one at a time. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private Wallet wallet;
    EditText password, text, name, index;
    TextView state, result;
    LinearLayout accounts;
    /** The public key of the selected account, the one that rename, export and sign act on. */
    private String selected;
    /** The cipher of the prompt now shown, and the prompt's callback, the one path from the sensor. */
    BiometricPrompt.CryptoObject crypto;
    BiometricPrompt.AuthenticationCallback callback;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(R.string.app_name);
        store = new Store(this);
        wallet = new Wallet(store, new Phrase(words()));

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(24, 24, 24, 24);
        state = new TextView(this);
        state.setTextColor(getColor(R.color.accent));
        state.setTypeface(Typeface.DEFAULT_BOLD);
        screen.addView(state);
        accounts = new LinearLayout(this);
        accounts.setOrientation(LinearLayout.VERTICAL);
        screen.addView(accounts);
        password = field(screen, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text = field(screen, "Words, private key or hash", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        name = field(screen, "Account name", InputType.TYPE_CLASS_TEXT);
        index = field(screen, "Phrase index", InputType.TYPE_CLASS_NUMBER);

        GridLayout buttons = new GridLayout(this);
        buttons.setColumnCount(2);
        screen.addView(buttons);
        button(buttons, "New words", () -> run(() -> String.join(" ", wallet.newPhrase())));
        button(buttons, "Create", () -> { String pw = value(password); run(() -> { wallet.create(pw); return null; }); });
        button(buttons, "Restore", () -> {
            String words = value(text), pw = value(password);
            run(() -> { wallet.restore(words, pw); return null; });
        });
        button(buttons, "Unlock", () -> { String pw = value(password); run(() -> { wallet.unlock(pw); return null; }); });
        button(buttons, "Lock", () -> run(() -> { wallet.lock(); return null; }));
        button(buttons, "Add account", () -> { String n = value(name); run(() -> { wallet.addAccount(n); return null; }); });
        button(buttons, "Peek", () -> { String i = value(index); run(() -> wallet.peek(Integer.parseInt(i.trim()))); });
        button(buttons, "Import key", () -> {
            String key = value(text), pw = value(password), n = value(name);
            run(() -> { wallet.importKey(key, pw, n); return null; });
        });
        button(buttons, "Rename", () -> {
            String key = selected, n = value(name);
            run(() -> { wallet.renameAccount(key, n); return null; });
        });
        button(buttons, "Reveal words", () -> { String pw = value(password); run(() -> String.join(" ", wallet.reveal(pw))); });
        button(buttons, "Export key", () -> {
            String key = selected, pw = value(password);
            run(() -> wallet.exportKey(key, pw));
        });
        button(buttons, "Sign", () -> {
            String key = selected, hash = value(text).trim();
            run(() -> Hex.encode(wallet.sign(key, Hex.decode(hash))));
        });
        button(buttons, "Biometrics on", () -> {
            String pw = value(password);
            run(() -> prompt(store.newBioCipher(), cipher -> {
                byte[] content = wallet.content(pw);
                try { wallet.saveBio(cipher, content); } finally { Arrays.fill(content, (byte) 0); }
            }));
        });
        button(buttons, "Biometric unlock", () -> run(() -> prompt(store.openBioCipher(), wallet::unlock)));
        button(buttons, "Delete all", () -> run(() -> { store.deleteAll(); wallet.lock(); return null; }));
        button(buttons, "Forget words", () -> run(() -> { wallet.forgetNew(); return null; }));
        result = new TextView(this);
        result.setTextIsSelectable(true);
        screen.addView(result);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.background));
        scroll.addView(screen);
        setContentView(scroll);
        run(() -> "");
    }

    @Override
    protected void onDestroy() {
        worker.execute(() -> { wallet.forgetNew(); wallet.lock(); });
        worker.shutdown();
        super.onDestroy();
    }

    /** The 2048 recovery words from the asset, one a line. */
    private List<String> words() {
        List<String> list = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("english.txt"),
                StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) if (!line.isEmpty()) list.add(line);
        } catch (IOException e) {
            throw new IllegalStateException("the word list cannot be read", e);
        }
        return list;
    }

    private EditText field(LinearLayout screen, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        screen.addView(field);
        return field;
    }

    private void button(GridLayout buttons, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        buttons.addView(button);
    }

    private static String value(EditText field) { return field.getText().toString(); }

    /** Runs the job on the worker, then shows its result or error and the wallet's state. */
    private void run(Job job) {
        worker.execute(() -> {
            String shown;
            try {
                Object answer = job.run();
                shown = answer == null ? "Done." : answer.toString();
            } catch (Wallet.Problem problem) {
                shown = problem.code + (problem.seconds > 0 ? " (" + problem.seconds + " s)" : "")
                        + (problem.detail.isEmpty() ? "" : ": " + problem.detail);
            } catch (Exception e) {
                shown = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            JSONObject view;
            try {
                view = wallet.view();
            } catch (JSONException e) {
                view = null;
                shown += "\n" + e.getMessage();
            }
            String message = shown;
            JSONObject seen = view;
            runOnUiThread(() -> show(message, seen));
        });
    }

    /** Shows the prompt for the cipher; once the user authorises it, the next step runs on the worker. */
    private String prompt(Cipher cipher, Authorised next) {
        runOnUiThread(() -> {
            crypto = new BiometricPrompt.CryptoObject(cipher);
            callback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult answer) {
                    Cipher authorised = answer.getCryptoObject().getCipher();
                    run(() -> { next.run(authorised); return null; });
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    result.setText(message);
                }
            };
            new BiometricPrompt.Builder(this).setTitle(getString(R.string.app_name))
                    .setNegativeButton("Cancel", getMainExecutor(), (dialog, which) -> result.setText("Cancelled."))
                    .build()
                    .authenticate(crypto, new CancellationSignal(), getMainExecutor(), callback);
        });
        return "Confirm with your fingerprint or face.";
    }

    private void show(String message, JSONObject view) {
        result.setText(message);
        accounts.removeAllViews();
        if (view == null) return;
        String open = view.isNull("publicKey") ? null : view.optString("publicKey");
        if (open != null) selected = open;
        state.setText(open == null ? "Locked" : "Unlocked");
        JSONArray list = view.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject account = list.optJSONObject(i);
            String key = account.optString("key");
            TextView row = new TextView(this);
            row.setText((key.equals(selected) ? "> " : "  ") + account.optString("name") + "\n  " + key);
            row.setPadding(0, 8, 0, 8);
            row.setOnClickListener(tapped -> {
                selected = key;
                run(() -> { wallet.selectAccount(key); return null; });
            });
            accounts.addView(row);
        }
    }
}
