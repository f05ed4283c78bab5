package com.sytetix.android.me.menu;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;

/**
 * What the user's finger does on a screen: touching the menu tab, tapping the row that shows a text.
 */
class Screens {
    /**
     * Touches the Menu tab of the home screen: what its gesture listener does on a touch, without the
     * double-touch throttle. (Robolectric's TabHost keeps the tab specs to itself, so the tab views with
     * their listeners are not in the layout.)
     */
    static void menuTab(AbstractNavigationActivity home) throws Exception {
        AppHost.tab(home, SytetixMeNavigationConstants.MENU_TAB_INDEX);
    }

    /** Taps the row or button that shows the text: the list item it lies in, or its nearest clickable view. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
