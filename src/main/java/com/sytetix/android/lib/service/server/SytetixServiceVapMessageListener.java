/*
 * Relays protocol traffic to the app. The constructor registers one listener for each message kind
 * with the client's session, directory, chat, alarm and call managers. When a manager reports a
 * sent request, a reply, an error or an undelivered request, that listener picks an IPC type code
 * and a payload and queues both through appCommunicator. Listeners share the two fields and hold
 * no other state, except DirectoryResponseListener, which tracks subscription requests to hide
 * replies, and SentInviteListener, which remembers the last contact sent. LoginListener also
 * replaces the SIP account before it forwards a verified login.
 */
package com.sytetix.android.lib.service.server;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixAppCommunicator;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcVoiceMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.util.ErrorUtil;
import com.sytetix.protocol.client.AlarmManager;
import com.sytetix.protocol.client.CallManager;
import com.sytetix.protocol.client.ChatManager;
import com.sytetix.protocol.client.DirectoryManager;
import com.sytetix.protocol.client.SessionManager;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.Announce;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ClientUpdate;
import com.sytetix.protocol.vap.message.Confirm;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.ConversationMuteRequest;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.ForcedDisconnect;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.ReadReceipt;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;
import com.sytetix.protocol.vap.message.WctpHistoryRequest;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;
import com.sytetix.sip.SytetixSIPClient;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Listens for all VAP messages and forwards appropriate messages to the client
 * app via a communicator
 */
public class SytetixServiceVapMessageListener {
	/**
	 * Static and shared by every inner listener, so all of their log lines go to one logger named
	 * after the outer class.
	 */
	private static Logger log = Logger
			.getLogger(SytetixServiceVapMessageListener.class.getName());

	/**
	 * Every sendToApp goes through this communicator, and its app context is used to build error
	 * reports and error texts.
	 */
	private SytetixAppCommunicator appCommunicator;
	
	/**
	 * Only LoginListener uses this, to replace the SIP account after a verified login.
	 */
	private SytetixSIPClient sipClient;

	/**
	 * Each registration creates a new listener instance, so per-listener state such as the ignore
	 * list or the last sent contact belongs to that one object. The client and each manager it
	 * returns must be non-null, since each is dereferenced here.
	 */
	public SytetixServiceVapMessageListener(SytetixClient client, SytetixSIPClient sipClient,
			SytetixAppCommunicator appCommunicator) {
		// Both fields are assigned before any listener is registered, so a listener never sees
		// them unset once a manager can call it.
		this.sipClient = sipClient;
		this.appCommunicator = appCommunicator;
		// The session listeners cover login, logout, forced disconnect, verification, continue,
		// announce and client update.
		SessionManager sessionManager = client.getSessionManager();
		sessionManager.registerLoginListener(new LoginListener());
		sessionManager.registerLogoutListener(new LogoutListener());
		sessionManager.registerForcedDisconnectListener(new ForcedDisconnectListener());
		sessionManager.registerVerificationListener(new VerificationListener());
		sessionManager.registerContinueListener(new ContinueListener());
		sessionManager.registerAnnounceListener(new AnnounceListener());
		sessionManager.registerClientUpdateListener(new ClientUpdateListener());

		// The directory listeners cover contacts, options, subscriptions, profile, shifts,
		// preferences, search, assignments and display requests.
		DirectoryManager directoryManager = client.getDirectoryManager();
		directoryManager.registerContactRequestListener(new SentInviteListener());
		directoryManager.registerOptionListener(new OptionListener());
		directoryManager.registerDirectoryResponseListener(new DirectoryResponseListener());
		directoryManager.registerDirectoryUpdateListener(new DirectoryUpdateListener());
		directoryManager.registerDirectoryRemoveListener(new DirectoryRemoveListener());
		directoryManager.registerDirectoryUnsubscribeListener(new DirectoryUnsubscribeListener());
		directoryManager.registerProfileUpdateListener(new ProfileUpdateListener());
		directoryManager.registerDirectoryCancelListener(new DirectoryCancelListener());
		directoryManager.registerShiftOptionListener(new ShiftOptionListener());
		directoryManager.registerShiftSelectionListener(new ShiftSelectionListener());
		directoryManager.registerPreferenceRequestListener(new PreferenceRequestListener());
		directoryManager.registerBumpNotificationListener(new BumpNotificationListener());
		directoryManager.registerPreferenceUpdateListener(new PreferenceUpdateListener());
		directoryManager.registerSearchListener(new SearchRequestListener());
		directoryManager.registerAddAssignmentsListener(new AddAssignmentsListener());
		directoryManager.registerRemoveAssignmentsListener(new RemoveAssignmentsListener());
		directoryManager.registerDirectoryDisplayHandler(new DirectoryDisplayListener());

		// Chat has two status listeners: one for replies to sent chats and one for status messages
		// that arrive on their own.
		ChatManager chatManager = client.getChatManager();
		chatManager.registerChatReceiveListener(new ChatReceiveListener());
		chatManager.registerChatStatusListener(new ChatStatusListener());
		chatManager.registerChatStatusUpdateListener(new ChatStatusUpdateListener());
		chatManager.registerReceivingUserActivityUpdateListener(new ReceivingUserActivityUpdateListener());
		chatManager.registerSendingUserActivityUpdateListener(new SendingUserActivityUpdateListener());
		chatManager.registerChatHistoryListener(new ChatHistoryListener());
		chatManager.registerConversationInfoListener(new ConversationInfoListener());
		chatManager.registerConversationMuteListener(new ConversationMuteListener());
		chatManager.registerSendingReadReceiptListener(new SendingReadReceiptListener());
		
		// Two alarm listeners use the WctpStatus type. One handles incoming statuses and the other
		// handles the Ack for statuses this side sends.
		AlarmManager alarmManager = client.getAlarmManager();
		alarmManager.registerReceivingWctpRequestListener(new WctpRequestListener());
		alarmManager.registerReceivingWctpStatusListener(new WctpStatusListener());
		alarmManager.registerWctpHistoryListener(new WctpHistoryRequestListener());
		alarmManager.registerReceivingWctpReplyListener(new WctpReplyListener());
		alarmManager.registerReceivingSendWctpStatusListener(new WctpStatusSendListener());

		CallManager callManager = client.getCallManager();
		callManager.registerCallNotificationListener(new VltCallListener());
		callManager.registerCallCancelNotificationListener(new VltCallCancelListener());
		callManager.registerCallHistoryListener(new VltCallHistoryListener());
	}

