/*
 * Drives the four-tab main screen and places phone calls from it. Tab indices from
 * SytetixMeNavigationConstants select both the tab label in changeCurrentTab and the fragment in
 * changeTabFragment, and the show methods call both in that order. callRole falls back to callUser
 * when no assignment matches, and both go through call, which either dials at once or saves the
 * number in phoneToCall and asks for phone permission. onRequestPermissionsResult or
 * onPhonePermissionGranted then dials that saved number. onResume also replays a saved event
 * choice when the active event screen is off.
 */
package com.sytetix.android.me.navigation;

import static com.sytetix.android.me.navigation.SytetixMeNavigationConstants.ALARM_TAB_INDEX;
import static com.sytetix.android.me.navigation.SytetixMeNavigationConstants.DIRECTORY_TAB_INDEX;
import static com.sytetix.android.me.navigation.SytetixMeNavigationConstants.MENU_TAB_INDEX;
import static com.sytetix.android.me.navigation.SytetixMeNavigationConstants.TEXT_TAB_INDEX;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.me.alarms.SytetixMeActiveEventsNotificationManager;
import com.sytetix.android.me.menu.SytetixMeContactProfileActivity;
import com.sytetix.android.me.menu.SytetixMeMenuContactsFragment;
import com.sytetix.android.ui.alarms.EventUtil;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.favorites.FavoritesFragment;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.CallInfoUtil.CallableInfo;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;

import java.util.EnumSet;
import java.util.logging.Logger;

/**
 * Navigation activity with the directory, alarms, chats and menu tabs.
 */
public class SytetixMeNavigationActivity extends AbstractNavigationActivity
{

    private static Logger log = Logger.getLogger(SytetixMeNavigationActivity.class.getName());
    /**
     * Number saved by call when phone permission is missing and dialed later by the permission
     * callbacks; only the last requested number is kept.
     */
    private String phoneToCall;
    /**
     * When no active event screen is used, handle a saved event choice if there is one
     */
    @Override
    public void onResume()
    {
        IntercomManager.handlePushMessage();
        super.onResume();
        // Saved event choices are replayed only when the active event screen is off and the PIN
        // lock is not showing; a null choice means nothing was saved.
        if (!getSytetixApp().useActiveEventScreen() && !isShowingPinLock)
        {
            // The cast requires the application's manager to be the SytetixMe type; any other type
            // throws ClassCastException.
            final SytetixMeActiveEventsNotificationManager evtNotifMgr =
                    (SytetixMeActiveEventsNotificationManager) AbstractSytetixApplication.getInstance().
                            getActiveEventsNotificationManager();
            // lets see if we have a saved Alarm choice
            final String alarmUrl = evtNotifMgr.getNextEventChoice();

            if (alarmUrl != null)
            {
                EventUtil.handleChoiceUri(this, alarmUrl);
            }
        }
    }

    @Override
    protected void addInitialTabs()
    {
        // Tabs are added in the same order as the index constants: directory 0, alarms 1, chats 2,
        // menu 3.
        addTab(R.id.tab_directory, "Directory", R.drawable.selector_directory_icon, null, true, false, 0);
        addTab(R.id.tab_alarm, "Alarms", R.drawable.selector_alarm_icon, null, false, true, 0);
        addTab(R.id.tab_text, "Chats", R.drawable.selector_text_icon, null, false, true, 0);
        addTab(R.id.tab_menu, "Menu", R.drawable.selector_menu_icon, null, true, true, 0);
    }

    @Override
    public void changeCurrentTab(int index)
    {
        // Maps a tab index to its label; an unknown index leaves mCurrentTab as it was.
        switch (index)
        {
            case DIRECTORY_TAB_INDEX:
                mCurrentTab = "Directory";
                break;
            case ALARM_TAB_INDEX:
                mCurrentTab = "Alarms";
                // Opening the alarms tab also dismisses the active events notification.
                getSytetixApp().getActiveEventsNotificationManager().dismiss(this);
                break;
            case TEXT_TAB_INDEX:
                mCurrentTab = "Chats";
                break;
            case MENU_TAB_INDEX:
                mCurrentTab = "Menu";
                break;
            default:
                break;
        }
    }

