/*
 * Gives callers one object for all directory traffic: outgoing requests, profile and presence
 * changes, shift, preference, search and assignment messages are queued on a shared
 * VapClientRouter, and replies or server-pushed messages come back through private handler classes
 * that the constructor registers with that same router. Callers never reach the handlers directly;
 * each register method forwards a listener to the one matching handler instance. Request/response
 * pairs are typed by request then response, while messages the server pushes unprompted use
 * NullMessage as the request type. Most handlers inherit all behaviour; a few log replies before
 * notifying, and the update handler filters incoming errors by code.
 */
package com.sytetix.protocol.client;

import com.sytetix.protocol.vap.AckResponseMessageHandler;
import com.sytetix.protocol.vap.DefaultIncomingVapMessageHandler;
import com.sytetix.protocol.vap.DefaultVapMessageHandler;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.VapClientRouter;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.AddAssignments;
import com.sytetix.protocol.vap.message.AddContactRequest;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryDisplay;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryRequest;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUnsubscribe;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.NullMessage;
import com.sytetix.protocol.vap.message.OptionRequest;
import com.sytetix.protocol.vap.message.OptionResponse;
import com.sytetix.protocol.vap.message.PrefRequest;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.PrefUpdate;
import com.sytetix.protocol.vap.message.ProfileUpdate;
import com.sytetix.protocol.vap.message.RemoveAssignments;
import com.sytetix.protocol.vap.message.SearchRequest;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.ShiftOptionRequest;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

import java.util.List;
import java.util.logging.Logger;

/**
 * Intended to hide all of the inner workings of the directory communication.
 * Wraps the VapClientRouter and hides it from users of this class
 *
 */
public class DirectoryManager {
	/**
	 * Shared by the inner handler classes, which log each received reply at INFO level.
	 */
	private static Logger log = Logger.getLogger(DirectoryManager.class.getName());

	/**
	 * Set once in the constructor and used by every send method and by all handlers.
	 */
	private VapClientRouter messageRouter;

	/**
	 * One handler per message type, created in the constructor, so listeners added later reach the
	 * same instance the router dispatches to.
	 */
	private SendingContactRequestHandler sendingContactRequestHandler;
	private OptionHandler optionHandler;
	private ProfileUpdateHandler profileUpdateHandler;
	private DirectoryResponseHandler directoryResponseHandler;
	private DirectoryUpdateHandler directoryUpdateHandler;
	private DirectoryCancelHandler directoryCancelHandler;
	private DirectoryRemoveHandler directoryRemoveHandler;
	private DirectoryUnsubscribeHandler directoryUnsubscribeHandler;
	private ShiftOptionHandler shiftOptionHandler;
	private ShiftSelectionHandler shiftSelectionHandler;
	private BumpNotificationHandler bumpNotificationHandler;
	private PreferenceRequestHandler preferenceRequestHandler;
	private PreferenceUpdateHandler preferenceUpdateHandler;
	private DirectorySearchHandler directorySearchHandler;
	private AddAssignmentsHandler addAssignmentsHandler;
	private RemoveAssignmentsHandler removeAssignmentsHandler;
	private DirectoryDisplayHandler directoryDisplayHandler;

