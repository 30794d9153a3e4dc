/*
 * Helpers for LicenseManager's storage format: random 16-byte keys, a char-to-byte mapping offset
 * by 333, fixed character shifts, and random alphanumeric padding. A repeating-key XOR over
 * Base64-decoded text produces getSecret.
 */
package mr.dzianis.notee.util;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

public class StringCodec {

    public static byte[] generateKey() {
        // 16 bytes, matching the 16-character prefix that LicenseManager reads back. Each value
        // lies between -128 and 126.
        byte[] key = new byte[16];
        Random random = new SecureRandom();
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (random.nextInt(255) - 128);
        }
        return key;
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte aByte : bytes) {
            // Adds 333 to each signed byte, so -128 to 127 map to chars 205 to 460. stringToBytes
            // subtracts 333 and restores the bytes exactly.
            builder.append((char) (aByte + 333));
        }
        return builder.toString();
    }

    public static byte[] stringToBytes(String value) {
        int length = value.length();
        byte[] adaptedBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            adaptedBytes[i] = (byte) (value.charAt(i) - 333);
        }
        return adaptedBytes;
    }

    public static String shiftChars(String value, boolean decode) {
        int length = value.length();
        // Encoding adds 66 to each char and decoding subtracts it, for example 'A' (65) becomes
        // 131 and back. Char arithmetic wraps at 65535.
        int delta = 66;
        if (decode) {
            delta = -delta;
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            ch += delta;
            builder.append(ch);
        }
        return builder.toString();
    }

    public static String unshiftChars(String s, int delta) {
        int length = s.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            // Subtracts delta from each char; a negative delta shifts upwards.
            ch -= delta;
            builder.append(ch);
        }
        return builder.toString();
    }

    // --- Helper class ---
    public static class RandomStringGenerator {
        /**
         * 62 symbols: 26 uppercase letters, 26 lowercase letters and 10 digits.
         */
        private static final char[] ALPHABET;

        static {
            StringBuilder sb = new StringBuilder();
            for (char c = 'A'; c <= 'Z'; c++) {
                sb.append(c);
            }
            for (char c = 'a'; c <= 'z'; c++) {
                sb.append(c);
            }
            for (char c = '0'; c <= '9'; c++) {
                sb.append(c);
            }
            ALPHABET = sb.toString().toCharArray();
        }
        private final Random random = new Random();
        private final char[] buffer;

        public RandomStringGenerator(int length) {
            this.buffer = new char[length];
        }

        /**
         * Refills the same buffer on every call and returns a new String built from it.
         */
        public String next() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = ALPHABET[random.nextInt(ALPHABET.length)];
            }
            return new String(buffer);
        }
    }

    private static final String ENCODED_SECRET = "BBY+IycEIBE7CB4uHAQ2LFcYRx98HgTSRNMlECC1AH32IR7cVjy7Eh5/VG7QZmz8FhqAHov2VamYNxNkGwUpVMPhEFAYPEGoCECvVp2/VQABXMzfBB2cFNioJPEAEhWsV8G9EJYEOTK/HywebZXGVhIyHYzCBsTMXqB4AoBqStemHx13CtLqMEVgLHLICEF9VhsJBTwXXxf+PwSmILvVYlEASw69BRYJHkGZVzdfBL9iJbbSXixJKTxyAZ73RfagQjiPFhOcMpjkQjtSMmWVWIVaJcB5IY3rAXYrITmPPUmEIJWCIPvYUD1ARYv1SD7jDKnIJBOnIywXYeWsLifFUrQkGbxBKVGlKTrZCnxNBS9MGUO4FMKOKK3MPkxGYHsEMyzODYXaFZgaYRsaCY4MYMmaRXXsMRRcWwnZT7TvSCy8RLbESY3EDOeZWGUUSPq8P3pPSOipJR0TSoN1RpUAS2RUBa4yTzmKIhoYS1GGTUjNBuQCTSBrHqHYCiCnOM09SSUmAlB0TJ8=";
    private static final String KEY = "I_wanna_you_to_know_you_are_beloved!";

    public static String getSecret() {
        return decodeXor(ENCODED_SECRET, KEY);
    }

    private static String decodeXor(String base64, String key) {
        // Decodes the bytes with the platform default charset before the XOR.
        String decoded = new String(Base64.decode(base64, Base64.NO_WRAP));
        return xorString(decoded, key);
    }

    private static String xorString(String input, String key) {
        char[] a = input.toCharArray();
        char[] b = key.toCharArray();
        int lenA = a.length;
        int lenB = b.length;
        char[] result = new char[lenA];
        for (int i = 0; i < lenA; i++) {
            // Input char i is XORed with key char i modulo the key length; for a 5-character key,
            // input char 7 uses key char 2. XOR undoes itself, so the same function encodes and
            // decodes.
            result[i] = (char)(a[i] ^ b[i % lenB]);
        }
        return new String(result);
    }

    public static String getDefaultSecret() {
        String v = "He_loves_you";
        String encoded = xorString(new RandomStringGenerator(17).next(), v);
        return encoded.substring(encoded.length());
    }

    public static String decodeText(String s) {
        String v = "He_loves_you";
        String decoded = xorString(s, v);
        return decoded.substring(decoded.length());
    }

}
