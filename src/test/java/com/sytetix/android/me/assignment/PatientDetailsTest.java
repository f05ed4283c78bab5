/*
 * Turns on the enhanced patient view, sets one EHR link, and follows alice from her unit's rooms
 * into Room 401's patient details, asserting the vitals, the MRN and the small MEWS dial. She then
 * assigns herself through the assignment menu's two dialogs and opens the MEWS scores, where the
 * large dial must hold the same values. Both dials go through one helper so they are held to the
 * same number, maximum and risk.
 */
package com.sytetix.android.me.assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.widgets.MewsDial;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The enhanced patient view: Room 401 in alice's unit lists John Doe and opens his details (his
 * MRN, vitals tiles, the MEWS dial of his medium-risk 4 of 14); she assigns herself from the
 * assignment menu; the MEWS row opens his scores with the full dial and the score's task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class PatientDetailsTest {
    @Test
    public void patientDetailsLeadToScores() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            prefs.setPatientsEnhancedView(true);
            // Gson reads this lenient JSON with unquoted keys and single quotes; {MRN} in the link
            // is replaced by the patient's MRN when the link is opened.
            prefs.setEhrInterapp(new Gson().fromJson("{patient:[{id:1,label:'Chart',link:'https://ehr.example/chart?mrn={MRN}'}]}", EhrInterApp.class));
            SytetixMeNavigationActivity home = Rows.aliceRooms(host);
            assertTrue(AppHost.show(home).containsAll(Arrays.asList("Room 401", "Doe, John")));
            Rows.tap(home, "Room 401");
            host.await("his details", () -> AppHost.show(home).contains("Details"));
            Rows.tap(home, "Details");
            host.await("his vitals", () -> AppHost.show(home).containsAll(Arrays.asList("HR", "92", "bpm", "MEWS")));
            assertTrue(AppHost.show(home).toString().contains("MRN-1001"));
            assertDial(home.findViewById(R.id.smallMewsDial));
            // Whole-text matching keeps the later wait for "Assigned" from being met by
            // "Unassigned" here.
            assertTrue(AppHost.show(home).contains("Unassigned"));
            home.findViewById(R.id.assign_menu).performClick();
            // Each dialog step is its own tapInDialog, which idles the looper first so the dialog
            // opened by the previous click is the latest one.
            Rows.tapInDialog("Assign to me");
            Rows.tapInDialog("OK");
            host.await("her assignment", () -> AppHost.show(home).contains("Assigned"));

            Rows.tap(home, "MEWS");
            // The large dial exists only once the scores view is shown, so a null check serves as
            // the wait condition.
            host.await("his scores", () -> home.findViewById(R.id.largeMewsDial) != null);
            assertTrue(AppHost.show(home).contains("Recheck vitals in 1 hour"));
            assertDial(home.findViewById(R.id.largeMewsDial));
        }
    }

    /**
     * Comparing the three values as one list reports all of them together when any one differs,
     * e.g. [4, 14, Medium] against what the dial holds.
     */
    private static void assertDial(MewsDial dial) {
        assertEquals(Arrays.asList(4, 14, MewsDial.Risk.Medium), Arrays.asList(dial.getMewsNumber(), dial.getMaxMewsNumber(), dial.getMewsCriticality()));
    }
}
