/*
 * Has dave send 25 chats to bob and carol and then one to bob alone, all before bob logs in, so
 * the Chats tab must list both conversations newest first with their unread counts. The group
 * conversation then opens on its latest block, the earlier-chats button loads the rest, and mute
 * and clear are checked both on screen and in the server's stored conversation for bob. The
 * group's profile finally lists all three members.
 */
package com.sytetix.android.me.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.Gson;
import com.sytetix.android.R;
import com.sytetix.android.lib.storage.text.UnifiedChatData;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.GroupProfileActivity;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.message.ChatStatus;
import com.sytetix.protocol.vap.message.VapMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The Chats tab lists each conversation with its last chat and unread count; the chat loads
 * earlier chats from the server's history; the group's info, mute and clear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class ConversationListTest {
    /**
     * Gson with the protocol's date format, used to turn the stored conversation back into bob's
     * view of it for the mute and clear checks.
     */
    private static final Gson GSON = new JsonUtil(VapMessage.DATE_FORMAT).getGson();

    @Test
    public void listHistoryInfoMuteClear() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            try (Peer dave = new Peer("dave")) {
                // 25 chats to bob and carol, then one to bob, before bob logs in
                for (int i = 1; i <= 25; i++) {
                    dave.client.getChatManager().sendChat("chat " + i, Arrays.asList("2", "3"));
                }
                // Waiting for 25 statuses, one per chat, makes sure every group chat is kept
                // before the next send; the count then reaches 26.
                host.await("kept", () -> dave.got(ChatStatus.class).size() == 25);
                dave.client.getChatManager().sendChat("just us", "2");
                host.await("kept", () -> dave.got(ChatStatus.class).size() == 26);
                SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
                Screens.chatsTab(home);
                // Each row's texts come out adjacent, e.g. "1, just us, " is an unread count of 1
                // followed by the last chat; the group row shows 25 and "chat 25".
                host.await("rows", () -> AppHost.show(home).toString().contains("1, just us, ") && AppHost.show(home).toString().contains("25, chat 25, "));
                // indexOf finds each text as a whole shown label, so a lower index means earlier
                // among the shown texts.
                assertTrue("newest first", AppHost.show(home).indexOf("just us") < AppHost.show(home).indexOf("chat 25"));
                ListView conversations = home.findViewById(R.id.history_list);
                // Row 1 is the second conversation, the group one, since "just us" is newest and
                // comes first.
                conversations.performItemClick(conversations.getChildAt(1), 1, 1);
                ChatActivity chat = host.next(ChatActivity.class);
                ListView chats = chat.findViewById(R.id.chat_messages_list);
                // The oldest chat loaded is chat 6, so chats 1 to 5 come only from the
                // earlier-chats request.
                host.await("a block", () -> first(chats).equals("chat 6"));
                chat.findViewById(R.id.earlier_chats_button).performClick();
                host.await("earlier", () -> first(chats).equals("chat 1"));

                // mute: the server keeps it for bob, the chat says so
                Screens.shown(chat.getWindow().getDecorView(), R.id.actionbar_more).performClick();
                // The sheet's item is tapped as the wait condition, so the tap is retried until
                // the sheet shows it.
                host.await("sheet", () -> Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mute Notifications"));
                host.await("muted", () -> AppHost.show(chat).contains(chat.getString(R.string.banner_muted))
                        && host.storage.getConversation("1").toConversation("2", null, null, GSON).getMuteNotifications());
                // clear: gone here and, for bob, on the server
                chat.findViewById(R.id.clear_chats_button).performClick();
                // The one item left is the header that first() skips.
                assertEquals(1, chats.getAdapter().getCount());
                host.await("cleared", () -> host.storage.getConversation("1").toConversation("2", null, null, GSON).getChats().isEmpty());

                Screens.shown(chat.getWindow().getDecorView(), R.id.actionbar_profile_image).performClick();
                GroupProfileActivity info = host.next(GroupProfileActivity.class);
                host.await("members", () -> AppHost.show(info).containsAll(Arrays.asList("Bob Brown", "Carol Clark", "Dave Davis")));
            }
        }
    }

    /** The text of the oldest chat the list holds (after its header). */
    private static String first(ListView chats) {
        // Position 0 is the header, so fewer than two items means no chat and gives an empty
        // string.
        return chats.getAdapter().getCount() < 2 ? "" : String.valueOf(((UnifiedChatData) chats.getAdapter().getItem(1)).getText());
    }
}
