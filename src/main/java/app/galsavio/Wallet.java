/*
 * Wallet keeps a password-sealed vault that holds phrase entropy and imported key seeds, and it
 * holds the derived signing keys in memory while the wallet is unlocked. A new wallet is made
 * either by newPhrase followed by create, or by restore. Both paths seal the vault, read it back
 * to verify it, and then open it. open derives the key of every listed account and checks each
 * stored public key against the derived one. Only then does it replace the in-memory secrets and
 * keys, which lock wipes. The account list and the selected account are stored as JSON in shared
 * preferences. content(password) puts a growing pause on repeated wrong passwords.
 */
package app.galsavio;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Wallet {
    /**
     * The attempt count is raised before each check, so the fifth attempt in a row already stores
     * a 30-second pause.
     */
    private static final int FREE_TRIES = 5;

    private final Store store;
    private final Phrase phrase;
    private final SecureRandom random = new SecureRandom();
    /**
     * Maps the hex public key to the 64-byte private key of every account while the wallet is
     * unlocked; lock zeroes and clears these entries.
     */
    private final Map<String, byte[]> keys = new HashMap<>();
    /**
     * Holds the entropy from newPhrase until create uses it or forgetNew wipes it.
     */
    private byte[] pending;
    /**
     * Null means locked, and opened() then throws "locked".
     */
    private Secrets secrets;
    /**
     * Set once selfTest passes and never cleared, so the check runs at most once per instance.
     */
    private boolean tested;

    Wallet(Store store, Phrase phrase) {
        this.store = store;
        this.phrase = phrase;
    }

    /**
     * Any earlier pending entropy is wiped first, so the words returned here always match what a
     * following create will seal.
     */
    synchronized String[] newPhrase() throws GeneralSecurityException, Problem {
        mustBeNew();
        forgetNew();
        pending = new byte[32];
        random.nextBytes(pending);
        return phrase.fromEntropy(pending);
    }

    synchronized void forgetNew() {
        if (pending != null) Arrays.fill(pending, (byte) 0);
        pending = null;
    }

    synchronized void create(String password) throws GeneralSecurityException, IOException, JSONException, Problem {
        mustBeNew();
        if (pending == null) throw new Problem("no_phrase");
        // A copy is passed because forgetNew zeroes pending right afterwards and must not touch
        // the array given to make.
        make(pending.clone(), password);
        // Runs only if make returns, so after a failure the pending phrase stays available for
        // another try.
        forgetNew();
    }

    synchronized void restore(String words, String password) throws GeneralSecurityException, IOException, JSONException, Problem {
        mustBeNew();
        String problem = phrase.check(words);
        // check returns null for acceptable words; otherwise its message becomes the detail of the
        // Problem.
        if (problem != null) throw new Problem("bad_words", 0, problem);
        make(phrase.toEntropy(words), password);
    }

    private void mustBeNew() throws Problem {
        if (store.hasVault()) throw new Problem("exists");
    }

    private void make(byte[] entropy, String password) throws GeneralSecurityException, IOException,
            JSONException, Problem {
        // The vault is read back and compared with what was sealed. Any security failure deletes
        // all stored data, so the wallet returns to the new state instead of keeping a vault that
        // cannot be reopened.
        byte[] content = new Secrets(entropy).encode();
        try {
            store.writeVault(Vault.seal(content, password, Native::scrypt, random));
            if (!Arrays.equals(Vault.open(store.readVault(), password, Native::scrypt), content)) {
                throw new GeneralSecurityException("vault check");
            }
            // A fresh vault starts with no recorded failed attempts.
            clearTries();
            open(content);
        } catch (Vault.WrongPassword | GeneralSecurityException error) {
            store.deleteAll();
            throw new GeneralSecurityException("vault check", error);
        } finally {
            Arrays.fill(content, (byte) 0);
        }
    }

    synchronized void unlock(String password) throws GeneralSecurityException, IOException,
            JSONException, Problem {
        // Going through content means this unlock obeys the attempt count and pause.
        byte[] content = content(password);
        try {
            open(content);
        } finally {
            Arrays.fill(content, (byte) 0);
        }
    }

    synchronized void unlock(Cipher cipher) throws GeneralSecurityException, IOException, JSONException {
        byte[] content = store.readBio(cipher);
        // A 32-byte result from the biometric store is taken as raw entropy and re-encoded, so
        // open always receives encoded Secrets.
        if (content.length == 32) content = new Secrets(content).encode();
        try {
            open(content);
        } finally {
            Arrays.fill(content, (byte) 0);
        }
    }

    /**
     * All keys are derived and checked before any state changes. If a stored public key differs
     * from the derived one, the method throws and the previous unlocked state stays as it was.
     */
    private void open(byte[] content) throws GeneralSecurityException, JSONException {
        selfTest();
        Secrets opened = Secrets.decode(content);
        JSONArray accounts = accounts();
        // An empty list gets a default first account with phrase index 0 and an empty key, which
        // the loop below fills in.
        if (accounts.length() == 0) accounts.put(new JSONObject().put("key", "").put("name", "Account 1")
                .put("kind", "words").put("index", 0));
        Map<String, byte[]> signers = new HashMap<>();
        boolean selectedFound = false;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            byte[] key = make(opened, account.getString("kind"), account.getInt("index"));
            String publicKey = publicPart(key);
            if (!account.getString("key").isEmpty() && !account.getString("key").equals(publicKey))
                throw new GeneralSecurityException("the list of accounts was changed");
            account.put("key", publicKey);
            signers.put(publicKey, key);
            selectedFound |= publicKey.equals(store.prefs.getString("current", null));
        }
        // Old keys are wiped only now, after every derivation has succeeded.
        lock();
        secrets = opened;
        keys.putAll(signers);
        // If the stored selection matches no account, the first account becomes selected;
        // otherwise the selection is left alone.
        save(accounts, selectedFound ? null : accounts.getJSONObject(0).getString("key"));
    }

    synchronized void lock() {
        if (secrets != null) secrets.wipe();
        secrets = null;
        for (byte[] key : keys.values()) Arrays.fill(key, (byte) 0);
        keys.clear();
    }

    private Secrets opened() throws Problem {
        if (secrets == null) throw new Problem("locked");
        return secrets;
    }

    private JSONArray accounts() throws JSONException {
        return new JSONArray(store.prefs.getString("accounts", "[]"));
    }

    private void save(JSONArray accounts, String selected) {
        SharedPreferences.Editor editor = store.prefs.edit().putString("accounts", accounts.toString());
        if (selected != null) editor.putString("current", selected);
        // commit writes synchronously, so later reads of the preferences see the new list.
        editor.commit();
    }

    synchronized JSONObject view() throws JSONException {
        String selected = store.prefs.getString("current", null);
        return new JSONObject().put("accounts", accounts())
                .put("publicKey", secrets == null || selected == null ? JSONObject.NULL : selected);
    }

    /**
     * Throws IllegalArgumentException for an unknown key; rename and select call it only to
     * validate.
     */
    private JSONObject account(String publicKey) throws JSONException {
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("key").equals(publicKey))
                return accounts.getJSONObject(i);
        throw new IllegalArgumentException("unknown account");
    }

    /**
     * Gives the public key for a phrase index without adding an account, and zeroes the derived
     * private key.
     */
    synchronized String peek(int index) throws GeneralSecurityException, Problem {
        byte[] key = fromWords(opened().entropy, index);
        try { return publicPart(key); } finally { Arrays.fill(key, (byte) 0); }
    }

    synchronized void addAccount(String name) throws GeneralSecurityException, JSONException, Problem {
        Secrets opened = opened();
        JSONArray accounts = accounts();
        int index = 0;
        // The new index is one past the highest phrase index in use; for indexes 0 and 2 it is 3.
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("kind").equals("words")) index = Math.max(index, account.getInt("index") + 1);
        }
        byte[] key = fromWords(opened.entropy, index);
        while (keys.containsKey(publicPart(key))) key = fromWords(opened.entropy, ++index);
        added(accounts, key, "words", index, name);
    }

    synchronized void importKey(String input, String password, String name) throws GeneralSecurityException, IOException,
            JSONException, Problem {
        opened();
        // Whitespace and a leading 0x are removed; 64 hex chars are refused as "ordinary_key", and
        // only 128 hex chars go on.
        String cleaned = input.replaceAll("\\s", "").replaceFirst("^0[xX]", "").toLowerCase(Locale.ROOT);
        if (cleaned.matches("[0-9a-f]{64}")) throw new Problem("ordinary_key");
        if (!cleaned.matches("[0-9a-f]{128}")) throw new Problem("bad_key");
        // The first 96 hex chars form a 48-byte seed. Deriving from it must reproduce all 128
        // chars, so the trailing public half is checked against the seed.
        byte[] seed = Hex.decode(cleaned.substring(0, 96));
        byte[] key = fromSeed(seed);
        if (!Hex.encode(key).equals(cleaned)) throw new Problem("bad_key");
        if (keys.containsKey(publicPart(key))) throw new Problem("known_account");
        // The password is needed again because the vault is resealed with the new seed; at most 50
        // imported seeds are kept.
        byte[] content = content(password);
        Secrets edited = Secrets.decode(content);
        Arrays.fill(content, (byte) 0);
        if (edited.keys.size() >= Secrets.MAX_KEYS) throw new Problem("too_many");
        edited.keys.add(seed);
        content = edited.encode();
        store.writeVault(Vault.seal(content, password, Native::scrypt, random));
        Arrays.fill(content, (byte) 0);
        // The biometric copy no longer matches the resealed vault, so it is removed.
        store.deleteBio();
        secrets = edited;
        // The index is the position of the new seed in the imported list, the position make looks
        // up later.
        added(accounts(), key, "key", edited.keys.size() - 1, name);
    }

    private void added(JSONArray accounts, byte[] key, String kind, int index, String name)
            throws JSONException {
        String publicKey = publicPart(key);
        // The default name uses the list length plus one: with two accounts it is "Account 3".
        if (name == null || name.isEmpty()) name = "Account " + (accounts.length() + 1);
        name = cleanName(name);
        accounts.put(new JSONObject().put("key", publicKey).put("name", name).put("kind", kind)
                .put("index", index));
        keys.put(publicKey, key);
        save(accounts, publicKey);
    }

    synchronized void renameAccount(String key, String name) throws JSONException {
        account(key);
        name = cleanName(name);
        JSONArray accounts = accounts();
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("key").equals(key))
                accounts.getJSONObject(i).put("name", name);
        save(accounts, null);
    }

    synchronized void selectAccount(String key) throws JSONException {
        account(key);
        store.prefs.edit().putString("current", key).commit();
    }

    /**
     * Removes control, format, line and paragraph separator characters, collapses whitespace, and
     * cuts the result to 30 code points so that surrogate pairs are never split. An empty result
     * throws.
     */
    static String cleanName(String raw) {
        String name = raw.replaceAll("[\\p{C}\\p{Zl}\\p{Zp}]", "").replaceAll("\\s+", " ").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("the name is empty");
        int length = Math.min(30, name.codePointCount(0, name.length()));
        return name.substring(0, name.offsetByCodePoints(0, length));
    }

    /**
     * Always asks for the password, even while unlocked, and wipes the decoded secrets after
     * building the words.
     */
    synchronized String[] reveal(String password) throws GeneralSecurityException, IOException, Problem {
        byte[] content = content(password);
        Secrets opened = Secrets.decode(content);
        Arrays.fill(content, (byte) 0);
        try { return phrase.fromEntropy(opened.entropy); } finally { opened.wipe(); }
    }

    /**
     * Derives the key again from the vault rather than from memory, and returns "0x" followed by
     * 128 hex chars only if its public half matches the account.
     */
    synchronized String exportKey(String publicKey, String password) throws GeneralSecurityException,
            IOException, JSONException, Problem {
        JSONObject account = account(publicKey);
        byte[] content = content(password);
        Secrets opened = Secrets.decode(content);
        Arrays.fill(content, (byte) 0);
        byte[] key = make(opened, account.getString("kind"), account.getInt("index"));
        opened.wipe();
        if (!publicPart(key).equals(publicKey))
            throw new GeneralSecurityException("the key does not fit the account");
        String result = "0x" + Hex.encode(key);
        Arrays.fill(key, (byte) 0);
        return result;
    }

    synchronized void saveBio(Cipher cipher, byte[] content) throws GeneralSecurityException, IOException {
        store.writeBio(cipher, content);
    }

    synchronized byte[] content(String password) throws GeneralSecurityException, IOException, Problem {
        if (!store.hasVault()) throw new Problem("no_wallet");
        long wait = waitMillis();
        // The remaining wait is rounded up to whole seconds: 1500 ms gives 2.
        if (wait > 0) throw new Problem("wait", (wait + 999) / 1000, "");
        // The attempt is recorded before checking, so after the free tries each failure doubles the pause, up to an hour.
        int tries = store.prefs.getInt("tries", 0) + 1;
        long pause = 0;
        // The fifth attempt gives 30 s, the sixth 60 s, and the eleventh 1,920 s. From the twelfth
        // on, 30000 shifted by 7 is 3,840,000 and is capped to 3,600,000; the shift cap also keeps
        // the shift small.
        if (tries >= FREE_TRIES) pause = Math.min(30000L << Math.min(tries - FREE_TRIES, 7), 3600000L);
        // Committed before the vault is opened, so an attempt is counted even if the process dies
        // during the check.
        store.prefs.edit().putInt("tries", tries).putLong("pause", pause)
                .putLong("since", SystemClock.elapsedRealtime()).commit();
        try {
            byte[] content = Vault.open(store.readVault(), password, Native::scrypt);
            clearTries();
            return content;
        } catch (Vault.WrongPassword e) {
            // Reports the pause that this failure has just started.
            throw new Problem("wrong_password", pause / 1000, "");
        }
    }

    /**
     * Measured with elapsedRealtime, the time since boot. After a reboot now is below the stored
     * start, so the start is reset and the full pause runs again. With pause 60000, since 1000 and
     * now 31000, 30000 ms remain.
     */
    private long waitMillis() {
        long pause = store.prefs.getLong("pause", 0);
        if (pause == 0) return 0;
        long now = SystemClock.elapsedRealtime();
        long since = store.prefs.getLong("since", 0);
        if (now < since) {
            store.prefs.edit().putLong("since", now).commit();
            since = now;
        }
        return Math.max(0, pause - (now - since));
    }

    private void clearTries() {
        store.prefs.edit().remove("tries").remove("pause").remove("since").commit();
    }

    synchronized byte[] sign(String publicKey, byte[] hash) throws GeneralSecurityException, Problem {
        opened();
        byte[] key = keys.get(publicKey);
        // Needs a key held by an unlocked wallet and a hash of exactly 32 bytes.
        if (key == null || hash.length != 32) throw new IllegalArgumentException("account or hash");
        byte[] signature = Native.sign(key, hash);
        if (signature == null) throw new GeneralSecurityException("signing failed");
        return signature;
    }

    private byte[] make(Secrets opened, String kind, int index) throws GeneralSecurityException {
        // Phrase accounts derive from the entropy, and imported accounts use their stored seed. An
        // index outside the seed list means the account list no longer fits the vault.
        if (kind.equals("words")) return fromWords(opened.entropy, index);
        if (index < 0 || index >= opened.keys.size()) throw new GeneralSecurityException("the list of accounts was changed");
        return fromSeed(opened.keys.get(index));
    }

    private byte[] fromWords(byte[] entropy, int index) throws GeneralSecurityException {
        byte[] seed = Phrase.accountKeySeed(phrase.fromEntropy(entropy), index);
        // The intermediate seed is zeroed whether or not derivation succeeds.
        try { return fromSeed(seed); } finally { Arrays.fill(seed, (byte) 0); }
    }

    private static byte[] fromSeed(byte[] seed) throws GeneralSecurityException {
        byte[] key = Native.accountKey(seed);
        if (key == null) throw new GeneralSecurityException("key generation failed");
        return key;
    }

    // Derives a known key once to make sure the native code works on this device.
    private void selfTest() throws GeneralSecurityException {
        if (tested) return;
        if (!SelfTestValues.PUBLIC_KEY.equals(publicPart(fromWords(Hex.decode(SelfTestValues.ENTROPY), 0)))) {
            throw new GeneralSecurityException("self-test failed on this phone");
        }
        // Only a passing run sets the flag, so after a failure the check repeats on the next open.
        tested = true;
    }

    /**
     * The public half is bytes 32 to 63 of the 64-byte key, written as 64 hex chars.
     */
    private static String publicPart(byte[] key) {
        return Hex.encode(Arrays.copyOfRange(key, 32, 64));
    }

    /**
     * Carries a code, a wait in seconds for the "wait" and "wrong_password" codes, and a detail
     * taken from the phrase check.
     */
    static final class Problem extends Exception {
        final String code;
        final long seconds;
        final String detail;

        Problem(String code) { this(code, 0, ""); }

        Problem(String code, long seconds, String detail) {
            super(code);
            this.code = code;
            this.seconds = seconds;
            this.detail = detail;
        }
    }
}
