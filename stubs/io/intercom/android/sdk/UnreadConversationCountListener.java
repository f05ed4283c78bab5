// Stand-in for the Intercom Android SDK's listener interface (not served by any registry; the
// customer-messaging service is not rebuilt, see Intercom).
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
	void onCountUpdate(int unreadCount);
}
