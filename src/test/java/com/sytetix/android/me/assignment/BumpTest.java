/*
 * Drives a bump end to end: a second protocol client logs in as carol and records every bump
 * notification it receives, then the app under test logs dave in and he picks the role she holds.
 * The confirm dialog's message is checked and clicked, which lets dave go on to unit selection
 * while carol's listener collects the notification. The shared list toCarol is filled by carol's
 * listener and polled by the wait, and carol's client is closed before the host.
 */
package com.sytetix.android.me.assignment;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.selfselection.RoleSelectionActivity;
import com.sytetix.android.ui.selfselection.bump.ConfirmBumpActivity;
import com.sytetix.android.ui.selfselection.location.LocationSelectionActivity;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.VapMessageListener;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.DeviceInfo;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.BumpNotification;
import com.sytetix.protocol.vap.message.ErrorMessage;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.NullMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Bump: carol holds Physician of 5 East exclusively; dave choosing Physician at login is asked to
 * confirm taking it over, and once he does carol (logged in elsewhere) gets the bump notification
 * and dave's selection goes on to the units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class BumpTest {
    @Test
    public void takingOverAnExclusiveRoleBumpsItsHolder() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            // Written by carol's listener and read by the wait below; only its first notification
            // is checked.
            List<BumpNotification> toCarol = new ArrayList<>();
            // A bare protocol client standing for carol on another device, separate from the app
            // under test, so what it gets is what the server pushes to her.
            SytetixClient carol = new SytetixClient() {};
            // Of the four callbacks only receipt does anything; sends, errors and undelivered
            // messages are ignored, so a failed bump shows only as the wait for her notification
            // never being met.
            carol.getDirectoryManager().registerBumpNotificationListener(new VapMessageListener<NullMessage, BumpNotification>() {
                public void receivedVapMessage(BumpNotification message) { toCarol.add(message); }
                public void sentVapMessage(NullMessage message) {}
                public void receivedVapError(ErrorMessage error, NullMessage sentMessage) {}
                public void couldNotDeliverVapMessage(NullMessage message) {}
            });
            // Login may only go out once protocol negotiation is complete, so the request is sent
            // after this wait.
            host.await("carol's connection", () -> carol.getSessionManager().isProtocolNegotiationComplete());
            carol.getSessionManager().login(new LoginRequest(new SytetixCaseInsensitiveString("carol"), "carol-pw", Configuration.domain,
                    Configuration.clientType, new DeviceInfo(Configuration.deviceId, Configuration.deviceType), new AppInfo("test", "1", "1")));

            host.launch();
            host.logIn(host.next(SytetixMeLoginActivity.class), "dave", "dave-pw");
            RoleSelectionActivity roles = host.next(RoleSelectionActivity.class);
            // Picking a role held exclusively by someone else sends continue to the confirm screen
            // instead of straight to unit selection.
            Rows.tap(roles, "Physician");
            roles.findViewById(R.id.continue_button).performClick();

            ConfirmBumpActivity confirm = host.next(ConfirmBumpActivity.class);
            // The confirm dialog is found by its fragment tag; a null here means no dialog is
            // attached under that tag.
            DialogFragment dialog = (DialogFragment) confirm.getFragmentManager().findFragmentByTag("fragment_confirm_bump");
            TextView bump = dialog.getDialog().findViewById(R.id.bump_and_continue_message);
            assertEquals("Take over Physician - 5 East", bump.getText().toString());
            // Clicking the message text, not a separate button, confirms the takeover; dave then
            // moves on to unit selection.
            bump.performClick();
            AppHost.show(host.next(LocationSelectionActivity.class));
            // The notification reaches carol's client asynchronously, so the test waits for it
            // rather than checking at once.
            host.await("carol's bump notification", () -> !toCarol.isEmpty());
            // The first assignment of the first notification carries the role that was taken from
            // her.
            assertEquals("Physician", toCarol.get(0).getAssignments().get(0).getRole().getDisplayName());
            // Closed inside the host's block, so carol's client goes before the host does.
            carol.close();
        }
    }
}
