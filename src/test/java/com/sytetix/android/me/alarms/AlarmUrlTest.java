/*
 * Sends Bob an alarm whose only choice carries a URL and a content type, then slides that choice
 * on the active events screen. The test checks that WebViewActivity opens with exactly that URL
 * loaded and that the choice's value "chart" becomes the alarm's stored response.
 */
package com.sytetix.android.me.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The choice of an alarm that carries a URL opens it in the app's web view, and is the response. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class AlarmUrlTest {
    @Test
    public void alarmUrlOpensTheWebView() throws Exception {
        try (AppHost host = new AppHost()) {
            Alarms.home(host);
            // Only the string is compared; Robolectric's WebView records the URL it is asked to
            // load.
            String chart = "http://127.0.0.1:8/chart?bed=4";
            host.server.getAlarmServer().sendAlarm("100", "2", "Bed 4 fell",
                    Collections.singletonList(new WctpChoiceType("Open chart", "chart", chart, "text/html")));
            SytetixMeActiveEventsActivity events = host.next(SytetixMeActiveEventsActivity.class);
            // Choices appear as sliders, so the slide helper is used rather than a click.
            Alarms.slide(events.getWindow().getDecorView(), "Open chart");
            WebViewActivity web = host.next(WebViewActivity.class);
            assertEquals(chart, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            // Index 0 is the only alarm this test stores.
            host.await("the response acknowledged", () -> "chart".equals(AlarmStorage.getInstance().getAllAlarms().get(0).getResponseString()));
        }
    }
}