	/**
	 * Constructor
	 * @param messageRouter The router that all directory handlers are registered with
	 */
	public DirectoryManager(VapClientRouter messageRouter) {
		// Every handler is built before any registerHandler call, so each registered object is
		// exactly the one the register-listener methods later reach.
		this.messageRouter = messageRouter;
		sendingContactRequestHandler = new SendingContactRequestHandler();
		optionHandler = new OptionHandler();
		profileUpdateHandler = new ProfileUpdateHandler();
		directoryResponseHandler = new DirectoryResponseHandler();
		directoryUpdateHandler = new DirectoryUpdateHandler();
		directoryCancelHandler = new DirectoryCancelHandler();
		directoryRemoveHandler = new DirectoryRemoveHandler();
		directoryUnsubscribeHandler = new DirectoryUnsubscribeHandler();
		shiftOptionHandler = new ShiftOptionHandler();
		shiftSelectionHandler = new ShiftSelectionHandler();
		bumpNotificationHandler = new BumpNotificationHandler();
		preferenceRequestHandler = new PreferenceRequestHandler();
		preferenceUpdateHandler = new PreferenceUpdateHandler();
		directorySearchHandler = new DirectorySearchHandler();
		addAssignmentsHandler = new AddAssignmentsHandler();
		removeAssignmentsHandler = new RemoveAssignmentsHandler();
		directoryDisplayHandler = new DirectoryDisplayHandler();

		// All seventeen handlers are registered exactly once, though not in field order.
		this.messageRouter.registerHandler(sendingContactRequestHandler);
		this.messageRouter.registerHandler(optionHandler);
		this.messageRouter.registerHandler(profileUpdateHandler);
		this.messageRouter.registerHandler(directoryUpdateHandler);
		this.messageRouter.registerHandler(directoryCancelHandler);
		this.messageRouter.registerHandler(directoryResponseHandler);
		this.messageRouter.registerHandler(directoryRemoveHandler);
		this.messageRouter.registerHandler(directoryUnsubscribeHandler);
		this.messageRouter.registerHandler(shiftOptionHandler);
		this.messageRouter.registerHandler(shiftSelectionHandler);
		this.messageRouter.registerHandler(preferenceRequestHandler);
		this.messageRouter.registerHandler(preferenceUpdateHandler);
		this.messageRouter.registerHandler(directorySearchHandler);
		this.messageRouter.registerHandler(bumpNotificationHandler);
		this.messageRouter.registerHandler(addAssignmentsHandler);
		this.messageRouter.registerHandler(removeAssignmentsHandler);
		this.messageRouter.registerHandler(directoryDisplayHandler);
	}

	/**
	 * Only queues the message; the resulting Ack is delivered later to listeners on
	 * addAssignmentsHandler, not returned here.
	 */
	public void addAssignments(AddAssignments assignments) {
		messageRouter.queueMessage(assignments);
	}

	public void removeAssignments(RemoveAssignments assignments) {
		messageRouter.queueMessage(assignments);
	}

	public void directoryDisplay(DirectoryDisplay display) {
		messageRouter.queueMessage(display);
	}

	public void searchDirectory(SearchRequest request) {
		messageRouter.queueMessage(request);
	}

	public void updateProfile(Profile profile, String pin) {
		// Builds the update from just the profile and pin; the two remaining constructor arguments
		// are passed as null.
		ProfileUpdate profileUpdate = new ProfileUpdate(profile, pin, null, null);
		messageRouter.queueMessage(profileUpdate);
	}

	public void updateProfile(ProfileUpdate profileUpdate) {
		messageRouter.queueMessage(profileUpdate);
	}
	// helper methods
	public void updatePresence(Presence presence) {
		// A presence change travels as a profile update on a fresh Profile whose only field set
		// here is presence, with a null pin.
		Profile profile = new Profile();
		profile.setPresence(presence);
		updateProfile(profile, null);
	}
	public void updatePresenceToAvailable() {
		// The default presence depends on Configuration.clientType as well as the state key, so
		// different client types may send different presence values.
		updatePresence(PresenceUtil.getDefaultPresence(Configuration.clientType, "available"));
	}

	public void updatePresenceToBusy() {
		updatePresence(PresenceUtil.getDefaultPresence(Configuration.clientType, "busy"));
	}

	public void requestOptions(OptionRequest options) {
		messageRouter.queueMessage(options);
	}
	public void sendDirectoryRequest(DirectoryRequest directoryRequest) {
		messageRouter.queueMessage(directoryRequest);
	}

	public void sendDirectoryUnsubscribe(DirectoryUnsubscribe directoryUnsubscribe) {
		messageRouter.queueMessage(directoryUnsubscribe);
	}

