package com.sytetix.android.ui.selfselection.bump;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.ShiftOptionsUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Screen shown after role selection when the selected role has been
 * assigned to another user already. User must choose whether to bump
 * or not. If not, user may select a different role or cancel out of
 * selection process.
 */
public class ConfirmBumpActivity extends SelfSelectionActivity implements ConfirmBumpListener {

    private static Logger log = Logger.getLogger(ConfirmBumpActivity.class.getName());
    private ConfirmBumpDialogFragment dialog;
    private List<User> selectedUsers;
    private boolean isWaitingOnShiftOptions;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_confirm_bump);
        enableHeaderTitle(false);
        enableHeaderSubtitle(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // selectedRoles comes from the parent activity; when it holds entries, each one is wrapped
        // as a User for the dialog. Otherwise selectedUsers keeps whatever it held before: null on
        // a first resume, or the list taken from an earlier 608 message.
        if(!CollectionUtil.isNullOrEmpty(selectedRoles)) {
            selectedUsers = new ArrayList<User>();

            for(DirectoryObject selectedRole : selectedRoles) {
                selectedUsers.add(new User(selectedRole));
            }
        }

        // When selectedUsers is null, no dialog is shown now. It appears from handleVapMessage
        // once the requested shift options arrive.
        if(selectedUsers != null) {
            //The current shift already has all the information to show the confirm bump dialog
            showConfirmBumpDialog();
        }
        else {
            //Go get any missing info in order to show the confirm bump dialog
            requestShiftOptions(shiftOptions);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume builds a new dialog on every resume, so the current one is dismissed here to
        // avoid stacking a second copy.
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void confirmBump(List<DirectoryObjectId> dirObjIdsOfRolesToBump) {
        // A null or empty list sends nothing and leaves bumpedOtherUser unchanged.
        if (dirObjIdsOfRolesToBump != null && !dirObjIdsOfRolesToBump.isEmpty()) {
            getProxy().sendShiftSelection(new ShiftSelection("confirm_bump", dirObjIdsOfRolesToBump));
            bumpedOtherUser = true;

        } else {
            log.warning("Confirm bump ids was null!");
        }
    }

    @Override
    public void proceedAs(List<DirectoryObject> dirsObjToSelect) {
        // An empty list is valid. It clears selectedRoles and sends a "role" selection with no
        // ids, which cancelBump relies on for hospital-exclusive roles. Only null is rejected.
        if (dirsObjToSelect != null) {
            //Create list of ids to send to VAP
            List<DirectoryObjectId> dirIds = new ArrayList<DirectoryObjectId>();

            //Replace the selected roles with the chosen ones
            selectedRoles.clear();

            for (DirectoryObject dirObj : dirsObjToSelect) {
                selectedRoles.add(new User(dirObj));
                dirIds.add(dirObj.getObjId());
            }
            //Send the selected roles to VAP once created
            getProxy().sendShiftSelection(new ShiftSelection("role", dirIds));

            bumpedOtherUser = false;

        } else {
            log.warning("Proceed as ids was null!");
        }
    }

    @Override
    public void cancelBump(int breadcrumbSize) {
        AnalyticsUtil.trackEvent("Role Bumping","bumpCompleted", "False");

        // A breadcrumb size of 1 outside a shift edit means this is the first selection screen.
        // Cancel then logs out, and the dialog labels the button as logout under the same
        // condition.
        if (breadcrumbSize == 1 && !getSytetixApp().isEditShiftStarted()) {
            // Cancel replaced with logout if no breadcrumbs.
            performLogout(null);

        } else {
            String prevOptionType = ShiftOptionsUtil.computePrevOptionType(shiftOptions.getBreadcrumbs(),
                    shiftOptions.getOptionType());

            // Check if this is an exclusive role and skip logic block below
            boolean proceedWithoutRole = (getSytetixApp().getShiftData().isSingleRole())
                    && isRoleHospitalExclusive(shiftOptions.getUnselected())
                    && getSytetixApp().isEditShiftStarted();

            // An exclusive single role skips back navigation. Instead it sends an empty role
            // selection and closes this screen.
            if (prevOptionType != null && !proceedWithoutRole) {
                // Use prev screen functionality of back button
                backButtonClicked(null);

            } else {
                if(proceedWithoutRole) {
                    proceedAs(new ArrayList<DirectoryObject>());
                }

                if (!getSytetixApp().doesNavigationActivityExist()) {
                    getSytetixApp().showLandingSpot();
                }

                finish();
            }
        }
        // This runs after every branch, including logout.
        bumpedOtherUser = false; // Cancel was selected. No role was bumped
    }

    @Override
    public void addToBumpRoleList(DirectoryObject dirObj) {
        bumpedRoles.add(dirObj);
    }

    @Override
    public void handleVapMessage(int messageType, Object data) {
        if(isWaitingOnShiftOptions && messageType == SytetixIpcDirectoryMessageType.SHIFT_OPTIONS) {
            // The flag is cleared before the dialog opens, so a second 608 message is passed on
            // instead of opening another dialog.
            isWaitingOnShiftOptions = false;

            ShiftOptions o = (ShiftOptions)data;

            // For message type 608 the data is expected to be ShiftOptions; the cast throws
            // otherwise.
            selectedUsers = o.getSelected();

            showConfirmBumpDialog();
        } else {
            //Let the parent class process any other message
            super.handleVapMessage(messageType, data);
        }
    }

    @Override
    protected int getInvalidSelectionMessage() {
        //Never used in this class because presence of this Activity implies role selection has already occurred!
        return R.string.make_at_least_one_selection;
    }

    @Override
    protected int getProgressPercentage() {
        //Never used in this class because it is not a selection process
        return 0;
    }

    @Override
    protected SelectableDirObjAdapter getSelectableListAdapter() {
        //Never used in this (Confirm Bump) class
        return null;
    }

    @Override
    protected String getSelectionLimitTitle() {
        //Never used in this (Confirm Bump) class
        return "";
    }

    @Override
    protected boolean shouldShowBackButton() {
        //Back button is never shown on this Activity
        return false;
    }

    @Override
    protected Integer getSelectionLimit() {
        //Never used in this (Confirm Bump) class.
        return null;
    }

    private void requestShiftOptions(ShiftOptions shift) {
        //This call to request shift options should only be performed if none of the unselected shift options have already been selected.
        if(!CollectionUtil.isNullOrEmpty(shift.getUnselected()) && CollectionUtil.isNullOrEmpty(shift.getSelected())) {
            isWaitingOnShiftOptions = true;
            getProxy().requestShiftOptions("role");
        }
    }

    private void showConfirmBumpDialog() {
        // The cancel button is always enabled from here. shiftOptions and its breadcrumbs must not
        // be null.
        dialog = ConfirmBumpDialogFragment.newInstance(this, true, getSytetixApp().isEditShiftStarted(), selectedUsers, shiftOptions.getUnselected(), shiftOptions.getBreadcrumbs().size());
        dialog.show(getFragmentManager(), "fragment_confirm_bump");
    }

    private boolean isRoleHospitalExclusive(List<User> unselected){
        //finding out if role selected is belonging to hospital only.
        if(unselected!=null) {
            for (User u : unselected) {
                for (Assignment a : u.getSafeAssignments()) {
                    // One assignment whose target is a location with subtype "site" is enough to
                    // treat the roles as hospital exclusive.
                    if (a.getTarget().isLocation() && ((Location) a.getTarget()).getSubtype().equals("site")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
