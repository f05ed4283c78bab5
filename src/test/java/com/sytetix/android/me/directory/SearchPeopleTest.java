package com.sytetix.android.me.directory;

import static com.sytetix.android.me.directory.Screen.see;
import static com.sytetix.android.me.directory.Screen.tap;

import android.app.Activity;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.android.ui.chat.NewMessageActivity;
import com.sytetix.protocol.server.SytetixServerMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A search from the directory's search header shows the server's results a page at a
 * time (the site's page size is 1 here), a query without a match and an empty one show the empty
 * state; the recipient field of a new message finds people the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "w400dp-h1500dp")
public class SearchPeopleTest {
    @Test
    public void searchShowsTheServersResultsPageByPage() throws Exception {
        try (AppHost host = new AppHost()) {
            SytetixServerMain.loadData(host.storage);
            SytetixSharedPreferences.getInstance(host.app).setSearchLimit(1);
            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            see(host, home, "Emergency", "Bob Brown");
            home.findViewById(R.id.search_image).performClick();
            EditText search = home.findViewById(R.id.pull_to_search_field);
            search.setText("da");
            see(host, home, "Users", "Alice Adams", "Charge Nurse - 4 West", "offline", "Load More");
            tap(host, home, "Load More");
            see(host, home, "Users", "Alice Adams", "Dave Davis", "offline");
            search.setText("zz");
            see(host, home, "zz", "No results");
            search.setText("da");
            see(host, home, "Users", "Alice Adams");
            home.findViewById(R.id.search_clear_button).performClick();
            see(host, home, "Cancel", "Emergency", "Bob Brown");

            tap(host, home, "Cancel");
            // what a touch on the Chats tab does (Robolectric's TabHost keeps the tab views out of the layout)
            AppHost.tab(home, SytetixMeNavigationConstants.TEXT_TAB_INDEX);
            tap(host, home, "New Message");
            Activity newMessage = host.next(NewMessageActivity.class);
            ((EditText) newMessage.findViewById(R.id.recipient_text)).setText("da");
            see(host, newMessage, "Alice Adams", "Dave Davis");
        }
    }
}