	/**
	 * Forwards only the Ack. Errors and undelivered requests take the default paths in
	 * DefaultSytetixServiceListener.
	 */
	private class ClientUpdateListener extends
			DefaultSytetixServiceListener<ClientUpdate, Ack> {

		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcControlMessageType.CLIENT_UPDATE_MSG_TYPE, response);
		}
	}

	private class SendingReadReceiptListener
			extends DefaultSytetixServiceListener<ReadReceipt, Ack> {

		@Override
		public void receivedVapMessage(
				Ack response) {
			super.sendToApp(SytetixIpcChatMessageType.READ_RECEIPT_MSG_TYPE,
					response);
		}
	}

	private class DirectoryDisplayListener extends
			DefaultSytetixServiceListener<DirectoryDisplay, Ack> {
		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_DISPLAY_MSG_TYPE, response);
		}
	}

	private class RemoveAssignmentsListener extends
			DefaultSytetixServiceListener<RemoveAssignments, Ack> {
		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcDirectoryMessageType.REMOVE_ASSIGNMENTS_MSG_TYPE, response);
		}
	}

	private class AddAssignmentsListener extends
			DefaultSytetixServiceListener<AddAssignments, Ack> {
		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcDirectoryMessageType.ADD_ASSIGNMENTS_MSG_TYPE, response);
		}
	}

	/**
	 * The Confirm reply is forwarded as CONFIRM_MSG_TYPE. Error handling is narrower than the
	 * default one.
	 */
	private class AnnounceListener extends
			DefaultSytetixServiceListener<Announce, Confirm> {

		@Override
		public void receivedVapMessage(Confirm response) {
			super.sendToApp(SytetixIpcControlMessageType.CONFIRM_MSG_TYPE, response);
		}

		/**
		 * Replaces the default error path. Only the two codes tested here reach the app, and every
		 * other Announce error is dropped with no log line and no app message.
		 */
		@Override
		public void receivedVapError(ErrorMessage errorMessage, Announce originalRequest) {
			if (errorMessage.getErrorCode().intValue() == ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED ||
					errorMessage.getErrorCode().intValue() == ServerErrorCodes.ERROR_10508_NO_SUPPORTED_PROTOCOL) {
				ErrorReport report = ErrorUtil.getErrorReport(appCommunicator.getAppContext(), errorMessage.getErrorCode());
				// The prefix is chosen by the same code test. For example, code 10510 gets the MDM
				// key text, while 10508, the only other code that can reach here, gets the
				// protocol text.
				String messagePrefix = (errorMessage.getErrorCode().intValue() ==
						ServerErrorCodes.ERROR_10510_MDM_KEY_VERIFICATION_FAILED) ?
						"MDM key validation failed after announce request : " :
						"Error negotiating protocol version: ";
				log.severe(messagePrefix + report.getErrorMessage());
				sendToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, report);
			}
		}
	}

	private class VltCallHistoryListener extends
		DefaultSytetixServiceListener<CallHistoryRequest, CallHistoryResponse> {
		@Override
		public void receivedVapMessage(CallHistoryResponse response) {
			super.sendToApp(SytetixIpcVoiceMessageType.CALL_HISTORY_RESPONSE, response);
		}

	}

	/**
	 * Receive-only, so the incoming cancel notification itself is the payload, not an Ack.
	 */
	private class VltCallCancelListener extends
			DefaultSytetixServiceIncomingListener<CallCancelNotification> {
		@Override
		public void receivedVapMessage(CallCancelNotification callCancelNotification) {
			super.sendToApp(SytetixIpcVoiceMessageType.CALL_CANCEL_NOTIFICATION, callCancelNotification);
		}
	}

	private class VltCallListener extends
			DefaultSytetixServiceIncomingListener<CallNotification> {

		@Override
		public void receivedVapMessage(CallNotification callNotification) {
			super.sendToApp(SytetixIpcVoiceMessageType.CALL_NOTIFICATION, callNotification);
		}
	}

	/**
	 * Errors for a sent WctpReply are reported differently from the default: the original reply is
	 * attached as extra info, and no original message key is set and nothing is logged.
	 */
	private class WctpReplyListener extends DefaultSytetixServiceListener<WctpReply, Ack> {

		@Override
		public void receivedVapError(ErrorMessage error, WctpReply original) {
			ErrorReport report = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					error.getErrorCode());
			report.setExtraInfo(original);
			// The type is the shared ERROR_MSG_TYPE, so the app can tell this apart from other
			// errors only by the WctpReply held in extra info.
			super.sendToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, report);
		}

		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcAlarmMessageType.ALARM_CHOICE, response);
		}
	}

	/**
	 * Handles WctpStatus messages this side sends. The Ack is forwarded as ALARM_STATUS, the same
	 * type WctpStatusListener uses for incoming statuses, so the app gets that code with either an
	 * Ack or a WctpStatus payload.
	 */
	private class WctpStatusSendListener extends DefaultSytetixServiceListener<WctpStatus, Ack> {

		@Override
		public void receivedVapError(ErrorMessage error, WctpStatus original) {
			ErrorReport report = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					error.getErrorCode());
			report.setExtraInfo(original);
			super.sendToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, report);
		}

		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcAlarmMessageType.ALARM_STATUS, response);
		}
	}

	private class WctpHistoryRequestListener extends
			DefaultSytetixServiceListener<WctpHistoryRequest, WctpHistoryResponse> {

		@Override
		public void receivedVapMessage(WctpHistoryResponse response) {
			super.sendToApp(SytetixIpcAlarmMessageType.ALARM_HISTORY, response);
		}
	}

	/**
	 * Incoming statuses are forwarded as received, under the same ALARM_STATUS code as
	 * acknowledged sent statuses.
	 */
	private class WctpStatusListener extends DefaultSytetixServiceIncomingListener<WctpStatus> {
		@Override
		public void receivedVapMessage(WctpStatus status) {
			super.sendToApp(SytetixIpcAlarmMessageType.ALARM_STATUS, status);
		}
	}

	/**
	 * An incoming WctpRequest is forwarded whole as the ALARM message.
	 */
	private class WctpRequestListener extends DefaultSytetixServiceIncomingListener<WctpRequest> {
		@Override
		public void receivedVapMessage(WctpRequest request) {
			super.sendToApp(SytetixIpcAlarmMessageType.ALARM, request);
		}
	}

	private class SearchRequestListener extends
			DefaultSytetixServiceListener<SearchRequest, SearchResponse> {

		@Override
		public void receivedVapMessage(SearchResponse searchResults) {
			super.sendToApp(SytetixIpcDirectoryMessageType.SEARCH_RESPONSE_MSG_TYPE, searchResults);
		}
	}

	/**
	 * The parameter is named request, but it is the Ack for a sent PrefUpdate.
	 */
	private class PreferenceUpdateListener extends DefaultSytetixServiceListener<PrefUpdate, Ack> {

		@Override
		public void receivedVapMessage(Ack request) {
			super.sendToApp(SytetixIpcPreferencesMessageType.PREFERENCE_UPDATE_MSG_TYPE, request);
		}
	}

	private class PreferenceRequestListener extends
			DefaultSytetixServiceListener<PrefRequest, PrefResponse> {

		@Override
		public void receivedVapMessage(PrefResponse response) {
			super.sendToApp(SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE, response);
		}
	}

	private class BumpNotificationListener extends
			DefaultSytetixServiceIncomingListener<BumpNotification> {

		@Override
		public void receivedVapMessage(BumpNotification bn) {
			super.sendToApp(SytetixIpcDirectoryMessageType.BUMP_NOTIFICATION, bn);
		}
	}

	/**
	 * Both this listener and ShiftOptionListener send their ShiftOptions replies under
	 * SHIFT_OPTIONS, so the app cannot tell from the type which request produced them.
	 */
	private class ShiftSelectionListener extends
			DefaultSytetixServiceListener<ShiftSelection, ShiftOptions> {

		@Override
		public void receivedVapMessage(ShiftOptions shiftOptions) {
			super.sendToApp(SytetixIpcDirectoryMessageType.SHIFT_OPTIONS, shiftOptions);
		}

	}

	private class ShiftOptionListener extends
			DefaultSytetixServiceListener<ShiftOptionRequest, ShiftOptions> {

		@Override
		public void receivedVapMessage(ShiftOptions shiftOptions) {
			super.sendToApp(SytetixIpcDirectoryMessageType.SHIFT_OPTIONS, shiftOptions);
		}
	}

	/**
	 * Logs the Ack key before forwarding. A log failure here would stop the forward, since both
	 * calls run in sequence on the same thread.
	 */
	private class DirectoryUnsubscribeListener extends
			DefaultSytetixServiceListener<DirectoryUnsubscribe, Ack> {

		@Override
		public void receivedVapMessage(Ack response) {
			log.info("Received ack for directory unsubscribe:\n" + response.getMsgKey());
			super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_UNSUBSCRIBE_MSG_TYPE, response);
		}
	}

	private class DirectoryRemoveListener extends
			DefaultSytetixServiceIncomingListener<DirectoryRemove> {

		@Override
		public void receivedVapMessage(DirectoryRemove directoryRemoved) {
			super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_REMOVE_MSG_TYPE, directoryRemoved);
		}

	}

	private class DirectoryUpdateListener extends
			DefaultSytetixServiceIncomingListener<DirectoryUpdate> {

		@Override
		public void receivedVapMessage(DirectoryUpdate directoryUpdated) {
			super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_UPDATE_MSG_TYPE, directoryUpdated);
		}

	}

	/**
	 * Suppresses replies to subscription changes that have been superseded. An update request with
	 * interval "1s" is an activation and is remembered as pending. An update request with any
	 * other non-empty interval is a downgrade, and its reply is always hidden. A downgrade that
	 * targets the same return children and object ids as the pending activation also hides that
	 * activation's reply.
	 */
	private class DirectoryResponseListener
			extends
				DefaultSytetixServiceListener<DirectoryRequest, DirectoryResponse> {
		/**
		 * Holds at most one pending activation. A later "1s" request overwrites it, and the
		 * earlier one is then no longer matched against downgrades.
		 */
		DirectoryRequest lastActivationRequestAwaitingResponse;
		/**
		 * Holds the message keys whose response or error must not reach the app. An entry is
		 * removed when a matching response or error arrives; until then it stays in the list.
		 * Duplicate keys are allowed, and each arrival removes only the first occurrence.
		 */
		List<String> ignoreResponseList = new ArrayList<>();
		@Override
		public void sentVapMessage(DirectoryRequest sent) {
			// A null Update flag counts as false, so such requests pass through untouched.
			boolean isUpdateRequest = (sent.getUpdate() != null && sent.getUpdate().booleanValue());
			// A null or empty interval also means the request is not tracked at all.
			boolean hasUpdateInterval = !StringUtil.isNullOrEmpty(sent.getSubscriptionUpdateInterval());
			if(isUpdateRequest && hasUpdateInterval) {
				// This is an exact string comparison, so only the literal "1s" counts as an
				// activation; any other non-empty value, such as "30s", is treated as a downgrade.
				if (sent.getSubscriptionUpdateInterval().equals("1s"))
				    lastActivationRequestAwaitingResponse = sent;
				else {
					if(lastActivationRequestAwaitingResponse != null) {
						// Worked example: activation A (key K1, "1s") is pending. Downgrade B (key
						// K2, "30s") has the same children and ids, so K1 and K2 are both ignored
						// and the pending slot is cleared. If the targets differ, A stays pending
						// and only K2 is ignored.
						if (CollectionUtil.areSetsEqual(lastActivationRequestAwaitingResponse.getReturnChildren(), sent.getReturnChildren()) &&
								CollectionUtil.areListsEqual(lastActivationRequestAwaitingResponse.getObjIds(), sent.getObjIds())) {
							log.info("Adding upgrade request " + lastActivationRequestAwaitingResponse.getMsgKey() +
									" to ignore list because downgrade requested before response");
							ignoreResponseList.add(lastActivationRequestAwaitingResponse.getMsgKey());
							lastActivationRequestAwaitingResponse = null;
						}
					}
					// The downgrade's own key is added whether or not it matched the pending
					// activation.
					ignoreResponseList.add(sent.getMsgKey());
				}
			}
			// The base method does nothing; the call keeps the inherited behavior if the base
			// class ever gains some.
			super.sentVapMessage(sent);
		}

		@Override
		public void receivedVapMessage(DirectoryResponse response) {
			// The pending slot is cleared when its reply arrives, before the ignore check. A key
			// is only put in the ignore list at the moment the slot is cleared, so the two steps
			// never both apply to one reply.
			if(lastActivationRequestAwaitingResponse != null &&
					lastActivationRequestAwaitingResponse.getMsgKey().equals(response.getMsgKey()))
				lastActivationRequestAwaitingResponse = null;
			// The keys are Strings, so remove(Object) is used and drops a single occurrence. In
			// the example above, K1's response is swallowed and removed from the list.
			if(ignoreResponseList.contains(response.getMsgKey())) {
				log.info("Not forwarding response message " + response.getMsgKey() +
						" to app layer for downgraded nodes");
				ignoreResponseList.remove(response.getMsgKey());
			} else
				super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_RESPONSE_MSG_TYPE, response);
		}

		@Override
		public void receivedVapError(ErrorMessage errorMessage, DirectoryRequest originalRequest) {
			// A null original means the error could not be matched to a sent request. It is only
			// logged, and nothing goes to the app.
			if(originalRequest != null) {
				if(lastActivationRequestAwaitingResponse != null &&
						lastActivationRequestAwaitingResponse.getMsgKey().equals(originalRequest.getMsgKey()))
					lastActivationRequestAwaitingResponse = null;
				// Errors for ignored keys are swallowed just like responses. All other errors take
				// the default path, which attaches a copy of the request's object ids.
				if(ignoreResponseList.contains(originalRequest.getMsgKey())) {
					log.warning("Not forwarding error for message " + originalRequest.getMsgKey() +
							" to app layer for downgraded nodes");
					ignoreResponseList.remove(originalRequest.getMsgKey());
				} else
					super.receivedVapError(errorMessage, originalRequest);
			} else
				log.info("Received error message " + errorMessage.getMsgKey() +
				" for undelivered request.");
		}
	}

	private class DirectoryCancelListener extends
			DefaultSytetixServiceIncomingListener<DirectoryCancel> {

		@Override
		public void receivedVapMessage(DirectoryCancel cancel) {
			super.sendToApp(SytetixIpcDirectoryMessageType.DIRECTORY_CANCEL_MSG_TYPE, cancel);
		}

	}

	private class ConversationMuteListener extends
			DefaultSytetixServiceListener<ConversationMuteRequest, Ack> {

		@Override
		public void receivedVapMessage(Ack response) {
			log.info("Received ack for conversation mute request:\n" + response.getMsgKey());
			super.sendToApp(SytetixIpcChatMessageType.CONVERSATION_MUTE_REQUEST, response);
		}

	}

	/**
	 * Logs and forwards only the Ack for a profile update; the profile itself is not resent.
	 */
	private class ProfileUpdateListener
			extends DefaultSytetixServiceListener<ProfileUpdate, Ack> {

		@Override
		public void receivedVapMessage(Ack response) {
			log.info("Received ack for profile update:\n" + response.getMsgKey());
			super.sendToApp(SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE, response);
		}
	}

	/**
	 * The app never receives the Ack from this listener. It receives the Contact from the most
	 * recently sent AddContactRequest instead.
	 */
	private class SentInviteListener extends
			DefaultSytetixServiceListener<AddContactRequest, Ack> {
		/**
		 * Only the latest contact is kept, so every Ack is reported with whichever contact was
		 * sent last. It stays null until a request is sent.
		 */
		private Contact lastSentContact = null;

		@Override
		public void sentVapMessage(AddContactRequest sent) {
			// Overwritten on every send. The base sentVapMessage is not called, and it does
			// nothing anyway.
			lastSentContact = sent.getContact();
		}

		@Override
		public void receivedVapMessage(Ack response) {
			log.info("Received ack for add_contact_request:\n" + response.getMsgKey());
			super.sendToApp(SytetixIpcDirectoryMessageType.ADD_CONTACT_MSG_TYPE, lastSentContact);
		}
	}

	private class OptionListener extends
			DefaultSytetixServiceListener<OptionRequest, OptionResponse> {

		@Override
		public void receivedVapMessage(OptionResponse response) {
			log.info("Forwarding option response to app");
			super.sendToApp(SytetixIpcDirectoryMessageType.OPTION_RESP_MSG_TYPE, response);
		}
	}

	/**
	 * Has no overrides. Sent updates are ignored, NullMessage replies are only logged, and errors
	 * and undelivered requests go to the app through the defaults.
	 */
	private class SendingUserActivityUpdateListener extends
			DefaultSytetixServiceListener<UserActivityUpdate, NullMessage> {
	}

	private class ReceivingUserActivityUpdateListener extends
			DefaultSytetixServiceIncomingListener<UserActivityUpdate>  {

		@Override
		public void receivedVapMessage(UserActivityUpdate activityUpdate) {
			log.info("Forwarding user activity to app");
			super.sendToApp(SytetixIpcChatMessageType.USER_ACTIVITY_MSG_TYPE, activityUpdate);
		}
	}

	private class ConversationInfoListener extends
			DefaultSytetixServiceListener<ConversationInfoRequest, ConversationInfoResponse> {

		@Override
		public void receivedVapMessage(ConversationInfoResponse response) {
			log.info("Forwarding conversation info to app");
			super.sendToApp(SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE, response);
		}

	}

	private class ChatHistoryListener extends
			DefaultSytetixServiceListener<ChatHistoryRequest, ChatHistoryResponse> {

		@Override
		public void receivedVapMessage(ChatHistoryResponse response) {
			log.info("Forwarding chat history to app");
			super.sendToApp(SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE, response);
		}

	}

	private class ChatStatusUpdateListener extends
			DefaultSytetixServiceIncomingListener<ChatStatus> {

		@Override
		public void receivedVapMessage(ChatStatus chatStatus) {
			log.info("Forwarding chat status to app");
			super.sendToApp(SytetixIpcChatMessageType.CHAT_STATUS_MSG_TYPE, chatStatus);
		}

	}

	/**
	 * Each sent chat is echoed to the app as SENT_CHAT_MSG_TYPE when the manager reports it sent.
	 * The ChatStatus reply then follows under the same CHAT_STATUS_MSG_TYPE used by
	 * ChatStatusUpdateListener.
	 */
	private class ChatStatusListener extends
			DefaultSytetixServiceListener<ChatMessage, ChatStatus> {

		@Override
		public void sentVapMessage(ChatMessage sent) {
			super.sendToApp(SytetixIpcChatMessageType.SENT_CHAT_MSG_TYPE, sent);
		}

		@Override
		public void receivedVapMessage(ChatStatus chatStatus) {
			log.info("Forwarding chat status to app");
			super.sendToApp(SytetixIpcChatMessageType.CHAT_STATUS_MSG_TYPE, chatStatus);
		}
	}

	private class ChatReceiveListener extends
			DefaultSytetixServiceIncomingListener<ChatMessage> {

		@Override
		public void receivedVapMessage(ChatMessage chatMessage) {
			log.info("Forwarding chat to app");
			super.sendToApp(SytetixIpcChatMessageType.CHAT_MSG_TYPE, chatMessage);
		}

	}

	private class ForcedDisconnectListener extends
			DefaultSytetixServiceIncomingListener<ForcedDisconnect> {

		@Override
		public void receivedVapMessage(ForcedDisconnect disconnect) {
			// A code of last-login-wins, session expired or logout by admin means the session is
			// over, and the app receives FORCED_DISCONNECT_LOGOUT_MSG_TYPE. Any other code gives
			// FORCED_DISCONNECT_MSG_TYPE. In both cases the payload is the text built from the
			// code.
			boolean loggedIn = disconnect.getDisconnectCode().intValue() != ServerErrorCodes.ERROR_10409_LAST_LOGIN_WINS &&
								disconnect.getDisconnectCode().intValue() != ServerErrorCodes.ERROR_11406_SESSION_EXPIRED &&
								disconnect.getDisconnectCode().intValue() != ServerErrorCodes.ERROR_11421_LOGOUT_BY_ADMIN;
			super.sendToApp(loggedIn ? SytetixIpcControlMessageType.FORCED_DISCONNECT_MSG_TYPE
					: SytetixIpcControlMessageType.FORCED_DISCONNECT_LOGOUT_MSG_TYPE, ErrorUtil.getForcedDisconnectMessage(
					appCommunicator.getAppContext(), disconnect.getDisconnectCode()));
		}
	}

	/**
	 * A verification reply is forwarded under the same LOGIN_MSG_TYPE as a login reply, but it
	 * does not touch the SIP account.
	 */
	private class VerificationListener extends
			DefaultSytetixServiceListener<VerificationRequest, LoginResponse> {

		@Override
		public void receivedVapMessage(LoginResponse response) {
			super.sendToApp(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, response);
		}
	}

	private class ContinueListener extends
			DefaultSytetixServiceListener<ContinueRequest, Ack> {
		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcControlMessageType.CONTINUE_MSG_TYPE, response);
		}

		@Override
		public void receivedVapError(ErrorMessage errorMessage, ContinueRequest originalRequest) {
			// The continue error is sorted by ContinueRequest.getErrorClass. FATAL gives a logout
			// disconnect, and STATE_MISMATCH gives a forced re-sync; both carry only the error
			// text. Every other class gives an ErrorReport under ERROR_MSG_TYPE.
			int msgType;
			Object responseObject;
			ContinueRequest.ErrorClass errorClass = ContinueRequest.getErrorClass(errorMessage);
			if (errorClass.equals(ContinueRequest.ErrorClass.FATAL)) {
				log.info("Forcing disconnection on fatal error reception in response to continue request");
				msgType = SytetixIpcControlMessageType.FORCED_DISCONNECT_LOGOUT_MSG_TYPE;
				responseObject = ErrorUtil.getErrorMessage(appCommunicator.getAppContext(),
						errorMessage.getErrorCode());
			} else if (errorClass.equals(ContinueRequest.ErrorClass.STATE_MISMATCH)) {
				log.info("Forcing re-synchronization on sate mismatch error reception in response to continue request");
				msgType = SytetixIpcControlMessageType.FORCED_RE_SYNC_MSG_TYPE;
				responseObject = ErrorUtil.getErrorMessage(appCommunicator.getAppContext(),
						errorMessage.getErrorCode());
			} else {
				msgType = SytetixIpcControlMessageType.ERROR_MSG_TYPE;
				// The third constructor argument is false only for the IGNORE class and true for
				// every other class that reaches this branch.
				responseObject = new ErrorReport(errorMessage.getErrorCode().intValue(),
						ErrorUtil.getErrorMessage(
								appCommunicator.getAppContext(),
								errorMessage.getErrorCode().intValue()),
										!errorClass.equals(ContinueRequest.ErrorClass.IGNORE) );
			}

			super.sendToApp(msgType, responseObject);
		}
	}

	/**
	 * Logout is reported to the app whatever the outcome. On an error or an undelivered request, a
	 * LOGOUT_MSG_TYPE with a null payload is sent first, followed by the default error or
	 * undelivered message.
	 */
	private class LogoutListener extends
			DefaultSytetixServiceListener<LogoutRequest, Ack> {
		@Override
		public void receivedVapMessage(Ack response) {
			super.sendToApp(SytetixIpcControlMessageType.LOGOUT_MSG_TYPE, response);
		}

		@Override
		public void receivedVapError(ErrorMessage errorMessage, LogoutRequest originalRequest) {
			// The null payload separates this path from a successful logout, which carries the
			// Ack.
			super.sendToApp(SytetixIpcControlMessageType.LOGOUT_MSG_TYPE, null);
			super.receivedVapError(errorMessage, originalRequest);
		}

		@Override
		public void couldNotDeliverVapMessage(LogoutRequest originalRequest) {
			super.sendToApp(SytetixIpcControlMessageType.LOGOUT_MSG_TYPE, null);
			super.couldNotDeliverVapMessage(originalRequest);
		}
	}

	/**
	 * For a verified login with SUPPORT_VOICE supported, the SIP account is replaced before the login
	 * response is forwarded. Any current account is removed first, so at most one account is added
	 * per login.
	 */
	private class LoginListener extends DefaultSytetixServiceListener<LoginRequest, LoginResponse> {
		@Override
		public void receivedVapMessage(LoginResponse response) {
			// Unverified logins, or logins without SUPPORT_VOICE, leave the SIP account manager
			// untouched.
			if (response.isVerified() && SytetixSharedPreferences.getInstance().isFeatureSupported(SytetixSharedPreferences.SUPPORT_VOICE)) {
				// The user must be non-null here, since its extension, username and display name
				// are read for the new account.
				User user = response.getUser();
				// The current account is removed first, so repeated logins replace the account
				// rather than adding another.
				if (sipClient.getAccountManager().getCurrentAccInfo() != null) {
					sipClient.getAccountManager().removeCurrentAccount();
				}
				sipClient.getAccountManager().addAccount(user.getExtension(),
						user.getUsername().toString(),
						user.backupDisplayName(), response.getSessionToken(), 0);

			}
			// The response is forwarded in every case, and only after any SIP account change, so
			// the account is already in place when the app sees the login.
			super.sendToApp(SytetixIpcControlMessageType.LOGIN_MSG_TYPE, response);
		}
	}

	/**
	 * Base class for receive-only listeners. The send type is fixed to NullMessage, and the sent
	 * and undelivered callbacks are final and report through ExceptionUtil.generate, so subclasses
	 * can override only how received messages and errors are handled.
	 */
	private class DefaultSytetixServiceIncomingListener<R extends VapMessage>
			extends
				DefaultSytetixServiceListener<NullMessage, R> {
		@Override
		public final void sentVapMessage(NullMessage sent) {
			ExceptionUtil.generate("Delivery attempted in a receive only listener");
		}

		@Override
		public final void couldNotDeliverVapMessage(NullMessage originalRequest) {
			ExceptionUtil.generate("Delivery attempted in a receive only listener");
		}
	}

	/**
	 * Base class for every listener. Sending does nothing, receiving only logs, an error becomes
	 * an ErrorReport, and an undelivered request is echoed back. Subclasses override only the
	 * cases they forward differently.
	 */
	private class DefaultSytetixServiceListener<S extends VapMessage, R extends VapMessage>
			implements
				VapMessageListener<S, R> {
		@Override
		public void sentVapMessage(S sent) {
			// Default behavior is to do nothing
		}

		/**
		 * Because this only logs, a subclass that does not override it forwards no replies to the
		 * app.
		 */
		@Override
		public void receivedVapMessage(R message) {
			log.info("Received message: " + message.getMsgKey());
		}

		/**
		 * The report is built from the error code. It gets the original key when a request is
		 * known and is always sent as ERROR_MSG_TYPE, even when the original is null.
		 */
		@Override
		public void receivedVapError(ErrorMessage errorMessage, S originalRequest) {
			ErrorReport report = ErrorUtil.getErrorReport(appCommunicator.getAppContext(),
					errorMessage.getErrorCode());
			log.info("VAP ERROR CODE '" + errorMessage.getErrorCode() + "' ("
					+ report.getErrorMessage() + ") in response to " + originalRequest);
			if(originalRequest != null)
				report.setOriginalMessageKey(originalRequest.getMsgKey());
			// For directory requests the extra info is a new list copied from the object ids, not
			// the request itself. A null original fails the instanceof test and also skips the
			// else branch, so it gets no extra info.
			if(originalRequest instanceof DirectoryRequest)
				report.setExtraInfo(new ArrayList<>(((DirectoryRequest)originalRequest).getObjIds()));
			else if(originalRequest != null)
				report.setExtraInfo(originalRequest);
			sendToApp(SytetixIpcControlMessageType.ERROR_MSG_TYPE, report);
		}

		@Override
		public void couldNotDeliverVapMessage(S originalRequest) {
			// The original request is dereferenced here, so it must be non-null. The request
			// itself is the payload of UNDELIVERED_MSG_TYPE.
			log.info("Failed to deliver message: " + originalRequest.getMsgKey());
			sendToApp(SytetixIpcControlMessageType.UNDELIVERED_MSG_TYPE, originalRequest);
		}

		/**
		 * Subclasses should use this to send objects to the application
		 *
		 * @param type
		 *            Message type code for the application
		 * @param whatToSend
		 *            What is being sent to the application
		 */
		protected void sendToApp(int type, Object whatToSend) {
			// The single exit point: every listener's output, whatever the path, is queued here on
			// the shared communicator.
			appCommunicator.enqueueMessageToApp(type, whatToSend);
		}
	}
}
