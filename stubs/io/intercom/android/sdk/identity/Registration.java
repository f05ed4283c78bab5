// Stand-in for the Intercom Android SDK's identity.Registration (not served by any registry; the
// customer-messaging service is not rebuilt, see Intercom): the user id a user is registered with.
package io.intercom.android.sdk.identity;

public class Registration {
	private String userId;

	public static Registration create() {
		return new Registration();
	}

	public Registration withUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
