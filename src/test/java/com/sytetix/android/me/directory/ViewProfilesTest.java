/*
 * Walks bob through three profile screens in one session and checks, with see, that each shows the
 * stored values in order: his own profile from the home screen, carol's user profile through
 * Departments and Cardiology, and her role profile through Roles. Carol's device stays open for
 * the whole walk, and after each host.back() the next taps go to the home activity again.
 */
package com.sytetix.android.me.directory;

import static com.sytetix.android.me.directory.Screen.see;
import static com.sytetix.android.me.directory.Screen.tap;

import android.app.Activity;

import com.sytetix.android.me.AppHost;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.android.ui.directory.profile.RoleProfileActivity;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.protocol.server.SytetixServerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the directory, my profile, another user's (with the shift drawer of assignments)
 * and a role's, each with what the server stored (carol is online on another device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class ViewProfilesTest {
    @Test
    public void profilesShowTheStoredUsersAndRoles() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            try (OtherDevice carol = new OtherDevice(host, "carol")) {
                Activity home = host.home("bob", "bob-pw");
                tap(host, home, "Bob Brown");
                Activity myProfile = host.next(MyProfileActivity.class);
                // see allows other texts between these, so the list checks presence and order, not
                // that nothing else is shown.
                see(host, myProfile, "My Profile", "Bob Brown", "RN", "Emergency", "Status", "Available", "My Assignments", "Roles", "Staff Nurse");
                host.back();

                tap(host, home, "Back");
                tap(host, home, "Departments");
                tap(host, home, "Cardiology");
                tap(host, home, "Carol Clark");
                Activity profile = host.next(OtherUserProfileActivity.class);
                see(host, profile, "Profile", "Carol Clark , MD", "Cardiology", "Assignments");
                // The second see expects the drawer's Roles and location texts after the
                // Assignments heading.
                tap(host, profile, "Assignments");
                see(host, profile, "Assignments", "Roles", "Physician", "Locations in 5 East");
                host.back();

                tap(host, home, "Roles");
                // Carol Clark is tapped again, now in the Roles list, and this time a role profile
                // is expected rather than a user profile.
                tap(host, home, "Carol Clark");
                Activity roleProfile = host.next(RoleProfileActivity.class);
                see(host, roleProfile, "Role Profile", "Physician - 5 East", "Carol Clark, MD", "Cardiology", "available");
            }
        }
    }
}
