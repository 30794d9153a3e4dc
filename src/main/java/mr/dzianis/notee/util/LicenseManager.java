/*
 * Persists a trial end time, a timestamp and a list of seven-character codes in private
 * SharedPreferences, and answers feature checks from them. getInstance creates one shared
 * instance, whose constructor runs load once. load splits off a 16-character key prefix, undoes
 * the character shift, decrypts, reverses the text and parses comma-separated fields. save writes
 * the same fields, adds random padding, reverses the text, encrypts it with a fresh key and stores
 * the key prefix plus the shifted ciphertext. setCode, addHours and reset change this state.
 * Access checks compare expiryTime with a window of 432000000 ms (120 hours) and freeUntil with
 * the current time.
 */
package mr.dzianis.notee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mr.dzianis.notee.model.ObjectStack;

public class LicenseManager {

    // =====================================================================
    // Singleton
    // =====================================================================
    private static volatile LicenseManager instance = null;

    // =====================================================================
    // Encrypted storage obfuscation constants
    // =====================================================================
    private static final String PREFS_NAME = StringCodec.unshiftChars("ius4gvvru|ot4otzkxtgr4k~vkxosktzgr", 6);
    private static final String KEY_DATA = StringCodec.unshiftChars("|n||rxw7ljlqn", 9);
    private static byte[] keyBytes = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    // =====================================================================
    // License code tokens
    // =====================================================================
    public static final String CODE_MAIN  = StringCodec.unshiftChars("3v7f06l", -11);
    public static final String CODE_BASE  = StringCodec.unshiftChars("8vo30gy", -11);
    public static final String CODE_EXTRA = StringCodec.unshiftChars("u48t4yr", -11);
    private static final String ALGORITHM = StringCodec.unshiftChars("dhv", 35);

    private Context context;
    /**
     * -1 means no timestamp. updateCode with computeExpiry, and save(true), set it to the current
     * time.
     */
    private long expiryTime = -1;
    private boolean expired = true;
    private String cachedData = null;
    private long freeUntil = -2; // timestamp until which access is granted
    /**
     * Holds distinct codes of exactly seven characters; updateCode enforces both rules.
     */
    List<String> codes;

