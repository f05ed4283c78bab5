// Stand-in for the Intercom Android SDK's push.IntercomPushClient (not served by any registry; the
// customer-messaging service is not rebuilt, see Intercom). No Intercom service sends pushes here,
// so no push is Intercom's and none is handled.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public class IntercomPushClient {
	public void sendTokenToIntercom(Application application, String token) {
	}

	public void handlePush(Application application, Map<String, String> data) {
	}

	public boolean isIntercomPush(Map<String, String> data) {
		return false;
	}
}
