/*
 * Routes requests from the app, delivered as android.os.Message objects, into the Sytetix protocol
 * client and the SIP stack. handleVdsMessage switches on message.what, casts message.obj to the
 * request class each case expects and hands it to one of the SytetixClient managers (session,
 * chat, alarm, call or directory); it returns nothing and throws for types it does not accept.
 * handleVvsMessage expects a VoiceRequest in message.obj and drives the SIPCallManager, account
 * manager or SIP stack according to the request type. It returns a VoiceResponse for every
 * make-call request, for call statistics and for a failed hang-up, hold or resume; every other
 * handled request yields null.
 */
package com.sytetix.android.lib.service.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.voice.VoiceCallStats;
import com.sytetix.android.lib.voice.VoiceRequest;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.lib.voice.VoiceResponse.RespType;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.CallHistoryClearRequest;
import com.sytetix.protocol.vap.message.CallHistoryReadReceipt;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ConversationClearRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.RejectCall;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.WctpHistoryClearRequest;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;
import com.sytetix.sip.AccountManager;
import com.sytetix.sip.SIPAccountInfo;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.SIPCallManager;
import com.sytetix.sip.SIPStatus;
import com.sytetix.sip.SytetixSIPClient;
import com.sytetix.sip.stats.CallStats;

import java.util.logging.Logger;

/**
 * Holds no state beyond the static logger; both dispatchers are static and receive every
 * collaborator as a parameter.
 */
public class SytetixServerMessageHandler {
    private static Logger log = Logger.getLogger(SytetixServerMessageHandler.class.getName());

