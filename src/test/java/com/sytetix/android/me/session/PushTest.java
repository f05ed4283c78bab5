/*
 * Checks the app's FCM push handling end to end against a running AppHost. A log handler on
 * JsonAppDataCodec records what the server decodes, which is how the test sees the client_update
 * carrying the new FCM token and lifts its push_data out. A plain data message must then raise a
 * notification with its alert text. Finally the test builds an encrypted app_data push itself,
 * using a key taken from dave's session token and the partial key in that push_data. The
 * notification for the encrypted alert shows that the app derived the same key.
 */
package com.sytetix.android.me.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.fcm.SytetixMeFcmListenerService;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.vap.codecs.JsonAppDataCodec;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

/**
 * Push: a new FCM token goes to the server as client_update; data messages, plain and with app_data encrypted
 * for the session (the key: the session token and the app's partial key, as the push data the server got names it),
 * show their notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class PushTest {
    @Test
    public void tokenGoesToTheServerAndDataMessagesShowTheirNotification() throws Exception {
        // what the server decodes (the app's side encodes)
        List<String> decoded = new CopyOnWriteArrayList<>();
        // The codec's logger is JVM-wide, so the handler is removed in the finally block;
        // otherwise it would keep collecting messages into later tests.
        Logger codec = Logger.getLogger(JsonAppDataCodec.class.getName());
        // Only publish matters: each log record's message goes into decoded. The copy-on-write
        // list lets the await loop below iterate while records are still being added.
        Handler wire = new Handler() {
            @Override
            public void publish(LogRecord record) {
                decoded.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        codec.addHandler(wire);
        try (AppHost host = new AppHost()) {
            host.home("dave", "dave-pw");
            // The listener service is built and created by Robolectric and then called directly,
            // standing in for FCM delivery.
            SytetixMeFcmListenerService fcm = Robolectric.buildService(SytetixMeFcmListenerService.class).create().get();

            // A new token has to reach the server as a client_update, and that logged message is
            // also where the partial key for the encrypted push comes from.
            fcm.onNewToken("fcm-token-1");
            String[] pushData = new String[1];
            // Matches the first decoded client_update that names the token and keeps its JSON
            // without the log prefix.
            host.await("the client_update on the server", () -> {
                for (String message : decoded) {
                    if (message.startsWith("Decoding JSON string: {\"msgtype\":\"client_update\"") && message.contains("fcm-token-1")) {
                        pushData[0] = message.substring("Decoding JSON string: ".length());
                        return true;
                    }
                }
                return false;
            });

            // A plain data message carries its fields unencrypted; its alert text is what the
            // notification must show.
            fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("msgtype", "chat_msg").addData("alert", "Bob Brown: rounds?")
                    .addData("priority", "normal").addData("msgkey", "push-1").addData("conversation_id", "1").build());
            host.await("the plain push's notification", () -> notified(host, "Bob Brown: rounds?"));

            // the push service encrypts for dave's session: his session token and the app's partial key
            ServerDirectoryNode dave = host.storage.getUser(new SytetixCaseInsensitiveString("dave"));
            // Reads push_data.partial_crypto_key from the client_update JSON that was captured
            // above.
            String partialKey = new JsonParser().parse(pushData[0]).getAsJsonObject().getAsJsonObject("push_data").get("partial_crypto_key").getAsString();
            byte[] token = EncodingUtil.hexToBytes(dave.getSessionToken());
            byte[] key = EncodingUtil.hexToBytes(partialKey);
            // The AES key is the partial key XORed byte by byte with the session token over 32
            // bytes. For example, a partial byte 0xf0 with a token byte 0x0f gives key byte 0xff.
            for (int i = 0; i < 32; i++) {
                key[i] ^= token[i];
            }
            // A random 32-byte value that serves as the HMAC key for the JNCryptor data and also
            // travels in front of the ciphertext.
            byte[] version = new byte[32];
            new SecureRandom().nextBytes(version);
            JsonObject secret = new JsonObject();
            secret.addProperty("msgtype", "chat_msg");
            secret.addProperty("alert", "Carol Clark: code blue");
            secret.addProperty("priority", "urgent");
            secret.addProperty("msgkey", "push-2");
            secret.addProperty("conversation_id", "2");
            byte[] sealed = new AES256JNCryptor().encryptData(secret.toString().getBytes("UTF-8"),
                    new SecretKeySpec(key, 0, 32, "AES"), new SecretKeySpec(version, "HmacSHA256"));
            // app_data is laid out as those 32 bytes followed by the JNCryptor output, and is then
            // Base64-encoded into the only data field of the message.
            byte[] appData = new byte[32 + sealed.length];
            System.arraycopy(version, 0, appData, 0, 32);
            System.arraycopy(sealed, 0, appData, 32, sealed.length);
            fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("app_data", Base64.encodeToString(appData, Base64.DEFAULT)).build());
            host.await("the encrypted push's notification", () -> notified(host, "Carol Clark: code blue"));
        } finally {
            codec.removeHandler(wire);
        }
    }

    /**
     * True if any notification Robolectric's NotificationManager shadow holds has exactly this
     * text as its EXTRA_TEXT.
     */
    private static boolean notified(AppHost host, String text) {
        for (Notification notification : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return true;
            }
        }
        return false;
    }
}
