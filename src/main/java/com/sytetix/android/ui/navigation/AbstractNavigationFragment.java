/*
 * Base fragment for the navigation screens hosted by a BaseNavigationActivity. onAttach casts the
 * host to both that activity and NavigationListener, which subclasses use to push screens and
 * change modes. Between onResume and onPause the fragment is registered as the listener's VAP
 * delivery target. onDetach restores the action bar and clears the child fragment manager by
 * reflection. It also holds a payload Bundle and shows at most one confirmation dialog through its
 * own field.
 */
package com.sytetix.android.ui.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.widgets.BaseDialogFragment;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.logging.Logger;

public abstract class AbstractNavigationFragment extends Fragment implements TwoButtonDialogFragment.TwoButtonMessageDialogListener {
    private static final String CONFIRMATION_DIALOG_TAG = "CONFIRMATION_DIALOG";
    public static final String KEY_FOUR_PAYLOAD = "key.four.payload";
    public static final String KEY_GROUP_MESSAGE = "key.group_message.payload";
    public static final String KEY_ONE_PAYLOAD = "key.one.payload";
    public static final String KEY_PREVIOUS_LOCATION_PAYLOAD = "key.previous_location.payload";
    public static final String KEY_SCORES_ID = "key.scores.id";
    public static final String KEY_THREE_PAYLOAD = "key.three.payload";
    public static final String KEY_TWO_PAYLOAD = "key.two.payload";
    protected static Logger log = Logger.getLogger(AbstractNavigationFragment.class.getName());
    /**
     * Null when the reflective lookup failed; onDetach then skips clearing.
     */
    private static final Field childFragmentManagerField;
    protected BaseNavigationActivity navigationActivity;
    protected NavigationListener navigationListener;
    /**
     * Kept so a new dialog can dismiss the one already shown.
     */
    private BaseDialogFragment twoButtonMessageDialog;

    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this type.
     */
    public interface NavigationListener {
        void addRoleToGroupMessage(DirectoryObjectId directoryObjectId);

        void addRoomToGroupMessage(DirectoryObjectId directoryObjectId);

        void addUserToGroupMessage(DirectoryNode directoryNode);

        void addUsersToGroupMessage(List<DirectoryNode> list);

        void alarmUpdated(Alarm alarm);

        void analyticsTrackDirectoryViewed(String directory, boolean force);

        boolean callRole(DirectoryNode directoryNode);

        boolean callUser(DirectoryNode directoryNode);

        void clearStack(String tabName);

        void composeGroupMessage();

        void handleGroupMessageMode(boolean groupMessageMode);

        void handleSearchMode(boolean searching);

        void openChatScreen(DirectoryNode directoryNode);

        void pushDirectoryFragment(int directoryFragmentType, Bundle bundle);

        void pushDirectoryFragment(int directoryFragmentType, Bundle bundle, AnimationHelper.AnimationDirection animationDirection);

        void pushFragment(String tabName, AbstractNavigationFragment abstractNavigationFragment, AnimationHelper.AnimationDirection animationDirection, boolean addToStack, Bundle bundle);

        void pushMenuFragment(int fragmentType, AnimationHelper.AnimationDirection animationDirection);

        void removeRoleFromGroupMessage(DirectoryObjectId directoryObjectId);

        void removeRoomFromGroupMessage(DirectoryObjectId directoryObjectId);

        void removeUserFromGroupMessage(DirectoryNode directoryNode);

        void removeUsersFromGroupMessage(List<DirectoryNode> list);

        void setCurrentSortByFilter(UsersListAdapter.ViewType viewType, boolean putAtEnd);

        void setCurrentTab(int tabindex);

        void setFragmentForDeliverVap(AbstractNavigationFragment abstractNavigationFragment);

        void showAddContact();

        void showContactProfile(Contact contact);

        void showFeedbackScreen();

        void showMyProfileScreen();

        void showOpenSourceNotificationScreen();

        void showOtherRoleProfile(DirectoryNode directoryNode);

        void showOtherUserProfile(DirectoryNode directoryNode);

        void showQuickMessagesScreen();

        void showSearchContainerFragment(DirectoryNode directoryNode, String dynamicTabTag, boolean groupMessage);

        void showSettingsScreen();

        void showTabs(boolean visible);

        void startNewMessageActivity(String subject, String initialText, GroupInfo groupInfo, Boolean oneShot);

        boolean transferCallToRole(DirectoryNode directoryNode);

        boolean transferCallToUser(DirectoryNode directoryNode);
    }

