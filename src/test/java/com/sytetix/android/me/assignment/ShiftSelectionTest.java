/*
 * Logs dave in with the device's self-selection assignment limit set to 2 and walks every shift
 * step in order, each by tapping one row and continuing. On the team step the limit info button
 * must bring up the limit dialog before the team step is continued. The overview and home screen
 * then show the chosen room and unit.
 */
package com.sytetix.android.me.assignment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.selfselection.AssignmentLimitDialogFragment;
import com.sytetix.android.ui.selfselection.BackupSelectionActivity;
import com.sytetix.android.ui.selfselection.RoleSelectionActivity;
import com.sytetix.android.ui.selfselection.ShiftOverviewActivity;
import com.sytetix.android.ui.selfselection.TeamSelectionActivity;
import com.sytetix.android.ui.selfselection.location.LocationSelectionActivity;
import com.sytetix.android.ui.selfselection.location.RoomSelectionActivity;
import com.sytetix.protocol.server.SytetixServerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Self-selection at login: dave's shift steps (role, target, room, backup, team) lead through
 * their screens to the overview; a team breaks the device's assignment limit (2) and its info
 * shows the limit dialog; done sends the selection and the home screen shows the chosen unit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class ShiftSelectionTest {
    @Test
    public void loginLeadsThroughTheShiftStepsToHome() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            // The limit is written to shared preferences before launch so the shift screens start
            // with it.
            SytetixSharedPreferences.getInstance(host.app).setSelfSelectionLimitAssignments(2);
            host.launch();
            host.logIn(host.next(SytetixMeLoginActivity.class), "dave", "dave-pw");
            // The screen expected at each step is named in turn, so the order of these lines is
            // the order the flow must follow.
            continueFrom(host.next(RoleSelectionActivity.class), "Staff Nurse");
            continueFrom(host.next(LocationSelectionActivity.class), "5 East");
            continueFrom(host.next(RoomSelectionActivity.class), "Room 501");
            continueFrom(host.next(BackupSelectionActivity.class), "Bob Brown");

            // a team makes the third assignment
            TeamSelectionActivity teams = host.next(TeamSelectionActivity.class);
            Rows.tap(teams, "Rapid Response Team");
            AppHost.show(teams);
            teams.findViewById(R.id.limit_info_button).performClick();
            // The dialog is found by its fragment tag and must be of the limit dialog's type; a
            // fragment of another type under the tag does not satisfy the wait.
            host.await("limit dialog", () -> teams.getFragmentManager().findFragmentByTag("shift_selection_limit_info")
                    instanceof AssignmentLimitDialogFragment);
            continueFrom(teams, "Rapid Response Team");

            ShiftOverviewActivity overview = host.next(ShiftOverviewActivity.class);
            // Whole-text match: the overview must show "Room 501" as its own label.
            assertTrue(AppHost.show(overview).contains("Room 501"));
            overview.findViewById(R.id.tv_shift_overview_done).performClick();
            assertTrue(AppHost.show(host.next(SytetixMeNavigationActivity.class)).contains("5 East"));
        }
    }

    /** Taps the row (again) and continues. */
    private static void continueFrom(Activity screen, String row) {
        // The row is tapped and the screen shown before continue, so continue acts on the
        // selection just made.
        Rows.tap(screen, row);
        AppHost.show(screen);
        screen.findViewById(R.id.continue_button).performClick();
    }
}