    @Override
    protected void showConversationListTab()
    {
        // Selects the tab first, then swaps in its fragment; the other show methods use the same
        // order.
        setCurrentTab(TEXT_TAB_INDEX);
        changeTabFragment(TEXT_TAB_INDEX);
    }

    @Override
    protected void showAlarmsHistoryTab()
    {
        setCurrentTab(ALARM_TAB_INDEX);
        changeTabFragment(ALARM_TAB_INDEX);
    }

    @Override
    protected void showMenuTab()
    {
        setCurrentTab(MENU_TAB_INDEX);
        changeTabFragment(MENU_TAB_INDEX);
    }

    @Override
    protected void handleInterAppAction()
    {
        final ActionInfo actionInfo = getInterAppActionInfo();
        if (actionInfo != null)
        {
            // Voice actions are handled here with the logged-in user's domain and the directory,
            // then cleared so they are not handled again; any other action goes to the parent.
            if (actionInfo.getAction() == Action.VOICE)
            {
                CallInfoUtil.handleVoiceAction(actionInfo, getSytetixApp().getLoggedInUser().getDomain(), getSytetixApp().getDirectory(), this);
                clearInterAppActionInfo();
            }
            else
            {
                // Call AbstractNavigationActivity to manage fallbacks and all other current actions
                super.handleInterAppAction();
            }
        }
    }

