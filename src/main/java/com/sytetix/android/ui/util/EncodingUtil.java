/*
 * Hashes strings to hex text, converts between hex and bytes, and derives an FCM encryption key
 * from two hex values kept in SharedPreferences. A session token is stored through
 * saveFcmEncryptKeySessionToken, and a 32-byte client random key is created once by
 * generateOrGetClientRandomKey. generateFcmEncryptKey needs both values saved first, and XORs
 * their first 32 bytes. clearFcmEncryptionData writes null to both entries, so the next
 * generateOrGetClientRandomKey call creates a fresh random key.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.logging.Logger;

/*
 * Utility functions for creating session keys and encoding data.
 */
public final class EncodingUtil {

    private static Logger log = Logger.getLogger(EncodingUtil.class.getName());
    /**
     * Indexed by a 4-bit value from 0 to 15 to give its uppercase hex digit; bytesToHex relies on
     * this order.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Length of both the client random key and the derived key; generateFcmEncryptKey rejects
     * stored values shorter than this and ignores any bytes past it.
     */
    private static final int ENCRYPT_KEY_BYTE_LENGTH = 32;

    public static final int HMAC_BYTE_LENGTH = 32;

    /**
     * Needs session token and partial crypto key to generate full encryption key.
     */
    private static final String SESSION_TOKEN_KEY = "com.sytetix.android.ui.util.EncodingUtil.SESSION_TOKEN_KEY";
    /**
     * SharedPreferences entry names under which the session token and the client random key are
     * stored as hex strings.
     */
    private static final String PARTIAL_CRYPTO_KEY = "com.sytetix.android.ui.util.EncodingUtil.PARTIAL_CRYPTO_KEY";

    private EncodingUtil() {
    }

    public static String encodeStringSHA1(String input) {
        String sha1 = null;
        try {
            MessageDigest msg = MessageDigest.getInstance("SHA-1");
            // Encoding as UTF-8 gives the same digest on every device; the 20-byte result becomes
            // 40 uppercase hex characters.
            byte[] bytes = input.getBytes("UTF-8");
            msg.update(bytes, 0, bytes.length);
            byte[] digest = msg.digest();

            sha1 = bytesToHex(digest);
        } catch (Exception e) {
            // On any failure the method logs and returns null instead of throwing.
            log.severe("Error calculating SHA-1 hash. " + ExceptionUtil.toString(e));
        }
        return sha1;
    }

    public static String encodeStringSHA256(String toEncode) {
        String encodedString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(toEncode.getBytes("UTF-8"));
            byte[] digest = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255. Single-digit values
                // are padded, so 0x0a gives "0a", and the result is 64 lowercase characters,
                // unlike the uppercase output of bytesToHex.
                String next = Integer.toHexString(0xFF & aDigest);
                while (next.length() < 2) next = "0" + next;
                hexString.append(next);
            }
            encodedString = hexString.toString();
        } catch (Exception e) {
            // The input is cut out of the message so it never reaches the log; null is returned.
            log.severe("Error hashing string: " + e.getMessage().replace(toEncode, "[input redacted]"));
        }
        return encodedString;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking avoids sign extension: byte -86 becomes 0xAA = 170, so the high nibble 10
            // gives 'A' and the low nibble 10 gives 'A'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String s) {
        int len = s.length();
        // Expects an even-length hex string, and each pair of characters becomes one byte; for
        // example "1F" gives 1*16+15 = 31.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /** Returns the saved client random key, or generates a 32-byte key, converts it to a hex string, and saves it to SharedPreferences. */
    public static String generateOrGetClientRandomKey(Context context) {
        // A key is generated only when none is stored, so repeated calls return the same hex
        // string until clearFcmEncryptionData runs.
        String partialCryptoKey = getFcmEncryptKeyClientRandom(context);
        if (partialCryptoKey == null) {
            byte[] key = new byte[ENCRYPT_KEY_BYTE_LENGTH];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            // The 32 random bytes become a 64-character uppercase hex string.
            partialCryptoKey = bytesToHex(key);
            saveFcmEncryptKeyClientRandom(context, partialCryptoKey);
        }
        return partialCryptoKey;
    }

    public static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    /** Generates the FCM encryption key by XOR-ing the saved session token with the saved client random key. */
    public static String generateFcmEncryptKey(Context context) {
        // Returns null without deriving a key if either stored value is missing or decodes to
        // fewer than 32 bytes.
        String savedKey = getFcmEncryptKeySessionToken(context);
        if (StringUtil.isNullOrEmpty(savedKey)) {
            log.warning("Failed to generate FCM encryption key because because no session token");
            return null;
        }
        String partialCryptoKey = getFcmEncryptKeyClientRandom(context);
        if (StringUtil.isNullOrEmpty(partialCryptoKey)) {
            log.warning("Failed to generate FCM encryption key because could not generate partial crypto key");
            return null;
        }
        byte[] savedSessionTokenBytes = EncodingUtil.hexToBytes(savedKey);
        byte[] partialKeyBytes = EncodingUtil.hexToBytes(partialCryptoKey);
        if (savedSessionTokenBytes.length < ENCRYPT_KEY_BYTE_LENGTH) {
            log.warning("Failed to generate FCM encryption key because session token bytes < min of " + ENCRYPT_KEY_BYTE_LENGTH);
            return null;
        }
        if (partialKeyBytes.length < ENCRYPT_KEY_BYTE_LENGTH) {
            log.warning("Failed to generate FCM encryption key because partial crypto key bytes < min of " + ENCRYPT_KEY_BYTE_LENGTH);
            return null;
        }
        byte[] newKeyBytes = new byte[ENCRYPT_KEY_BYTE_LENGTH];
        // Byte i of the key is token byte i XOR random byte i; for example 0x0F ^ 0xF0 = 0xFF.
        for (int i = 0; i < ENCRYPT_KEY_BYTE_LENGTH; i++) {
            newKeyBytes[i] = ((byte)(savedSessionTokenBytes[i] ^ partialKeyBytes[i]));
        }
        return EncodingUtil.bytesToHex(newKeyBytes);
    }

    /**
     * Need session token and partial crypto key to generate full encryption key.
     */
    public static void saveFcmEncryptKeySessionToken(Context context, String sessionToken) {
        saveString(context, SESSION_TOKEN_KEY, sessionToken);
    }

    public static void clearFcmEncryptionData(Context context) {
        // After clearing, generateFcmEncryptKey returns null until a session token is saved again.
        saveFcmEncryptKeySessionToken(context, null);
        saveFcmEncryptKeyClientRandom(context, null);
    }

    private static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = SytetixSharedPreferences.getInstance(context).getSharedPrefs().edit();
        // commit writes synchronously, so the value is stored before the caller continues.
        editor.putString(key, value).commit();
    }

    private static void saveFcmEncryptKeyClientRandom(Context context, String data) {
        saveString(context, PARTIAL_CRYPTO_KEY, data);
    }

    private static String getFcmEncryptKeySessionToken(Context context) {
        return SytetixSharedPreferences.getInstance(context).getSharedPrefs().getString(SESSION_TOKEN_KEY, null);
    }

    /**
     * Returns null when nothing is stored, which generateOrGetClientRandomKey treats as the signal
     * to create a key.
     */
    private static String getFcmEncryptKeyClientRandom(Context context) {
        return SytetixSharedPreferences.getInstance(context).getSharedPrefs().getString(PARTIAL_CRYPTO_KEY, null);
    }
}
