package com.sytetix.android.me.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.widgets.Slider;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;

import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

/** Bob's side of the alarm tests: his home screen, the device's notifications, his finger on a slider or a button. */
class Alarms {
    static final List<WctpChoiceType> CHOICES = Arrays.asList(new WctpChoiceType("Accept", "accept"),
            new WctpChoiceType("Reject", "reject"));

    /** Bob (user 2) logged in; chat_bot (user 100) sends him the alarms. */
    static SytetixMeNavigationActivity home(AppHost host) throws Exception {
        return host.home("bob", "bob-pw");
    }

    static ShadowNotificationManager notifications(AppHost host) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Clicks the view in the tree that shows the text; false when none does. */
    static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Slides the knob of the shown slider with the label all the way, as the finger does; false when none shows it. */
    static boolean slide(View view, String label) {
        if (view instanceof Slider && view.isShown() && ((TextView) ((Slider<?>) view).getChildAt(0)).getText().toString().equals(label)) {
            View knob = ((Slider<?>) view).getChildAt(1);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : 10000, 0, 0));
            }
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (slide(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }
}
