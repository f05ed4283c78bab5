/*
 * Builds and refreshes a custom action bar for directory screens, inflating a fresh view on each
 * setup call and wiring the back button, right button, presence icon and video-call icon to one
 * shared click listener. setupActionbar fills the title and subtitle from its arguments, or from
 * group-message text when GroupMessageAction reports group-message mode, where the subtitle counts
 * the selected users. The title, subtitle and back text are kept so refreshActionBar can rebuild
 * the bar later. Cancel actions go first to the navigation listener and then to the
 * DirectoryActionBarEvents listener.
 */
package com.sytetix.android.ui.widgets;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;

public class DirectoryActionBar {
    protected TextView actionbarBackButton;
    protected BaseNavigationActivity navigationActivity;
    protected TextView actionBarRightButton;
    protected ImageView actionBarVideoCall;
    protected ImageView actionBarPresenceIcon;
    /**
     * Receives the cancel-search and cancel-group-message callbacks; it may stay null, and each
     * call site checks for that.
     */
    private DirectoryActionBarEvents listener;
    protected AbstractNavigationFragment.NavigationListener navigationListener;
    protected View actionBarView;
    private String groupMessageTitle;
    private String groupMessageSubtitleFormatString;
    private String groupMessageSubtitleZeroString;
    private String back;
    private String title;
    private String subtitle;
    /**
     * Attached to the views only while setupActionbar runs, so setOnClickListener must be called
     * before it; a later change reaches only the back button, through displayActionbarBack.
     */
    private View.OnClickListener clickListener;

    public DirectoryActionBar(BaseNavigationActivity navigationActivity, AbstractNavigationFragment.NavigationListener navigationListener) {
        this.navigationActivity = navigationActivity;
        this.navigationListener = navigationListener;
        this.groupMessageTitle = navigationActivity.getString(R.string.action_bar_group_message_title);
        this.groupMessageSubtitleFormatString = navigationActivity.getString(R.string.action_bar_group_message_subtitle);
        this.groupMessageSubtitleZeroString = navigationActivity.getString(R.string.action_bar_group_message_subtitle_zero);
    }

