/*
 * Walks the Directory tab through each kind of list and checks the texts shown at every step,
 * using the Screen helpers see and tap. carol logs in on an OtherDevice first and waits until the
 * server stores her as available. Her rows therefore show Available, while users who never logged
 * in show offline.
 */
package com.sytetix.android.me.directory;

import static com.sytetix.android.me.directory.Screen.see;
import static com.sytetix.android.me.directory.Screen.tap;

import android.app.Activity;

import com.sytetix.android.me.AppHost;
import com.sytetix.protocol.server.SytetixServerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Directory tab from the user's home (department) through buildings, units and rooms
 * to the users in a room, to teams and to a department's users by role, each list with the
 * stored children and their presence (carol is online on another device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class BrowseDirectoryTest {
    @Test
    public void directoryListsTheStoredChildrenWithTheirPresence() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            try (OtherDevice carol = new OtherDevice(host, "carol")) {
                Activity home = host.home("bob", "bob-pw");
                // bob's home list opens first: his department, with bob available and dave under
                // Offline Users.
                see(host, home, "Emergency", "Bob Brown", "Staff Nurse", "Available", "Offline Users", "Dave Davis", "offline");
                tap(host, home, "Back");
                see(host, home, "Home", "Buildings", "Departments", "Favorites", "Teams");
                tap(host, home, "Buildings");
                tap(host, home, "Main Building");
                see(host, home, "Units", "4 West", "5 East");
                tap(host, home, "4 West");
                see(host, home, "Offline Users", "Alice Adams", "Charge Nurse", "offline");
                tap(host, home, "Rooms");
                // Room 401 counts bob as its one available user; Room 402 has none.
                see(host, home, "Room 401", "1 available", "0 busy", "Room 402", "No users");
                tap(host, home, "Room 401");
                see(host, home, "ROOM 401", "Care Team", "Bob Brown", "Staff Nurse", "Available");
                // Each Back rises one level and the title shown is checked: unit, building,
                // Buildings, Home.
                for (String back : new String[] {"4 West", "Main Building", "Buildings", "Home"}) {
                    tap(host, home, "Back");
                    see(host, home, back);
                }
                tap(host, home, "Teams");
                tap(host, home, "Rapid Response Team");
                see(host, home, "Rapid Response Team", "Carol Clark", "Physician", "Available");
                tap(host, home, "Back");
                // Two Backs return from the team to Home.
                tap(host, home, "Back");
                tap(host, home, "Departments");
                tap(host, home, "Cardiology");
                tap(host, home, "Roles");
                // Cardiology's users are grouped under a label of role and unit.
                see(host, home, "Physician - 5 East", "Carol Clark", "Available");
            }
        }
    }
}
