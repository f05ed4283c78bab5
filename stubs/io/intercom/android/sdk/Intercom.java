// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.Intercom (not served by any
// registry). Intercom is a customer-messaging service, which is not rebuilt here: the client
// reaches no service, so no Intercom conversation ever exists, the unread count stays 0 and the
// count listeners are never called.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.logging.Logger;

public class Intercom {
	private static Logger log = Logger.getLogger(Intercom.class.getName());

	public enum Visibility {
		GONE, VISIBLE
	}

	private static Intercom client;

	private Intercom() {
	}

	public static synchronized void initialize(Application application, String apiKey, String appId) {
		if (client == null) {
			client = new Intercom();
		}
	}

	/**
	 * @throws IllegalStateException before initialize
	 */
	public static synchronized Intercom client() {
		if (client == null) {
			throw new IllegalStateException("Intercom.initialize must be called first");
		}
		return client;
	}

	public void registerIdentifiedUser(Registration registration) {
	}

	public void updateUser(UserAttributes userAttributes) {
	}

	public void logout() {
	}

	public void setInAppMessageVisibility(Visibility visibility) {
	}

	public void displayMessenger() {
		log.info("No Intercom messenger in this build");
	}

	public void handlePushMessage() {
	}

	public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
	}

	public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
	}

	public int getUnreadConversationCount() {
		return 0;
	}
}
