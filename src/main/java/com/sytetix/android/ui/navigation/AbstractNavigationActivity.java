/*
 * Hosts a bottom tab bar whose tabs, named Directory, Alarms, Chats and Menu, each keep their own
 * history stack of navigation fragments, all drawn into one shared content frame. Touches on a tab
 * go through per-tab gesture listeners to setCurrentTab and changeTabFragment, which show a tab's
 * root, restore its last fragment, or reset it through turboBack. The stacks, the current tab name
 * and the previous tab index live in the application object: onCreate and onNewIntent read them
 * and onPause writes them back. Notifications, intent extras and inter-app actions are routed here
 * to tabs, chats or strategy objects. A group message mode swaps most tabs for a compose bar and
 * collects recipients in the shared groupMessageAction.
 */
package com.sytetix.android.ui.navigation;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmChangeListener;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.alarms.EventDetailActivity;
import com.sytetix.android.ui.alarms.history.EventHistoryFragment;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.chat.AdvancedMessageOptionsDialog;
import com.sytetix.android.ui.chat.AdvancedMessageOptionsDialogListener;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.chat.NewMessageActivity;
import com.sytetix.android.ui.chat.QuickMessageActivity;
import com.sytetix.android.ui.chat.history.ConversationListFragment;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.favorites.FavoritesFragment;
import com.sytetix.android.ui.directory.fragment.BuildingDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.DepartmentDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.DirectoryFragment;
import com.sytetix.android.ui.directory.fragment.GroupDrillDownSelectorFragment;
import com.sytetix.android.ui.directory.fragment.MainDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.PatientDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoleUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersWithPatientFragment;
import com.sytetix.android.ui.directory.fragment.SuperHomeDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.UnitDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.UserDepartmentFragment;
import com.sytetix.android.ui.directory.fragment.UserUnitFragment;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.android.ui.directory.teams.TeamsFragment;
import com.sytetix.android.ui.directory.teams.UserTeamFragment;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;
import com.sytetix.android.ui.interapp.actions.ContactsActionInfo;
import com.sytetix.android.ui.interapp.actions.HomeActionInfo;
import com.sytetix.android.ui.interapp.actions.LoginActionInfo;
import com.sytetix.android.ui.interapp.actions.LogoutActionInfo;
import com.sytetix.android.ui.interapp.actions.SearchActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.AutoconfigActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.ChatActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.ContactsActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.HomeActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.LoginActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.LogoutActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.ProfileActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.SearchActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ChatStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ContactsStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.HomeStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LoginStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.LogoutStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ProfileStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.SearchStrategyListener;
import com.sytetix.android.ui.menu.MenuFragment;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.menu.contact.ContactProfileActivity;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.android.ui.menu.contact.MenuContactsFragment;
import com.sytetix.android.ui.menu.feedback.FeedbackActivity;
import com.sytetix.android.ui.menu.open.OpenSourceNotificationActivity;
import com.sytetix.android.ui.menu.settings.SettingsActivity;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.patient.PatientDetailsFragment;
import com.sytetix.android.ui.patient.PatientScoresFragment;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.AnimationHelper.AnimationDirection;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.message.ConversationInfoResponse;

import io.intercom.android.sdk.UnreadConversationCountListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Implements a Tab fragment organized flow paradigm
 */
