/*
 * Seeds the server's alarm store with one answered alarm, then logs Bob in and opens the Alarms
 * tab to see it listed. Clear All is then confirmed in its dialog, and the test waits until the
 * server's store is empty and the alarm's text is gone from the screen. The item goes into
 * host.storage before the login and the tab switch, so it is already in the history those steps
 * show.
 */
package com.sytetix.android.me.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The Alarms tab lists a past alarm of the server's history; Clear All clears it there too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class AlarmHistoryTest {
    @Test
    public void alarmsTabListsTheServersHistoryAndClearsIt() throws Exception {
        try (AppHost host = new AppHost()) {
            WctpRequest past = new WctpRequest("past1", "100", "2", "Bed 2 fell", Alarms.CHOICES);
            // The "accept" reply and the "read" status make this a finished alarm, which the tab
            // is expected to label "Inactive".
            host.storage.getAlarms().add(new WctpHistoryItemType(past, new WctpReply(past, "accept"), "read"));
            SytetixMeNavigationActivity home = Alarms.home(host);
            // what the Alarms tab's touch does (Robolectric's TabHost keeps the tab views out of the layout)
            AppHost.tab(home, SytetixMeNavigationConstants.ALARM_TAB_INDEX);
            // AppHost.show prints the screen and returns the texts it shows, so containsAll checks
            // the status and the message together.
            host.await("the past alarm listed", () -> AppHost.show(home).containsAll(Arrays.asList("Inactive", "Bed 2 fell")));
            home.findViewById(R.id.tv_action_bar_event_history_clear).performClick();
            // Runs the work the click posted so the confirmation dialog exists before
            // getLatestDialog reads it; without this the latest dialog may not be this one.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_positive_action).performClick();
            // Both halves must hold: the clear has to reach the server's store and the list has to
            // drop the row.
            host.await("the history cleared", () -> host.storage.getAlarms().isEmpty() && !AppHost.show(home).contains("Bed 2 fell"));
        }
    }
}