	/**
	 * Wraps the shift id and assignment list; the reply comes back as ShiftOptions to listeners on
	 * shiftSelectionHandler.
	 */
	public void sendShiftSelection(String shiftId, List<DirectoryObjectId> assignments) {
		sendShiftSelection(new ShiftSelection(shiftId, assignments));
	}

	public void sendShiftSelection(ShiftSelection shiftSelection) {
		messageRouter.queueMessage(shiftSelection);
	}

	public void requestShiftOptions(String control) {
		// Wraps the control string; the reply reaches listeners registered through
		// registerShiftOptionListener.
		requestShiftOptions(new ShiftOptionRequest(control));
	}
	public void requestShiftOptions(ShiftOptionRequest control) {
		messageRouter.queueMessage(control);
	}

	public void requestPreferences(PrefRequest prefRequest) {
		messageRouter.queueMessage(prefRequest);
	}

	public void updatePreferences(PrefUpdate prefUpdate) {
		messageRouter.queueMessage(prefUpdate);
	}

	// register listeners
	public void registerContactRequestListener(VapMessageListener<AddContactRequest, Ack> listener) {
		// Type parameters are request then response, so this listener sees the Ack answering an
		// AddContactRequest.
		this.sendingContactRequestHandler.registerListener(listener);
	}
	public void registerOptionListener(VapMessageListener<OptionRequest, OptionResponse> listener) {
		this.optionHandler.registerListener(listener);
	}
	public void registerProfileUpdateListener(VapMessageListener<ProfileUpdate, Ack> listener) {
		this.profileUpdateHandler.registerListener(listener);
	}
	public void registerDirectoryResponseListener(VapMessageListener<DirectoryRequest, DirectoryResponse> listener) {
		this.directoryResponseHandler.registerListener(listener);
	}
	public void registerDirectoryUpdateListener(VapMessageListener<NullMessage, DirectoryUpdate> listener) {
		// NullMessage is the request type because a DirectoryUpdate is pushed by the server rather
		// than answering a request from here.
		this.directoryUpdateHandler.registerListener(listener);
	}
	public void registerDirectoryCancelListener(VapMessageListener<NullMessage, DirectoryCancel> listener) {
		this.directoryCancelHandler.registerListener(listener);
	}
	public void registerDirectoryRemoveListener(VapMessageListener<NullMessage, DirectoryRemove> listener) {
		this.directoryRemoveHandler.registerListener(listener);
	}
	public void registerDirectoryUnsubscribeListener(VapMessageListener<DirectoryUnsubscribe, Ack> listener) {
		this.directoryUnsubscribeHandler.registerListener(listener);
	}
	public void registerShiftOptionListener(VapMessageListener<ShiftOptionRequest, ShiftOptions> listener) {
		this.shiftOptionHandler.registerListener(listener);
	}
	public void registerShiftSelectionListener(VapMessageListener<ShiftSelection, ShiftOptions> listener) {
		this.shiftSelectionHandler.registerListener(listener);
	}
	public void registerBumpNotificationListener(VapMessageListener<NullMessage, BumpNotification> listener) {
		this.bumpNotificationHandler.registerListener(listener);
	}
	public void registerPreferenceRequestListener(VapMessageListener<PrefRequest, PrefResponse> listener) {
		this.preferenceRequestHandler.registerListener(listener);
	}

	public void registerPreferenceUpdateListener(VapMessageListener<PrefUpdate, Ack> listener) {
		this.preferenceUpdateHandler.registerListener(listener);
	}

	public void registerAddAssignmentsListener(VapMessageListener<AddAssignments, Ack> listener) {
		this.addAssignmentsHandler.registerListener(listener);
	}

	public void registerRemoveAssignmentsListener(VapMessageListener<RemoveAssignments, Ack> listener) {
		this.removeAssignmentsHandler.registerListener(listener);
	}

	public void registerDirectoryDisplayHandler(VapMessageListener<DirectoryDisplay, Ack> listener) {
		// Adds a listener to directoryDisplayHandler, in the same way as the other register
		// methods.
		this.directoryDisplayHandler.registerListener(listener);
	}