    // Reflective access to the child fragment manager, cleared on detach.
    static {
        // If the field is not found, the error is logged and the field stays null.
        Field field = null;
        try {
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        } catch (NoSuchFieldException nse) {
            log.severe(ExceptionUtil.toString(nse));
        }
        childFragmentManagerField = field;
    }

    public boolean onBackPressed() {
        return true;
    }

    public void setReferences(AbstractNavigationFragment fragment) {
    }

    protected boolean canTrackDirectoryViewed() {
        return true;
    }

    public abstract String getAnalyticsDirectoryName();

    public String getAnalyticsDirectoryView() {
        return "";
    }

    public abstract AbstractNavigationFragment newInstance();

    public boolean hasSearch() {
        return false;
    }

    public boolean canDeactivateUsers() {
        return true;
    }

    public void handleVapMessage(int messageType, Object message) {
    }

    public void handleInterAppAction(ActionInfo actionInfo) {
    }

    public boolean isHandlingError(String message) {
        return false;
    }

    public void sessionReestablished() {
    }

    /**
     * Throws ClassCastException if the activity is not both a BaseNavigationActivity and a
     * NavigationListener. Tracking is requested with force true when canTrackDirectoryViewed
     * allows it.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.navigationActivity = (BaseNavigationActivity) activity;
        this.navigationListener = (NavigationListener) activity;
        if (this.navigationActivity.getActionBar() != null) {
            this.navigationActivity.getActionBar().setDisplayShowHomeEnabled(false);
        }
        if (canTrackDirectoryViewed()) {
            this.navigationListener.analyticsTrackDirectoryViewed(getAnalyticsDirectoryName(), true);
        }
    }

    public void onResume() {
        super.onResume();
        // By default every resume deactivates the directory's active nodes; subclasses opt out by
        // overriding canDeactivateUsers.
        if (canDeactivateUsers()) {
            getDir().deactivateActiveNodes();
        }
        // Only the resumed fragment receives VAP messages; onPause clears this with null.
        this.navigationListener.setFragmentForDeliverVap(this);
        // Screens without search hide the soft keyboard from whatever view has focus.
        if (!hasSearch()) {
            View view = this.navigationActivity.getCurrentFocus();
            if (view != null) {
                KeyboardUtil.hideSoftInput(view);
            }
        }
    }

    public void onPause() {
        // Cleared before the superclass pause so no message is delivered to a pausing fragment.
        this.navigationListener.setFragmentForDeliverVap(null);
        super.onPause();
    }

    public void onDetach() {
        if (this.navigationActivity.getActionBar() != null) {
            // Sets the action bar navigation mode, display options and title back to the app name
            // before detaching.
            this.navigationActivity.getActionBar().setNavigationMode(0);
            this.navigationActivity.getActionBar().setDisplayOptions(10);
            this.navigationActivity.getActionBar().setTitle(R.string.app_name);
        }
        super.onDetach();
        // Done after super.onDetach; any reflection error is logged and not rethrown, so detaching
        // still completes.
        if (childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                log.severe(ExceptionUtil.toString(e));
            }
        }
    }

    public void dismissTwoButtonMessageDialog() {
        // Only a dialog that is still visible is dismissed; a null or hidden one is ignored.
        if (this.twoButtonMessageDialog != null && this.twoButtonMessageDialog.isVisible()) {
            this.twoButtonMessageDialog.dismiss();
        }
    }

    public void showTwoButtonMessageDialog(String message, String positiveButtonText, String negativeButtonText) {
        // The earlier dialog is dismissed first; the new one reports back through
        // onDialogPositiveAction or onDialogNegativeAction, which do nothing by default.
        dismissTwoButtonMessageDialog();
        this.twoButtonMessageDialog = TwoButtonDialogFragment.newInstance(message, positiveButtonText, negativeButtonText, this);
        this.twoButtonMessageDialog.show(getFragmentManager(), CONFIRMATION_DIALOG_TAG);
    }

    public void onDialogPositiveAction(String tag, Object object) {
    }

    public void onDialogNegativeAction(String tag, Object object) {
    }

    /**
     * Every call goes to the static DirectoryCache, so all fragments share one directory.
     */
    public DirectoryCacheMessageHandler getDir() {
        return DirectoryCache.getDirectory();
    }

    /**
     * Null until setPayload is called.
     */
    public Bundle getPayload() {
        return this.payload;
    }

    public void setPayload(Bundle payload) {
        this.payload = payload;
    }

    private Bundle payload = null;

    protected AbstractSytetixApplication getSytetixApp() {
        return AbstractSytetixApplication.getInstance();
    }

    /**
     * Depends on onAttach having set navigationActivity.
     */
    protected VoiceInfoManager getVoiceInfo() {
        return this.navigationActivity.getVoiceInfo();
    }
}
