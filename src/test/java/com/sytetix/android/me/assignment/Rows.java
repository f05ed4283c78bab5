/*
 * Test helpers that find a shown view by its exact text and click it the way a user's tap would
 * reach it, in an activity's window or in the latest dialog, plus a fixed login path for alice
 * ending on her unit's Rooms list. tap climbs from the matched text to the first ancestor that can
 * take the click, so callers name what they read on screen rather than view ids.
 */
package com.sytetix.android.me.assignment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.selfselection.RoleSelectionActivity;
import com.sytetix.android.ui.selfselection.ShiftOverviewActivity;
import com.sytetix.android.ui.selfselection.location.LocationSelectionActivity;
import com.sytetix.protocol.server.SytetixServerMain;

import org.robolectric.shadows.ShadowDialog;

/** The user's taps on what a screen or its dialog shows, and alice's way to the rooms of her unit. */
class Rows {
    /** Alice logs in and keeps her shift (Charge Nurse of 4 West): her unit's rooms. */
    static SytetixMeNavigationActivity aliceRooms(AppHost host) throws Exception {
        SytetixServerMain.loadData(host.storage);
        host.launch();
        host.logIn(host.next(SytetixMeLoginActivity.class), "alice", "alice-pw");
        host.next(RoleSelectionActivity.class).findViewById(R.id.continue_button).performClick();
        LocationSelectionActivity units = host.next(LocationSelectionActivity.class);
        tap(units, "4 West (Home Unit)");
        units.findViewById(R.id.continue_button).performClick();
        host.next(ShiftOverviewActivity.class).findViewById(R.id.tv_shift_overview_done).performClick();
        SytetixMeNavigationActivity home = host.next(SytetixMeNavigationActivity.class);
        // Each screen change is awaited before the next tap, since tap fails at once when its text
        // is not yet shown.
        host.await("her unit", () -> AppHost.show(home).contains("Rooms"));
        tap(home, "Rooms");
        host.await("its rooms", () -> AppHost.show(home).contains("Room 401"));
        return home;
    }

    /** Taps the row of a list (a ListView's or a RecyclerView's) or the button that shows the given text. */
    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps what shows the given text in the dialog in front. */
    static void tapInDialog(String text) {
        // Idling the main looper first lets a dialog opened by the previous click be created and
        // shown before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void tap(View root, String text) {
        // The matched view is usually the label inside a row, not the row itself.
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError(text + " not shown");
        }
        // The climb starts at the matched view and stops at the root, whose parent is not a View.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            // A ListView row is clicked through its list, so the list's item-click listener gets
            // the row's position and id.
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            // A RecyclerView row, or any ancestor with a click listener or marked clickable, takes
            // the click; a Button showing the text already matches here at the first step.
            if (row.getParent() instanceof RecyclerView || row.hasOnClickListeners() || row.isClickable()) {
                row.performClick();
                return;
            }
        }
        // When nothing on the way up can take a click, the text view itself is clicked.
        view.performClick();
    }

    private static View find(View view, String text) {
        // Only shown TextViews whose whole text equals the given text match, case-sensitively;
        // "Room 40" would not match "Room 401".
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched in order, depth first, so when the text appears twice the first
        // one in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
