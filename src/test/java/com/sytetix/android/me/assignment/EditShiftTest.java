/*
 * Sets up alice's shift on 5 East, then reopens the shift flow from her profile's assignments
 * button and changes it: Staff Nurse is added, 5 East is deselected and 4 West selected. The
 * second overview and the home screen are then checked for the new role and unit. Between the two
 * passes, the unit screen is left and resumed before any tap.
 */
package com.sytetix.android.me.assignment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.android.ui.selfselection.RoleSelectionActivity;
import com.sytetix.android.ui.selfselection.ShiftOverviewActivity;
import com.sytetix.android.ui.selfselection.location.LocationSelectionActivity;
import com.sytetix.protocol.server.SytetixServerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Editing the shift later: alice, on shift as Charge Nurse of 5 East, edits it from her profile,
 * adding Staff Nurse and giving up 5 East; the overview's done brings her back home with 5 East
 * gone from her units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class EditShiftTest {
    @Test
    public void profileEditsTheShift() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            host.launch();
            host.logIn(host.next(SytetixMeLoginActivity.class), "alice", "alice-pw");
            // Continuing without a tap keeps the role she already holds.
            host.next(RoleSelectionActivity.class).findViewById(R.id.continue_button).performClick();
            LocationSelectionActivity units = host.next(LocationSelectionActivity.class);
            // On this first pass the tap selects 5 East; the same tap on the second pass deselects
            // it.
            Rows.tap(units, "5 East");
            units.findViewById(R.id.continue_button).performClick();
            host.next(ShiftOverviewActivity.class).findViewById(R.id.tv_shift_overview_done).performClick();
            SytetixMeNavigationActivity home = host.next(SytetixMeNavigationActivity.class);
            // contains on show's result matches a whole shown text, so "5 East" must appear as its
            // own label, not only inside a longer one.
            host.await("5 East at home", () -> AppHost.show(home).contains("5 East"));

            home.findViewById(R.id.action_bar_directory_presence_icon).performClick();
            MyProfileActivity profile = host.next(MyProfileActivity.class);
            profile.findViewById(R.id.tv_assignments_button).performClick();
            RoleSelectionActivity roles = host.next(RoleSelectionActivity.class);
            Rows.tap(roles, "Staff Nurse");
            roles.findViewById(R.id.continue_button).performClick();
            units = host.next(LocationSelectionActivity.class);
            // back from another app, the home unit is still labelled once
            host.leaveAndReturn(0);
            // Idling the main looper runs the tasks queued by the return, so the list is redrawn
            // before it is searched.
            shadowOf(Looper.getMainLooper()).idle();
            Rows.tap(units, "5 East");
            // Rows.tap matches the whole text exactly, so a second "(Home Unit)" in the label
            // would make this tap throw "not shown".
            Rows.tap(units, "4 West (Home Unit)");
            units.findViewById(R.id.continue_button).performClick();
            ShiftOverviewActivity overview = host.next(ShiftOverviewActivity.class);
            // toString().contains matches part of a text, so "Staff Nurse" may sit inside a longer
            // line of the overview.
            assertTrue(AppHost.show(overview).toString().contains("Staff Nurse"));
            overview.findViewById(R.id.tv_shift_overview_done).performClick();
            SytetixMeNavigationActivity after = host.next(SytetixMeNavigationActivity.class);
            host.await("4 West at home", () -> AppHost.show(after).contains("4 West"));
            // 5 East must be gone once 4 West has arrived; checking only after the wait keeps the
            // screen from being read before the update.
            assertFalse(AppHost.show(after).contains("5 East"));
        }
    }
}