	public void registerSearchListener(VapMessageListener<SearchRequest, SearchResponse> listener) {
		directorySearchHandler.registerListener(listener);
	}

	// default handlers
	private class DirectoryDisplayHandler extends AckResponseMessageHandler<DirectoryDisplay> {}
	/**
	 * Handlers with empty bodies take all behaviour from their generic base class; only the
	 * message types differ.
	 */
	private class RemoveAssignmentsHandler extends AckResponseMessageHandler<RemoveAssignments> {}
	private class AddAssignmentsHandler extends AckResponseMessageHandler<AddAssignments> {}
	private class DirectorySearchHandler extends DefaultVapMessageHandler<SearchRequest, SearchResponse> {
		/**
		 * Forwards the search reply to listeners without logging; timeReceived is ignored.
		 */
		public void receivedMessage(SearchResponse message, long timeReceived) {
			notifyListenersOfReceipt(message);
		}
	}
	private class PreferenceRequestHandler extends DefaultVapMessageHandler<PrefRequest, PrefResponse> {
		public void receivedMessage(PrefResponse message, long timeReceived) {
			// Logs the whole reply before notifying listeners.
			log.info("Received PrefResponse: \n" + message);
			super.notifyListenersOfReceipt(message);
		}
	}
	private class PreferenceUpdateHandler extends AckResponseMessageHandler<PrefUpdate> {}
	/**
	 * Incoming-only handler for pushed bump notifications.
	 */
	private class BumpNotificationHandler extends DefaultIncomingVapMessageHandler<BumpNotification> {}
	private class ShiftSelectionHandler extends DefaultVapMessageHandler<ShiftSelection, ShiftOptions> {
		public void receivedMessage(ShiftOptions message, long timeReceived) {
			// ShiftSelectionHandler and ShiftOptionHandler both receive ShiftOptions; the log text
			// tells which request it answered.
			log.info("Received shift options in response to shift selection: \n" + message);
			super.notifyListenersOfReceipt(message);
		}
	}
	private class ShiftOptionHandler extends DefaultVapMessageHandler<ShiftOptionRequest, ShiftOptions> {
		public void receivedMessage(ShiftOptions message, long timeReceived) {
			log.info("Received ShiftOptions in response to request: \n" + message);
			super.notifyListenersOfReceipt(message);
		}
	}
	private class DirectoryUnsubscribeHandler extends AckResponseMessageHandler<DirectoryUnsubscribe> {}
	private class DirectoryRemoveHandler extends DefaultIncomingVapMessageHandler<DirectoryRemove> {}
	private class DirectoryCancelHandler extends DefaultIncomingVapMessageHandler<DirectoryCancel> {}
	private class DirectoryUpdateHandler extends DefaultIncomingVapMessageHandler<DirectoryUpdate>{
		/**
		 * Overrides error handling so listeners only hear of one specific error code.
		 */
		public void receivedError(ErrorMessage message, long timeReceived) {
			// only error code 60901 is expected here
			if (message.getErrorCode().intValue() == 60901) {
				// No request is attached to a pushed update, so the second argument is null.
				super.notifyListenersOfError(message, null);
			} else {
				// Any other code escapes as a RuntimeException to whatever called receivedError,
				// and listeners are not told.
				throw new RuntimeException("Got an unexpected error to DirectoryUdpate");
			}
		}
	}
	/**
	 * Uses the default request/response behaviour with no override.
	 */
	private class DirectoryResponseHandler extends DefaultVapMessageHandler<DirectoryRequest, DirectoryResponse> {}
	private class ProfileUpdateHandler extends AckResponseMessageHandler<ProfileUpdate> {}
	private class OptionHandler extends DefaultVapMessageHandler<OptionRequest, OptionResponse> {}
	private class SendingContactRequestHandler extends AckResponseMessageHandler<AddContactRequest> {}
}