    @Override
    protected void changeTabFragment(int index)
    {
        // An index outside 0 to 3 shows no fragment.
        switch (index)
        {
            case DIRECTORY_TAB_INDEX:
                displayDirectoryTab(DIRECTORY_TAB_INDEX, DIRECTORY_TAB_INDEX, false);
                break;
            case ALARM_TAB_INDEX:
                displayAlarmTab(ALARM_TAB_INDEX, ALARM_TAB_INDEX);
                break;
            case TEXT_TAB_INDEX:
                displayTextTab(TEXT_TAB_INDEX, TEXT_TAB_INDEX);
                break;
            case MENU_TAB_INDEX:
                displayMenuTab(MENU_TAB_INDEX, MENU_TAB_INDEX);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean checkIsMenuTabAndGroupMessagingVisible(final int index)
    {
        // True only on the menu tab while the group messaging bar is visible.
        return (index == MENU_TAB_INDEX) && groupMessagingBottomBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean callUser(final DirectoryNode directoryNode)
    {
        // Returns true only when call runs straight away; it returns false when the number cannot
        // be called and also when the preferred number warning is shown, even if the user later
        // confirms and the call goes ahead from the dialog.
        final CallableInfo callableInfo = CallInfoUtil.getCallableInfoForUser(directoryNode);
        if (callableInfo.isCallable())
        {
            final String phoneNumber = callableInfo.getCallableNumber();
            if (CallableInfo.CallableNumberType.PREFERRED_NUMBER == callableInfo.getCallableNumberType()
                    && getSytetixApp().shouldDisplayPreferredNumberWarningDialog())
            {
                // The call is deferred to the dialog's positive button; the negative button just
                // dismisses the dialog.
                displayPreferredNumberWarningDialog(new TwoButtonDialogFragment.TwoButtonMessageDialogListener()
                {

                    @Override
                    public void onDialogPositiveAction(final String from, final Object tag)
                    {
                        call(phoneNumber);
                    }

                    @Override
                    public void onDialogNegativeAction(final String from, final Object tag)
                    {
                        dismissPreferredNumberWarningDialog();
                    }
                });
                return false;
            }
            else
            {
                call(phoneNumber);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean callRole(final DirectoryNode directoryNode)
    {
        // The role assignment is looked up by the node's tag and the user's location; with no
        // match the node is called as a user through callUser.
        final Assignment assignment = directoryNode.getAssignmentByRoleAndLocationNames(directoryNode.getTag(), directoryNode.getUserLocation());
        if (assignment != null)
        {
            final CallableInfo callableInfo = CallInfoUtil.getCallableInfoForAssignment(directoryNode, assignment);
            if (callableInfo.isCallable())
            {
                if (CallableInfo.CallableNumberType.PREFERRED_NUMBER == callableInfo.getCallableNumberType()
                        && getSytetixApp().shouldDisplayPreferredNumberWarningDialog())
                {
                    displayPreferredNumberWarningDialog(new TwoButtonDialogFragment.TwoButtonMessageDialogListener()
                    {

                        @Override
                        public void onDialogPositiveAction(final String from, final Object tag)
                        {
                            call(callableInfo.getCallableNumber());
                        }

                        @Override
                        public void onDialogNegativeAction(final String from, final Object tag)
                        {
                            dismissPreferredNumberWarningDialog();
                        }
                    });
                }
                else
                {
                    call(callableInfo.getCallableNumber());
                }
                // Any callable assignment returns true, whether the call starts now or waits on
                // the warning dialog; a non-callable one returns false without trying callUser.
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return callUser(directoryNode);
        }
    }

    private void call(final String phoneNumber)
    {
        // With permission the number is converted by convertExtensionToDialer and dialed natively;
        // without it the raw number is saved and converted only when a permission callback dials
        // it.
        if (PermissionRequestManager.hasPhonePermission(this))
        {
            AndroidOsUtil
                    .startNativeCall(getApplicationContext(), CallInfoUtil.convertExtensionToDialer(phoneNumber));
        }
        else
        {
            phoneToCall = phoneNumber;
            PermissionRequestManager.askPhonePermission(this);
        }
    }
    @Override
    public void pushMenuFragment(int tabId, AnimationHelper.AnimationDirection direction)
    {
        // Every tab except alarms pushes the contacts fragment; the alarms tab gets the favorites
        // fragment.
        if (tabId != ALARM_TAB_INDEX)
        {
            pushFragment("Menu", new SytetixMeMenuContactsFragment(), direction, true);
        }
        else
        {
            pushFragment("Menu", new FavoritesFragment(), direction, true);
        }
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(final String trigger)
    {
        log.info("getting next activity, with trigger: " + trigger);
        // The contact click trigger opens the call-aware profile activity; every other trigger
        // goes to the parent. The trigger must not be null, since equals is called on it.
        if (trigger.equals("contact.click.trigger"))
        {
            //contact click activity
            return SytetixMeContactProfileActivity.class;
        }
        return super.getNextActivity(trigger);
    }

    @Override
    public boolean shouldDisableReminders()
    {
        EnumSet<AbstractSytetixActivity.PinAction> pinActions = getPinAction();
        // Reminders are disabled only when neither the PIN lock screen nor the PIN change screen
        // is pending.
        return !pinActions.contains(AbstractSytetixActivity.PinAction.START_PIN_LOCK_CHANGE_SCREEN) && !pinActions.contains(AbstractSytetixActivity.PinAction.START_PIN_LOCK_SCREEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The parent sees every result first. Dialing needs this manager's request code, at least
        // one permission name that is CALL_PHONE or READ_PHONE_STATE, and at least two results
        // with both of the first two granted; otherwise, inside that check, a warning dialog is
        // shown.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Discriminate manager code only.
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE)
        {
            if (permissions.length > 0 && grantResults.length > 1
                    && (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) || permissions[0].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)))
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    AndroidOsUtil
                            .startNativeCall(getApplicationContext(), CallInfoUtil.convertExtensionToDialer(phoneToCall));
                }
                else
                {
                    // Permission denied, warn the user.
                    DialogUtil.showPhonePermissionWarning(this);
                }
            }
        }
    }

    @Override
    public void onPhonePermissionGranted()
    {
        // Dials the number saved in phoneToCall by the last call that lacked permission.
        AndroidOsUtil
                .startNativeCall(getApplicationContext(), CallInfoUtil.convertExtensionToDialer(phoneToCall));
    }

    @Override
    protected boolean isFragmentFromTabs(int index)
    {
        // True for menu, chats and alarms; the directory tab, index 0, is the only one of the four
        // that returns false.
        return index == MENU_TAB_INDEX || index == TEXT_TAB_INDEX || index == ALARM_TAB_INDEX;
    }
}
