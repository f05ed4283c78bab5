/*
 * Turns the client's many per-message listener callbacks into one set of overridable methods. The
 * constructor creates one small inner listener per message kind and registers it with the client's
 * connection hook and with its session, directory, chat, alarm and call managers. Each inner
 * listener forwards what it receives to a matching method on this outer object. Two generic bases
 * set the shared behaviour: request/reply listeners pass errors and failed deliveries upward, and
 * receive-only listeners treat any send event as an error. Subclasses must implement the three
 * call hooks; every other hook is an empty method they may override.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.CallCancelNotification;
import com.sytetix.protocol.vap.message.CallHistoryRequest;
import com.sytetix.protocol.vap.message.CallHistoryResponse;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.protocol.vap.message.ChatHistoryRequest;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.ContinueRequest;
import com.sytetix.protocol.vap.message.ConversationInfoRequest;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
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
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;
import com.sytetix.protocol.vap.message.VerificationRequest;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.List;

public abstract class AbstractClientListener {

	/**
	 * Cancellations arrive unprompted, yet this uses the two-way base with NullMessage as the sent
	 * type. So its send callbacks are silent no-ops, and delivery failures reach
	 * couldNotDeliverVapMessage rather than ExceptionUtil.generate.
	 */
	private class CallCancelNotificationListener extends DefaultVapMessageListener<NullMessage, CallCancelNotification> {

		@Override
		public void receivedVapMessage(CallCancelNotification callCancelNotification) {
			receivedCallCancelNotification(callCancelNotification);
		}

	}
	private class CallHistoryListener extends DefaultVapMessageListener<CallHistoryRequest, CallHistoryResponse> {

		@Override
		public void receivedVapMessage(CallHistoryResponse callHistoryResponse) {
			receivedCallHistoryResponse(callHistoryResponse);
		}

	}

	/**
	 * Same NullMessage pairing as the cancellation listener; each CallNotification goes to the
	 * abstract receivedCallNotification.
	 */
	private class CallNotificationListener extends DefaultVapMessageListener<NullMessage, CallNotification> {

		@Override
		public void receivedVapMessage(CallNotification callNotification) {
			receivedCallNotification(callNotification);

		}

	}

	private class ChatHistoryListener extends DefaultVapMessageListener<ChatHistoryRequest, ChatHistoryResponse> {

		@Override
		public void receivedVapMessage(ChatHistoryResponse m) {
			receivedChatHistoryResponse(m);
		}

	}

	/**
	 * Receive-only listener for chat messages pushed to this client, as opposed to status replies
	 * for messages it sent.
	 */
	private class ChatReceiveListener extends DefaultVapMessageIncomingListener<ChatMessage> {

		@Override
		public void receivedVapMessage(ChatMessage m) {
			receivedChatMessage(m);
		}

	}

	/**
	 * The only listener here that overrides sentVapMessage. The subclass therefore hears both when
	 * its ChatMessage goes out (sentChatMessage) and when the ChatStatus reply comes back
	 * (receivedChatStatus).
	 */
	private class ChatStatusListener extends DefaultVapMessageListener<ChatMessage, ChatStatus> {

		@Override
		public void receivedVapMessage(ChatStatus m) {
			receivedChatStatus(m);
		}

		@Override
		public void sentVapMessage(ChatMessage m) {
			sentChatMessage(m);
		}

	}

	private class ConversationInfoListener extends DefaultVapMessageListener<ConversationInfoRequest, ConversationInfoResponse> {
		@Override
		public void receivedVapMessage(ConversationInfoResponse m) {
			receivedConversationInfoResponse(m);
		}
	}

	private class ContinueListener extends DefaultVapMessageListener<ContinueRequest, Ack> {

		@Override
		public void receivedVapMessage(Ack m) {
			receivedContinueAck(m);
		}

	}

	/**
	 * Base for server-pushed messages, with the sent type fixed to NullMessage. Errors still reach
	 * the outer receivedVapError. The two send-side callbacks are final and hand a message to
	 * ExceptionUtil.generate, since a receive-only listener should see no send events.
	 */
	private class DefaultVapMessageIncomingListener<R extends VapMessage> implements VapMessageListener<NullMessage, R> {

		@Override
		public void receivedVapError(ErrorMessage errorMessage, NullMessage originalMessage) {
			// The qualified this is required: an unqualified call would resolve to this same inner
			// method and recurse without end.
			AbstractClientListener.this.receivedVapError(errorMessage, originalMessage);
		}

		@Override
		public final void couldNotDeliverVapMessage(NullMessage originalMessage) {
			ExceptionUtil.generate("Delivery attempted and failed in a receive only listener");
		}

		/**
		 * Empty default; each subclass overrides it to forward the message to one outer hook.
		 */
		@Override
		public void receivedVapMessage(R replyMessage) {
		}

		@Override
		public final void sentVapMessage(NullMessage originalMessage) {
			ExceptionUtil.generate("Delivery attempted in a receive only listener");
		}

	}

	/**
	 * Base for request/reply pairs: S is the message the client sends and R is the reply. Errors
	 * and failed deliveries go to the outer class; reply and sent callbacks do nothing unless
	 * overridden.
	 */
	private class DefaultVapMessageListener<S extends VapMessage, R extends VapMessage> implements VapMessageListener<S, R> {

		@Override
		public void receivedVapError(ErrorMessage errorMessage, S originalMessage) {
			AbstractClientListener.this.receivedVapError(errorMessage, originalMessage);
		}

		@Override
		public void couldNotDeliverVapMessage(S originalMessage) {
			// Widens S to VapMessage, so one outer hook sees delivery failures from every two-way
			// listener.
			AbstractClientListener.this.couldNotDeliverVapMessage(originalMessage);
		}

		@Override
		public void receivedVapMessage(R replyMessage) {
		}

		@Override
		public void sentVapMessage(S originalMessage) {
		}

	}

	private class DirectoryCancelListener extends DefaultVapMessageIncomingListener<DirectoryCancel> {

		@Override
		public void receivedVapMessage(DirectoryCancel m) {
			receivedDirectoryCancel(m);
		}
	}

	private class DirectoryRemoveListener extends DefaultVapMessageIncomingListener<DirectoryRemove> {
		@Override
		public void receivedVapMessage(DirectoryRemove m) {
			receivedDirectoryRemove(m);
		}
	}

	private class DirectoryResponseListener extends DefaultVapMessageListener<DirectoryRequest, DirectoryResponse> {

		@Override
		public void receivedVapMessage(DirectoryResponse m) {
			receivedDirectoryResponse(m);
		}

	}

	private class DirectoryUpdateListener extends DefaultVapMessageIncomingListener<DirectoryUpdate> {
		@Override
		public void receivedVapMessage(DirectoryUpdate m) {
			receivedDirectoryUpdate(m);
		}
	}

	private class ForcedDisconnectListener extends DefaultVapMessageIncomingListener<ForcedDisconnect> {
		@Override
		public void receivedVapMessage(ForcedDisconnect m) {
			receivedForcedDisconnect(m);
		}
	}

	private class LoginListener extends DefaultVapMessageListener<LoginRequest, LoginResponse> {

		@Override
		public void receivedVapMessage(LoginResponse m) {
			receivedLoginResponse(m);
		}

		/**
		 * Login errors go to receivedLoginError instead of the outer receivedVapError, so a
		 * subclass that overrides only receivedVapError never sees them.
		 */
		@Override
		public void receivedVapError(ErrorMessage errorMessage, LoginRequest originalMessage) {
			receivedLoginError(errorMessage, originalMessage);
		}

	}

	private class LogoutListener extends DefaultVapMessageListener<LogoutRequest, Ack> {

		@Override
		public void receivedVapMessage(Ack m) {
			receivedLogoutAck(m);
		}

		/**
		 * Same diversion as login: logout errors reach receivedLogoutError only.
		 */
		@Override
		public void receivedVapError(ErrorMessage errorMessage, LogoutRequest originalMessage) {
			receivedLogoutError(errorMessage, originalMessage);
		}

	}

	private class OptionListener extends DefaultVapMessageListener<OptionRequest, OptionResponse> {

		@Override
		public void receivedVapMessage(OptionResponse m) {
			receivedOptionResponse(m);
		}

	}

	private class PreferenceRequestListener extends DefaultVapMessageListener<PrefRequest, PrefResponse> {

		@Override
		public void receivedVapMessage(PrefResponse m) {
			receivedPreferenceResponse(m);
		}

	}

	/**
	 * The server's Ack for a PrefUpdate, not the update itself, is what reaches
	 * receivedPreferenceUpdate.
	 */
	private class PreferenceUpdateListener extends DefaultVapMessageListener<PrefUpdate, Ack> {

		@Override
		public void receivedVapMessage(Ack ack) {
			receivedPreferenceUpdate(ack);
		}

	}

	private class ProfileUpdateListener extends DefaultVapMessageListener<ProfileUpdate, Ack> {

		@Override
		public void receivedVapMessage(Ack m) {
			receivedProfileUpdateAck(m);
		}

	}

	private class ReceivingWctpRequestListener extends DefaultVapMessageIncomingListener<WctpRequest> {

		@Override
		public void receivedVapMessage(WctpRequest m) {
			receivedWctpRequest(m);
		}
	}

	private class SearchRequestListener extends DefaultVapMessageListener<SearchRequest, SearchResponse> {

		@Override
		public void receivedVapMessage(SearchResponse m) {
			receivedSearchResponse(m);
		}

	}

	private class SentInviteListener extends DefaultVapMessageListener<AddContactRequest, Ack> {

		@Override
		public void receivedVapMessage(Ack m) {
			receivedAddContactRequestAck(m);
		}

	}

	/**
	 * Bridges connection lifecycle events to the outer hooks. The qualified this on each call
	 * avoids recursing into these same-named methods. handleError is the one event renamed on the
	 * way out, to handleConnectionError.
	 */
	private class ServerConnectionListener implements SytetixConnectionListener {
		@Override
		public void connectionClosed(ConnectionClosingReason reason, Throwable nestedException) {
			AbstractClientListener.this.connectionClosed(reason, nestedException);
		}

		@Override
		public void connectionEstablished() {
			AbstractClientListener.this.connectionEstablished();

		}

		@Override
		public void connectionReady() {
			AbstractClientListener.this.connectionReady();
		}

		@Override
		public void connecting() {
			AbstractClientListener.this.connecting();
		}

		@Override
		public void handleError(Throwable e) {
			AbstractClientListener.this.handleConnectionError(e);
		}

		@Override
		public void initializing() {
			AbstractClientListener.this.initializing();
		}

		@Override
		public void serverBusy(int priority) {
			AbstractClientListener.this.serverBusy(priority);
		}

		@Override
		public void vcpConnectionFailed(List<VapMessage> vapMessages) {
			AbstractClientListener.this.vcpConnectionFailed(vapMessages);
		}
	}

	/**
	 * ShiftOptions replies are routed by the request that caused them. Replies to a
	 * ShiftOptionRequest go to receivedShiftRequestOptions, and replies to a ShiftSelection, via
	 * the next listener, go to receivedShiftSelectionOptions.
	 */
	private class ShiftOptionListener extends DefaultVapMessageListener<ShiftOptionRequest, ShiftOptions> {

		@Override
		public void receivedVapMessage(ShiftOptions m) {
			receivedShiftRequestOptions(m);
		}

	}

	private class ShiftSelectionListener extends DefaultVapMessageListener<ShiftSelection, ShiftOptions> {

		@Override
		public void receivedVapMessage(ShiftOptions m) {
			receivedShiftSelectionOptions(m);
		}

	}

	private class BumpNotificationListener extends DefaultVapMessageIncomingListener<BumpNotification> {

		@Override
		public void receivedVapMessage(BumpNotification m) {
			receivedBumpNotification(m);
		}
	}

	private class UserActivityUpdateReceiveListener extends DefaultVapMessageIncomingListener<UserActivityUpdate> {

		@Override
		public void receivedVapMessage(UserActivityUpdate m) {
			receivedUserActivityUpdate(m);
		}
	}

	private class WctpStatusReceiveListener extends DefaultVapMessageIncomingListener<WctpStatus> {

		@Override
		public void receivedVapMessage(WctpStatus m) {
			receivedWctpStatus(m);
		}

	}
	/**
	 * Client whose connection hook and managers receive this object's inner listeners; assigned
	 * once, in the constructor.
	 */
	private SytetixClient client;

	/**
	 * A null client fails at the first registerConnectionListener call with a
	 * NullPointerException. Registration runs before any subclass constructor body, so a callback
	 * delivered during registration would see subclass fields still unset.
	 */
	public AbstractClientListener(SytetixClient client) {
		this.client = client;
		this.client.registerConnectionListener(new ServerConnectionListener());

		final SessionManager sessionManager = this.client.getSessionManager();
		sessionManager.registerLoginListener(new LoginListener());
		sessionManager.registerLogoutListener(new LogoutListener());
		sessionManager.registerForcedDisconnectListener(new ForcedDisconnectListener());
		sessionManager.registerVerificationListener(new VerificationListener());
		sessionManager.registerContinueListener(new ContinueListener());

		// The directory manager takes the most listeners, covering contacts, options, directory
		// changes, profile, shifts, preferences, search and bump notices.
		final DirectoryManager directoryManager = this.client.getDirectoryManager();
		directoryManager.registerContactRequestListener(new SentInviteListener());
		directoryManager.registerOptionListener(new OptionListener());
		directoryManager.registerDirectoryResponseListener(new DirectoryResponseListener());
		directoryManager.registerDirectoryUpdateListener(new DirectoryUpdateListener());
		directoryManager.registerDirectoryCancelListener(new DirectoryCancelListener());
		directoryManager.registerDirectoryRemoveListener(new DirectoryRemoveListener());
		directoryManager.registerProfileUpdateListener(new ProfileUpdateListener());
		directoryManager.registerShiftOptionListener(new ShiftOptionListener());
		directoryManager.registerShiftSelectionListener(new ShiftSelectionListener());
		directoryManager.registerPreferenceRequestListener(new PreferenceRequestListener());
		directoryManager.registerPreferenceUpdateListener(new PreferenceUpdateListener());
		directoryManager.registerSearchListener(new SearchRequestListener());
		directoryManager.registerBumpNotificationListener(new BumpNotificationListener());

		final ChatManager chatManager = this.client.getChatManager();
		chatManager.registerChatReceiveListener(new ChatReceiveListener());
		chatManager.registerChatStatusListener(new ChatStatusListener());
		chatManager.registerReceivingUserActivityUpdateListener(new UserActivityUpdateReceiveListener());
		chatManager.registerChatHistoryListener(new ChatHistoryListener());
		chatManager.registerConversationInfoListener(new ConversationInfoListener());

		// Both alarm listeners are receive-only, so a send event reported on them goes to
		// ExceptionUtil.generate.
		final AlarmManager alarmManager = this.client.getAlarmManager();
		alarmManager.registerReceivingWctpRequestListener(new ReceivingWctpRequestListener());
		alarmManager.registerReceivingWctpStatusListener(new WctpStatusReceiveListener());

		final CallManager callManager = this.client.getCallManager();
		callManager.registerCallNotificationListener(new CallNotificationListener());
		callManager.registerCallCancelNotificationListener(new CallCancelNotificationListener());
		callManager.registerCallHistoryListener(new CallHistoryListener());
	}

	/**
	 * Connection lifecycle hooks, fed by ServerConnectionListener and empty by default; override
	 * only the ones needed.
	 */
	public void connecting() {

	}

	public void connectionClosed(SytetixConnectionListener.ConnectionClosingReason reason, Throwable nestedException) {

	}

	public void connectionEstablished() {

	}

	public void connectionReady() {

	}

	/**
	 * Fed by every two-way listener. Receive-only listeners never forward here; they hand failed
	 * deliveries to ExceptionUtil.generate instead.
	 */
	public void couldNotDeliverVapMessage(VapMessage originalMessage) {

	}

	public void handleConnectionError(Throwable e) {

	}

	public void initializing() {

	}

	public void receivedAddContactRequestAck(Ack m) {
	}

	public void receivedBumpNotification(BumpNotification m) {
	}

	/**
	 * The three call hooks are the only abstract ones, so every subclass must handle call
	 * notifications, cancellations and call-history replies.
	 */
	public abstract void receivedCallCancelNotification(CallCancelNotification callCancelNotification);

	public abstract void receivedCallHistoryResponse(CallHistoryResponse callHistoryResponse);

	public abstract void receivedCallNotification(CallNotification callNotification);

	public void receivedChatHistoryResponse(ChatHistoryResponse m) {

	}

	public void receivedChatMessage(ChatMessage m) {
	}

	public void receivedChatStatus(ChatStatus m) {

	}

	public void receivedContinueAck(Ack m) {
	}

	public void receivedConversationInfoResponse(ConversationInfoResponse m) {
	}

	public void receivedDirectoryCancel(DirectoryCancel m) {
	}

	public void receivedDirectoryRemove(DirectoryRemove m) {
	}

	public void receivedDirectoryResponse(DirectoryResponse m) {
	}

	public void receivedDirectoryUpdate(DirectoryUpdate m) {
	}

	public void receivedForcedDisconnect(ForcedDisconnect m) {
	}

	/**
	 * Gets the error together with the LoginRequest it answers; such errors do not also reach
	 * receivedVapError.
	 */
	public void receivedLoginError(ErrorMessage m, LoginRequest originalMessage) {
	}

	public void receivedLoginResponse(LoginResponse m) {
	}

	public void receivedLogoutAck(Ack m) {
	}

	/**
	 * Logout counterpart of receivedLoginError, kept apart from the generic error hook in the same
	 * way.
	 */
	public void receivedLogoutError(ErrorMessage m, LogoutRequest originalRequest) {
	}

	public void receivedOptionResponse(OptionResponse m) {
	}

	public void receivedPreferenceResponse(PrefResponse m) {
	}

	/**
	 * Receives the server's acknowledgement of a preference update, not updated preference data.
	 */
	public void receivedPreferenceUpdate(Ack ack) {
	}

	public void receivedProfileUpdateAck(Ack m) {
	}

	public void receivedSearchResponse(SearchResponse m) {
	}

	/**
	 * Holds ShiftOptions sent back for a ShiftOptionRequest; receivedShiftSelectionOptions gets
	 * the same message type sent back for a ShiftSelection.
	 */
	public void receivedShiftRequestOptions(ShiftOptions m) {
	}

	public void receivedShiftSelectionOptions(ShiftOptions m) {
	}

	public void receivedUserActivityUpdate(UserActivityUpdate m) {
	}

	/**
	 * Catch-all for error replies from both listener bases, except login and logout. For
	 * receive-only listeners, originalMessage is a NullMessage.
	 */
	public void receivedVapError(ErrorMessage errorMessage, VapMessage originalMessage) {
	}

	/**
	 * Gets the LoginResponse that answers a VerificationRequest, kept separate from
	 * receivedLoginResponse so the two replies can be told apart.
	 */
	public void receivedVerificationResponse(LoginResponse m) {
	}

	public void receivedWctpRequest(WctpRequest m) {
	}

	public void receivedWctpStatus(WctpStatus m) {
	}

	/**
	 * Called from ChatStatusListener.sentVapMessage for each ChatMessage that listener reports as
	 * sent.
	 */
	public void sentChatMessage(ChatMessage m) {

	}

	/**
	 * The priority comes straight from ServerConnectionListener.serverBusy, unchanged.
	 */
	public void serverBusy(int priority) {

	}

	/**
	 * Receives the VapMessage list handed to ServerConnectionListener.vcpConnectionFailed, passed
	 * on as is.
	 */
	public void vcpConnectionFailed(List<VapMessage> vapMessages) {

	}

	/**
	 * Declared after the hooks but, like the other inner listeners, bound to this outer object. It
	 * pairs a VerificationRequest with a LoginResponse reply.
	 */
	private class VerificationListener extends DefaultVapMessageListener<VerificationRequest, LoginResponse> {

		@Override
		public void receivedVapMessage(LoginResponse m) {
			receivedVerificationResponse(m);
		}

	}

}
