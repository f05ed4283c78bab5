/*
 * Sends Bob one alarm after he logs in and checks it at three points, in order. The app's
 * AlarmStorage must count one active alarm, a notification titled "New Alert" must be posted under
 * the alarm notification id, and the active events screen must show the message and both choices.
 */
package com.sytetix.android.me.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.ui.notification.SytetixNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** An alarm from the server is stored, notified and listed on the active events screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class ReceiveAlarmTest {
    @Test
    public void receivedAlarmIsStoredNotifiedAndListed() throws Exception {
        try (AppHost host = new AppHost()) {
            Alarms.home(host);
            host.server.getAlarmServer().sendAlarm("100", "2", "Bed 4 fell", Alarms.CHOICES);
            // Only this step waits; the notification and screen checks after it read their state
            // at once.
            host.await("the alarm stored", () -> AlarmStorage.getInstance().getActiveAlarmCount() == 1);
            assertEquals("New Alert", Alarms.notifications(host).getNotification(SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
            SytetixMeActiveEventsActivity events = host.next(SytetixMeActiveEventsActivity.class);
            // "Accept" and "Reject" are the labels of Alarms.CHOICES.
            assertTrue(AppHost.show(events).containsAll(Arrays.asList("Bed 4 fell", "Accept", "Reject")));
        }
    }
}
