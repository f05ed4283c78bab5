/*
 * Attaches a handler to the server's logger, points the log upload URL at the same local server,
 * and sends a feedback message from the menu. It then polls twice: for the success toast, and for
 * log messages showing that the server stored both the feedback and a client log.
 */
package com.sytetix.android.me.menu;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.menu.feedback.FeedbackActivity;
import com.sytetix.protocol.server.rest.RestServer;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Feedback from the menu goes to the server's feedback endpoint, whose answer the app shows; sending
 * it also uploads the app's log files to the configured log upload URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class, qualifiers = "h1200dp")
public class FeedbackTest {
    @Test
    public void feedbackAndLogsReachTheServer() throws Exception {
        try (AppHost host = new AppHost()) {
            // what the server stored, as it logs it
            List<String> stored = new CopyOnWriteArrayList<>();
            // Records go into a CopyOnWriteArrayList because publish can be called from whichever
            // thread logs while the awaits read the list.
            Logger.getLogger(RestServer.class.getName()).addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    stored.add(record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            // the autoconfig's client_log_upload_url, on the server
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            // Built from the server's port and RestServer.CLIENT_LOG_PATH, so the upload reaches
            // the same server whose log is watched; it is set before the home screen opens.
            prefs.setLogUploadUrl("http://127.0.0.1:" + prefs.getVdsPort() + RestServer.CLIENT_LOG_PATH);

            SytetixMeNavigationActivity home = host.home("bob", "bob-pw");
            Screens.menuTab(home);
            // The menu row is found by its string resource, so the tap matches whatever text the
            // resources hold.
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_feedback));
            FeedbackActivity feedback = host.next(FeedbackActivity.class);
            ((EditText) feedback.findViewById(R.id.feedback_message)).setText("The directory loads slowly");
            feedback.findViewById(R.id.ab_feedback_right_button).performClick();

            host.await("the server's answer", () -> feedback.getString(R.string.feedback_success).equals(ShadowToast.getTextOfLatestToast()));
            // Both kinds of record must be present in one poll; feedback is matched by prefix and
            // the typed message, the log only by prefix.
            host.await("the feedback and a log file on the server", () -> stored.stream().anyMatch(s -> s.startsWith("Stored feedback") && s.contains("The directory loads slowly"))
                    && stored.stream().anyMatch(s -> s.startsWith("Stored client log")));
        }
    }
}
