/*
 * Base for history screens that show a list with a loading footer and an empty-state layout.
 * setupViews must run first: it finds the list, adds the footer with its progress area and
 * message, and finds the empty layout and, if requested, the bottom bar.
 * checkToDisplayProgressOrEmpty then sets each view's visibility and the footer text from the
 * subclass answers to hasItemsInList and isLoadingInitialData.
 */
package com.sytetix.android.ui.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;

public abstract class AbstractHistoryFragment extends AbstractNavigationFragment {
    /**
     * Stays null when setupViews is called with hasBottomBar false, so
     * checkToDisplayProgressOrEmpty leaves the bar alone.
     */
    private View bottomBar;
    private LinearLayout emptyListLayout;
    private LinearLayout historyFooterLayout;
    private LinearLayout historyLoadingFooterLayout;
    private ListView listView;
    private TextView loadingMessage;

    protected abstract boolean hasItemsInList();

    protected abstract boolean isLoadingInitialData();

    protected void setupViews(LayoutInflater inflater, FrameLayout rootView, boolean hasBottomBar) {
        this.listView = (ListView) rootView.findViewById(R.id.history_list);
        // Inflated against the list but not attached to it, so it takes the list's layout params
        // and can then be added as a footer.
        this.historyFooterLayout = (LinearLayout) inflater.inflate(R.layout.history_footer_layout, this.listView, false);
        // Passing false for isSelectable makes the footer not clickable as a list row.
        this.listView.addFooterView(this.historyFooterLayout, null, false);
        this.historyLoadingFooterLayout = (LinearLayout) this.historyFooterLayout.findViewById(R.id.history_loading_footer);
        this.loadingMessage = (TextView) this.historyFooterLayout.findViewById(R.id.history_progress_bar_message);
        this.emptyListLayout = (LinearLayout) rootView.findViewById(R.id.history_empty_layout);
        if (hasBottomBar) {
            this.bottomBar = rootView.findViewById(R.id.history_list_bottom_bar);
        }
    }

    /**
     * Requires setupViews to have run, since every view field is set there. footerVisibility
     * starts at VISIBLE and becomes GONE when initial data is not loading.
     */
    protected void checkToDisplayProgressOrEmpty() {
        int footerVisibility = View.VISIBLE;
        if (this.bottomBar != null) {
            this.bottomBar.setVisibility(isLoadingInitialData() ? View.GONE : View.VISIBLE);
        }
        // With items the list stays visible and the footer spinner shows only while initial data
        // loads, with the "loading more" text.
        if (hasItemsInList()) {
            this.listView.setVisibility(View.VISIBLE);
            this.emptyListLayout.setVisibility(View.GONE);
            LinearLayout linearLayout = this.historyLoadingFooterLayout;
            if (!isLoadingInitialData()) {
                footerVisibility = View.GONE;
            }
            linearLayout.setVisibility(footerVisibility);
            this.loadingMessage.setText(getString(R.string.loading_more_progress_string));
            return;
        }
        // With no items: while loading, the list (and its footer spinner) shows instead of the
        // empty layout; once loading ends, the list hides and the empty layout shows.
        this.listView.setVisibility(isLoadingInitialData() ? View.VISIBLE : View.GONE);
        this.emptyListLayout.setVisibility(isLoadingInitialData() ? View.GONE : View.VISIBLE);
        LinearLayout linearLayout = this.historyLoadingFooterLayout;
        if (!isLoadingInitialData()) {
            footerVisibility = View.GONE;
        }
        linearLayout.setVisibility(footerVisibility);
        this.loadingMessage.setText(getString(R.string.loading_progress_string));
    }

    public String getAnalyticsDirectoryName() {
        return "";
    }
}
