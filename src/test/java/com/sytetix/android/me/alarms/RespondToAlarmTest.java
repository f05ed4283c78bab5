/*
 * Answers three alarms in three ways with the new-alert banner turned on before the login. The
 * first is reached by tapping the banner, passing the splash and navigation screens and opening
 * the detail screen from the alarm's row, where Accept is slid. The second is rejected from the
 * expanded banner's button. The third is accepted after the server is closed, so the scheduled
 * device alarms are fired by hand until the failure notice appears and is tapped. All three
 * banners use one notification id, so each step reads the banner again after its alarm is sent.
 */
package com.sytetix.android.me.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeSplashScreenActivity;
import com.sytetix.android.ui.alarms.EventDetailActivity;
import com.sytetix.android.ui.notification.SytetixNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * With the alert banner (as an autoconfig may set): a choice in the detail screen, one from
 * the banner's buttons, and one the server never gets, which the failure notice tells of.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class RespondToAlarmTest {
    @Test
    public void responsesFromTheDetailScreenTheBannerAndWithNoServer() throws Exception {
        try (AppHost host = new AppHost()) {
            // Set before the login so the app runs with the banner from the start.
            SytetixSharedPreferences.getInstance(host.app).setNewAlertBanner(true);
            Alarms.home(host);
            host.server.getAlarmServer().sendAlarm("100", "2", "Bed 4 fell", Alarms.CHOICES);
            host.await("the banner", () -> Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) != null);
            // tapping the banner opens the Alarms tab; the alarm's row opens the detail screen
            Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID).contentIntent.send();
            host.next(SytetixMeSplashScreenActivity.class);
            SytetixMeNavigationActivity alarms = host.next(SytetixMeNavigationActivity.class);
            host.await("the alarm listed", () -> AppHost.show(alarms).contains("Bed 4 fell"));
            alarms.findViewById(R.id.list_row_event_history_event_layout).performClick();
            EventDetailActivity detail = host.next(EventDetailActivity.class);
            Alarms.slide(detail.getWindow().getDecorView(), "Accept");
            // The detail screen shows the acknowledged response as a text starting with the value
            // and two spaces.
            host.await("the acknowledged response", () -> AppHost.show(detail).stream().anyMatch(text -> text.startsWith("accept  ")));
            // The server's store keeps alarms in the order sent, so index 0 is "Bed 4 fell".
            assertEquals("accept", host.storage.getAlarms().get(0).getReply().getReply());

            host.server.getAlarmServer().sendAlarm("100", "2", "Bed 5 call", Alarms.CHOICES);
            host.await("the second banner", () -> Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) != null);
            // The banner's buttons show the labels in upper case, so "REJECT" is matched rather
            // than "Reject".
            Alarms.click(banner(host), "REJECT");
            // The server's message id of the second alarm is the key for finding it in the app's
            // AlarmStorage.
            String second = host.storage.getAlarms().get(1).getRequest().getMessageId();
            host.await("the rejection acknowledged", () -> "reject".equals(AlarmStorage.getInstance().getAlarm(second).getResponseString()));

            host.server.getAlarmServer().sendAlarm("100", "2", "Bed 6 call", Alarms.CHOICES);
            host.await("the third banner", () -> Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) != null);
            View third = banner(host);
            // Closing the server before the click means the app's response never gets an answer.
            host.server.close();
            Alarms.click(third, "ACCEPT");
            ShadowAlarmManager deviceAlarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
            // A scheduled device alarm shows that the app is waiting on the unanswered response.
            host.await("the response waiting", () -> !deviceAlarms.getScheduledAlarms().isEmpty());
            // a minute passes with no answer: the device's alarms due in it go off
            for (ShadowAlarmManager.ScheduledAlarm alarm : deviceAlarms.getScheduledAlarms()) {
                // Fires only the alarms due within 60000 ms; for example, one due at now + 30000
                // fires and one due at now + 90000 does not.
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000) {
                    deviceAlarms.fireAlarm(alarm);
                }
            }
            host.await("the failure notice", () -> Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_TIMEOUT_NOTIFICATION_ID) != null);
            Notification failed = Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_TIMEOUT_NOTIFICATION_ID);
            assertEquals("Alert response failed", failed.extras.getString(Notification.EXTRA_TITLE));
            // tapping it opens the app on its alarms
            failed.contentIntent.send();
            // Runs the main looper so the activity start from the intent is recorded before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // The default 0 is returned when the extra is missing, so the check needs the extra
            // set to the alarm notification id.
            assertEquals(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID, shadowOf(host.app).getNextStartedActivity().getIntExtra("notification_type", 0));
        }
    }

    /** The expanded banner, as the notification drawer shows it. */
    private static View banner(AppHost host) {
        // Applying the remote views into a new FrameLayout builds real views from the
        // notification, so Alarms.click can find the buttons by their text.
        return Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID).bigContentView.apply(host.app, new FrameLayout(host.app));
    }
}
