/*
 * Receives Firebase Cloud Messaging data messages and turns them into user notifications. Intercom
 * pushes are handed off first. An encrypted app_data payload is decrypted, and its JSON fields are
 * merged into the same data map; the message is dropped if this fails. The merged map is then
 * routed by msgtype: no type shows the alert, force_disconnect records the reason, and chat_msg
 * and wctp_request are filtered by the user's stored presence. New tokens are saved in shared
 * preferences and passed to Intercom.
 */
package com.sytetix.android.me.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.alarms.SytetixMeActiveEventsNotificationManager;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.notification.SytetixMeNotification;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.Presence;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Service listening to Firebase Cloud Message (FCM) messages.
 */
public class SytetixMeFcmListenerService extends FirebaseMessagingService {

    private final static Logger log = Logger.getLogger(SytetixMeFcmListenerService.class.getName());

    public static final String ALERT_KEY = "alert";
    private static final String CONVERSATION_ID_KEY = "conversation_id";
    private static final String CONVERSATION_ID_STRING_KEY = "conversation_id_string";
    private static final String MUTE_KEY = "mute";
    private static final String SOUND_KEY = "sound";
    private static final String VIBRATE_KEY = "vibrate";
    private static final String FORCE_DISCONNECT_KEY = "force_disconnect";
    private static final String PRIORITY_KEY = "priority";
    /**
     * Key whose value is the Base64-encoded encrypted payload.
     */
    private static final String ENCRYPTED_DATA_KEY = "app_data";
    private static final String URGENT_PRIORITY = "urgent";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        log.info("onMessageReceived " + message.getMessageId());
        Map<String, String> data = message.getData();
        // Intercom pushes return here, before any other handling.
        if (IntercomManager.isIntercomPush(data)) {
            IntercomManager.handlePush(getApplication(), data);
            return;
        }
        if (data == null)
            return;
        // A failed decryption drops the whole message. On success, the decrypted fields overwrite
        // matching keys in data, so the lookups below see them.
        if (data.containsKey(ENCRYPTED_DATA_KEY) && !addEncryptedData(data)) {
            return;
        }
        boolean vibrate = true;
        // Vibration stays on unless the value is exactly "false".
        if (data.containsKey(VIBRATE_KEY) && data.get(VIBRATE_KEY).contentEquals("false")) {
            vibrate = false;
        }
        SytetixSharedPreferences sytetixSharedPrefs = SytetixSharedPreferences.getInstance(getApplicationContext());
        Presence presence = sytetixSharedPrefs.getPresence();
        String contentType = data.get("msgtype");
        if (contentType == null) {
            // Handle the original push notification.
            String alertString = data.get(ALERT_KEY);
            // Messages without a type only show the alert. They pass false as the final flag,
            // whereas force_disconnect passes true.
            if (alertString != null) {
                SytetixMeNotification.notifyUserOfFcmMessage(getApplicationContext(), alertString, data.get(SOUND_KEY),
                        vibrate, false);
            }
        } else {
            if (contentType.equals(FORCE_DISCONNECT_KEY)) {
                // The reason is stored on the application before the user is notified.
                String reason = data.get(ALERT_KEY);
                ((SytetixMeApplication) SytetixMeApplication.getInstance()).setReconnectErrorReason(reason);
                SytetixMeNotification.notifyUserOfFcmMessage(getApplicationContext(), reason, data.get(SOUND_KEY),
                        vibrate, true);
            } else if (contentType.equals("chat_msg") && presence != null
                    && PresenceUtil.canNotifyAboutTextMessages(presence, true)) {
                // Urgent only for the exact value "urgent"; mute only for the exact value "true".
                boolean urgent = URGENT_PRIORITY.equals(data.get(PRIORITY_KEY));
                boolean mute = data.containsKey(MUTE_KEY) && data.get(MUTE_KEY).contentEquals("true");
                // A non-urgent chat is dropped when presence is offline-style and only priority
                // texts may notify. For example, no priority, offline presence and priority-only
                // mode together return with no notification.
                if (!urgent && presence.isPresenceStyleOffline()
                        && PresenceUtil.canNotifyOnlyPriorityTextMessages(presence, true))
                    return;
                SytetixMeNotification.notifyUserOfFcmChatMessage(getApplicationContext(), data.get(ALERT_KEY),
                        data.get(SOUND_KEY), vibrate, mute, getConversationId(data), data.get("msgkey"), urgent);
            } else if (contentType.equals("wctp_request") && presence != null
                    && (!presence.isPresenceStyleOffline() || PresenceUtil.canNotifyAboutAlarms(presence, true))) {
                // With the active event screen, a notification is posted; otherwise the full map
                // goes to the active events manager.
                if (AbstractSytetixApplication.getInstance().useActiveEventScreen()) {
                    SytetixMeNotification.notifyUserOfFcmAlarm(getApplicationContext(), data.get(ALERT_KEY),
                                                              data.get(SOUND_KEY), data.get("msgkey"));
                } else {
                    SytetixMeActiveEventsNotificationManager activeEventsMgr =
                            (SytetixMeActiveEventsNotificationManager) AbstractSytetixApplication.getInstance()
                                    .getActiveEventsNotificationManager();
                    activeEventsMgr.handlePush(getApplicationContext(), data);
                }
            } else if (!contentType.equals("chat_msg") && !contentType.equals("wctp_request")) {
                log.severe("Received a notification that is not chat or alarm");
            }
        }
    }

    /*
        Decrypt the payload from FCM.
     */
    private boolean addEncryptedData(Map<String, String> data) {

        // An empty key means the payload cannot be decrypted, so the message is dropped.
        String fcmKey = EncodingUtil.generateFcmEncryptKey(getApplicationContext());
        if (StringUtil.isNullOrEmpty(fcmKey)) {
            return false;
        }

        String msgtype = data.get("msgtype");

        // The first 32 decoded bytes form the version prefix and the rest is the ciphertext. For
        // example, 100 decoded bytes split into 32 and 68.
        byte[] encryptedAppData = EncodingUtil.decodeBase64(data.get(ENCRYPTED_DATA_KEY));
        final int versionLength = 32;
        byte[] version = Arrays.copyOf(encryptedAppData, versionLength);
        byte[] message = Arrays.copyOfRange(encryptedAppData, versionLength, encryptedAppData.length);

        byte[] decryptedData;
        try {
            final byte[] keyBytes = EncodingUtil.hexToBytes(fcmKey);
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "");
            // The hex key is the first key argument, and the 32-byte prefix is passed as the
            // second.
            final SecretKeySpec optionalParam = new SecretKeySpec(version, "");
            AES256JNCryptor cryptor = new AES256JNCryptor();
            decryptedData = cryptor.decryptData(message, key, optionalParam);
        } catch (CryptorException e) {
            log.severe("Unable to decrypt FCM payload of message type: " + msgtype
                    + " due to: " + e.getMessage());
            return false;
        }

        try {
            JsonParser jsonParser = new JsonParser();
            JsonObject json = jsonParser.parse(new String(decryptedData)).getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue() != null) {
                    // Primitives are stored as plain text, while objects and arrays keep their
                    // JSON text. For example, {"a":1,"b":{"c":2}} gives a="1" and b="{\"c\":2}".
                    data.put(entry.getKey(), entry.getValue().isJsonPrimitive() ?
                            entry.getValue().getAsString() : entry.getValue().toString());
                }
            }
        } catch (JsonSyntaxException e) {
            log.severe("Unable to parse json from decrypted payload of message type: " + msgtype
                    + " due to: " + e.getMessage());
            return false;
        }

        return true;
    }

    private String getConversationId(Map<String, String> data) {
        // The string form of the conversation id takes priority over the plain one.
        if (data.containsKey(CONVERSATION_ID_STRING_KEY)) {
            return data.get(CONVERSATION_ID_STRING_KEY);
        } else {
            return data.get(CONVERSATION_ID_KEY);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        log.info("Received FCM token");
        // The token is saved for later use and registered with Intercom so its pushes reach this
        // device.
        SytetixSharedPreferences.getInstance().setFcmToken(s);
        IntercomManager.setPushToken(getApplication(), s);
    }
}
