/*
 * Exercises QuickMessageActivity from a chat. Three messages are added, one is edited, the last is
 * dragged up a row and the first is deleted. The list saved to the server is checked before one
 * message is picked and sent to dave. The picker's result is forwarded to the chat by hand, and
 * then the send button delivers it.
 */
package com.sytetix.android.me.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.QuickMessageActivity;
import com.sytetix.android.ui.widgets.DynamicListView;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.message.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Quick messages: add, edit, reorder and delete the user's own (kept on the server with
 * pref_update), and pick one to send in a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class QuickMessageTest {
    @Test
    public void editThenPickAndSend() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            try (Peer dave = new Peer("dave")) {
                dave.client.getChatManager().sendChat("where are you?", "2");
                ChatActivity chat = Screens.openConversation(host, home, "where are you?");
                chat.findViewById(R.id.btn_message_options).performClick();
                chat.findViewById(R.id.btn_select_quick_message).performClick();
                QuickMessageActivity quick = host.next(QuickMessageActivity.class);
                View screen = quick.getWindow().getDecorView();
                // Edit switches the list into edit mode, where a tap on new_message_text opens the
                // dialog that save fills in.
                Screens.tap(screen, "Edit");
                for (String text : Arrays.asList("Running late", "Back in 5", "Busy")) {
                    quick.findViewById(R.id.new_message_text).performClick();
                    save(text);
                }
                // Screens.tap returns false until some view shows the text, so await retries until
                // the row is drawn; the tap opens the same dialog for editing.
                host.await("row", () -> Screens.tap(screen, "Running late"));
                save("Running late, sorry");
                DynamicListView<?> list = quick.findViewById(R.id.edit_quick_message_list);
                // The order is now Running late, sorry / Back in 5 / Busy.
                host.await("rows", () -> list.getChildCount() == 3);
                // Busy goes up one: long press and drag
                View busy = list.getChildAt(2);
                // Down at Busy's centre, then the long click that starts the drag (position and id
                // 2), then a move and release one row height above Busy's top. With rows h tall
                // stacked from 0, that point is y = h, the start of the second row, so the order
                // becomes Running late, sorry / Busy / Back in 5.
                list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, busy.getWidth() / 2, busy.getTop() + busy.getHeight() / 2));
                list.getOnItemLongClickListener().onItemLongClick(list, busy, 2, 2);
                list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, busy.getWidth() / 2, busy.getTop() - busy.getHeight()));
                list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, busy.getWidth() / 2, busy.getTop() - busy.getHeight()));
                // the first goes: tap its remove sign, then Delete
                View first = list.getChildAt(0);
                int[] remove = new int[2];
                first.findViewById(R.id.remove_quick_message).getLocationOnScreen(remove);
                // A tap 4 px inside the corner of the remove sign reveals the row's delete button.
                list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, remove[0] + 4, remove[1] + 4));
                list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, remove[0] + 4, remove[1] + 4));
                // await serves as a pause of one second of wall-clock time before the revealed
                // button is clicked.
                long swiped = System.currentTimeMillis() + 1000;
                host.await("swiped", () -> System.currentTimeMillis() > swiped);
                first.findViewById(R.id.delete_button).performClick();
                Screens.tap(screen, "Save");
                // With the first row deleted, the server must hold exactly Busy then Back in 5;
                // pref may still be null until the save arrives.
                host.await("kept", () -> host.storage.getUser("2").getPref() != null
                        && Arrays.asList("Busy", "Back in 5").equals(host.storage.getUser("2").getPref().getQuickMessage()));
                // pick one to send
                host.await("Busy", () -> Screens.tap(screen, "Busy"));
                // The picker's result code and intent are handed to the chat, since Robolectric
                // does not deliver them.
                shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
                host.back();
                chat.findViewById(R.id.btn_send).performClick();
                host.await("dave gets it", () -> dave.got(ChatMessage.class).size() == 1);
                assertEquals("Busy", dave.got(ChatMessage.class).get(0).getText());
            }
        }
    }

    /** Types the text in the quick message dialog and saves it. */
    private static void save(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.quick_message_edit)).setText(text);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_quick_message_update).performClick();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, with meta state 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
