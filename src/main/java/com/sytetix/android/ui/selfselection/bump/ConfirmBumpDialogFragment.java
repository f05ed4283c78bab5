package com.sytetix.android.ui.selfselection.bump;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Dialog offering three choices: bump the users holding the chosen roles, continue with the
 * non-conflicting roles, or cancel/log out. The buttons carry their payloads as view tags, and it
 * cannot be dismissed without choosing one.
 */
public class ConfirmBumpDialogFragment extends DialogFragment {

    private static Logger log = Logger.getLogger(ConfirmBumpDialogFragment.class.getName());
    public static final String USERS_TO_BE_BUMPED_LIST_KEY = "USERS_TO_BE_BUMPED";
    public static final String SELECTED_ROLES_LIST_KEY = "SELECTED_ROLES";
    public static final String IS_CANCELLABLE_KEY = "CANCELLABLE";
    public static final String IS_SHIFT_EDIT_KEY = "IS_SHIFT_EDIT";
    public static final String BREADCRUMB_KEY = "BREADCRUMB";

    TextView bumpButton;
    TextView proceedButton;
    TextView cancelButton;
    View cancelDivider;
    ConfirmBumpListener confirmBumpListener;
    int breadcrumbSize;
    boolean isCancelable;
    boolean isShiftEdit;

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if(dialog != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.popup_width);

            // fixed width, height wraps its content
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

            // clear background so white 'edges' aren't applied
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    public static ConfirmBumpDialogFragment newInstance(ConfirmBumpListener listener, boolean isCancellable, boolean isShiftEdit, List<User> selectedRoles, List<User>usersToBeBumped, int breadcrumbSize) {
        ConfirmBumpDialogFragment frag = new ConfirmBumpDialogFragment();
        Bundle args = new Bundle();
        // Both lists are copied into ArrayLists, which the Bundle can store as Serializable.
        // populateUI later removes entries from selectedRoles, and the copy keeps the caller's
        // list unchanged.
        args.putSerializable(SELECTED_ROLES_LIST_KEY, new ArrayList<User>(selectedRoles));
        args.putSerializable(USERS_TO_BE_BUMPED_LIST_KEY, new ArrayList<User>(usersToBeBumped));
        args.putInt(BREADCRUMB_KEY, breadcrumbSize);
        args.putBoolean(IS_CANCELLABLE_KEY, isCancellable);
        args.putBoolean(IS_SHIFT_EDIT_KEY, isShiftEdit);
        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_confirm_bump, container);

        bumpButton = (TextView) v.findViewById(R.id.bump_and_continue_message);
        proceedButton = (TextView) v.findViewById(R.id.no_bump_and_continue_message);
        cancelButton = (TextView) v.findViewById(R.id.bump_cancel);
        cancelDivider = v.findViewById(R.id.cancel_divider);

        Bundle bundle = getArguments();
        ArrayList<User> usersToBeBumped = (ArrayList<User>) bundle.getSerializable(USERS_TO_BE_BUMPED_LIST_KEY);
        ArrayList<User> selectedRoles = (ArrayList<User>) bundle.getSerializable(SELECTED_ROLES_LIST_KEY);
        breadcrumbSize = bundle.getInt(BREADCRUMB_KEY);
        isCancelable = bundle.getBoolean(IS_CANCELLABLE_KEY);
        isShiftEdit = bundle.getBoolean(IS_SHIFT_EDIT_KEY);

