/*
 * Logs bob in on the app and has a second client, dave, send him a chat, then follows it through
 * storage, the system notification and the Chats tab badge. Opening the conversation must make
 * dave receive a read status and bring the unread count to zero. The conversation id from dave's
 * first status is then used to send a typing update the other way.
 */
package com.sytetix.android.me.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.UserActivityUpdate;
import com.sytetix.protocol.vap.message.VapMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Receive a chat: it is stored, notified and counted on the Chats tab; opening it sends the
 * read receipt and clears the count; typing shows both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class ChatReceiveTest {
    @Test
    public void receiveNotifyCountReadAndType() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            SytetixMeApplication app = (SytetixMeApplication) host.app;
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            try (Peer dave = new Peer("dave")) {
                // "2" is the recipient id, bob's, as the unread count of 1 on his side then
                // confirms.
                dave.client.getChatManager().sendChat("are you there?", "2");
                host.await("stored", () -> app.getChatStorage().getUnreadChatCount() == 1);
                // Robolectric's shadow of the notification manager lists the posted notifications;
                // exactly one is expected for one chat.
                host.await("notified", () -> shadowOf(notifications).getAllNotifications().size() == 1);
                // The badge is looked up inside the tab_text view, so only the Chats tab's count
                // is read.
                TextView badge = home.findViewById(R.id.tab_text).findViewById(R.id.tv_total_unread_count);
                host.await("tab count", () -> badge.isShown() && badge.getText().toString().equals("1"));

                ChatActivity chat = Screens.openConversation(host, home, "are you there?");
                // Only the latest status counts: earlier ones may be other statuses, so the wait
                // holds once the last one dave got is READ_STATUS.
                host.await("read", () -> !dave.got(ChatStatus.class).isEmpty()
                        && dave.got(ChatStatus.class).get(dave.got(ChatStatus.class).size() - 1).getStatus().equals(ChatStatus.READ_STATUS));
                host.await("count cleared", () -> app.getChatStorage().getUnreadChatCount() == 0);

                // typing: dave's shows in the chat, bob's reaches dave
                String conversationId = dave.got(ChatStatus.class).get(0).getConversationId();
                dave.client.getChatManager().sendUserActivity(VapMessage.borrowUserActivityUpdate("4", "2", conversationId, "typing"));
                // An ellipsis among bob's shown texts marks dave's typing.
                host.await("typing shown", () -> AppHost.show(chat).contains("\u2026"));
                ((EditText) chat.findViewById(R.id.input_chat)).setText("y");
                host.await("typing sent", () -> !dave.got(UserActivityUpdate.class).isEmpty());
            }
        }
    }
}
