/*
 * Keeps user name, domain, session token and PIN in one encrypted internal file so a session can
 * be restored after the service restarts. The fields are stored as four newline-terminated lines.
 * storePin and storeSessionToken read the file, replace one line and rewrite all four through
 * storeCredentials. retrieveCredentials deletes the file when it cannot be read or parsed, so a
 * bad file is read at most once.
 */
package com.sytetix.android.lib.service.app;

import android.content.Context;

import com.sytetix.android.util.DeviceFileUtil;
import com.sytetix.android.util.EncryptDataUtil;
import com.sytetix.protocol.util.StringUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class ReconnectionCredentials {
    private static Logger log = Logger.getLogger(ReconnectionCredentials.class.getName());
    private static final String CREDENTIALS_KEY = "SYTETIX_KEY";
    public static final String RECONNECTION_CREDENTIALS_FILENAME = "reconnection-credentials";
    public String userName;
    public String domain;
    public String pin;
    public String sessionToken;

    public ReconnectionCredentials() {
    }

    /**
     * Replaces the whole file. A null argument becomes the text "null" through string
     * concatenation, and retrieveCredentials turns that back into null only for the PIN.
     * IOExceptions are logged, not thrown, so callers cannot tell whether the write worked.
     */
    public static void storeCredentials(Context context, String userName, String domain, String sessionToken, String pin) {
        String fileContent = userName + "\n" + domain + "\n" + sessionToken + "\n" + pin + "\n";

        try {
            EncryptDataUtil.encryptStringAndSaveToFile(context, "SYTETIX_KEY", "reconnection-credentials", fileContent);
        } catch (IOException e) {
            log.severe("Error while encrypting string e: " + e.getMessage());
        }

    }

    /**
     * Read-modify-write that keeps user, domain and token and rewrites the file with the new PIN;
     * if the file does not split into exactly four parts, nothing is written.
     */
    public static void storePin(Context context, String pin) {
        try {
            String decString = EncryptDataUtil.decodeEncryptedStringFromFile(context, "SYTETIX_KEY", "reconnection-credentials");
            String[] split = decString.split("\n");
            if (split.length == 4) {
                storeCredentials(context, split[0], split[1], split[2], pin);
            } else {
                log.severe("Found " + split.length + " credentials instead of the required 4");
            }
        } catch (IOException e) {
            log.severe("Error decoding reconnection credentials");
        }

    }

    /**
     * Same pattern as storePin, but it replaces the token at index 2 and keeps the stored PIN at
     * index 3.
     */
    public static void storeSessionToken(Context context, String sessionToken) {
        try {
            String decString = EncryptDataUtil.decodeEncryptedStringFromFile(context, "SYTETIX_KEY", "reconnection-credentials");
            String[] split = decString.split("\n");
            if (split.length == 4) {
                storeCredentials(context, split[0], split[1], sessionToken, split[3]);
            } else {
                log.severe("Found " + split.length + " credentials instead of the required 4");
            }
        } catch (IOException e) {
            log.severe("Error decoding reconnection credentials");
        }

    }

    public static ReconnectionCredentials retrieveCredentials(Context context) throws IOException {
        try {
            // String.split drops the empty string after the final newline, so a well-formed file
            // gives exactly four parts.
            String[] split = EncryptDataUtil.decodeEncryptedStringFromFile(context, "SYTETIX_KEY", "reconnection-credentials").split("\n");
            if (split.length != 4) {
                throw new IOException("Found " + split.length + " credentials instead of the required 4");
            } else {
                ReconnectionCredentials credentials = new ReconnectionCredentials();
                credentials.userName = split[0];
                credentials.domain = split[1];
                credentials.sessionToken = split[2];
                credentials.pin = StringUtil.convertNullLiteralToNull(split[3]);
                return credentials;
            }
        } catch (IOException e) {
            // Any failure, including the wrong field count raised just above, deletes the file
            // before rethrowing, so later existCredentials calls report no credentials.
            clearCredentials(context);
            throw new IOException("Error reading credentials and they have now been deleted: " + e, e);
        }
    }

    /**
     * Does nothing when no file exists.
     */
    public static void clearCredentials(Context context) {
        if (existCredentials(context)) {
            log.info("Deleting credentials file");
            context.deleteFile("reconnection-credentials");
        }

    }

    public static boolean existCredentials(Context context) {
        return DeviceFileUtil.existsInternalFile(context, "reconnection-credentials");
    }
}
