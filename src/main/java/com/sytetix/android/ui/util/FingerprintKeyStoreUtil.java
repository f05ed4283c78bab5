package com.sytetix.android.ui.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The AES key in the Android KeyStore that a fingerprint unlocks. The key can only be used after
 * the user authenticated, and enrolling a new fingerprint invalidates it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintKeyStoreUtil {
    private static Logger log = Logger.getLogger(FingerprintKeyStoreUtil.class.getName());

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * Creates the key under keyName, replacing any key of that name. Errors are only logged; the
     * cipher for a missing key then fails in initCipher.
     */
    public static void createKey(String keyName) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            log.severe("Unable to create fingerprint key " + keyName + " e: " + e.getMessage());
        }
    }

    /**
     * A cipher on the key named keyName, for the CryptoObject that fingerprint authentication
     * unlocks.
     *
     * @throws KeyPermanentlyInvalidatedException when a fingerprint was enrolled or the lock screen
     *             removed since the key was created; createKey makes a new one
     * @throws GeneralSecurityException when the key is missing or the key store fails
     */
    public static Cipher initCipher(String keyName) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            if (key == null) {
                throw new GeneralSecurityException("No fingerprint key " + keyName);
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (IOException e) {
            throw new GeneralSecurityException("Unable to load the key store", e);
        }
    }
}
