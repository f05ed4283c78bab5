package com.sytetix.android.me.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.navigation.SytetixMeNavigationConstants;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;

/**
 * What the user's finger does on the home screen.
 */
class Screens {
    /**
     * Touches the Chats tab: what its gesture listener does on a touch (Robolectric's TabHost keeps
     * the tab views with their listeners out of the layout).
     */
    static void chatsTab(AbstractNavigationActivity home) throws Exception {
        AppHost.tab(home, SytetixMeNavigationConstants.TEXT_TAB_INDEX);
    }

    /** Opens the conversation whose row on the Chats tab shows the text. */
    static ChatActivity openConversation(AppHost host, AbstractNavigationActivity home, String text) throws Exception {
        chatsTab(home);
        host.await(text, () -> tap(home.getWindow().getDecorView(), text));
        return host.next(ChatActivity.class);
    }

    /** The first view with the given id that the user sees, or null. */
    static View shown(View view, int id) {
        return shown(view, id, false);
    }

    /** The first (else the last) view with the given id that the user sees, or null. */
    static View shown(View view, int id, boolean last) {
        if (!view.isShown()) {
            return null;
        }
        View found = null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && (found == null || last); i++) {
            View inChild = shown(((ViewGroup) view).getChildAt(i), id, last);
            found = inChild != null ? inChild : found;
        }
        return found == null && view.getId() == id ? view : found;
    }

    /** Taps the list row or the view that shows the text; false when nothing shows it. */
    static boolean tap(View root, String text) {
        View view = shownText(root, text);
        for (View child = view; child != null && child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                return list.performItemClick(child, position, list.getItemIdAtPosition(position)) || true;
            }
        }
        return view != null && view.performClick();
    }

    private static View shownText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
