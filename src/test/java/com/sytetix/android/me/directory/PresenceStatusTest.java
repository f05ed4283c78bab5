/*
 * Stores presence types that include an unavailable one, then drives bob's profile screen through
 * two status changes and polls until each shows up outside the app. Busy with a custom message is
 * awaited on the server node for user "2" and in the updates carol's device gets for department
 * "2", which it opens before bob logs in. Unavailable is awaited on the server; then the Alerts
 * switch is flipped and its tone awaited in that node's preferences.
 */
package com.sytetix.android.me.directory;

import static com.sytetix.android.me.directory.Screen.see;
import static com.sytetix.android.me.directory.Screen.tap;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.AvailablePresenceType;
import com.sytetix.protocol.vap.datamodel.CapabilityFlagRange;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On my profile the user goes busy with a custom message, which the server stores and
 * sends to another user's open list of the user's department (a directory update); then
 * unavailable, where the alerts setting goes to the server's preferences (a pref update).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class PresenceStatusTest {
    @Test
    public void presenceAndStatusReachTheServerAndOtherUsers() throws Exception {
        try (AppHost host = new AppHost()) {
            // Fills the host's storage with the fixture data; the node with id "2" in it is the
            // one the awaits below follow as bob.
            SytetixServerMain.loadData(host.storage);
            // the site offers the unavailable presence too (autoconfig's available presence types)
            AvailablePresenceType unavailable = new AvailablePresenceType();
            unavailable.setPresenceName("unavailable");
            unavailable.setPresenceStyle("offline");
            unavailable.setAlarm(anyCapability());
            unavailable.setText(anyCapability());
            unavailable.setVoice(anyCapability());
            // A new ArrayList, so the extra type can be appended whatever kind of list the
            // defaults come back as.
            List<AvailablePresenceType> types = new ArrayList<>(PresenceUtil.getDefaultAvailablePresenceTypes("sytetix_me"));
            types.add(unavailable);
            // The filter runs with the same "sytetix_me" key before storing; the later tap on
            // Unavailable relies on the added type passing it.
            SytetixSharedPreferences.getInstance(host.app).setAvailablePresenceTypes(PresenceUtil.filterAvailablePresenceTypes(types, "sytetix_me"));
            try (OtherDevice carol = new OtherDevice(host, "carol")) {
                carol.open(new DirectoryObjectId("2", "department"));
                Activity home = host.home("bob", "bob-pw");
                tap(host, home, "Bob Brown");
                Activity myProfile = host.next(MyProfileActivity.class);
                // tap waits for its text to be shown, so Busy must appear after Available is
                // tapped; the order of these two taps matters.
                tap(host, myProfile, "Available");
                tap(host, myProfile, "Busy");
                EditText message = myProfile.findViewById(R.id.et_custom_message);
                message.requestFocus();
                message.setText("In surgery");
                message.onEditorAction(EditorInfo.IME_ACTION_DONE);
                see(host, myProfile, "Status", "Busy", "In surgery");

                ServerDirectoryNode bob = host.storage.getUser("2");
                // The busy style and the message must both hold in the same poll, so a busy
                // presence without the status keeps waiting.
                host.await("bob busy on the server", () -> bob.getPresence().isPresenceStyleBusy() && "In surgery".equals(bob.getStatus()));
                host.await("bob busy in carol's list", () -> carol.updated.stream().anyMatch(user -> user.getObjId().equals(bob.getObjId())
                        && user.getPresence().isPresenceStyleBusy() && "In surgery".equals(user.getStatus())));

                tap(host, myProfile, "Busy");
                tap(host, myProfile, "Unavailable");
                see(host, myProfile, "Status", "Unavailable", "Calls", "Alerts", "Messages");
                host.await("bob unavailable on the server", () -> bob.getPresence().isPresenceStyleOffline());
                CompoundButton alerts = (CompoundButton) Screen.near(host, myProfile, "Alerts", R.id.sw_action_icon);
                // The expected value is the switch's opposite, read before the click, so the test
                // holds whichever way it starts: unchecked gives alertsOn true and an expected
                // tone of "all", checked gives "none".
                boolean alertsOn = !alerts.isChecked();
                alerts.performClick();
                // The null checks let the poll run before the server has stored any preferences;
                // only the first presence setting is compared.
                host.await("the alerts setting on the server", () -> bob.getPref() != null && bob.getPref().getPresenceSettings() != null
                        && bob.getPref().getPresenceSettings().get(0).getAlarm().getTone().equals(alertsOn ? "all" : "none"));
            }
        }
    }

    private static CapabilityFlagRange anyCapability() {
        List<String> any = Arrays.asList("all", "priority", "none");
        return new CapabilityFlagRange(any, any, any, any, null);
    }
}
