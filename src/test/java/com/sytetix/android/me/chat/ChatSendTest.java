/*
 * Logs bob in, starts a group message from his directory by ticking Dave's checkbox, and composes
 * it in NewMessageActivity, where a recipient is added by typing Chat and picking the first match.
 * After sending, the chat screen must show it delivered and dave's client must get it. A blank
 * send is then tried before a second real one, and dave's two chats are compared in order. pick
 * builds the first match's row itself and clicks it.
 */
package com.sytetix.android.me.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.NewMessageActivity;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.message.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Send a chat from NewMessageActivity (a group picked in the directory and by name) and from
 * ChatActivity; it shows as delivered and the peer gets it; an empty message is not sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class ChatSendTest {
    @Test
    public void groupFromDirectoryAndNameThenChat() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            try (Peer dave = new Peer("dave")) {
                // Group Message in bob's department: tick Dave, compose, continue
                host.await("Dave", () -> AppHost.show(home).contains("Dave Davis"));
                // Clicking the view with id right is what brings up the checkboxes awaited next.
                home.findViewById(R.id.right).performClick();
                View decor = home.getWindow().getDecorView();
                // Screens.shown gives null until a shown checkbox exists, so the wait and the
                // click use the same lookup.
                host.await("Dave's box", () -> Screens.shown(decor, R.id.directory_user_select_checkbox) != null);
                Screens.shown(decor, R.id.directory_user_select_checkbox).performClick();
                home.findViewById(R.id.compose_message_button).performClick();
                // The options dialog is attached asynchronously, so its fragment is awaited by tag
                // before its continue button is clicked.
                host.await("options", () -> home.getFragmentManager().findFragmentByTag("fragment_advanced_message_options") != null);
                DialogFragment options = (DialogFragment) home.getFragmentManager().findFragmentByTag("fragment_advanced_message_options");
                options.getDialog().findViewById(R.id.new_message_options_continue_button).performClick();
                NewMessageActivity compose = host.next(NewMessageActivity.class);
                AppHost.show(compose);
                pick(host, compose, "Chat");
                EditText text = compose.findViewById(R.id.input_chat);
                text.setText("hello all");
                compose.findViewById(R.id.btn_send).performClick();

                ChatActivity chat = host.next(ChatActivity.class);
                // Exactly one message is expected, so a duplicate send would keep this wait from
                // being met.
                host.await("dave gets it", () -> dave.got(ChatMessage.class).size() == 1);
                host.await("delivered", () -> AppHost.show(chat).toString().contains("Delivered"));
                // an empty message is not sent: the button is off, blanks are not sent
                EditText input = chat.findViewById(R.id.input_chat);
                // The fresh input is empty, so the button is off before anything is typed.
                assertFalse(chat.findViewById(R.id.btn_send).isEnabled());
                input.setText("   ");
                // This click must send nothing: the count below reaches 2 only through "second".
                chat.findViewById(R.id.btn_send).performClick();
                input.setText("second");
                chat.findViewById(R.id.btn_send).performClick();
                host.await("dave gets the second", () -> dave.got(ChatMessage.class).size() == 2);
                // Order and text together show the blank produced no message: dave holds exactly
                // "hello all" then "second".
                assertEquals(Arrays.asList("hello all", "second"), Arrays.asList(dave.got(ChatMessage.class).get(0).getText(), dave.got(ChatMessage.class).get(1).getText()));
                AppHost.show(chat);
            }
        }
    }

    /** Types part of a name in the To field and taps the first match. */
    private static void pick(AppHost host, NewMessageActivity compose, String name) throws InterruptedException {
        ((EditText) compose.findViewById(R.id.recipient_text)).append(name);
        // Matches fill this list from the typed text, so the wait holds once there is at least
        // one.
        ListView matches = compose.findViewById(R.id.list_matched_names);
        host.await(name, () -> matches.getAdapter().getCount() > 0);
        // getView builds a fresh row outside the list, so only a click listener on the row view
        // itself responds; the ListView's item-click listener would not fire.
        matches.getAdapter().getView(0, null, matches).performClick();
    }
}