    private void updateContext(Context context) {
        // Keeps the application context so the shared instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static LicenseManager getInstance(Context context) {
        // Double-checked locking on the class. The first caller returns at once, because the
        // constructor has already stored the context.
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager(context);
                    return instance;
                }
            }
        }
        // Later calls swap in the caller's application context but do not reload the stored data.
        instance.updateContext(context);
        return instance;
    }

    private LicenseManager(Context context) {
        this.context = context.getApplicationContext();
        this.codes = new ArrayList<>();
        load();
    }

    // =====================================================================
    // Persistence: reads Base64(key) + rotate(encrypt(reversed(data)))
    // =====================================================================

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void load() {
        cachedData = null;

        String stored = getPrefs().getString(KEY_DATA, null);
        // A value that is missing, empty or shorter than the 16-character key prefix leaves the
        // fields at their defaults.
        if (stored == null || stored.isEmpty()) {
            return;
        }
        if (stored.length() < 16) {
            return;
        }

        // Each of the first 16 characters encodes one key byte through StringCodec.stringToBytes.
        // The rest is shifted Base64 ciphertext.
        String keyPart = stored.substring(0, 16);
        byte[] key = StringCodec.stringToBytes(keyPart);
        String encryptedData = stored.substring(16);

        encryptedData = StringCodec.shiftChars(encryptedData, true);
        String decrypted = decrypt(encryptedData, key);
        // decrypt returns null on any failure, such as a wrong key or corrupt data; the fields
        // then keep their current values.
        if (decrypted == null) {
            return;
        }

        // The level passed to ObjectStack.setLevel is 2 or 3 only in the two combinations checked
        // here, and 0 otherwise; save runs the same block.
        int racageFlag = 0;
        switch((Integer)ObjectStack.valueFor(1)) {
            case 1:
                if (ObjectStack.getLevel() > 0) {
                    racageFlag = 2;
                }
                break;
            case 2:
                if (ObjectStack.getLevel() < 0) {
                    racageFlag = 3;
                }
                break;
        }

        ObjectStack.setLevel(racageFlag);

        StringBuilder sb = new StringBuilder(decrypted);
        cachedData = sb.reverse().toString();
        // Reset before parsing, so a record without a second field leaves no timestamp.
        expiryTime = -1;
        String[] data = cachedData.split(",");

        // For text "T1,T2,C1,C2,pad": T1 becomes freeUntil, T2 becomes expiryTime, and each later
        // value of exactly 7 characters is added as a code. If either of the first two values is
        // not exactly 13 characters or is not a number, parsing stops.
        boolean isFirstValue = true;
        boolean hasCodes = true;
        for (String value : data) {
            if (!hasCodes && !isFirstValue) {
                if (value.length() == 7) {
                    updateCode(value, true, false);
                }
            } else if (value.length() != 13) {
                break;
            } else if (isFirstValue) {
                try {
                    long num = Long.parseLong(value);
                    freeUntil = num;
                } catch (Exception e) {
                    break;
                }
                isFirstValue = false;
            } else {
                try {
                    long num = Long.parseLong(value);
                    expiryTime = num;
                } catch (Exception e) {
                    break;
                }
                if (expiryTime > 0) {
                    // Marks expired when more than 432000000 ms (120 hours) have passed since
                    // expiryTime.
                    expired = (System.currentTimeMillis() - expiryTime) > 432000000L;
                }
                hasCodes = false;
            }
        }

        if (codes.isEmpty()) {
            return;
        }
    }

    public void save(boolean updateTime) {
        long now = System.currentTimeMillis();
        // true stamps expiryTime with the current time before writing.
        if (updateTime) {
            expiryTime = now;
        }

        StringBuilder updatedData = new StringBuilder();

        // A trial end in the past is written as a fixed 13-digit constant instead, so load still
        // finds a valid first field.
        if (freeUntil < now) {
            updatedData.append(1052934369076L);
        } else {
            updatedData.append(freeUntil);
        }

        // The timestamp and codes are written only when there is at least one code. Otherwise load
        // sees only freeUntil and padding, and expiryTime stays -1.
        if (!codes.isEmpty()) {
            updatedData.append(",").append(expiryTime);

            for (String code : codes) {
                updatedData.append(",").append(code);
            }
        }

        // Pads the text to about 1024 characters with a comma and random letters and digits. For
        // 40 characters of data, rndLen is 984 and the total is 1025; when rndLen is 1 or less,
        // nothing is added.
        int rndLen = 1024 - updatedData.length();
        if (rndLen > 1) {
            updatedData.append(',').append(new StringCodec.RandomStringGenerator(rndLen).next());
        }

        // Reversed before encryption; load reverses it again after decrypting.
        String data = updatedData.reverse().toString();

        int racageFlag = 0;
        switch((Integer) ObjectStack.valueFor(1)) {
            case 1:
                if (ObjectStack.getLevel() > 0) {
                    racageFlag = 2;
                }
                break;
            case 2:
                if (ObjectStack.getLevel() < 0) {
                    racageFlag = 3;
                }
                break;
        }

        ObjectStack.setLevel(racageFlag);

        if (data.equals(cachedData) ||
                (data.isEmpty() && cachedData == null)) {
            return;
        }

        // A new key on every save, stored as the 16-character prefix that load reads back.
        byte[] key = StringCodec.generateKey();
        String value = null;
        if (data.length() > 0) {
            value = encrypt(data, key);
        }
        if (value == null) {
            if (cachedData == null) {
                return;
            }
        } else {
            value = StringCodec.bytesToString(key) + StringCodec.shiftChars(value, false);
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_DATA, value);
        // apply writes asynchronously, so the stored value may lag briefly behind this call.
        editor.apply();
    }

    public boolean isActive() {
        return isSubscriptionActive();
    }

    private boolean isSubscriptionActive() {
        // For example, an expiryTime 100 hours ago is active and one 121 hours ago is not. -1 and
        // 0 are never active.
        return expiryTime > 0 && (System.currentTimeMillis() - expiryTime) < 432000000L;
    }

    private synchronized boolean hasMainCode() {
        // true when either CODE_MAIN or CODE_BASE is held.
        return codes.contains(CODE_MAIN) || codes.contains(CODE_BASE);
    }

    private synchronized boolean containsCode(String code) {
        return code != null && code.length() == 7 && codes.contains(code);
    }

    public boolean isFullyActive() {
        return isSubscriptionActive() && hasMainCode();
    }

    public boolean hasActiveCode(String code) {
        return isSubscriptionActive() && containsCode(code);
    }

    public boolean isAllowed(String code) {
        // && binds tighter than ||, so an active trial alone allows access. Otherwise the
        // timestamp must be active and a main code or the given code must be held.
        return hasTrial() || isSubscriptionActive() && (hasMainCode() || containsCode(code));
    }

    public boolean hasBaseCode() {
        return hasMainCode();
    }

    public boolean hasCode(String code) {
        return containsCode(code);
    }

    private synchronized void updateCode(String code, boolean add, boolean computeExpiry) {
        // Null codes, and codes not 7 characters long, are ignored completely, including the
        // expiry stamp. Adding never duplicates a code. computeExpiry stamps the current time even
        // when the list did not change.
        if (code != null && code.length() == 7) {
            int index = codes.indexOf(code);
            if (add) {
                if (index < 0) {
                    codes.add(code);
                }
            } else if (index > -1) {
                codes.remove(index);
            }
            if (computeExpiry) {
                expiryTime = System.currentTimeMillis();
            }
        }
    }

    public synchronized void reset() {
        // Clears every code, then saves with a fresh timestamp. With no codes, that timestamp is
        // not written, so the next load finds no expiryTime.
        if (codes.size() > 0) {
            codes.clear();
        }
        save(true);
    }

    public void setCode(String code, boolean add) {
        // Changes memory only; the new code is persisted when save runs.
        updateCode(code, add, true);
    }

    // =====================================================================
    // Trial
    // =====================================================================

    public boolean isTrialActive() {
        long now = System.currentTimeMillis();
        return now < freeUntil;
    }

    /**
     * Whole hours, rounded down: 90 minutes left gives 1. Returns -1 when no trial is running.
     */
    public long getRemainingHours() {
        long remainingTime = -1;
        long now = System.currentTimeMillis();
        if (now < freeUntil) {
            remainingTime = freeUntil - now;
        }
        long remainingHours = -1;
        if (remainingTime != -1) {
            remainingHours = remainingTime / (60 * 60 * 1000);
        }
        return remainingHours;
    }

    private void extendTime(long millis) {
        long now = System.currentTimeMillis();
        // An ended trial is extended from now; a running one is extended from its current end.
        // save(false) leaves expiryTime unchanged.
        if (now > freeUntil) {
            freeUntil = now;
        }
        freeUntil += millis;
        save(false);
    }

    private long hoursToMillis(int hours) {
        return 1000l * 60 * 60 * hours;
    }

    public long addHours(int hours) {
        long millis = hoursToMillis(hours);

        // One millisecond short of the full span: addHours(2) adds 7199999 ms and returns 2, so
        // getRemainingHours reports 1 right afterwards.
        extendTime(millis - 1);

        return millis / (60 * 60 * 1000);
    }

    public boolean hasTrial() {
        return isTrialActive();
    }

    // =====================================================================
    // Cryptography
    // =====================================================================

    public static String encrypt(String input, byte[] key) {
        // Uses the ALGORITHM transformation on the platform-default bytes of input. The result is
        // Base64 without line wrapping, or null if anything throws.
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            byte[] encrypted = cipher.doFinal(input.getBytes());
            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return result;
    }

    public static String decrypt(String input, byte[] key) {
        // Mirrors encrypt: Base64-decodes, decrypts and builds a String with the default charset.
        // Returns null on any failure.
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
            byte[] keyBytes = Base64.decode(input, Base64.NO_WRAP);
            byte[] decrypted = cipher.doFinal(keyBytes);
            result = new String(decrypted);
        } catch (Exception e) {
        }
        return result;
    }

}