        // create a listener for button events
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.bump_and_continue_message) {
                   // The tags were set by populateUI. Every button press reaches exactly one
                   // listener method and then dismisses the dialog.
                   confirmBumpListener.confirmBump((List<DirectoryObjectId>)bumpButton.getTag());
                } else if(v.getId() == R.id.no_bump_and_continue_message) {
                    confirmBumpListener.proceedAs((List<DirectoryObject>) proceedButton.getTag());
                } else {
                    confirmBumpListener.cancelBump(breadcrumbSize);
                }
                dismiss();
            }
        };

        // populateUI calls addToBumpRoleList, so the listener must already be set. newInstance
        // sets it before the view is created; after recreation it is taken from the host activity.
        if (confirmBumpListener == null) {
            confirmBumpListener = getActivity() instanceof ConfirmBumpListener
                    ? (ConfirmBumpListener) getActivity()
                    : ((AbstractSytetixActivity) getActivity()).getConfirmBumpListener();
        }
        populateUI(selectedRoles, usersToBeBumped);

        // set listener on the bump buttons
        bumpButton.setOnClickListener(onClickListener);
        proceedButton.setOnClickListener(onClickListener);

        // set cancel button listener, visibility
        cancelButton.setOnClickListener(onClickListener);

        if (isCancelable) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelDivider.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
            cancelDivider.setVisibility(View.GONE);
        }

        // hide the title and keep the dialog from being cancelled
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close the dialog; the user must press one of the
        // buttons.
        setCancelable(false);

        // Set the dim behind the fragment dialog
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.8f;
        getDialog().getWindow().setAttributes(lp);

        return v;
    }

    private void populateUI(ArrayList<User> selectedRoles, ArrayList<User> usersToBeBumped) {
        //Create user visible text that displays to user
        String bumpMessage;
        String bumpListMessagePrefix = getActivity().getResources().getString(R.string.confirm_bump_bump_list_prefix);

        // determine if you need to format for more than 1 or just one bump pair.
        if (usersToBeBumped.size() == 1 && usersToBeBumped.get(0).getSafeAssignments().size() == 1) {
            Assignment a = usersToBeBumped.get(0).getSafeAssignments().get(0);
            bumpMessage = bumpListMessagePrefix + " " + a.getRole().getDisplayName() + " - " + a.getTarget().getDisplayName();
            confirmBumpListener.addToBumpRoleList(a.getRole());
        } else {
            bumpMessage = bumpListMessagePrefix + ": ";
            for (User u : usersToBeBumped) {
                for (Assignment a : u.getSafeAssignments()) {
                    bumpMessage += "\n" + a.getRole().getDisplayName() + " - " + a.getTarget().getDisplayName();
                    confirmBumpListener.addToBumpRoleList(a.getRole()); //Add the roles to bump to a receiving activity
                }
            }

        }

        // iterate over list to get directory object ids
        List<DirectoryObjectId> dirIds = new ArrayList<DirectoryObjectId>();
        // Ids are added in pairs, role then target, per assignment. Two assignments give four ids:
        // [role1, target1, role2, target2].
        for (User u : usersToBeBumped) {
            for (Assignment a : u.getSafeAssignments()) {
                dirIds.add(a.getRole().getObjId());
                dirIds.add(a.getTarget().getObjId());

                boolean isUnitTarget = a.getTarget().isLocation()
                        && ((Location) a.getTarget()).getSubtype().equals("unit");
            }
        }

        //Add the Text and tags to the bump button
        bumpButton.setText(bumpMessage);
        bumpButton.setTag(dirIds);
        log.info("Bump Ids = " + dirIds);

        // Find the selected roles that match a role being bumped
        String proceedMessage;
        String proceedListMessagePrefix = getActivity().getResources().getString(R.string.confirm_bump_proceed_list_prefix);
        Set<DirectoryObject> roleTargetMatches = new HashSet<DirectoryObject>();

        // A selected object matches only if its type is "role" (ignoring case) and its id equals a
        // bumped assignment's role id. Matches are first collected in a set so selectedRoles is
        // not changed while it is being iterated.
        for (DirectoryObject proceedAsDirObject : selectedRoles) {
            for (User u : usersToBeBumped) {
                for (Assignment a : u.getSafeAssignments()) {
                    if (proceedAsDirObject.getObjId().getObjType().equalsIgnoreCase("role") && a.getRole().getObjId().getId().equals(proceedAsDirObject.getObjId().getId())) {
                        roleTargetMatches.add(proceedAsDirObject);
                    }
                }
            }
        }

        //Remove the matching roles
        for (DirectoryObject match: roleTargetMatches) {
            // What remains are roles the user can take without bumping anyone.
            selectedRoles.remove(match);
        }

        //If there are no selected roles that can be assumed by the current user, only show a message regarding
        //the role's inability to access the specified target
        if (selectedRoles.isEmpty()) {
            //Check whether every bumped target is a hospital
            boolean hospitalOnly = true;
            // hospitalOnly stays true only when every bumped target is a hospital, including the
            // case where there are no assignments at all.
            for (User u : usersToBeBumped) {
                for (Assignment a : u.getSafeAssignments()) {
                    if (!a.getTarget().isHospital()) {
                        hospitalOnly = false;
                        break;
                    }
                }
                if (!hospitalOnly) {
                    break;
                }
            }

            //Only show text for location or hospital targets
            if(hospitalOnly) {
                proceedMessage = getActivity().getResources().getString(R.string.confirm_bump_empty_role_target_prefix_hospital);
            } else {
                proceedMessage = getActivity().getResources().getString(R.string.confirm_bump_empty_role_target_prefix_location);
            }

            proceedButton.setText(proceedMessage);
            // An empty tag makes proceedAs send a role selection with no ids.
            proceedButton.setTag(new ArrayList<DirectoryObject>());
            log.info("Proceed without roles");
        } else { //If there are any selected roles left after removing the matching ones,
            // then show a list of the user's selected roles that can be assumed.

            // Make a list of the Ids for the selected roles.
            dirIds = new ArrayList<DirectoryObjectId>();
            for (DirectoryObject directoryObjec : selectedRoles) {
                dirIds.add(directoryObjec.getObjId());
            }

            proceedMessage = proceedListMessagePrefix;
            for (DirectoryObject dirObj : selectedRoles) {
                proceedMessage += "\n"+ dirObj.getDisplayName();
            }

            proceedButton.setText(proceedMessage);
            // The tag holds the remaining users, which proceedAs receives as DirectoryObjects. The
            // dirIds built above are only logged.
            proceedButton.setTag(selectedRoles);

            log.info("Proceed As Ids = " + dirIds);
        }
        // set cancel button text, visibility
        if (isCancelable) {
            // update button text based on param
            if (breadcrumbSize == 1 && !(isShiftEdit)) {
                // Same condition as the logout branch in ConfirmBumpActivity.cancelBump, so the
                // label matches the action.
                cancelButton.setText(getResources().getString(R.string.confirm_bump_logout));
            } else {
                cancelButton.setText(getResources().getString(R.string.confirm_bump_cancel));
            }

            cancelDivider.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelDivider.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void setListener(ConfirmBumpListener listener) {
        confirmBumpListener = listener;
    }
}
