/*
 * Builds bob's favourites and contacts through the screens, then reorders and trims both lists. It
 * waits for the server's preferences to hold the result, then logs out and back in and checks that
 * both lists come back in the same order. The helpers see, tap, drag, near and touch come from
 * Screen. star opens a profile and stars it, menuItem reaches the Menu tab, and names renders a
 * preference list as text for comparison.
 */
package com.sytetix.android.me.directory;

import static com.sytetix.android.me.directory.Screen.see;
import static com.sytetix.android.me.directory.Screen.tap;

import android.app.Activity;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.protocol.server.ServerDirectoryNode;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Favourites (starred on profiles) and contacts (added on the contacts screen) are
 * reordered by dragging and removed in the lists' edit mode; the server's preferences keep them,
 * and after logging out and in again they come back in that order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class FavoritesContactsTest {
    @Test
    public void favoritesAndContactsPersistThroughTheServersPreferences() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            // Dave is starred from bob's home department list; Back then leads to Home with its
            // Departments entry.
            star(host, home, "Dave Davis");
            tap(host, home, "Back");
            tap(host, home, "Departments");
            tap(host, home, "Cardiology");
            star(host, home, "Alice Adams");
            star(host, home, "Carol Clark");
            tap(host, home, "Back");
            tap(host, home, "Back");
            // Favourites are listed in starring order: Dave, Alice, Carol.
            tap(host, home, "Favorites");
            tap(host, home, "Edit");
            see(host, home, "Dave Davis", "Alice Adams", "Carol Clark");
            // Carol is dragged onto Alice, then onto Dave: Dave, Alice, Carol becomes Dave, Carol,
            // Alice and then Carol, Dave, Alice.
            Screen.drag(host, home, "Carol Clark", "Alice Adams");
            Screen.drag(host, home, "Carol Clark", "Dave Davis");
            // The remove icon on Alice's row reveals its delete button; after the delete, Carol
            // and Dave remain.
            Screen.touch(home, Screen.near(host, home, "Alice Adams", R.id.icon_remove_favorite));
            Screen.near(host, home, "Alice Adams", R.id.delete_favorite_button).performClick();
            tap(host, home, "Done");

            menuItem(host, home, "Contacts");
            // Each contact needs Edit and New again. host.back() returns the activity now on top,
            // which serves as home for the next round.
            for (String[] nameAndNumber : new String[][] {{"Ann Lab", "5550101"}, {"Ben Desk", "5550102"}, {"Cat Ward", "5550103"}}) {
                tap(host, home, "Edit");
                tap(host, home, "New");
                Activity contact = host.next(EditContactProfileActivity.class);
                ((EditText) contact.findViewById(R.id.contact_name)).setText(nameAndNumber[0]);
                ((EditText) contact.findViewById(R.id.contact_number)).setText(nameAndNumber[1]);
                tap(host, contact, "Save");
                home = (SytetixMeNavigationActivity) host.back();
            }
            // Ann, Ben, Cat becomes Ann, Cat, Ben and then Cat, Ann, Ben; removing Ben leaves Cat,
            // Ann.
            tap(host, home, "Edit");
            Screen.drag(host, home, "Cat Ward", "Ben Desk");
            Screen.drag(host, home, "Cat Ward", "Ann Lab");
            Screen.touch(home, Screen.near(host, home, "Ben Desk", R.id.icon_remove));
            Screen.near(host, home, "Ben Desk", R.id.delete_button).performClick();
            tap(host, home, "Done");

            ServerDirectoryNode bob = host.storage.getUser("2");
            // Each list renders as its display names in brackets, and the await passes only when
            // both match, as "[Carol Clark, Dave Davis]" followed by "[Cat Ward, Ann Lab]".
            host.await("the server's preferences", () -> "[Carol Clark, Dave Davis][Cat Ward, Ann Lab]".equals(
                    names(bob.getPref(), Pref::getFavoriteUser) + names(bob.getPref(), Pref::getContacts)));

            menuItem(host, home, "Log Out");
            host.await("the logout dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The dialog's right action confirms the logout, which leads to the login screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_action).performClick();
            host.logIn(host.next(SytetixMeLoginActivity.class), "bob", "bob-pw");
            home = host.next(SytetixMeNavigationActivity.class);
            // After login, home shows the department again; Back reaches Home and its Favorites
            // entry.
            tap(host, home, "Back");
            tap(host, home, "Favorites");
            see(host, home, "Users", "Carol Clark", "Dave Davis");
            menuItem(host, home, "Contacts");
            see(host, home, "My Contacts", "Cat Ward", "Ann Lab", "System Contacts");
        }
    }

    /** Opens the user's profile from the list shown and stars it. */
    private static void star(AppHost host, Activity list, String name) throws Exception {
        tap(host, list, name);
        // host.next returns the profile activity that the tap started, and back returns to the
        // list.
        Activity profile = host.next(OtherUserProfileActivity.class);
        profile.findViewById(R.id.actionbar_favorite_user).performClick();
        host.back();
    }

    /** Touches the Menu tab (what its gesture listener does: Robolectric's TabHost keeps the tab views out of the layout) and an item. */
    private static void menuItem(AppHost host, SytetixMeNavigationActivity home, String item) throws Exception {
        AppHost.tab(home, SytetixMeNavigationConstants.MENU_TAB_INDEX);
        tap(host, home, item);
    }

    /**
     * A missing pref or list gives "", so the await keeps polling instead of throwing.
     */
    private static String names(Pref pref, Function<Pref, List<? extends DirectoryObject>> list) {
        return pref == null || list.apply(pref) == null ? "" : list.apply(pref).stream().map(DirectoryObject::getDisplayName).collect(Collectors.toList()).toString();
    }
}
