/*
 * Shows a room's users in care-team and room-team groups, with a patient banner above the list.
 * initializeData reads the room and its unit from the payload. It falls back to the cached room
 * node's parent, or requests an updated node, when no unit is given and the room is not virtual.
 * It also inflates the banner once and wires its buttons. Resume, server data and node updates
 * rebuild the list and the banner. nodesUpdated replaces the stored room copy when an update
 * carries the same id. The assign and unassign buttons hold the patient id in their tags, and the
 * confirmation dialogs read that id before calling the service proxy. Clicking the banner opens
 * the configured EHR interapp links.
 */
package com.sytetix.android.ui.directory.fragment;

import android.content.Context;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.widgets.SytetixDialog;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;
import com.sytetix.protocol.vap.datamodel.EhrPatientLink;
import com.sytetix.protocol.vap.datamodel.ExternalId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the users of a room together with a banner for the patient of the room.
 */
public class RoomUsersWithPatientFragment extends AbstractRoomWithPatientFragment {

    protected static Logger log = Logger.getLogger(RoomUsersWithPatientFragment.class.getName());

    /**
     * Unit name and id come from the payload or the room's parent. updateRoomInfo and
     * virtualRoomUpdated refresh them.
     */
    private String unitName;
    private DirectoryObjectId unitId;
    /**
     * Created once in initializeData, and only when a payload exists. It is re-added to the list
     * header on each banner update.
     */
    private View patientView;
    private TextView displayName;
    private TextView dob;
    private TextView gender;
    private TextView externalId;
    private TextView interappLinks;
    private Button assignButton;
    private Button unassignButton;
    private Button assignedByEhrButton;
    /**
     * Kept in a field so the button callbacks can dismiss it. A new dialog replaces it each time
     * one is shown.
     */
    private SytetixDialog confirmationDialog;

    private BottomSheet bottomSheet;

    public RoomUsersWithPatientFragment()
    {
        super(false);
    }

    @Override
    public RoomUsersWithPatientFragment newInstance() {
        return new RoomUsersWithPatientFragment();
    }