public abstract class AbstractNavigationActivity extends BaseNavigationActivity implements AlarmChangeListener,
                AdvancedMessageOptionsDialogListener, LoginStrategyListener, LogoutStrategyListener, ChatStrategyListener,
                ContactsStrategyListener, HomeStrategyListener, ProfileStrategyListener, SearchStrategyListener,
                TwoButtonDialogFragment.TwoButtonMessageDialogListener, UnreadConversationCountListener {

        private static Logger log = Logger.getLogger(AbstractNavigationActivity.class.getName());
        /**
         * Request code for profile screens and group compose; a RESULT_OK reply makes
         * onActivityResult leave group message and search modes and pop a group drill-down
         * selector without animation.
         */
        public static final int ACTION_TAKEN_REQ_CODE = 11;
        /**
         * Request code for My Profile; only a RESULT_USER_LOG_OUT reply acts, and it logs the user
         * out with an analytics event.
         */
        public static final int MY_PROFILE_LOGOUT_REQ_CODE = 10;
        /**
         * Trigger strings are passed to startNextActivity and mapped to activity classes in
         * getNextActivity; a trigger with no mapping there yields null.
         */
        public static final String QUICK_MESSAGES_TRIGGER = "quick.messages.trigger";
        public static final String SETTINGS_TRIGGER = "settings.trigger";
        public static final String CHAT_TRIGGER = "chat.trigger";
        public static final String CHAT_PREVIEW_ROW_CLICKED_TRIGGER = "chat preview row clicked";
        public static final String NEW_CHAT_MESSAGE_CLICKED_TRIGGER = "new chat message clicked";
        public static final String FEEDBACK_TRIGGER = "feedback.trigger";
        public static final String CALL_HISTORY_ROW_CLICKED_TRIGGER = "CALL_HISTORY_ROW_CLICKED_TRIGGER";
        public static final String CONTACT_ROW_CLICKED_TRIGGER = "contact.click.trigger";
        public static final String OPEN_SOURCE_TRIGGER = "OPEN_SOURCE_TRIGGER";
        public static final String ON_ROOT_FINISHING = "com.sytetix.android.one.navigation.ON_ROOT_FINISHING";
        public static final String DIALER_TRIGGER = "dialer.trigger";
        public static final String EVENT_HISTORY_EVENT_SELECTED = "EVENT_HISTORY_EVENT_SELECTED";
        public static final String CONTACT_NEW_TRIGGER = "contact.new.trigger";
        public static final String GROUP_MESSAGE_COMPOSE_TRIGGER = "GROUP_MESSAGE_COMPOSE_TRIGGER";
        /**
         * Shared group message state from getInstance(): the mode flag, the broadcast flag and the
         * selected users, roles and rooms; setupBottomBar, the dialogs and the compose paths all
         * read it.
         */
        protected GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();
        protected TabHost mTabHost;
        protected String mCurrentTab;
        /**
         * Index of the tab shown before the latest switch, written by setCurrentTab before the tab
         * host changes; turboBack compares it with the index each display method expects to decide
         * whether to reset that tab's stack.
         */
        protected int mPreviousTabIndex;

        protected FrameLayout mRealTabContent;
        protected RelativeLayout groupMessagingBottomBar;
        /**
         * One fragment stack per tab name, keyed by the same names mCurrentTab holds; it comes
         * from the application object so history outlives the activity. pushFragment with
         * addToStack false can show a fragment without changing its stack.
         */
        protected HashMap<String, Stack<AbstractNavigationFragment>> mStacks;
        protected AbstractNavigationFragment mCurrentFragment;
        /**
         * Fragment that receives every message handleVapMessage gets, after this activity's own
         * handling; null means no fragment is registered.
         */
        private AbstractNavigationFragment fragmentForDeliverVap;

        protected DefaultActionStrategy actionStrategy;

        /**
         * Loop counter in initTabMenuBar; each tab's listener passes the current value into
         * MyGestureDetector when it is built inside the loop, so later increments don't change
         * earlier tabs' indexes.
         */
        private int tabIndexGesture = 0;

        /**
         * Minimum gap for guarded tab changes; e.g. after a change at t=1000 ms, a guarded call at
         * t=1150 ms returns early and leaves lastTabChangeTime at 1000, while one at t=1200 ms
         * goes through.
         */
        private static final long MINIMUM_TIME_BETWEEN_TAB_CHANGE_MILLIS = 200;
        private long lastTabChangeTime;

        // On analytics change
        private String analyticsLastDirectoryViewed = "";
        /**
         * Delays directory-view tracking by 200 ms, so only a directory still shown after that is
         * reported.
         */
        private Handler analyticsInViewTimer = new Handler();
        /**
         * True while directory-view tracking must be skipped: set in onPause and when a
         * notification or inter-app action takes over the screen, cleared again in onResume.
         */
        private boolean analyticsDirectoryNotVisible;
        private Runnable analyticsTrackView;

        /**
         * Conversation id from a chat notification that still waits for its conversation info; "0"
         * means nothing pending, and startChat resets it to that value.
         */
        private String mConversationIdFromNotification = "0";

        @Override
        public void showQuickMessagesScreen() {
                startNextActivity(QUICK_MESSAGES_TRIGGER);
                AnimationHelper.animateEnterActivity(this);
        }

        @Override
        public void showSettingsScreen() {
                startNextActivity(SETTINGS_TRIGGER);
                AnimationHelper.animateEnterActivity(this);
        }

        @Override
        public void openChatScreen(DirectoryNode user) {
                // The initial text comes from the shown directory fragment, or is null for any
                // other fragment, and travels on the node's tag info to the chat screen.
                user.setTagInfo(getInitialText(Collections.singleton(user.getUserId())));
                startNextActivity(CHAT_TRIGGER, user);
                AnimationHelper.animateEnterActivity(this);
        }

        @Override
        public void showFeedbackScreen() {
                startNextActivity(FEEDBACK_TRIGGER);
                AnimationHelper.animatePullUp(this);
        }

        @Override
        public void showOpenSourceNotificationScreen() {
                startNextActivity(OPEN_SOURCE_TRIGGER);
                AnimationHelper.animatePullUp(this);
        }

        @Override
        public void showMyProfileScreen() {
                // Started for a result so onActivityResult can log out when My Profile reports
                // RESULT_USER_LOG_OUT.
                super.startActivityForResult(new Intent(this, MyProfileActivity.class), MY_PROFILE_LOGOUT_REQ_CODE);
                AnimationHelper.animatePullUp(this);
        }

        @Override
        public void showOtherRoleProfile(DirectoryNode role) {
                // The profile activity class is supplied by the application object;
                // ACTION_TAKEN_REQ_CODE lets a taken action end group message and search modes on
                // return.
                Intent intent = new Intent(this, getSytetixApp().getRoleProfileActivityClass());
                intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", role);
                super.startActivityForResult(intent, ACTION_TAKEN_REQ_CODE);
                AnimationHelper.animatePullUp(this);
        }

        @Override
        public void showOtherUserProfile(DirectoryNode user) {
                Intent intent = new Intent(this, getSytetixApp().getUserProfileActivityClass());
                intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", user);
                // The initial text for this single user is computed from the shown directory
                // fragment, and is null when another fragment is shown.
                intent.putExtra("INITIAL_TEXT_ARG_KEY", getInitialText(Collections.singleton(user.getUserId())));
                super.startActivityForResult(intent, ACTION_TAKEN_REQ_CODE);
                AnimationHelper.animatePullUp(this);
        }

        @Override
        public void showContactProfile(Contact contact) {
                startNextActivity(CONTACT_ROW_CLICKED_TRIGGER, contact);
                AnimationHelper.animateEnterActivity(this);
        }

        public String getCurrentTab() {
                return mCurrentTab;
        }

        @Override
        public void showAddContact() {
                startNextActivity(CONTACT_NEW_TRIGGER);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // Window features must be requested before any content is set, so this precedes
                // super.onCreate and setContentView.
                requestWindowFeature(Window.FEATURE_ACTION_BAR);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_navigation);
                // Restore the stacks and the tab selection kept by the application object; onPause
                // writes the tab name and previous index back.
                mStacks = getSytetixApp().getStacks();
                mCurrentTab = getSytetixApp().getCurrentTab();
                mPreviousTabIndex = getSytetixApp().getPreviousTabIndex();
                if ((getDir() == null) || (getSytetixApp().getPreferenceStorage() == null)) {
                        // Missing directory or preferences: relaunch the app's launch activity
                        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(i);
                        // Finishing keeps this instance from reaching initTabMenuBar without a
                        // directory or preferences.
                        finish();

                } else {
                        initTabMenuBar();
                        // Directory-view analytics stay off if a notification was handled or an
                        // inter-app action is pending, since either can move the user to another
                        // screen.
                        analyticsDirectoryNotVisible = handleNotificationExtra() || getInterAppActionInfo() != null;
                        mTabHost.getTabWidget().setStripEnabled(false);
                        getSytetixApp().setInSelfSelectionProcess(false);
                        // Passing false means no banner or bubble is shown at creation, only the
                        // unread state is updated.
                        notifyUserOfUnreadAlarms(false);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

        }

        /**
         * Notify user of the oldest unread alarm. Show the alert banner/bubble only if it's triggered while activity is resumed (show alert is true in such case)
         *
         * @param showAlert
         */
        public void notifyUserOfUnreadAlarms(boolean showAlert) {
                // Two alert paths: with the active event screen, only the newest unread alarm is
                // passed on, and nothing happens when there is none; otherwise the notification
                // manager refreshes its unread alarms and shows an alert only when showAlert is
                // true.
                if (getSytetixApp().useActiveEventScreen()) {
                        Alarm newestUnreadAlarm = getSytetixApp().getAlarmStorage().getNewestUnreadAlarm();
                        if (newestUnreadAlarm != null) {
                                getSytetixApp().notifyUserOfUnreadAlarmInActiveEventsScreen(newestUnreadAlarm);
                        }
                } else {
                        getSytetixApp().getActiveEventsNotificationManager().updateUnreadAlarms(this, showAlert);
                }
        }

        @Override
        public void onDialogPositiveAction(String tag, Object data) {
                // CONTINUE_ACTION_DIALOG_TAG confirms leaving group message mode for a deferred
                // action, and the data's type tells which kind: an Integer notification type from
                // handleNotificationExtra, an ActionInfo from handleInterAppAction, or a String
                // intent extra from onResume. Any other tag sets broadcast and composes the group
                // message.
                if (tag.equals("CONTINUE_ACTION_DIALOG_TAG")) {
                        // Group mode is turned off first so the deferred action then runs with the
                        // normal tab bar.
                        handleGroupMessageMode(false);
                        if (data != null) {
                                if (data instanceof Integer) {
                                        handleNotification((int) data);
                                } else if (data instanceof ActionInfo) {
                                        handleInterApp((ActionInfo) data);
                                } else if (data instanceof String) {
                                        handleIntentExtra((String) data);
                                }

                        }
                } else {
                        groupMessageAction.setBroadcast(true);
                        composeGroupMessage();
                }
        }

        @Override
        public void onDialogNegativeAction(String tag, Object data) {
                // Declining drops the deferred inter-app action and the intent extra and stays in
                // group mode; an empty Directory stack gets a BuildingDirectoryFragment so the
                // shared frame has content. The Directory entry must exist in the application's
                // stacks.
                if (tag.equals("CONTINUE_ACTION_DIALOG_TAG")) {
                        clearInterAppActionInfo();
                        getIntent().removeExtra("com.sytetix.android.ui.SytetixIntentExtra");
                        if (getSytetixApp().getStacks().get("Directory").isEmpty()) {
                                pushFragment("Directory", new BuildingDirectoryFragment(),
                                                AnimationDirection.RIGHT_TO_LEFT, true);
                        }
                } else {
                        groupMessageAction.setBroadcast(true);

                }

        }

        @Override
        protected void onPause() {
                // Tabs are shown again before pausing so a search that hid them does not leave
                // them hidden; onResume reapplies the shown fragment's search state through
                // setupBottomBar.
                showTabs(true);
                super.onPause();
                mTabHost.setEnabled(false);
                // Saved so onCreate and onNewIntent can restore the same tab and previous index.
                getSytetixApp().setPreviousTabIndex(mPreviousTabIndex);
                getSytetixApp().setCurrentTab(mCurrentTab);
                // The listeners added in onResume are removed here, so registration lasts only
                // while resumed.
                IntercomManager.removeUnreadConversationCountListener(this);
                analyticsDirectoryNotVisible = true;
                if (getSytetixApp().getAlarmStorage() != null) {
                        getSytetixApp().getAlarmStorage().removeListener(this);
                }
        }

        /***
         * Adds a tab to the TabHost.
         * 
         * @param idViewName
         *            id of the tab indicator view
         * @param tabname
         *            name and title of the tab
         * @param drawableId
         *            icon of the tab
         * @param bundle
         * @param createBlindTab
         *            if true, uses the indicator layout that shows the title
         * @param useBubbles
         *            if true, shows an unread count badge
         * @param sgNavigationbarBadgeMarginRight
         *            right margin of the badge, applied if positive
         */
        protected void addTab(int idViewName, String tabname, int drawableId, Bundle bundle, boolean createBlindTab,
                        boolean useBubbles, int sgNavigationbarBadgeMarginRight) {
                // Three indicator layouts: createBlindTab uses the titled layout, applying a badge
                // margin only when useBubbles is also set; useBubbles alone uses the badge layout;
                // neither uses the icon-only layout. A margin of zero or less keeps the layout's
                // own margin.
                TabHost.TabSpec spec = mTabHost.newTabSpec(tabname);
                View tabIndicator;
                ImageView imageView;
                if (createBlindTab) {
                        tabIndicator = LayoutInflater.from(this).inflate(R.layout.simple_tab_indicator,
                                        mTabHost.getTabWidget(), false);
                        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
                        imageView = (ImageView) tabIndicator.findViewById(R.id.icon);
                        title.setText(tabname);
                        if (useBubbles && sgNavigationbarBadgeMarginRight > 0) {
                                TextView b = (TextView) tabIndicator.findViewById(R.id.tv_total_unread_count);
                                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) b.getLayoutParams();
                                p.setMargins(0, 0, sgNavigationbarBadgeMarginRight, 0);
                                b.setLayoutParams(p);
                        }
                } else if (useBubbles) {
                        tabIndicator = LayoutInflater.from(this).inflate(R.layout.sytetix_tab_with_badge_indicator,
                                        mTabHost.getTabWidget(), false);
                        if (sgNavigationbarBadgeMarginRight > 0) {
                                TextView b = (TextView) tabIndicator.findViewById(R.id.tv_total_unread_count);
                                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) b.getLayoutParams();
                                p.setMargins(0, 0, sgNavigationbarBadgeMarginRight, 0);
                                b.setLayoutParams(p);
                        }
                        imageView = (ImageView) tabIndicator.findViewById(R.id.icon);
                } else {
                        tabIndicator = LayoutInflater.from(this).inflate(R.layout.sytetix_tab_indicator,
                                        mTabHost.getTabWidget(), false);
                        imageView = (ImageView) tabIndicator.findViewById(R.id.icon);
                }

                imageView.setImageResource(drawableId);
                // Every tab returns the same realtabcontent frame, so tabs don't own views;
                // pushFragment and popFragment swap fragments into that one frame.
                spec.setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                                return findViewById(R.id.realtabcontent);
                        }
                });

                tabIndicator.setId(idViewName);
                // The Boolean tag marks the tab as switchable; MyGestureDetector casts it to
                // Boolean, so it must stay a Boolean.
                tabIndicator.setTag(true);

                spec.setIndicator(tabIndicator);
                mTabHost.addTab(spec);
                // Badge counts are filled right after the tab is added, chosen by indicator id;
                // any other id only logs a warning.
                if (useBubbles) {
                        if (idViewName == R.id.tab_text) {
                                updateChatBadgeCount();
                        } else if (idViewName == R.id.tab_alarm) {
                                updateAlarmBadgeCount();
                        } else if (idViewName == R.id.tab_menu) {
                                updateMenuBadgeCount();
                        } else {
                                log.warning("Tab wants to show badge, but tab id is neither text, nor alarm, nor voice");
                        }
                }
        }

        /**
         * sets the current tab and its name
         * 
         * @param tabindex
         *            index of the tab
         */
        @Override
        public final void setCurrentTab(int tabindex) {
                // Unguarded change: it always switches, but still stamps lastTabChangeTime for
                // later guarded calls.
                setCurrentTab(tabindex, false);
        }

        /**
         * Only the tab host and the tab name change here; callers such as showAlarmsHistoryTab
         * follow with changeTabFragment to swap the fragment.
         */
        public final void setCurrentTab(int tabindex, boolean shouldCheckForRapidTabChange) {
                long currentTime = System.currentTimeMillis();
                if (shouldCheckForRapidTabChange) {
                        if (currentTime - lastTabChangeTime < MINIMUM_TIME_BETWEEN_TAB_CHANGE_MILLIS) {
                                return;
                        }
                }
                lastTabChangeTime = currentTime;

                // Read before the tab host changes, so it holds the tab being left; turboBack and
                // displayDirectoryTab depend on this value.
                mPreviousTabIndex = mTabHost.getCurrentTab();
                mTabHost.setCurrentTab(tabindex);
                changeCurrentTab(tabindex);
        }

        /**
         * Sets the name of the selected tab.
         * 
         * @param tabIndex
         */
        public void changeCurrentTab(int tabIndex) {
                // The names set here are the keys of mStacks; an unknown index leaves mCurrentTab
                // unchanged.
                switch (tabIndex) {
                case NavigationConstants.DIRECTORY_TAB_INDEX:
                        mCurrentTab = "Directory";
                        break;
                case NavigationConstants.ALARM_TAB_INDEX:
                        mCurrentTab = "Alarms";
                        // Opening the Alarms tab dismisses the active events notification.
                        getSytetixApp().getActiveEventsNotificationManager().dismiss(this);
                        break;
                case NavigationConstants.TEXT_TAB_INDEX:
                        mCurrentTab = "Chats";
                        break;
                case NavigationConstants.MENU_TAB_INDEX:
                        mCurrentTab = "Menu";
                        break;
                default:
                        break;
                }

        }

        /**
         * Pushes a fragment to a specific stack
         * 
         * @param tabName
         *            name of the tab
         * @param fragment
         *            fragment to be displayed
         * @param addToStack
         *            if true, adds the fragment to the history stack. False,
         *            otherwise.
         */
        public void pushFragment(String tabName, AbstractNavigationFragment fragment, boolean addToStack) {
                pushFragment(tabName, fragment, AnimationDirection.NO_ANIMATION, addToStack);
        }

        /**
         * Pushes a fragment to a specific stack
         * 
         * @param tabName
         *            name of the tab
         * @param fragment
         *            fragment to be displayed
         * @param animationDirection
         *            the animation to be used when switching fragments
         * @param addToStack
         *            if true, adds the fragment to the history stack. False,
         *            otherwise.
         */
        public void pushFragment(String tabName, AbstractNavigationFragment fragment,
                        AnimationDirection animationDirection, boolean addToStack) {
                // The stack for tabName must already exist, or get returns null and push fails.
                if (addToStack) {
                        mStacks.get(tabName).push(fragment);
                }

                FragmentManager fragman = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragman.beginTransaction();
                // LEFT_TO_RIGHT sets enter, exit and pop animators; RIGHT_TO_LEFT sets only enter
                // and exit; null or any other direction keeps the default transition.
                if (animationDirection != null) {
                        if (animationDirection == AnimationDirection.LEFT_TO_RIGHT) {
                                fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                                                R.animator.fragment_slide_left_exit, R.animator.fragment_slide_left_enter,
                                                R.animator.fragment_slide_right_exit);
                        } else if (animationDirection == AnimationDirection.RIGHT_TO_LEFT) {
                                fragmentTransaction.setCustomAnimations(R.animator.fragment_enter_anim,
                                                R.animator.fragment_exit_anim);
                        }
                }

                // setReorderingAllowed exists on the framework FragmentTransaction only from API
                // 26, hence the version check.
                if (AndroidOsUtil.isAtLeast(26)) {
                        fragmentTransaction.setReorderingAllowed(false);
                }
                fragmentTransaction.replace(R.id.realtabcontent, fragment);
                fragmentTransaction.commit();
                // Running pending transactions finishes the replace now, so the fragment is
                // attached before mCurrentFragment points to it and before the caller continues.
                fragman.executePendingTransactions();

                mCurrentFragment = fragment;
                log.info("Displaying navigation fragment: " + fragment.getClass().getCanonicalName());
        }

        @Override
        public void pushFragment(String tabName, AbstractNavigationFragment fragment,
                        AnimationDirection animationDirection, boolean addToStack, Bundle payload) {
                // The payload is set before the push, so the fragment already holds it when it is
                // attached.
                fragment.setPayload(payload);
                pushFragment(tabName, fragment, animationDirection, addToStack);
        }

        @Override
        public void pushDirectoryFragment(int directoryFragmentType, Bundle payload) {
                pushDirectoryFragment(directoryFragmentType, payload, AnimationDirection.NO_ANIMATION);
        }

        @Override
        public void pushDirectoryFragment(int directoryFragmentType, Bundle payload, AnimationDirection animationDirection) {
                AbstractNavigationFragment fragment;
                // Map the type id to a fragment class; every path ends with setPayload and a
                // history push onto the Directory stack, and an id with no case gets a
                // UserUnitFragment.
                switch (directoryFragmentType) {
                case NavigationConstants.USER_DEPARTMENT_FRAGMENT_ID:
                        fragment = new UserDepartmentFragment();
                        break;
                case NavigationConstants.UNITS_FRAGMENT_ID:
                        fragment = new UnitDirectoryFragment();
                        break;
                case NavigationConstants.DEPARTMENTS_FRAGMENT_ID:
                        fragment = new DepartmentDirectoryFragment();
                        break;
                case NavigationConstants.MAIN_DIRECTORY_FRAGMENT_ID:
                        fragment = new MainDirectoryFragment();
                        break;
                case NavigationConstants.TEAMS_FRAGMENT_ID:
                        fragment = new TeamsFragment();
                        break;
                case NavigationConstants.USER_TEAM_FRAGMENT_ID:
                        fragment = new UserTeamFragment();
                        break;
                case NavigationConstants.BUILDINGS_FRAGMENT_ID:
                        fragment = new BuildingDirectoryFragment();
                        break;
                case NavigationConstants.FAVORITES_FRAGMENT_ID:
                        fragment = new FavoritesFragment();
                        break;
                case NavigationConstants.SUPER_HOME_FRAGMENT_ID:
                        // Home variants first call setMainFragment, which selects the Directory
                        // tab, clears its stack and pushes a MainDirectoryFragment; e.g.
                        // HOME_DEPARTMENT_FRAGMENT_ID leaves the stack as MainDirectoryFragment
                        // then UserDepartmentFragment. That nested call uses
                        // MAIN_DIRECTORY_FRAGMENT_ID, which does not call setMainFragment again.
                        setMainFragment();
                        fragment = new SuperHomeDirectoryFragment();
                        break;
                case NavigationConstants.HOME_DEPARTMENT_FRAGMENT_ID:
                        setMainFragment();
                        fragment = new UserDepartmentFragment();
                        break;
                case NavigationConstants.HOME_USER_UNIT_FRAGMENT_ID:
                        setMainFragment();
                        fragment = new UserUnitFragment();
                        break;
                case NavigationConstants.ROLE_USERS_FRAGMENT_ID:
                        fragment = new RoleUsersFragment();
                        break;
                case NavigationConstants.GROUP_SEARCH_SELECTOR_FRAGMENT_ID:
                        fragment = new GroupDrillDownSelectorFragment();
                        break;
                case NavigationConstants.ROOM_USERS_FRAGMENT_ID:
                        fragment = new RoomUsersFragment();
                        break;
                case NavigationConstants.ROOM_USERS_WITH_PATIENTS_FRAGMENT_ID:
                        fragment = new RoomUsersWithPatientFragment();
                        break;
                case NavigationConstants.PATIENT_DETAILS_FRAGMENT_ID:
                        fragment = new PatientDetailsFragment();
                        break;
                case NavigationConstants.PATIENT_SCORES_FRAGMENT_ID:
                        fragment = new PatientScoresFragment();
                        break;
                case NavigationConstants.MY_ROOMS_SUPER_HOME_FRAGMENT:
                        fragment = new RoomDirectoryFragment();
                        fragment.setPayload(payload);
                        pushFragment("Directory", fragment, animationDirection, true);
                        return;
                case NavigationConstants.MY_PATIENTS_SUPER_HOME_FRAGMENT:
                        fragment = new PatientDirectoryFragment();
                        fragment.setPayload(payload);
                        pushFragment("Directory", fragment, animationDirection, true);
                        return;
                default:
                        fragment = new UserUnitFragment();
                        fragment.setPayload(payload);
                        pushFragment("Directory", fragment, animationDirection, true);
                        return;
                }
                fragment.setPayload(payload);
                pushFragment("Directory", fragment, animationDirection, true);
        }

        @Override
        public void analyticsTrackDirectoryViewed(String directory, boolean force) {

                // Tracking needs a non-empty name, no pin lock screen raised by
                // displayPinLockIfAvailable (called only when the name is non-empty), and no
                // suppression. Otherwise any pending report is cancelled and the last name
                // cleared, so the same directory counts as new next time.
                if (!directory.isEmpty() && !displayPinLockIfAvailable() && !analyticsDirectoryNotVisible) {
                        // A changed name, or force, replaces any pending report with a new one 200
                        // ms later; e.g. viewing A and then B within 200 ms reports only B. A
                        // repeat of the same name without force leaves a pending report as it is.
                        if (!analyticsLastDirectoryViewed.equals(directory) || force) {
                                // Track after a short delay
                                analyticsInViewTimer.removeCallbacks(analyticsTrackView);
                                analyticsTrackView = new Runnable() {

                                        @Override
                                        public void run() {
                                                AnalyticsUtil.trackEvent("Directory Viewed", "containerType",
                                                                directory);
                                        }
                                };
                                analyticsInViewTimer.postDelayed(analyticsTrackView, 200);
                        }

                        analyticsLastDirectoryViewed = directory;
                } else {
                        analyticsInViewTimer.removeCallbacks(analyticsTrackView);
                        analyticsLastDirectoryViewed = "";
                }
        }

        @Override
        public String getAnalyticsDirectoryView() {
                // Delegates to the shown fragment, so mCurrentFragment must already be set by a
                // push.
                return mCurrentFragment.getAnalyticsDirectoryView();
        }

        protected void setMainFragment() {
                setCurrentTab(NavigationConstants.DIRECTORY_TAB_INDEX);
                clearStack("Directory");
                pushDirectoryFragment(NavigationConstants.MAIN_DIRECTORY_FRAGMENT_ID, null);

        }

        /**
         * Adds a fragment to the Menu fragment stack
         * 
         * @param fragmentType
         */
        public void pushMenuFragment(int fragmentType) {
                pushMenuFragment(fragmentType, AnimationDirection.NO_ANIMATION);
        }

        @Override
        public void pushMenuFragment(int fragmentType, AnimationDirection animationDirection) {
                AbstractNavigationFragment fragment = new MenuContactsFragment();
                pushFragment("Menu", fragment, animationDirection, true);
        }

        @Override
        public void clearStack(String tabName) {
                // The tab's stack must exist; the fragment on screen is left in place.
                mStacks.get(tabName).clear();
        }

        /**
         * Removes a fragment from the fragment stack of the active tab pops with
         * animation
         */
        public void popFragment() {
                popFragment(true);
        }

        public void popFragment(boolean animate) {
                // The fragment under the top becomes visible, so the stack needs at least two
                // entries; e.g. A, B, C becomes A, B with B shown. onBackPressed calls this only
                // when the size is not 1.
                AbstractNavigationFragment fragmentToBePoped = mStacks.get(mCurrentTab).elementAt(
                                mStacks.get(mCurrentTab).size() - 2);
                mStacks.get(mCurrentTab).pop();
                FragmentManager fragman = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragman.beginTransaction();
                // Slide animators are applied unless animate is false, as onActivityResult passes
                // when leaving a group drill-down selector.
                if (animate) {
                        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_right_enter,
                                        R.animator.fragment_slide_left_exit, R.animator.fragment_slide_left_enter,
                                        R.animator.fragment_slide_right_exit);
                }
                if (AndroidOsUtil.isAtLeast(26)) {
                        fragmentTransaction.setReorderingAllowed(false);

                }
                fragmentTransaction.replace(R.id.realtabcontent, fragmentToBePoped);
                fragmentTransaction.commit();
                fragman.executePendingTransactions();

                mCurrentFragment = fragmentToBePoped;
                // The revealed fragment is reported for analytics if it allows it, without force
                // so a name already reported last is not sent again.
                if (mCurrentFragment.canTrackDirectoryViewed()) {
                        analyticsTrackDirectoryViewed(mCurrentFragment.getAnalyticsDirectoryName(), false);
                }

        }

        @Override
        public void onBackPressed() {

                // The top fragment's onBackPressed returns true when the activity should handle
                // back; at a tab's root the task moves to the background instead of finishing,
                // keeping the stacks. The bottom bar is then refreshed for whichever fragment is
                // shown.
                if (mStacks.get(mCurrentTab).lastElement().onBackPressed()) {
                        if (mStacks.get(mCurrentTab).size() == 1) {
                                mPreviousTabIndex = mTabHost.getCurrentTab();
                                moveTaskToBack(true);
                        } else {
                                popFragment();
                        }
                }
                setupBottomBar(mCurrentFragment.hasSearch());
        }

        /**
         * Backs up multiple fragments if the current tab is active.
         * 
         * @param tabName
         *            tab name of the stack
         * @param previousIndex
         *            index of the current tab
         * @param fragment
         *            fragment to replace
         */
        public void turboBack(String tabName, int previousIndex, AbstractNavigationFragment fragment) {
                turboBack(tabName, previousIndex, fragment, AnimationDirection.NO_ANIMATION, false);
        }

        public void turboBack(String fragmentTag, int previousTabIndex, AbstractNavigationFragment fragment,
                        boolean addToStack) {
                turboBack(fragmentTag, previousTabIndex, fragment, AnimationDirection.NO_ANIMATION, addToStack);
        }

        protected void turboBack(String fragmentTag, int previousTabIndex, AbstractNavigationFragment fragment,
                        AnimationDirection animationDirection, boolean addToStack) {

                // Reset case: the stack is non-empty and the tab left is the one the caller
                // expects, as when the tab already showing is chosen again; the stack is cleared
                // and the given root pushed. E.g. displayAlarmTab(ALARM) while mPreviousTabIndex
                // is ALARM resets Alarms to a new EventHistoryFragment.
                if (mStacks.get(fragmentTag).size() >= 1 && mPreviousTabIndex == previousTabIndex) {
                        mStacks.get(fragmentTag).clear();
                        pushFragment(fragmentTag, fragment, animationDirection, true);
                } else {
                        // Coming from another tab, addToStack pushes the new fragment on top;
                        // otherwise the existing top is shown again with the stack unchanged, so
                        // the tab resumes where it was left.
                        if (addToStack) {
                                pushFragment(fragmentTag, fragment, animationDirection, true);
                        } else {
                                pushFragment(fragmentTag, mStacks.get(fragmentTag).lastElement(), animationDirection,
                                                false);
                        }
                }
        }

        /**
         * Displays the directory tab depending of the current directory fragment type
         *
         * @param tabIndex
         *            the current selected tab index
         * @param previousTabIndex
         *            the previous selected tab index
         */
        protected void displayDirectoryTab(int tabIndex, int previousTabIndex, boolean addToStack) {
                // mCurrentTab is set before any push so stack reads in the calls below use the
                // Directory stack.
                mCurrentTab = "Directory";
                // An empty stack pushes the USER_UNIT_FRAGMENT_ID type; a non-empty stack already
                // showing a MainDirectoryFragment is left alone.
                if (isStackEmpty("Directory")) {
                        pushDirectoryFragment(NavigationConstants.USER_UNIT_FRAGMENT_ID, null);
                } else if (!(mCurrentFragment instanceof MainDirectoryFragment)) {
                        // If the tab left is not one of the other tabs, the Directory tab is being
                        // chosen again, and turboBack runs with a left-to-right slide and without
                        // pushing; coming from another tab, addToStack decides between pushing a
                        // new MainDirectoryFragment and re-showing the last Directory fragment.
                        if (!isFragmentFromTabs(mPreviousTabIndex)) {
                                turboBack("Directory", previousTabIndex, new MainDirectoryFragment(),
                                                AnimationDirection.LEFT_TO_RIGHT, false);
                        } else {
                                turboBack("Directory", previousTabIndex, new MainDirectoryFragment(),
                                                addToStack);
                        }

                }
                // Recorded so the next display call treats this tab as the one being left.
                mPreviousTabIndex = tabIndex;
        }

        protected void displayDirectoryTab(int tabIndex, boolean addToStack) {
                // changeTabFragment passes 0, so both indexes are 0 on that path.
                displayDirectoryTab(tabIndex, NavigationConstants.DIRECTORY_TAB_INDEX, addToStack);
        }

        /**
         * Displays the alarms tab
         * 
         * @param tabIndex
         *            the current selected tab index
         * @param previousTabIndex
         *            the previous selected tab index
         */
        protected void displayAlarmTab(int tabIndex, int previousTabIndex) {
                // An empty Alarms stack gets an EventHistoryFragment; otherwise turboBack either
                // resets to a new one or re-shows the last fragment. Search mode always ends here,
                // unlike the other tabs.
                mCurrentTab = "Alarms";
                if (isStackEmpty("Alarms")) {
                        pushFragment("Alarms", new EventHistoryFragment(), true);
                } else if (!(mCurrentFragment instanceof EventHistoryFragment)) {
                        turboBack("Alarms", previousTabIndex, new EventHistoryFragment());
                }
                handleSearchMode(false);
                mPreviousTabIndex = tabIndex;
        }

        protected void displayAlarmTab(int tabIndex) {
                displayAlarmTab(tabIndex, NavigationConstants.ALARM_TAB_INDEX);
        }

        /**
         * Displays the Text tab
         * 
         * @param tabIndex
         *            the current selected tab index
         * @param previousTabIndex
         *            the previous selected tab index
         */
        protected void displayTextTab(int tabIndex, int previousTabIndex) {
                mCurrentTab = "Chats";
                // Same choice as the Alarms tab, with a ConversationListFragment as root, but
                // search mode is left as it is.
                if (isStackEmpty("Chats")) {
                        pushFragment("Chats", new ConversationListFragment(), true);
                } else if (!(mCurrentFragment instanceof ConversationListFragment)) {
                        turboBack("Chats", previousTabIndex, new ConversationListFragment());
                }
                mPreviousTabIndex = tabIndex;
        }

        protected void displayTextTab(int tabIndex) {
                displayTextTab(tabIndex, NavigationConstants.TEXT_TAB_INDEX);

        }

        /**
         * Displays the Menu tab
         * 
         * @param tabIndex
         *            the current selected tab index
         * @param previousTabIndex
         *            the previous selected tab index
         */
        protected void displayMenuTab(int tabIndex, int previousTabIndex) {
                mCurrentTab = "Menu";
                // Same choice again, with a MenuFragment as root.
                if (isStackEmpty("Menu")) {
                        pushFragment("Menu", new MenuFragment(), true);
                } else if (!(mCurrentFragment instanceof MenuFragment)) {
                        turboBack("Menu", previousTabIndex, new MenuFragment());
                }
                mPreviousTabIndex = tabIndex;
        }

        protected void displayMenuTab(int tabIndex) {
                displayMenuTab(tabIndex, NavigationConstants.MENU_TAB_INDEX);

        }

        /**
         * Change between tabs, displaying the fragment of the selected tab.
         * @param tabIndex
         */
        protected void changeTabFragment(int tabIndex) {
                changeTabFragment(tabIndex, false);
        }

        /**
         * forceDisplay matters only for the Directory tab, where it becomes turboBack's
         * addToStack; other tabs and unknown indexes ignore it.
         */
        protected void changeTabFragment(int tabIndex, boolean forceDisplay) {
                switch (tabIndex) {
                case NavigationConstants.DIRECTORY_TAB_INDEX:
                        displayDirectoryTab(tabIndex, forceDisplay);
                        break;
                case NavigationConstants.ALARM_TAB_INDEX:
                        displayAlarmTab(tabIndex);
                        break;
                case NavigationConstants.TEXT_TAB_INDEX:
                        displayTextTab(tabIndex);
                        break;
                case NavigationConstants.MENU_TAB_INDEX:
                        displayMenuTab(tabIndex);
                        break;
                default:
                        break;
                }

        }

        @Override
        public void onResume() {
                super.onResume();
                // A String extra names a tab to open. In group message mode any value but
                // TEXT_LIST_TRIGGER asks for confirmation first and the extra is removed so the
                // next resume doesn't ask again; a confirmed choice returns through
                // onDialogPositiveAction.
                if (getExtraSerializableData() instanceof String) {
                        String intentExtra = getExtraStringData();
                        if (!StringUtil.isNullOrEmpty(intentExtra)) {
                                // If we were in group message mode (and not on text list) we need to ask if they are trying to change tabs
                                if (groupMessageAction.isGroupMessageMode() && !intentExtra.equals("TEXT_LIST_TRIGGER")) {
                                        showContinueGroupMessageDialog(intentExtra, this);
                                        getIntent().removeExtra("com.sytetix.android.ui.SytetixIntentExtra");

                                } else {
                                        // Otherwise go directly to that selection
                                        handleIntentExtra(intentExtra);
                                }
                        }
                }
                // Analytics resume after suppression from onPause or from a handled notification.
                analyticsDirectoryNotVisible = false;
                updateChatBadgeCount();
                updateAlarmBadgeCount();
                // Inter-app actions wait while a pin lock or the active events screen is up.
                if (!isShowingPinLock && !displayingActiveEventsScreen()) {
                        handleInterAppAction();
                }

                // By Java precedence this is !enabled || (pinSet && !showLock), so another attempt
                // runs when no pin lock is pending; handleInterApp skips a repeat of the same chat
                // or profile ActionInfo object.
                if (!isPinLockScreenEnabled() || getSytetixApp().isPinSet() && !getSytetixApp().shouldShowPinLockScreen()) {
                        handleInterAppAction();
                }

                // Requires mCurrentFragment, which initTabMenuBar sets by pushing a fragment.
                setupBottomBar(mCurrentFragment.hasSearch());

                // A conversation from a notification whose info reached storage while paused opens
                // now; handleVapMessage covers the info arriving while resumed.
                if (mConversationIdFromNotification != null && !mConversationIdFromNotification.equals("0")
                                && getSytetixApp().getChatStorage().getConversationInfo(mConversationIdFromNotification) != null) {
                        startChat(mConversationIdFromNotification);
                }
                // Both listeners are registered here and removed in onPause.
                IntercomManager.addUnreadConversationCountListener(this);
                getSytetixApp().getAlarmStorage().addListener(this);
                if (getSytetixApp().useAlertBanner()) {
                        // With the alert banner, an alarm notification's extras are removed so a
                        // later resume doesn't repeat this, the banner is dismissed, and the
                        // Alarms tab opens.
                        if (getNotificationType() == SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) {
                                getIntent().removeExtra("notification_type");
                                getIntent().removeExtra("notification_data");
                                getSytetixApp().getActiveEventsNotificationManager().dismiss(this);
                                showAlarmsHistoryTab();
                        }
                }
                // Posted to the main looper, so the settings check runs after onResume has
                // returned.
                final Handler handler = new Handler(getMainLooper());
                handler.post(() -> {
                        getSytetixApp().getActiveEventsNotificationManager().checkOSNotificationSettings(AbstractNavigationActivity.this);
                });
        }

        protected void handleIntentExtra(String intentExtra) {
                // Any other value is ignored, and the extra is removed in every case so the same
                // value isn't handled again.
                if (intentExtra.equals("ALARM_LIST_TRIGGER")) {
                        showAlarmsHistoryTab();
                } else if (intentExtra.equals("TEXT_LIST_TRIGGER")
                                || intentExtra.equals("TEXT_LIST_TRIGGER_FROM_NOTIFICATION")) {
                        showConversationListTab();
                }
                getIntent().removeExtra("com.sytetix.android.ui.SytetixIntentExtra");
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == MY_PROFILE_LOGOUT_REQ_CODE) {
                        if (resultCode == MyProfileActivity.RESULT_USER_LOG_OUT) {
                                log.info("User logged out from My Profile");
                                AnalyticsUtil.trackEvent("User Logged Out");
                                performLogout("User Logged Out");
                        }
                } else if (requestCode == ACTION_TAKEN_REQ_CODE) {
                        if (resultCode == Activity.RESULT_OK) {
                                handleGroupMessageMode(false);
                                handleSearchMode(false);
                                // Leave the group drill-down selector once the action is taken
                                if (mStacks.get(mCurrentTab).peek() instanceof GroupDrillDownSelectorFragment) {
                                        popFragment(false);
                                }
                        }
                } else if (requestCode == PermissionRequestManager.IGNORE_BATTERY_PERMISSIONS_REQUEST_CODE) {
                        PermissionRequestManager.onIgnoreBatteryPermissionResult(resultCode);
                } else {
                        // Other request codes go to the top fragment of the current tab, and are
                        // dropped when that stack is empty.
                        if (!isStackEmpty(mCurrentTab)) {
                                mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
                        }
                }
        }

        private void initTabMenuBar() {
                mRealTabContent = (FrameLayout) findViewById(R.id.realtabcontent);
                mTabHost = (TabHost) findViewById(android.R.id.tabhost);
                // setup is needed before tabs can be added outside a TabActivity, and clearAllTabs
                // keeps the rebuild from onNewIntent from duplicating tabs.
                mTabHost.setup();
                mTabHost.clearAllTabs();
                addInitialTabs();

                // Each tab indicator gets a GestureDetector in place of a click listener;
                // MyGestureDetector's onDown switches tabs on the first touch.
                for (tabIndexGesture = 0; tabIndexGesture < mTabHost.getTabWidget().getTabCount(); tabIndexGesture++) {
                        View v = mTabHost.getTabWidget().getChildAt(tabIndexGesture);
                        v.setOnTouchListener(new View.OnTouchListener() {
                                GestureDetector gs = new GestureDetector(AbstractNavigationActivity.this,
                                                new MyGestureDetector(tabIndexGesture));

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                        return gs.onTouchEvent(event);
                                }

                        });
                        // Clicks are cleared so tab switching goes only through the gesture
                        // listener.
                        v.setOnClickListener(null);

                }

                // With no history for the saved tab the home fragment is pushed; otherwise the top
                // fragment is popped and pushed back with its payload, so it is shown again and
                // still ends the stack, and the tab host selection is restored from the saved
                // previous index.
                if (isStackEmpty(mCurrentTab)) {
                        pushHomeFragment();
                } else {
                        this.getSytetixApp().recreateNavigationHistory();
                        AbstractNavigationFragment tabfragment = mStacks.get(mCurrentTab).pop();
                        pushFragment(mCurrentTab, tabfragment, AnimationDirection.RIGHT_TO_LEFT, true, tabfragment.getPayload());
                        setCurrentTab(mPreviousTabIndex);
                }
                groupMessagingBottomBar = (RelativeLayout) findViewById(R.id.group_messaging_nav_layout);
                RelativeLayout groupMessagingDirectory = (RelativeLayout) findViewById(R.id.group_messaging_directory);
                // The group bar's directory button selects the Directory tab with forceDisplay
                // true, which matters only when the tab left was another tab; from the Directory
                // tab itself the stack is reset to a new MainDirectoryFragment.
                groupMessagingDirectory.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                                setCurrentTab(NavigationConstants.DIRECTORY_TAB_INDEX, false);
                                changeTabFragment(NavigationConstants.DIRECTORY_TAB_INDEX, true);
                        }
                });
                Button compose = (Button) findViewById(R.id.compose_message_button);
                compose.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // An unavailable user is asked to become available first, and
                                // compose continues only if they do.
                                if (getSytetixApp().getPresenceManager().isUserUnavailable()) {
                                        displayUnavailablePrompt(new UnavailablePromptActionListener() {
                                                @Override
                                                public void loggedInUserMadeAvailable() {
                                                        log.info("User made available, let them continue with group message");
                                                        handleComposeMessageButtonClick();
                                                }

                                                @Override
                                                public void unavailablePromptDialogCanceled() {
                                                        log.info("User chose not to go available, do nothing");
                                                }
                                        });
                                }
                                else {
                                        handleComposeMessageButtonClick();
                                }
                        }

                });
        }

        private void handleComposeMessageButtonClick(){
                // Focus is cleared before the recipient-limit check and the options dialog.
                if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                }
                // If it should show an error, don't show the dialog.
                boolean showErrorDialog = groupMessageAction.checkIfShouldShowMaxRecipientsError(AbstractNavigationActivity.this,
                        AbstractNavigationActivity.this);
                if (!showErrorDialog) {
                        showAdvancedMessageDialog();
                }
        }

        @Override
        public void setFragmentForDeliverVap(AbstractNavigationFragment fragmentForDeliverVap) {
                this.fragmentForDeliverVap = fragmentForDeliverVap;
        }

        /**
         * Make the bottom buttons of the tabs visible and gone
         * 
         * @param visible
         *                boolean that shows if we should make the tabs gone
         */
        @Override
        public void showTabs(boolean visible) {
                // Visible tabs reserve a bottom margin for the tab bar; hidden tabs take the
                // margin from getHideTabNavigationMargin.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mRealTabContent.getLayoutParams();

                if (visible) {
                        params.bottomMargin = getResources().getDimensionPixelSize(
                                        R.dimen.navigation_tab_bottom_margin_visible);
                        mRealTabContent.setLayoutParams(params);
                        mTabHost.getTabWidget().setVisibility(View.VISIBLE);

                } else {
                        params.bottomMargin = getHideTabNavigationMargin();
                        mRealTabContent.setLayoutParams(params);
                        mTabHost.getTabWidget().setVisibility(View.GONE);

                }

        }

        private int getHideTabNavigationMargin() {
                boolean hasSearch = mCurrentFragment.hasSearch();
                // A searching fragment in group message mode keeps the visible-tab margin; in that
                // state setupBottomBar hides the tab widget but shows the group messaging bar.
                if (hasSearch && groupMessageAction.isGroupMessageMode()) {
                        return getResources().getDimensionPixelSize(R.dimen.navigation_tab_bottom_margin_visible);
                } else {
                        return getResources().getDimensionPixelSize(R.dimen.navigation_tab_bottom_margin_gone);
                }
        }

        @Override
        public void handleGroupMessageMode(boolean groupMessageMode) {
                log.info("handleGroupMessageMode " + groupMessageMode);
                turnOnGroupMessageMode(groupMessageMode);

        }

        private void turnOnGroupMessageMode(boolean turnOn) {

                // The flag is stored before the action bar and bottom bar are rebuilt, since both
                // read it.
                groupMessageAction.setGroupMessageMode(turnOn);
                boolean isSearching = mCurrentFragment.hasSearch();
                super.setupActionBar(isSearching);
                setupBottomBar(isSearching);
        }

        @Override
        public void handleSearchMode(boolean searching) {
                log.info("handleSearchMode " + searching);
                // Search mode reaches the base class first, then both bars are rebuilt with the
                // same flag.
                super.handleSearchMode(searching);
                super.setupActionBar(searching);
                setupBottomBar(searching);
        }

        public void setupBottomBar(boolean isSearching) {
                // Tabs are hidden whenever searching. In group message mode the menu, alarm and
                // text indicators are gone and the group messaging bar appears; outside it, the
                // reverse.
                showTabs(!isSearching);
                boolean groupMessageMode = groupMessageAction.isGroupMessageMode();

                findViewById(R.id.tab_menu).setVisibility(groupMessageMode ? View.GONE : View.VISIBLE);
                findViewById(R.id.tab_alarm).setVisibility(groupMessageMode ? View.GONE : View.VISIBLE);
                findViewById(R.id.tab_text).setVisibility(groupMessageMode ? View.GONE : View.VISIBLE);
                groupMessagingBottomBar.setVisibility(groupMessageMode ? View.VISIBLE : View.GONE);

                // While the group action waits for updates the bar is disabled and not clickable.
                boolean waitingForChanges = groupMessageAction.waitingForUpdates();
                groupMessagingBottomBar.setEnabled(!waitingForChanges);
                groupMessagingBottomBar.setClickable(!waitingForChanges);
                // INVISIBLE rather than GONE keeps the directory button's space while searching.
                groupMessagingBottomBar.findViewById(R.id.group_messaging_directory).setVisibility(
                                isSearching ? View.INVISIBLE : View.VISIBLE);

        }

        @Override
        public void composeGroupMessage() {
                // If it should show an error, don't compose.
                boolean showErrorDialog = groupMessageAction.checkIfShouldShowMaxRecipientsError(AbstractNavigationActivity.this,
                                AbstractNavigationActivity.this);
                // The options dialog opens only in broadcast mode with no recipient-limit error;
                // otherwise an empty selection gives a toast and any selection starts the compose
                // screen directly.
                if (!showErrorDialog && groupMessageAction.isBroadcast()) {
                        showAdvancedMessageDialog();
                } else {
                        if (groupMessageAction.getSelectedUserCount() == 0) {
                                super.toastShort(getString(R.string.make_at_least_one_selection));
                        } else {
                                startNewMessageActivity();
                        }
                }
        }

        @Override
        public void removeUsersFromGroupMessage(List<DirectoryNode> users) {
                groupMessageAction.removeUsers(users);
        }

        @Override
        public void addUsersToGroupMessage(List<DirectoryNode> users) {
                groupMessageAction.addUsers(users);
                // Each addition is re-checked against the recipient limit, which may show its
                // error.
                groupMessageAction.checkIfShouldShowMaxRecipientsError(AbstractNavigationActivity.this, AbstractNavigationActivity.this);

        }

        @Override
        public void addUserToGroupMessage(DirectoryNode user) {
                groupMessageAction.addUser(user);
                groupMessageAction.checkIfShouldShowMaxRecipientsError(AbstractNavigationActivity.this, AbstractNavigationActivity.this);
        }

        @Override
        public void removeUserFromGroupMessage(DirectoryNode user) {
                log.info("Remove user from group message = " + user.getDisplayName());
                groupMessageAction.removeUser(user);
        }

        private void startNewMessageActivity() {
                // Compose from the current selection; subject and initial text come from the shown
                // directory fragment when it supplies them.
                String defaultSubject = getGroupMessageSubject();
                String initialText = getInitialText(groupMessageAction.getSelectedUsers());
                startNewMessageActivity(defaultSubject, initialText, (GroupInfo) null, null);
        }

        public void startNewMessageActivity(String subject, String initialText, Set<String> users, Boolean oneShot) {
                Bundle b = new Bundle();
                addUsersToBundle(b, users);
                // addUsersToBundle first stores the group action's broadcast flag, and more than
                // 30 users overrides it to true; e.g. 31 ids set broadcast, while 30 keep the
                // stored flag.
                if (users.size() > 30) {
                        b.putBoolean("broadcast", true);
                }
                startNewMessageActivity(subject, initialText, oneShot, b);
        }
        
        @Override
        public void startNewMessageActivity(String subject, String initialText, GroupInfo group, Boolean oneShot) {

                Bundle b = new Bundle();
                // Without a group the selected users are sent with the broadcast flag; a group is
                // sent whole under "group" with no user list or broadcast flag.
                if (group == null) {
                        addUsersToBundle(b, groupMessageAction.getSelectedUsers());
                } else {
                        b.putSerializable("group", group);
                }
                startNewMessageActivity(subject, initialText, oneShot, b);
        }

        private void startNewMessageActivity(String subject, String initialText, Boolean oneShot, Bundle args) {
                args.putString("SUBJECT_ARG_KEY", subject);
                args.putString("INITIAL_TEXT_ARG_KEY", initialText);
                // oneShot is put only when given, so null leaves the key absent.
                if (oneShot != null) {
                        args.putBoolean("oneShot", oneShot);
                }
                startNewMessageActivity(args);
        }

        private void startNewMessageActivity(Bundle b) {
                // The bundle carries ACTION_TAKEN_REQ_CODE under the start-for-result key, the
                // code onActivityResult handles for taken actions.
                b.putInt("com.sytetix.android.ui.StartActivityForResultRequestCode", ACTION_TAKEN_REQ_CODE);
                startNextActivity(GROUP_MESSAGE_COMPOSE_TRIGGER, b);
        }

        private void addUsersToBundle(Bundle b, Set<String> users) {
                b.putBoolean("broadcast", groupMessageAction.isBroadcast());
                // The set is copied into an ArrayList for the bundle, in the set's iteration
                // order.
                ArrayList<String> list = new ArrayList<String>(users);
                b.putSerializable("users", list);

                String userIds = "";
                // The log line joins ids with a trailing bar; e.g. a and b give "a|b|".
                for (String id : list) {
                        userIds = userIds + id + "|";
                }
                log.info("Selected users = " + userIds);
        }

        @Override
        protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
                log.info("getting next activity, with trigger: " + trigger);
                // Checks run in order; CHAT_PREVIEW_ROW_CLICKED_TRIGGER and CHAT_TRIGGER both give
                // ChatActivity, NEW_CHAT_MESSAGE_CLICKED_TRIGGER and GROUP_MESSAGE_COMPOSE_TRIGGER
                // both give NewMessageActivity, and unmapped triggers such as DIALER_TRIGGER
                // return null.
                if (trigger.equals(SETTINGS_TRIGGER)) {
                        return SettingsActivity.class;
                } else if (trigger.equals(CHAT_PREVIEW_ROW_CLICKED_TRIGGER)) {
                        return ChatActivity.class;
                } else if (trigger.equals(NEW_CHAT_MESSAGE_CLICKED_TRIGGER)) {
                        return NewMessageActivity.class;
                } else if (trigger.equals(FEEDBACK_TRIGGER)) {
                        return FeedbackActivity.class;
                } else if (trigger.equals(OPEN_SOURCE_TRIGGER)) {
                        return OpenSourceNotificationActivity.class;
                } else if (trigger.equals(QUICK_MESSAGES_TRIGGER)) {
                        return QuickMessageActivity.class;
                } else if (trigger.equals(CONTACT_ROW_CLICKED_TRIGGER)) {
                        return ContactProfileActivity.class;
                } else if (trigger.equals(EVENT_HISTORY_EVENT_SELECTED)) {
                        return EventDetailActivity.class;
                } else if (trigger.equals(GROUP_MESSAGE_COMPOSE_TRIGGER)) {
                        return NewMessageActivity.class;
                } else if (trigger.equals(CHAT_TRIGGER)) {
                        return ChatActivity.class;
                } else if (trigger.equals(CONTACT_NEW_TRIGGER)) {
                        return EditContactProfileActivity.class;
                } else {
                        return null;
                }
        }

        @Override
        public void handleVapMessage(int what, Object obj) {
                // The base class handles the message before this activity does.
                super.handleVapMessage(what, obj);
                switch (what) {
                case SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE:
                        ConversationInfoResponse infoResponse = (ConversationInfoResponse) obj;
                        String convoId = infoResponse.getConversationId();
                        // Only the reply for the conversation a notification asked about opens a
                        // chat, but any reply dismisses the progress shown by handleNotification.
                        if (mConversationIdFromNotification.equals(convoId)) {
                                startChat(infoResponse.getConversationId());
                        }
                        dismissProgress();
                        break;
                case SytetixIpcAlarmMessageType.ALARM_HISTORY:
                        // New alarm history refreshes the badge and the unread alarm state without
                        // a banner.
                        updateAlarmBadgeCount();
                        notifyUserOfUnreadAlarms(false);
                        break;
                case SytetixIpcControlMessageType.CHAT_UNREAD_COUNT_UPDATE_MSG_TYPE:
                        updateChatBadgeCount();

                }
                // The registered fragment sees every message after the activity's own handling.
                if (fragmentForDeliverVap != null) {
                        fragmentForDeliverVap.handleVapMessage(what, obj);
                }

        }

        private void startChat(String conversationId) {
                SytetixNotification.startChatActivity(AbstractNavigationActivity.this, conversationId, true);
                AnimationHelper.animateEnterActivity(this);
                // Reset so onResume and later conversation info replies don't open the chat again.
                mConversationIdFromNotification = "0";
        }

        // Updates the alarms badge when an alarm changes.
        @Override
        public void alarmUpdated(Alarm alarm) {
                updateAlarmBadgeCount();
        }

        private void updateChatBadgeCount() {
                // The badge view is looked up inside the tab indicator with that id; a missing
                // badge or chat storage skips the update.
                TextView messagesBadge = (TextView) findViewById(R.id.tab_text).findViewById(R.id.tv_total_unread_count);
                if (super.getSytetixApp().getChatStorage() != null && messagesBadge != null) {
                        int unreadCount = super.getSytetixApp().getChatStorage().getUnreadChatCount();
                        setBadgeString(messagesBadge, unreadCount);
                }
        }

        private void updateAlarmBadgeCount() {
                TextView messagesBadge = (TextView) findViewById(R.id.tab_alarm).findViewById(R.id.tv_total_unread_count);
                AlarmStorage alarmStorage = getSytetixApp().getAlarmStorage();
                if (alarmStorage != null && messagesBadge != null) {
                        // The alarm badge counts active alarms, not unread ones.
                        int unreadCount = alarmStorage.getActiveAlarmCount();
                        setBadgeString(messagesBadge, unreadCount);
                }
        }

        private void updateMenuBadgeCount() {
                TextView messagesBadge = (TextView) findViewById(R.id.tab_menu).findViewById(R.id.tv_total_unread_count);
                if (messagesBadge != null) {
                        // The menu badge shows the unread conversation count kept by
                        // IntercomManager.
                        int unreadCount = IntercomManager.getUnreadConversationCount();
                        setBadgeString(messagesBadge, unreadCount);
                }
        }

        protected void setBadgeString(final TextView messagesBadge, final int count) {
                // Run through runOnUiThread, which runs at once on the UI thread and posts
                // otherwise, so the view is only touched there. A zero count hides the badge but
                // keeps its space.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                messagesBadge.setText(ChatUiUtil.getBadgeString(getResources(), count));
                                if (count == 0) {
                                        messagesBadge.setVisibility(View.INVISIBLE);
                                } else {
                                        messagesBadge.setVisibility(View.VISIBLE);
                                }
                        }
                });
        }

        @Override
        public void addRoleToGroupMessage(DirectoryObjectId roleId) {
                groupMessageAction.addRole(roleId);
        }

        @Override
        public void removeRoleFromGroupMessage(DirectoryObjectId roleId) {
                groupMessageAction.removeRole(roleId);

        }

        @Override
        public void addRoomToGroupMessage(DirectoryObjectId roomId) {
                groupMessageAction.addRoom(roomId);
        }

        @Override
        public void removeRoomFromGroupMessage(DirectoryObjectId roomId) {
                groupMessageAction.removeRoom(roomId);

        }

        protected void handleInterAppAction() {

                // A pending inter-app action turns off directory analytics, and settings from
                // getCurrentActionSettings win over the action's own. In group message mode an
                // action without forceAction is cleared and held by the confirmation dialog, whose
                // positive choice calls handleInterApp with it.
                ActionInfo info = getInterAppActionInfo();
                if (info != null) {
                        analyticsDirectoryNotVisible = true;
                        ActionSettings actionSettings = getCurrentActionSettings();
                        if (null == actionSettings) {
                                actionSettings = info.getSettings();
                        }
                        // If we're in group message mode and the action isn't forced, show dialog
                        if (groupMessageAction.isGroupMessageMode() && (actionSettings == null
                                        || (actionSettings != null && !actionSettings.isForceAction()))) {
                                clearInterAppActionInfo();
                                showContinueGroupMessageDialog(info, this);
                        } else {
                                // Otherwise go directly to that selection
                                handleInterApp(info);
                        }
                }

        }

        protected void handleInterApp(ActionInfo info) {
                if (info.getAction() == Action.BRANCH_CODE_CONFIG) {
                        // Branch code config actions are not handled here
                        return;
                }
                // Each action gets a fresh strategy, stored in actionStrategy and then executed;
                // the strategy reports back through the listener methods below. An action with no
                // case does nothing.
                switch (info.getAction()) {
                case AUTOCONFIG:
                        actionStrategy = new AutoconfigActionStrategy(getSytetixApp());
                        break;
                case CHAT:
                        // Identity comparison with the strategy's last executed ActionInfo skips a
                        // second run of the same chat action object.
                        if (actionStrategy instanceof ChatActionStrategy && actionStrategy.getLastExecutedAction() == info) {
                                log.info("Identical chat action being handled. Skipping interapp");
                                return;
                        }
                        actionStrategy = new ChatActionStrategy(this, getSytetixApp().getLoggedInUser().getUsername(),
                                        getSytetixApp().getLoggedInUser().getDomain());
                        break;
                case CONTACTS:
                        actionStrategy = new ContactsActionStrategy(this);
                        break;
                case HOME:
                        actionStrategy = new HomeActionStrategy(this);
                        break;
                case LOGIN:
                        actionStrategy = new LoginActionStrategy(this);
                        break;
                case LOGOUT:
                        actionStrategy = new LogoutActionStrategy(this);
                        break;
                case PROFILE:
                        // Like a chat, a profile waits for the directory before the action is cleared.
                        if (actionStrategy instanceof ProfileActionStrategy && actionStrategy.getLastExecutedAction() == info) {
                                log.info("Identical profile action being handled. Skipping interapp");
                                return;
                        }
                        actionStrategy = new ProfileActionStrategy(this, getSytetixApp().getLoggedInUser().getUsername(),
                                        getSytetixApp().getLoggedInUser().getDomain());
                        break;
                case SEARCH:
                        actionStrategy = new SearchActionStrategy(this);
                        break;
                default:
                        return;
                }

                actionStrategy.executeAction(info);

        }

        @Override
        public void onChatStrategyAction(ChatActionInfo info, List<DirectoryNode> recipients) {
                // The Chats tab is selected first so the chat or compose screen opens over it. One
                // recipient opens a chat; more go to group compose with ids in recipient order and
                // duplicates dropped by the LinkedHashSet, and an empty subject falls back to the
                // default. An empty list takes the group path with no ids.
                showConversationListTab();
                if (recipients.size() == 1) {
                        openChatScreen(recipients.get(0));
                } else {
                        Set<String> userIds = new LinkedHashSet<String>();
                        for (DirectoryNode child : recipients) {
                                userIds.add(child.getObjId().getId());
                        }

                        String subject = info.getSubject();

                        startNewMessageActivity((StringUtil.isNullOrEmpty(subject) ? getGroupMessageSubject(true) : subject),
                                        info.getText(), userIds, null);
                }
                clearInterAppActionInfo();
        }

        @Override
        public void onLoginStrategyAction(LoginActionInfo info) {
                log.warning("onLoginStrategyAction called in navigation activity not in login. ");
                // The action stays pending while the set-pin screen should show.
                if (!getSytetixApp().shouldShowSetPinScreen()) {
                        clearInterAppActionInfo();
                }
        }

        @Override
        public void onLogoutStrategyAction(LogoutActionInfo info) {
                // Only non-forced logouts are passed to the logout dialog helper.
                if (!info.isForced()) {
                        logoutDialogHelper.handleLogoutAction(info);
                }
        }

        @Override
        public void onContactsStrategyAction(ContactsActionInfo info) {
                if (mCurrentTab != "Menu") {
                        showMenuTab();
                }
                Stack<AbstractNavigationFragment> stack = mStacks.get("Menu");
                // The Menu stack must be non-empty here, which displayMenuTab ensures when it
                // runs.
                AbstractNavigationFragment currentMenuFragment = stack.get(stack.size() - 1);
                currentMenuFragment.handleInterAppAction(info);
                clearInterAppActionInfo();
        }

        @Override
        public void onHomeStrategyAction(HomeActionInfo info) {
                log.info("Home screen requested through inter-app action");
                pushHomeFragment();
                clearInterAppActionInfo();
        }

        @Override
        public void onProfileStrategyAction(DirectoryNode user) {
                // The logged-in user's own id opens My Profile; any other user opens their profile
                // screen.
                if (user.getObjId().equals(getDir().getLoggedInUserId())) {
                        showMyProfileScreen();
                } else {
                        showOtherUserProfile(user);
                }
                clearInterAppActionInfo();
        }

        @Override
        public void onSearchStrategyAction(SearchActionInfo info) {
                // Switch to Directory, then hand the action over in a posted task, after the
                // current main-thread work, to the fragment on top of the Directory stack.
                if (mCurrentTab != "Directory") {
                        setCurrentTab(NavigationConstants.DIRECTORY_TAB_INDEX);
                        changeTabFragment(NavigationConstants.DIRECTORY_TAB_INDEX);
                }
                Handler handler = new Handler();
                handler.post(() -> {
                        Stack<AbstractNavigationFragment> stack = mStacks.get("Directory");
                        AbstractNavigationFragment currentDirFragment = stack.get(stack.size() - 1);
                        currentDirFragment.handleInterAppAction(info);
                        clearInterAppActionInfo();
                });
        }

        @Override
        public void onActionStrategyError(Uri data) {
                // On a strategy error the action's URI is opened instead, and the pending action
                // is cleared.
                openUri(data);
                clearInterAppActionInfo();

        }

        @Override
        public void onActionStrategySettings(ActionSettings settings) {
        }

        @Override
        public void onNewIntent(Intent intent) {
                super.onNewIntent(intent);

                // A landing-spot intent rebuilds the tabs from the application's saved state as
                // onCreate does, but shows the alarm alert and raises the pin lock when one can be
                // shown.
                boolean fromLanding = intent.getBooleanExtra("com.sytetix.android.ui.SytetixLandingSpotExtra", false);
                if (fromLanding) {
                        mStacks = getSytetixApp().getStacks();
                        mCurrentTab = getSytetixApp().getCurrentTab();
                        mPreviousTabIndex = getSytetixApp().getPreviousTabIndex();
                        initTabMenuBar();
                        mTabHost.getTabWidget().setStripEnabled(false);
                        getSytetixApp().setInSelfSelectionProcess(false);
                        notifyUserOfUnreadAlarms(true);
                        if (canDisplayPinLock()) {
                                getSytetixApp().setShowPinLockScreen(true);
                                displayPinLockIfAvailable();
                        }
                }
                // Stored as the current intent before the notification extras are handled.
                setIntent(intent);
                analyticsDirectoryNotVisible = handleNotificationExtra();
                if (!isPinLockScreenEnabled() || getSytetixApp().isPinSet() && !getSytetixApp().shouldShowPinLockScreen()) {
                        handleInterAppAction();
                }
        }
        /*
         * Checks for notification extras and returns true if a notification was handled
         */
        protected boolean handleNotificationExtra() {

                int type = getNotificationType();
                boolean needTabs = false;
                // Type 0 means no notification. In group message mode a non-alarm notification
                // waits for the confirmation dialog and returns false, while alarms go through at
                // once. The notification data is cleared in every non-zero case.
                if (type == 0) {
                        return false;
                }
                if (groupMessageAction.isGroupMessageMode()) {
                        if (type != SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) {
                                showContinueGroupMessageDialog(type, this);
                        } else {
                                needTabs = handleNotification(type);
                        }
                } else {
                        needTabs = handleNotification(type);
                }
                clearNotificationData();
                return needTabs;
        }

        protected boolean handleNotification(int type) {
                if (type == SytetixNotification.SYTETIX_CHAT_MESSAGE_NOTIFICATION_ID) {
                        String dataString = getNotificationData();
                        if (!StringUtil.isNullOrEmpty(dataString)) {
                                // An unknown conversation is remembered and requested, with
                                // progress shown; the reply in handleVapMessage, or a later
                                // onResume, opens the chat.
                                if (getSytetixApp().getChatStorage().getConversationInfo(dataString) == null) {
                                        mConversationIdFromNotification = dataString;
                                        getSytetixApp().getServiceProxy().requestConversationInfo(dataString);
                                        showProgress(5000);
                                } else {
                                        startChat(dataString);
                                }
                        } else {
                                // A notification without a conversation id opens the chats list
                                // instead.
                                showConversationListTab();
                        }
                        // With the active event screen, unanswered active events are shown after
                        // the chat handling.
                        if (getSytetixApp().useActiveEventScreen()) {
                                if (SytetixNotification.getUnrespondedActiveEventsCount() > 0) {
                                        displayActiveEvents();
                                }
                        }
                        return true;
                } else if (type == SytetixNotification.SYTETIX_ALARM_NOTIFICATION_ID) {
                        if (getSytetixApp().useActiveEventScreen()) {
                                // More than one unanswered active event shows the list; one or
                                // none opens the detail of the notified alarm.
                                if (SytetixNotification.getUnrespondedActiveEventsCount() > 1) {
                                        displayActiveEvents();
                                } else {
                                        String alarmId = getNotificationData();
                                        startNextActivity(EVENT_HISTORY_EVENT_SELECTED, AlarmStorage.getInstance().getAlarm(alarmId));
                                }
                        } else {
                                // Without the active event screen, the notification manager is
                                // told of the interaction and the Alarms tab opens.
                                String alarmId = getNotificationData();
                                getSytetixApp().getActiveEventsNotificationManager().onUserInteraction(this, alarmId);
                                showAlarmsHistoryTab();

                        }
                        return true;
                }
                return false;
        }

        @Override
        public boolean canDisplayActiveEventsOnResume() {
                // Active events wait while an inter-app action is pending.
                return getInterAppActionInfo() == null;
        }

        protected void showConversationListTab() {
                setCurrentTab(NavigationConstants.TEXT_TAB_INDEX);
                changeTabFragment(NavigationConstants.TEXT_TAB_INDEX);

        }

        protected void showAlarmsHistoryTab() {
                setCurrentTab(NavigationConstants.ALARM_TAB_INDEX);
                changeTabFragment(NavigationConstants.ALARM_TAB_INDEX);

        }

        protected void showMenuTab() {
                setCurrentTab(NavigationConstants.MENU_TAB_INDEX);
                changeTabFragment(NavigationConstants.MENU_TAB_INDEX);

        }

        public boolean isStackEmpty(String tabName) {
                // An empty map, a tab name with no entry, and an empty stack all count as empty.
                return mStacks.isEmpty() || mStacks.get(tabName) == null || mStacks.get(tabName).isEmpty();
        }

        @Override
        public void onFinishedAdvancedMessageDialog(String subject, boolean broadcast) {
                // An empty subject falls back to the default subject; the group action's broadcast
                // flag is stored as the negation of the dialog's value before composing.
                String subjectToUse = (StringUtil.isNullOrEmpty(subject) ? getGroupMessageSubject(true) : subject);

                groupMessageAction.setBroadcast(!broadcast);
                startNewMessageActivity(subjectToUse, getInitialText(groupMessageAction.getSelectedUsers()),
                                (GroupInfo) null, null);
        }

        @Override
        public int getStackSize(String tabName) {
                // The tab's stack must exist.
                return mStacks.get(tabName).size();
        }

        protected boolean isFragmentFromTabs(int tabIndex) {
                // True for the listed non-directory tab indexes, including VOICE_TAB_INDEX;
                // displayDirectoryTab uses it to tell a switch from another tab.
                return tabIndex == NavigationConstants.MENU_TAB_INDEX || tabIndex == NavigationConstants.TEXT_TAB_INDEX || tabIndex == NavigationConstants.ALARM_TAB_INDEX || tabIndex == NavigationConstants.VOICE_TAB_INDEX;
        }

        protected boolean checkIsMenuTabAndGroupMessagingVisible(int currentTab) {
                // Don't let them switch to the menu tab when the group messaging controls are up
                return currentTab == NavigationConstants.MENU_TAB_INDEX && groupMessagingBottomBar.getVisibility() == View.VISIBLE;
        }

        /**
         * Display dialog where user can edit the message subject,
         * and specify which users will be able to see their response (broadcast, one-shot, whitelist)
         */
        private void showAdvancedMessageDialog() {
                // Small groups start without broadcast
                if (groupMessageAction.getSelectedUserCount() <= 30) {
                        groupMessageAction.setBroadcast(false);
                }

                // The dialog receives the subject, the broadcast flag and its negation; e.g. 31
                // users with broadcast on pass true and false.
                FragmentManager fragman = getFragmentManager();
                AdvancedMessageOptionsDialog.newInstance(getGroupMessageSubject(), groupMessageAction.isBroadcast(),
                                !groupMessageAction.isBroadcast()).show(fragman, "fragment_advanced_message_options");
        }

        protected String getGroupMessageSubject(boolean returnDefaultSubject) {
                // The shown directory fragment's subject is used unless the default is requested
                // or that subject is empty.
                if (!returnDefaultSubject && mCurrentFragment instanceof DirectoryFragment) {
                        String subject = ((DirectoryFragment) mCurrentFragment).getGroupMessageSubject();
                        if (!StringUtil.isNullOrEmpty(subject)) {
                                return subject;
                        }
                }
                return ChatUiUtil.computeAdvancedGroupMessagingSubject();
        }

        /**
         * Get initial text for a chat with the given recipients
         * 
         * @param recipients
         * @return the initial text, or null if the current fragment is not a directory fragment
         */
        protected String getInitialText(Set<String> recipients) {
                // Null unless the shown fragment is a directory fragment, which then computes the
                // text for these recipients.
                String initialText = null;
                if (mCurrentFragment instanceof DirectoryFragment) {
                        initialText = ((DirectoryFragment) mCurrentFragment).getInitialText(recipients);
                }
                return initialText;
        }

        protected String getGroupMessageSubject() {
                return getGroupMessageSubject(false);
        }

        abstract protected void addInitialTabs();

        /**
         * Returns no settings here, so handleInterAppAction uses the action's own; a subclass can
         * return settings that take precedence.
         */
        public ActionSettings getCurrentActionSettings() {
                return null;
        }

        @Override
        public boolean transferCallToUser(DirectoryNode user) {
                // Call transfer is not handled here; both transfer methods return false.
                return false;

        }

        @Override
        public boolean transferCallToRole(DirectoryNode role) {
                return false;
        }

        @Override
        public void onCountUpdate(int countUnreadConversations) {
                // The count argument is not used; the menu badge re-reads the count itself.
                updateMenuBadgeCount();
        }

        /**
         * Method to help the mobile traverse navigation stack
         * 
         * @return true if the current tab's stack does not contain exactly one fragment
         */
        @Override
        public boolean isParentTabEmpty() {
                // E.g. a stack of 3 gives true and a root-only stack gives false; an empty stack
                // also gives true.
                return mStacks.get(mCurrentTab).size() != 1;
        }

        @Override
        public void sessionReestablished() {
                // Captured before super so the check uses the value on entry. The fragment is told
                // only if a disconnection dialog was up and no pin lock screen is starting.
                boolean hadDisconnectedDialog = disconnectedDialog != null;
                super.sessionReestablished();
                EnumSet<AbstractSytetixActivity.PinAction> pinAction = getPinAction();
                if (hadDisconnectedDialog && !pinAction.contains(AbstractSytetixActivity.PinAction.START_PIN_LOCK_SCREEN)) {
                        mCurrentFragment.sessionReestablished();
                }
        }

        @Override
        public void error(String errorMsg) {
                // The shown fragment gets the first chance to handle the error.
                if (!mCurrentFragment.isHandlingError(errorMsg)) {
                        super.error(errorMsg);
                }
        }

        /**
         * Touch listener for one tab indicator: onDown switches on the first touch and onDoubleTap
         * on a second tap, both through the 200 ms guard. A tab tagged false, or Menu while the
         * group messaging bar is visible, is ignored and the event not consumed.
         */
        protected class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

                private int indexTab;

                public MyGestureDetector(int indexTab) {
                        this.indexTab = indexTab;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                        if ((Boolean) mTabHost.getTabWidget().getChildAt(indexTab).getTag()
                                        && !checkIsMenuTabAndGroupMessagingVisible(indexTab)) {
                                setCurrentTab(indexTab, true);
                                // changeTabFragment reads the tab host's current tab, which after
                                // a guarded early return is still the earlier tab.
                                changeTabFragment(mTabHost.getCurrentTab());
                                return true;
                        }
                        return false;
                }

                @Override
                public boolean onDown(MotionEvent event) {
                        // Returning true consumes the down event, so the view keeps sending this
                        // gesture's later events to the detector.
                        if ((Boolean) mTabHost.getTabWidget().getChildAt(indexTab).getTag()
                                        && !checkIsMenuTabAndGroupMessagingVisible(indexTab)) {
                                setCurrentTab(indexTab, true);
                                changeTabFragment(mTabHost.getCurrentTab());
                                return true;
                        }
                        return false;
                }
        }

}