    /**
     * Constants from six IPC type classes share this one switch, and Java requires case labels to
     * be distinct compile-time constants, so a value clash between those classes stops
     * compilation. In every case message.obj must be exactly the cast type, otherwise a
     * ClassCastException escapes to the caller.
     */
    public static void handleVdsMessage(Message message, SytetixClient sytetixClient) {
        switch (message.what) {
            case SytetixIpcControlMessageType.LOGIN_MSG_TYPE:
                log.info("Got login request from app");
                LoginRequest lr = (LoginRequest)message.obj;
                sytetixClient.getSessionManager().login(lr);
                break;
            case SytetixIpcControlMessageType.LOGOUT_MSG_TYPE:
                // Logout is refused with an unchecked exception because, as its message says, it
                // also needs the SIP client, which this method does not receive; no session call
                // is made before the throw.
                throw new RuntimeException("Logout messages require handling by SIP client also");
            case SytetixIpcControlMessageType.REGISTER_MSG_TYPE:
                sytetixClient.getSessionManager().register((LoginRequest)message.obj);
                break;
            case SytetixIpcControlMessageType.VERIFY_MSG_TYPE:
                // The verification payload is a bare Integer rather than a request object, so any
                // other obj type fails the cast.
                sytetixClient.getSessionManager().verify((Integer)message.obj);
                break;
            case SytetixIpcControlMessageType.CONTINUE_MSG_TYPE:
                ContinueRequest cr = (ContinueRequest)message.obj;
                log.info("Got continue request for user "+cr.getUsername());
                sytetixClient.getSessionManager().continueReq((ContinueRequest)message.obj);
                break;
            case SytetixIpcControlMessageType.CLIENT_UPDATE_MSG_TYPE:
                sytetixClient.getSessionManager().clientUpdate((ClientUpdate)message.obj);
                break;

                //Chat
            case SytetixIpcChatMessageType.CHAT_MSG_TYPE:
                log.info("Got chat message from app");
                ChatMessage cm = (ChatMessage)message.obj;
                sytetixClient.getChatManager().sendChat(cm);
                break;
            case SytetixIpcChatMessageType.READ_RECEIPT_MSG_TYPE:
                sytetixClient.getChatManager().sendReadReceipt((ReadReceipt)message.obj);
                break;
            case SytetixIpcChatMessageType.USER_ACTIVITY_MSG_TYPE:
                sytetixClient.getChatManager().sendUserActivity((UserActivityUpdate)message.obj);
                break;
            case SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE:
                sytetixClient.getChatManager().requestChatHistory((ChatHistoryRequest)message.obj);
                break;
            case SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE:
                sytetixClient.getChatManager().requestConversationInfo((ConversationInfoRequest)message.obj);
                break;
            case SytetixIpcChatMessageType.CONVERSATION_CLEAR_REQUEST:
                sytetixClient.getChatManager().clearConversation((ConversationClearRequest)message.obj);
                break;
            case SytetixIpcChatMessageType.CONVERSATION_MUTE_REQUEST:
                sytetixClient.getChatManager().requestConversationMute((ConversationMuteRequest)message.obj);
                break;

                //WCTP
            case SytetixIpcAlarmMessageType.ALARM:
                sytetixClient.getAlarmManager().sendReply((WctpReply) message.obj);
                break;
            case SytetixIpcAlarmMessageType.ALARM_STATUS:
                sytetixClient.getAlarmManager().sendStatus((WctpStatus) message.obj);
                break;
            case SytetixIpcAlarmMessageType.ALARM_HISTORY:
                sytetixClient.getAlarmManager().requestHistory((WctpHistoryRequest) message.obj);
                break;
            case SytetixIpcAlarmMessageType.ALARM_HISTORY_CLEAR_REQUEST:
                sytetixClient.getAlarmManager().requestWctpHistoryClear((WctpHistoryClearRequest) message.obj);
                break;

                //Call
            case SytetixIpcVoiceMessageType.REJECT_CALL:
                // Call rejection goes through the protocol client's call manager; SIP-level call
                // control is handled separately in handleVvsMessage.
                sytetixClient.getCallManager().sendReply((RejectCall) message.obj);
                break;
            case SytetixIpcVoiceMessageType.CALL_HISTORY_REQUEST:
                sytetixClient.getCallManager().requestCallHistory((CallHistoryRequest) message.obj);
                break;
            case SytetixIpcVoiceMessageType.CALL_HISTORY_CLEAR_REQUEST:
                sytetixClient.getCallManager().requestClearingCallHistory((CallHistoryClearRequest) message.obj);
                break;
            case SytetixIpcVoiceMessageType.CALL_HISTORY_READ_RECEIPT:
                sytetixClient.getCallManager().sendCallHistoryReadReceipt((CallHistoryReadReceipt) message.obj);
                break;

                //Directory
            case SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE:
                ProfileUpdate profile = (ProfileUpdate)message.obj;
                sytetixClient.getDirectoryManager().updateProfile(profile);
                break;
            case SytetixIpcDirectoryMessageType.DIRECTORY_REQ_MSG_TYPE:
                sytetixClient.getDirectoryManager().sendDirectoryRequest((DirectoryRequest)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.DIRECTORY_UNSUBSCRIBE_MSG_TYPE:
                sytetixClient.getDirectoryManager().sendDirectoryUnsubscribe((DirectoryUnsubscribe)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.SHIFT_SELECTION:
                sytetixClient.getDirectoryManager().sendShiftSelection((ShiftSelection)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.SHIFT_OPTION_REQ:
                sytetixClient.getDirectoryManager().requestShiftOptions((ShiftOptionRequest)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.OPTION_REQ_MSG_TYPE:
                sytetixClient.getDirectoryManager().requestOptions((OptionRequest)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.SEARCH_REQUEST_MSG_TYPE:
                sytetixClient.getDirectoryManager().searchDirectory((SearchRequest) message.obj);
                break;
            case SytetixIpcDirectoryMessageType.ADD_ASSIGNMENTS_MSG_TYPE:
                sytetixClient.getDirectoryManager().addAssignments((AddAssignments)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.REMOVE_ASSIGNMENTS_MSG_TYPE:
                sytetixClient.getDirectoryManager().removeAssignments((RemoveAssignments)message.obj);
                break;
            case SytetixIpcDirectoryMessageType.DIRECTORY_DISPLAY_MSG_TYPE:
                sytetixClient.getDirectoryManager().directoryDisplay((DirectoryDisplay) message.obj);
                break;

                //Preferences
            case SytetixIpcPreferencesMessageType.PREFERENCE_REQUEST_MSG_TYPE:
                // Preference requests and updates are served by the directory manager, not by a
                // separate preferences manager.
                sytetixClient.getDirectoryManager().requestPreferences((PrefRequest)message.obj);
                break;
            case SytetixIpcPreferencesMessageType.PREFERENCE_UPDATE_MSG_TYPE:
                sytetixClient.getDirectoryManager().updatePreferences((PrefUpdate)message.obj);
                break;
            default:
                // Unknown codes are not ignored: the numeric what value is put in the exception
                // message and the exception propagates to the caller.
                throw new RuntimeException("Unsupported VDS message type: " + message.what);
        }
    }

    /**
     * Each case either returns a response directly or breaks to the final return null, so a caller
     * has to handle null as the normal result for most request types. The context is used only by
     * the make-call case, to reach the Wi-Fi service.
     */
    public static VoiceResponse handleVvsMessage(Message message, SytetixSIPClient sytetixSipClient, Context context) {
        // The cast happens before the switch, so a message whose obj is not a VoiceRequest fails
        // with ClassCastException before any request type is examined.
        VoiceRequest vr = (VoiceRequest)message.obj;
        SIPCallManager callManager = sytetixSipClient.getCallManager();

        switch (vr.getvReqType()) {
            case VREQ_MAKE_CALL:
                // The call id is built from the destination and unique id before dialling, so the
                // success and error responses both carry the same SIPCallId.
                SIPCallId scid = new SIPCallId(vr.getTo(), vr.getUniqueId());
                // The BSSID of the current Wi-Fi connection is read here and passed as the last
                // argument to makeCall.
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                SIPStatus makeCallStatus = callManager.makeCall(vr.getTo(), scid, vr.getDisplayName(), vr.getUniqueId(),
                                                     wifiInfo.getBSSID());
                // Success is decided by comparing with the SIP_SUCCESS constant; any other status
                // leads to the error response.
                if (makeCallStatus == SIPStatus.SIP_SUCCESS) {
                    return new VoiceResponse(RespType.VR_CALL_STARTED, scid);
                }
                else {
                    // The error response still carries scid, so the app can match the failure to
                    // the call it requested.
                    return new VoiceResponse(RespType.VR_CALL_ERROR, scid,
                            SIPStatus.SIP_MAKE_CALL_ERROR.getCode(),
                            SIPStatus.SIP_MAKE_CALL_ERROR.getMsg());
                }
            // The result of rejectCall is not checked; this case ends in the null return.
            case VREQ_REJ_CALL:
                callManager.rejectCall(vr.getCallId());
                break;
            case VREQ_HANG_CALL:
                SIPStatus hangUpStatus = callManager.hangCall(vr.getCallId());
                if (hangUpStatus != SIPStatus.SIP_SUCCESS) {
                    // Like make-call, a failed hang-up is reported with a fixed error code rather
                    // than hangUpStatus.
                    return new VoiceResponse(RespType.VR_CALL_ERROR, vr.getCallId(),
                                             SIPStatus.SIP_HANGUP_CALL_ERROR.getCode(), SIPStatus.SIP_HANGUP_CALL_ERROR.getMsg());
                }
                break;
            case VREQ_SET_CALL_ON_HOLD:
                SIPStatus holdStatus = callManager.setCallOnHold(vr.getCallId());
                if (holdStatus != SIPStatus.SIP_SUCCESS) {
                    // Unlike make-call and hang-up, hold and resume failures pass back the actual
                    // status code and message from the call manager.
                    return new VoiceResponse(RespType.VR_CALL_ERROR, vr.getCallId(), holdStatus.getCode(), holdStatus.getMsg());
                }
                break;
            case VREQ_RESUME_CALL:
                SIPStatus resumeStatus = callManager.resumeOnHoldCall(vr.getCallId());
                if (resumeStatus != SIPStatus.SIP_SUCCESS) {
                    return new VoiceResponse(RespType.VR_CALL_ERROR, vr.getCallId(), resumeStatus.getCode(), resumeStatus.getMsg());
                }
                break;
            case VREQ_SEND_DTMF:
                // DTMF, blind transfer, attended transfer, stream notifications and extension
                // requests all ignore any result from the call manager and end in the null return.
                callManager.sendDTMF(vr.getCallId(), vr.getDtmfId());
                break;
            case VREQ_XFER_CALL:
                callManager.transferCall(vr.getCallId(), vr.getTo());
                break;
            case VREQ_ATT_XFER_CALL:
                callManager.transferAndReplaceCall(vr.getCallId(), vr.getDstCallId());
                break;
            case VREQ_ENABLE_STREAM_UPDATES:
                callManager.enableStreamNotifications(vr.getCallId());
                break;
            case VREQ_SEND_EXT:
                callManager.sendExtension(vr.getCallId(), vr.getExtension());
                break;
            case VREQ_CALL_STATS:
                // Statistics are fetched and returned immediately in a VR_CALL_STATS response tied
                // to the request's call id.
                CallStats cStats = callManager.getCallStats(vr.getCallId());
                VoiceResponse response = new VoiceResponse(RespType.VR_CALL_STATS, vr.getCallId());
                response.setCallStats(new VoiceCallStats(cStats));
                return response;
            case VREQ_REPLACE_LOCAL_ACCOUNT:
                // Re-register the local SIP account under the new user ID, keeping the current credentials
                AccountManager mgr = sytetixSipClient.getAccountManager();
                // The current account info is captured before removal so its private id and
                // session token can be reused for the replacement account.
                SIPAccountInfo accInfo = mgr.getCurrentAccInfo();
                mgr.removeAccount(accInfo.getPublicId());
                // The new account takes its public id from vr.getFrom() and its display name from
                // the request; the private id and session token come from the removed account.
                mgr.addAccount(vr.getFrom(), accInfo.getPrivateId(), vr.getDisplayName(), accInfo.getSessionToken(), 0);
                break;
            case VREQ_ENABLE_MIC:
                log.info("Enabling SIP stack's microphone capture route");
                sytetixSipClient.getSIPStack().enableMicrophone();
                break;
            case VREQ_DISABLE_MIC:
                log.info("Disabling SIP stack's microphone capture route");
                sytetixSipClient.getSIPStack().disableMicrophone();
                break;
            case VREQ_PREPARE_CALL:
                log.info("Preloading call resources");
                // Goes through the same call manager as the callManager local above.
                sytetixSipClient.getCallManager().prepareForCall();
                break;
            case VREQ_DISCARD_PREPARED_CALL:
                log.info("Discarding preloaded call");
                sytetixSipClient.getCallManager().discardPreparedCall();
                break;
            default:
                // The request type, not message.what, names the unsupported value in the
                // exception.
                throw new RuntimeException("Unsupported VVS message type: " + vr.getvReqType());
        }
        // Reached by every case that breaks instead of returning.
        return null;
    }

}