    @Override
    protected boolean initializeData()
    {
        boolean initialized = false;
        if (getPayload() != null)
        {
            room = (DirectoryNode) getPayload().get("key.four.payload");
            // Upper-cased here and used as the action bar title.
            locationName = room.getDisplayName().toUpperCase();
            nodeId = room.getObjId();
            unitName = getPayload().getString("key.one.payload");
            unitId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");

            // The unit is looked up only when both the id and the name are missing. Id null with
            // name "" triggers it, while a non-null id alone does not.
            boolean hasNoUnit = unitId == null && StringUtil.isNullOrEmpty(unitName);
            if(hasNoUnit && !DirectoryNodeUtil.isVirtualRoom(room))
            {
                // retrieve the unit of this room.
                DirectoryNode roomNode = getDir().getCachedNode(nodeId);
                // With a parent, the unit is taken from the cached node. Without one, the
                // directory is asked for an updated node, with this fragment passed as the
                // listener.
                if(roomNode.getParent() != null)
                {
                    unitId = roomNode.getParent().getObjId();
                    unitName = roomNode.getParent().getDisplayName();
                }
                else
                {
                    getDir().getUpdatedNode(roomNode, null, this);
                }
            }

            // initializing the patient views
            LayoutInflater inflater =
                    (LayoutInflater)navigationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent view so that updatePatientBanner can insert it into the
            // header layout.
            patientView = inflater.inflate(R.layout.banner_patient_info, null);

            patientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBottomSheet();
                }
            });

            displayName = (TextView) patientView.findViewById(R.id.tv_patient_display_name);
            dob = (TextView) patientView.findViewById(R.id.tv_patient_dob);
            gender = (TextView) patientView.findViewById(R.id.tv_patient_gender);
            externalId = (TextView) patientView.findViewById(R.id.tv_patient_external_ids);
            interappLinks = (TextView) patientView.findViewById(R.id.tv_patient_interapp_links);
            assignButton = (Button) patientView.findViewById(R.id.btn_patient_assign);
            assignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationDialog(true);
                }
            });
            unassignButton = (Button) patientView.findViewById(R.id.btn_patient_unassign);
            unassignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationDialog(false);
                }
            });
            assignedByEhrButton = (Button) patientView.findViewById(R.id.btn_patient_assigned);
            // This button only shows that the assignment was not made by the user, so it reacts to
            // no taps.
            assignedByEhrButton.setClickable(false);

            initialized = true;
        }

        // The superclass setup runs only when there was no payload to read.
        if(!initialized)
        {
            initialized = super.initializeData();
        }

        return initialized;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is rebuilt before the list on every resume.
        updatePatientBanner();
        refreshListAdapter(true);
    }

    @Override
    protected List<String> getDefaultHeaders() {
        // Starts with no headers; refreshListAdapter builds them from the team lists.
        return new ArrayList<>();
    }

    @Override
    public boolean shouldDisplayUnit() {
        // Shows the unit only in NAME view and only when the room holds at least one user.
        return getCurrentViewType().equals(UsersListAdapter.ViewType.NAME) ? getRoomUtil().getTotalUserCount() > 0 : false;
    }

    @Override
    protected String getActionBarSubtitle() {
        return unitName;
    }

    @Override
    protected String getActionBarTitle() {
        return locationName;
    }

    @Override
    protected int getNoItemsImageResource() {
        return INVALID_RESOURCE_ID;
    }

    @Override
    protected int getNoItemsTextResource() {
        // The patient-specific empty message appears only when the room has no patient and the
        // patient feature is supported.
        return getRoomUtil().getPatient() == null && getSytetixApp().isPatientFeatureSupported()?
                R.string.no_patient_users_in_location : R.string.no_users_in_location;
    }

    @Override
    protected void refreshListAdapter(boolean initialLoad) {
        if (!isAdded() || !canRefreshUi()) {
            setRefreshEndTimestamp();
            return;
        }

        String roomTeamHeader = getString(R.string.room_team_list_header);
        String careTeamHeader = getString(R.string.care_team_list_header);
        List<String> headersList = new ArrayList<>();

        // The map is keyed by the two localized header strings, and both lists are read back by
        // those same strings.
        Map<String, List<DirectoryNode>> userMap = getTeamsMap(roomTeamHeader, careTeamHeader);

        final List<DirectoryNode> roomTeamUserList = userMap.get(roomTeamHeader);
        final List<DirectoryNode> careTeamUserList = userMap.get(careTeamHeader);
        // When both teams are empty, the adapter gets empty headers and an empty map instead of
        // the team map.
        boolean emptyHeadersMap = careTeamUserList.isEmpty() && roomTeamUserList.isEmpty();
        if (emptyHeadersMap) {
            usersListAdapter.setListHeaders(new ArrayList<>());
            usersListAdapter.setHeaderToUserListMap(new ArrayMap<>());
        } else {
            // Holds the header positions whose group-action control the adapter shows.
            List<Integer> visibleGroupActionIndexes = new ArrayList<>();

            // Add Care team users if any
            if (!CollectionUtil.isNullOrEmpty(careTeamUserList)) {
                headersList.add(careTeamHeader);

                // Only enable a group action if the care team list has users besides the logged in user
                if(hasUsersBesidesSelf(careTeamUserList)) {
                    // The care team is always added first when present, so its position is 0.
                    visibleGroupActionIndexes.add(0);
                }
            }
            // Add Room Team users if any
            if (!CollectionUtil.isNullOrEmpty(roomTeamUserList)) {

                // Only enable a group action if the room team list has users besides the logged in user
                if(hasUsersBesidesSelf(roomTeamUserList)) {
                    // The position is taken before adding the header. It is 1 when the care team
                    // header precedes it and 0 otherwise.
                    visibleGroupActionIndexes.add(headersList.size());
                }

                headersList.add(roomTeamHeader);
            }

            usersListAdapter.setListHeaders(headersList);
            usersListAdapter.setIgnoreHeaderFirstRow(false);
            usersListAdapter.setHeaderToUserListMap(userMap);

            usersListAdapter.setVisibleGroupActionIndexes(visibleGroupActionIndexes);
        }

        // The empty screen is set on the first load, or whenever some team has users.
        if (initialLoad || !emptyHeadersMap) {
            displayLoadingLayout(false);
            configureEmptyScreen(emptyHeadersMap);
        }

        if (!initialLoad)
        {
            usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
        }

        // Expands every header group so users are visible without tapping.
        itemsListView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
        touchListener.cancelSwipe();
        setRefreshEndTimestamp();
    }

    @Override
    protected void openRoleProfile(DirectoryNode node) {
        int usersCount = node.getOnlineCount();
        // The node tag wins over the user's main role name when it is set.
        String mainRoleName = node.getTag() != null ? node.getTag() : node.getUserMainRoleName();
        // With one online user in a non-user unit, a role holding more than one assignment here
        // still opens the role's user list. With one assignment it falls through to the
        // single-user branch, and with zero users nothing opens.
        if (usersCount == 1 && !isUserUnit()
                && (node.getLocationAssignmentsByRoleName(mainRoleName).size() > 1)) {
            // If there is at least 2 assignments on this unit/room (location) and only 1 user online in this role: open RoleUsersFragment
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, unitName, mainRoleName);
        } else if (usersCount > 1) {
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, unitName, mainRoleName);
        } else if (usersCount == 1) {
            // During a call transfer, the single user's role becomes the transfer target instead
            // of opening a profile.
            if(getVoiceInfo().transferringCall())
            {
                navigationListener.transferCallToRole(node);
            }
            else
            {
                // Looked up by tag. In a non-user unit, the first assignment's target name
                // replaces the unit name shown on the profile.
                List<Assignment> roleAssignments = node.getLocationAssignmentsByRoleName(node.getTag());
                String roleUnitName = unitName;
                if (!isUserUnit() && roleAssignments != null && !roleAssignments.isEmpty())
                {
                    roleUnitName = roleAssignments.get(0).getTarget().getDisplayName();
                }
                super.openRoleProfile(node.getTag(), node, roleUnitName);
            }
        }
    }

    @Override
    public void onEnterSearchModeClicked()
    {
        super.onEnterSearchModeClicked();
        // Refreshes the banner so that entering search mode removes it.
        updatePatientBanner();
    }

    @Override
    protected void refreshUiForServerData()
    {
        refreshListAdapter(true);
        // Only the banner update is guarded here, because refreshListAdapter checks attachment
        // itself.
        if(isAdded()) {
            updatePatientBanner();
        }
    }

    @Override
    public void cancelSearch()
    {
        super.cancelSearch();
        if (canRefreshUi()) {
            refreshListAdapter(false);
        }

        usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
    }

    private void updatePatientBanner()
    {
        DirectoryNode loggedInUser = getDir().getLoggedInUser();
        // Without patient viewing permission the banner is left as it is and the adapter's patient
        // id is not changed.
        if (!loggedInUser.hasPatientViewingPermission())
        {
            return;
        }

        RelativeLayout headerLinearLayout = itemsListView.getHeaderLayout();

        // Search mode clears the patient id and removes the banner.
        if (searchAction.isSearchMode())
        {
            usersListAdapter.setPatientID(null);
            removeExistingPatientBanner(headerLinearLayout);
            return;
        }

        DirectoryNode patient = getRoomUtil().getPatient();

        // A patient without a date of birth is handled the same as no patient.
        if (patient == null || patient.getDob() == null)
        {
            // Display nothing when no patient is assigned to the room.
            if(usersListAdapter.hasPatient()) {
                log.info("Patient was removed from room " + room.getDisplayName());
            }
            usersListAdapter.setPatientID(null);
            removeExistingPatientBanner(headerLinearLayout);
            return;
        }

        // Log the first time a patient is found for this room
        if(!usersListAdapter.hasPatient()) {
            log.info("Patient " + patient.getPrintableIdTag() + " displayed in room " + room.getDisplayName());
        }
        usersListAdapter.setPatientID(patient.getObjId().getId());

        EhrInterApp ehrInterapp = SytetixSharedPreferences.getInstance().getEhrInterapp();
        // The interapp link row is made visible when at least one EHR interapp link is configured.
        if (ehrInterapp != null && ehrInterapp.getInterapp().size() > 0) {
            interappLinks.setVisibility(View.VISIBLE);
        }

        displayLoadingLayout(false);
        // Removes the previous banner before re-adding it at index 0, so only one banner is
        // present.
        removeExistingPatientBanner(headerLinearLayout);
        displayName.setText(patient.getFamilyName() + ", " + patient.getGivenName());

        String dobString = getString(R.string.patient_dob) + " " + DateUtil.dateFormatterNoTime.format(patient.getDob());
        dob.setText(dobString);
        gender.setText(patient.getGender());
        // Ids are joined with a trailing space each. Ids "A1" and "B2" give "A1 B2 ".
        String externalIdStr = "";
        if (patient.getExternalIds() != null) {
            Iterator iter = patient.getExternalIds().iterator();
            while (iter.hasNext()) {
                ExternalId value = (ExternalId) iter.next();
                externalIdStr += value.getId() + " ";
            }
        }
        externalId.setText(externalIdStr);
        displayAssignButton(patient);

        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 matches the position removeExistingPatientBanner removes.
        headerLinearLayout.addView(patientView, 0, headerLayoutParams);
    }

    private void displayAssignButton(DirectoryNode patient)
    {
        DirectoryNode loggedInUser = getDir().getLoggedInUser();
        boolean userIsAssigned = DirectoryNodeUtil.isAssignedToPatient(loggedInUser, patient.getObjId());

        // Exactly one of three states is shown. Without assign permission no button appears. A
        // self-made assignment shows unassign, another assignment shows the assigned-by-EHR
        // button, and no assignment shows assign.
        if (!loggedInUser.hasPatientAssignPermission())
        {
            assignButton.setVisibility(View.GONE);
            unassignButton.setVisibility(View.GONE);
            assignedByEhrButton.setVisibility(View.GONE);
        }
        else if (userIsAssigned)
        {
            Assignment assignment = DirectoryNodeUtil.getPatientAssignment(loggedInUser, patient.getObjId());
            // If this is a patient assignment the user created, display the unassign button on top
            boolean selfAssigned = assignment.isSelfAssigned();
            if (selfAssigned)
            {
                assignButton.setVisibility(View.GONE);
                unassignButton.setVisibility(View.VISIBLE);
                // The tag carries the patient id that the unassign confirmation reads.
                unassignButton.setTag(patient.getObjId());
                assignedByEhrButton.setVisibility(View.GONE);
            }
            else
            {
                assignButton.setVisibility(View.GONE);
                unassignButton.setVisibility(View.GONE);
                assignedByEhrButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            assignButton.setVisibility(View.VISIBLE);
            // The tag carries the patient id that the assign confirmation reads.
            assignButton.setTag(patient.getObjId());
            unassignButton.setVisibility(View.GONE);
            assignedByEhrButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void displayLoadingLayout(boolean visible)
    {
        if (loadingLayout != null)
        {
            loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Clears the background each time, including when the layout is hidden.
            loadingLayout.setBackground(null);
        }
    }

    private void removeExistingPatientBanner(RelativeLayout layout)
    {
        // Removes whatever view sits at index 0, relying on the banner always being inserted
        // there.
        int childCount = layout.getChildCount();
        if (childCount > 0 )
        {
            // there might already be the basic patient banner for a patient present, remove it first
            layout.removeViewAt(0);
        }
    }

    private void updateRoomInfo(DirectoryNode roomNode) {
        // Stores a new node built from the update and takes the unit from its parent when one
        // exists.
        room = new DirectoryNode(roomNode);
        if (room.getParent()!= null) {
            unitId = room.getParent().getObjId();
            unitName = room.getParent().getDisplayName();
        }
    }

    /**
     * true confirms adding a patient assignment and false confirms removing one. Cancel only
     * dismisses the dialog. OK shows the loading layout and calls the service proxy with the id
     * from the button tag, or logs a warning if the tag is null.
     */
    private void showConfirmationDialog(boolean assign) {
        if (assign) {
            confirmationDialog = new SytetixDialog(getActivity(), new SytetixDialog.DialogInterface() {
              @Override
              public void onLeftButtonClicked() {
                  confirmationDialog.dismiss();
              }

              @Override
              public void onRightButtonClicked() {
                  DirectoryObjectId patientId = (DirectoryObjectId) assignButton.getTag();
                  if (patientId != null) {
                      displayLoadingLayout(true);
                      getSytetixApp().getServiceProxy().addPatientAssignment(patientId);
                  } else {
                      log.warning("No patient was associated with the assign button");
                  }
                  confirmationDialog.dismiss();
              }
          }, true, getResources().getDimension(R.dimen.popup_vertical_padding));

          confirmationDialog.setTitle(getString(R.string.patient_self_assign_conf_title));
          confirmationDialog.setContent(getString(R.string.patient_self_assign_conf_content));
          confirmationDialog.setLeftAction(getString(R.string.advance_message_options_cancel));
          confirmationDialog.setRightAction(getString(R.string.Ok));
      } else {
          confirmationDialog = new SytetixDialog(getActivity(), new SytetixDialog.DialogInterface() {
              @Override
              public void onLeftButtonClicked() {
                  confirmationDialog.dismiss();
              }

              @Override
              public void onRightButtonClicked() {
                  DirectoryObjectId patientId = (DirectoryObjectId) unassignButton.getTag();
                  if (patientId != null) {
                      displayLoadingLayout(true);
                      getSytetixApp().getServiceProxy().removePatientAssignment(patientId);
                  } else {
                      log.warning("No patient was associated with the un-assign button");
                  }
                  confirmationDialog.dismiss();
              }
          }, true, getResources().getDimension(R.dimen.popup_vertical_padding));

          confirmationDialog.setTitle(getString(R.string.patient_self_unassign_conf_title));
          confirmationDialog.setContent(getString(R.string.patient_self_unassign_conf_content));
          confirmationDialog.setLeftAction(getString(R.string.advance_message_options_cancel));
          confirmationDialog.setRightAction(getString(R.string.Ok));
      }
      confirmationDialog.show();
  }

    @Override
    public void virtualRoomUpdated(DirectoryNode node) {
        locationName = node.getDisplayName();
        if (node.getParent() != null) {
            unitId = node.getParent().getObjId();
            unitName = node.getParent().getDisplayName();

        } else {
            // Without a parent, asks the directory for the node's update with its child node
            // types, with this fragment as the listener.
            getDir().getUpdatedNode(node.getObjId(), node.getObjId().getChildNodeTypes(), this);
        }
        // The title and list are refreshed right away with whatever unit data is already known.
        refreshActionBar();
        refreshListAdapter(false);
    }

    private void showBottomSheet() {
        EhrInterApp ehrInterapp = SytetixSharedPreferences.getInstance().getEhrInterapp();
        if (ehrInterapp != null && ehrInterapp.getInterapp().size() > 0) {
            // A single link opens directly. Several links become bottom-sheet items keyed by their
            // ids, plus a cancel item keyed -1.
            if (ehrInterapp.getInterapp().size() == 1) {
                startInterapp(ehrInterapp.getInterapp().get(0).getLink());
            } else {
                BottomSheet.Builder builder = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_PatientStyleDialog);
                for (EhrPatientLink item : ehrInterapp.getInterapp()) {
                    builder.sheet(item.getId().intValue(), item.getLabel());
                }
                builder.sheet(-1, getString(R.string.cancel));
                builder.listener((dialog, which) -> {
                    for (EhrPatientLink item : ehrInterapp.getInterapp()) {
                        // The tapped item's id is matched against each link's id. Cancel, keyed
                        // -1, matches no link unless a link also has that id.
                        if (item.getId().intValue() == which) {
                            startInterapp(item.getLink());
                        }
                    }
                });
                bottomSheet = builder.build();
                bottomSheet.show();
            }
        }
    }

    @Override
    public void nodesUpdated(@Nullable List<DirectoryNode> nodeUpdates)
    {
        // The superclass handles the updates first. The room copy is then replaced only for a room
        // node with the same object id.
        super.nodesUpdated(nodeUpdates);
        if (nodeUpdates != null)
        {
            for (DirectoryNode node : nodeUpdates)
            {
                if (node.isRoom() && node.getObjId().equals(room.getObjId()))
                {
                    updateRoomInfo(node);
                }
            }
        }

        // The list and banner are rebuilt after every update batch, including a null one, when the
        // UI can refresh.
        if (canRefreshUi())
        {
            refreshUiForServerData();
        }
    }
}
