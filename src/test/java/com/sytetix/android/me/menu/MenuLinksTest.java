/*
 * Stores an on-call schedule URL and turns Intercom on, then taps two menu rows and checks where
 * each goes. The schedule row must start OnCallWebView, whose web view last loaded exactly that
 * URL. The announcements row must make the Intercom logger record the expected message, caught by
 * a handler added before the taps.
 */
package com.sytetix.android.me.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.oncall.OnCallWebView;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The menu's links out of the app, shown when the configuration has them: the on-call schedule
 * opens its URL in the app's web view, Announcements opens Intercom's messenger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "h1200dp")
public class MenuLinksTest {
    @Test
    public void onCallScheduleAndAnnouncementsOpen() throws Exception {
        try (AppHost host = new AppHost()) {
            // the autoconfig's on_call_schedule and intercom_enabled
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            // Points at the local server's port so the loaded URL can be compared string for
            // string in the assertion below.
            String schedule = "http://127.0.0.1:" + prefs.getVdsPort() + "/index.html";
            prefs.setOnCallSchedule(schedule);
            prefs.setIntercomEnabled(true);
            // what the messenger is asked for, as the Intercom stand-in logs it
            List<String> intercom = new CopyOnWriteArrayList<>();
            // A CopyOnWriteArrayList holds the records, since publish may run on another thread
            // than the one asserting.
            Logger.getLogger(Intercom.class.getName()).addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    intercom.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });

            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            Screens.menuTab(home);
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_on_call_schedule));
            OnCallWebView onCall = host.next(OnCallWebView.class);
            assertEquals(schedule, shadowOf((WebView) onCall.findViewById(R.id.webview)).getLastLoadedUrl());

            // host.back() leaves the web view so the second tap lands on the home menu again.
            host.back();
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_announcements));
            // The whole captured list is the failure message, so a miss shows what was logged
            // instead.
            assertTrue(intercom.toString(), intercom.contains("No Intercom messenger in this build"));
        }
    }
}