    @SuppressLint("InflateParams")
    public void setupActionbar(ActionBar actionBar, String title, String subtitle, String backButtonText, boolean showBackButton, boolean videoCall) {
        // Without an action bar nothing is inflated, so actionBarView and the view fields keep
        // their earlier values, which are null on a first call.
        if (actionBar == null){
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // A new view is inflated on every call, replacing the previous one and every view field
        // taken from it.
        actionBarView = navigationActivity.getLayoutInflater().inflate(R.layout.action_bar_directory, null);

        actionBarRightButton = (TextView)actionBarView.findViewById(R.id.action_bar_right_button);
        actionBarRightButton.setOnClickListener(clickListener);

        actionBarPresenceIcon = (ImageView)actionBarView.findViewById(R.id.action_bar_directory_presence_icon);
        actionBarPresenceIcon.setOnClickListener(clickListener);
        actionBarView.findViewById(R.id.action_bar_directory_presence_icon_root).setOnClickListener(clickListener);

        actionBarVideoCall = (ImageView) actionBarView.findViewById(R.id.actionbar_video_call);
        actionBarVideoCall.setOnClickListener(clickListener);
        if(videoCall){
            actionBarVideoCall.setVisibility(View.VISIBLE);
        } else {
            actionBarVideoCall.setVisibility(View.GONE);
        }

        actionBar.setCustomView(actionBarView);

        TextView titleView = (TextView) actionBarView.findViewById(R.id.actionbar_directory_title);
        TextView subtitleView = (TextView) actionBarView.findViewById(R.id.actionbar_directory_subtitle);

        configureBack(backButtonText, showBackButton);

        this.title = title;
        this.subtitle = subtitle;

        // Group-message mode overrides the passed title and subtitle with the group title and the
        // selected-count subtitle, though the passed values are still stored above for later
        // refreshes.
        if (GroupMessageAction.getInstance().isGroupMessageMode()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(this.groupMessageTitle);

            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getGroupMessageSubtitle());

        } else {
            if (title != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (subtitle != null) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
        // This makes the presence icon visible, but the check below runs afterwards and decides
        // its final visibility.
        displayGroupMessageCancelButton();

        if (!navigationActivity.shouldShowPresenceIcon()) {
            actionBarPresenceIcon.setVisibility(View.GONE);
        } else {
            actionBarPresenceIcon.setVisibility(View.VISIBLE);
        }
    }

    private void configureBack(String backButtonText, boolean showBackButton){
        actionbarBackButton = (TextView) actionBarView.findViewById(R.id.actionbar_directory_back_button);
        actionbarBackButton.setText(backButtonText);
        actionbarBackButton.setOnClickListener(clickListener);
        if (!showBackButton) {
            actionbarBackButton.setVisibility(View.GONE);
        } else {
            actionbarBackButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs setupActionbar to have run first, since both fields come from the inflated view.
     */
    public void displayGroupMessageCancelButton() {
        actionBarRightButton.setVisibility(View.GONE);
        // Hide cancel and .. replace with presence client icon
        actionBarPresenceIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Turns group-message mode off on the navigation side first, then restores the header buttons,
     * then notifies the events listener.
     */
    public void cancelGroupMessageMode() {
        if (navigationListener != null) {
            navigationListener.handleGroupMessageMode(false);
        }

        displayGroupMessageCancelButton();
        if (listener != null) {
            listener.onCancelGroupMessageMode();
        }
    }

    public void cancelSearch(){
        if (listener != null) {
            listener.onCancelSearch();
        }
    }

    public void setListener(DirectoryActionBarEvents callback){
        this.listener = callback;
    }

    /**
     * Looks the back button up again in the current view; with show false it also drops the click
     * listener so the hidden button cannot react. Does nothing before the first setup.
     */
    public void displayActionbarBack(boolean show) {
        if (actionBarView != null) {
            TextView actionbarBackButton = (TextView) actionBarView.findViewById(R.id.actionbar_directory_back_button);
            if(show) {
                actionbarBackButton.setVisibility(View.VISIBLE);
                actionbarBackButton.setOnClickListener(clickListener);
            }else{
                actionbarBackButton.setVisibility(View.GONE);
                actionbarBackButton.setOnClickListener(null);
            }
        }
    }

    /**
     * With no users selected the zero text is used; otherwise the count as decimal digits, so 3
     * becomes "3". The chosen text is the single argument formatted into the subtitle format
     * string.
     */
    public String getGroupMessageSubtitle() {
        String subtitle = groupMessageSubtitleZeroString;
        int count = (GroupMessageAction.getInstance()).getSelectedUserCount();
        if (count != 0) {
            subtitle = "" + count;
        }

        return String.format(groupMessageSubtitleFormatString, subtitle);
    }

    public void setBackText(String back) {
        this.back = back;
    }

    /**
     * Rebuilds the bar from the stored back text, title and subtitle; the back text is set only
     * through setBackText, while setupActionbar overwrites title and subtitle on each call.
     */
    public void refreshActionBar(){
        setupActionBar(navigationActivity.getActionBar(), back, title, subtitle);
    }

    /**
     * Shows the back button exactly when the activity reports an empty parent tab, and always
     * hides the video-call icon.
     */
    protected void setupActionBar(ActionBar actionBar, String backButtonText, String title, String subtitle) {
        setupActionbar(actionBar, title, subtitle, backButtonText, navigationActivity.isParentTabEmpty(), false);
    }

    /**
     * These getters return null until setupActionbar has run with a non-null action bar, and after
     * each later setup they return the newly inflated views.
     */
    public ImageView getPresenceIcon(){
        return actionBarPresenceIcon;
    }

    public View getActionBarView(){
        return actionBarView;
    }

    public TextView getRightButton() {
        return actionBarRightButton;
    }

    public TextView getBackButton(){
        return actionbarBackButton;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public interface DirectoryActionBarEvents {
        void onCancelSearch();
        void onCancelGroupMessageMode();
    }
}
