package com.sytetix.android.me.assignment;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A room's patient (the server confirms protocol 3.7.0): alice opens Room 401, whose banner shows
 * John Doe; she assigns herself (she joins his care team) and unassigns again, and the banner opens
 * the menu of the site's EHR links, whose chart opens for his MRN in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class PatientRoomTest {
    @Test
    public void roomShowsItsPatientToAssignAndChart() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            prefs.setPatientsEnhancedView(false);
            prefs.setEhrInterapp(new Gson().fromJson("{patient:[{id:1,label:'Chart',link:'https://ehr.example/chart?mrn={MRN}'},{id:2,label:'Orders',link:'https://ehr.example/orders?mrn={MRN}'}]}", EhrInterApp.class));
            SytetixMeNavigationActivity home = Rows.aliceRooms(host);
            Rows.tap(home, "Room 401");
            host.await("the patient", () -> AppHost.show(home).contains("Assign to me"));
            assertEquals(true, AppHost.show(home).contains("Doe, John"));

            Rows.tap(home, "Assign to me");
            Rows.tapInDialog("OK");
            host.await("assigned", () -> AppHost.show(home).contains("Unassign me") && AppHost.show(home).contains("Alice Adams"));
            Rows.tap(home, "Unassign me");
            Rows.tapInDialog("OK");
            // her assignment and the care team change in two messages
            host.await("unassigned", () -> AppHost.show(home).contains("Assign to me") && !AppHost.show(home).contains("Alice Adams"));

            Rows.tap(home, "Doe, John");
            Rows.tapInDialog("Chart");
            assertEquals("https://ehr.example/chart?mrn=MRN-1001",
                    host.next(WebViewActivity.class).getIntent().getStringExtra("key.one.payload"));
        }
    }
}
