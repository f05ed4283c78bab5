/*
 * Shows the shift options picked so far as role, unit, room and team groups in one RecyclerView,
 * and lets the user finish or step back through the self-selection flow. Done, or continuing from
 * the empty-selection dialog, disables both buttons and sends the selected object ids to the
 * server. nodesUpdated then waits for the logged-in user's update before moving on to the
 * navigation activity. Back, or a start-over choice, requests shift options from the server, and
 * handleVapMessage opens the selection activity for the returned option type. Counts gathered
 * while building the list are reported once, either on completion or when the activity is
 * destroyed.
 */
package com.sytetix.android.ui.selfselection;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.ShiftOptionsUtil;
import com.sytetix.android.ui.widgets.LogoutDialogHelper;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Activity for summarizing the logged in user's shift self-selection work flow.
 * There is a list of shift summary data and two buttons.
 *
 * A single RecyclerView contains the assignment groups built from the selected shift options:
 *         |
 *         | Roles
 *         |
 *         | Unit 1
 *         | Rooms of unit 1
 *         | Unit 2
 *         | Rooms of unit 2
 *         |
 *         | Teams
 *         |
 *         | Done button
 *         | Back button
 *         |
 */
public class ShiftOverviewActivity extends AbstractSytetixActivity implements DirectoryListener,
		TwoButtonDialogFragment.TwoButtonMessageDialogListener, DialogInterface.OnDismissListener {
	public static final String CONTINUE_TRIGGER = "continue";
	/**
	 * Used as a prefix: the trigger passed on is this value, a '|' and an option type, which
	 * getNextActivity splits apart again.
	 */
	public static final String SHIFT_EDIT_TRIGGER = "SHIFT_EDIT_TRIGGER";
	protected ShiftOptions shiftOptions;
	/**
	 * Number of location and team selections in the last sent selection; nodesUpdated moves on
	 * only once the user has at least this many assignments.
	 */
	protected int assignmentCount = 0;
	/**
	 * Last SHIFT_OPTIONS message received; after Done, nodesUpdated also needs it to be non-null
	 * before moving on.
	 */
	protected ShiftOptions shiftOptionsResponse;
	private TextView backButton;
	private TextView doneButton;
	/**
	 * Set when Done is pressed and cleared by error(); while it is set, the hardware back key only
	 * shows a toast.
	 */
	private boolean overviewDone = false;
	private LogoutDialogHelper logoutDialogHelper;
	/**
	 * Set when back requests an earlier option type, so that an empty reply makes handleVapMessage
	 * step back once more; cleared on every resume.
	 */
	boolean backupToPriorOption;
	/**
	 * Set when the user continues from the empty-selection dialog, which lets nodesUpdated move on
	 * without checking the assignment count.
	 */
	private boolean overviewWithoutSelections = false;
	/**
	 * Guards sendAnalytics, which both nodesUpdated and onDestroy call, so the completion event is
	 * tracked at most once per instance.
	 */
	private boolean analyticsCompletedSent;
	private boolean defaultRoleSelected;
	private boolean defaultUnitSelected;
	/**
	 * Role ids of exclusive assignments found in the user's update; only the size is reported.
	 */
	private Set<DirectoryObjectId> exclusiveRoles = new HashSet<DirectoryObjectId>();
	private AssignmentLimitDialogFragment serverLimitErrorDialog;
	private static final String EMPTY_WARNING_DIALOG_TAG = "EMPTY_WARNING_DIALOG_TAG";
	private static Logger log = Logger.getLogger(ShiftOverviewActivity.class.getName());
	private Properties analyticProperties;
	/**
	 * Role, team, unit and room counts written by buildAssignmentList and copied into the event
	 * properties by sendAnalytics.
	 */
	private Map<String, String> analyticsCounts = new HashMap<String, String>();
	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(String nextTrigger) {
		if (nextTrigger.equals(CONTINUE_TRIGGER)) {
			return getSytetixApp().getNavigationActivityClass();
		} else if (nextTrigger.startsWith(SHIFT_EDIT_TRIGGER)) {
			// For "SHIFT_EDIT_TRIGGER|team" this yields "team"; a trigger ending in '|' yields an
			// empty type, which is logged and then falls through to the exception.
			String assignmentType = nextTrigger.substring(nextTrigger.lastIndexOf("|") + 1);
			if (!StringUtil.isNullOrEmpty(assignmentType)) {
				return SelfSelectionActivity.getClassForShiftOptionType(assignmentType);
			} else {
				log.info("Shift edit requested, but no assignment type is set");
			}
		}
		// Reached for unknown triggers and for edit triggers without an option type.
		throw new RuntimeException("Unsupported activity change trigger: " + nextTrigger);
	}


	@Override
	protected boolean doesPermitInAppMessaging() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shift_overview);

		analyticProperties = new Properties();

		// The main part of this screen is a list of shift option data grouped by assignment (role/team/unit)
		shiftOptions = getSytetixApp().getShiftData().getShiftOptions();
		final RecyclerView shiftOverView = (RecyclerView) super.findViewById(R.id.rv_shift_overview);
		final LinearLayout emptyShiftView = (LinearLayout) findViewById(R.id.ll_empty_shift_over_message);

		// A non-empty selection is grouped and shown; otherwise the empty message and a dialog are
		// shown instead.
		if (shiftOptions != null && !shiftOptions.isEmpty()) {
			emptyShiftView.setVisibility(View.GONE);
			shiftOverView.setVisibility(View.VISIBLE);

			List<AssignmentGroup> assignmentList = buildAssignmentList(shiftOptions);

			shiftOverView.setAdapter(new AssignmentsAdapter(assignmentList));
			shiftOverView.setLayoutManager(new LinearLayoutManager(this));

		} else {
			// The shift options are null or empty so no shift summary items can be shown.
			emptyShiftView.setVisibility(View.VISIBLE);
			shiftOverView.setVisibility(View.GONE);

			// The positive button continues with no selections (onDialogPositiveAction) and the
			// negative button restarts the flow (onDialogNegativeAction).
			TwoButtonDialogFragment dialog = TwoButtonDialogFragment.newInstance(
					getString(R.string.empty_shift_string1), getString(R.string.empty_shift_btn_continue),
					getString(R.string.empty_shift_btn_start_over), this);
			dialog.show(getFragmentManager(), EMPTY_WARNING_DIALOG_TAG);
		}
		logoutDialogHelper = new LogoutDialogHelper(this);
		// finishShiftOverview and error() enable and disable these two views.
		doneButton = (TextView)findViewById(R.id.tv_shift_overview_done);
		backButton = (TextView)findViewById(R.id.tv_shift_overview_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DirectoryNode selfNode = super.getSytetixApp().getLoggedInUser();
		// Registers this activity for the logged-in user's node, so its directory updates reach
		// nodesUpdated.
		getDir().setActiveNode(selfNode, this);
		backupToPriorOption = false;
		logoutDialogHelper.onResume();
	}

	public void backButtonClicked(View v){
		if (shiftOptions == null) {
			return;
		}
		// Works out the step before the current option type from the breadcrumbs; null means there
		// is no earlier step, so back does nothing.
		String prevOpt = ShiftOptionsUtil.computePrevOptionType(shiftOptions.getBreadcrumbs(), shiftOptions.getOptionType());
		if (prevOpt==null) {
			return;
		} 
		// Going back into the bump confirmation restarts the flow at "start" instead, and
		// backupToPriorOption stays false for that request.
		if (prevOpt.equalsIgnoreCase("confirm_bump")) {
			getProxy().requestShiftOptions("start");
		}
		else {
			backupToPriorOption = true;
			getProxy().requestShiftOptions(prevOpt);
		}
	}

	/**
	 * called on click of doneButton defined in the layout. Sends all the selected shift options to
	 * the server.
	 */
	public void shiftOverviewDoneButtonClicked(View v) {
		log.info("User clicked Done button");
		finishShiftOverview();
	}

	private void sendShiftSelection() {
		if (shiftOptions != null) {
			// Recounted on each send. For example, a selection with one role, two locations and
			// one team gives 3.
			assignmentCount = 0;
			List<DirectoryObjectId> selected = new ArrayList<DirectoryObjectId>();
			for (DirectoryObject selection : shiftOptions.getSelected()) {
				selected.add(selection.getObjId());
				String objType = selection.getObjId().getObjType();
				if (objType.equals("location")|| objType.equals("team"))
					assignmentCount++;
			}
			getProxy().sendShiftSelection(new ShiftSelection("overview", selected));
		}
	}

	@Override
	public void error(String error) {
		// Clearing the flag and re-enabling both buttons lets the user retry Done or go back after
		// a failed send.
		overviewDone = false;
		doneButton.setEnabled(true);
		backButton.setEnabled(true);
		super.error(error);
	}


	@Override
	public void onBackPressed() {
		if (overviewDone) {
			Toast.makeText(ShiftOverviewActivity.this, getString(R.string.back_button_disabled),
					Toast.LENGTH_SHORT).show();
		}
		else{
			backButtonClicked(null);
		}
	}

	@Override
	public void handleVapMessage(int messageType, Object vapMessage) {
		log.info("Incoming message type " + messageType);
		if (messageType == SytetixIpcDirectoryMessageType.SHIFT_OPTIONS) {
			shiftOptionsResponse = (ShiftOptions) vapMessage;
			// An option type of "none" means a server resync is requested.
			if (shiftOptionsResponse.getOptionType().equalsIgnoreCase("none")) {
				getSytetixApp().loggedInServerResync();;
			} else if (shiftOptionsResponse.isEmpty()&& shiftOptions!=null){
				String prevOpt = ShiftOptionsUtil.computePrevOptionType(shiftOptions.getBreadcrumbs(), shiftOptionsResponse.getOptionType());
				if (backupToPriorOption && prevOpt!=null) {
					getProxy().requestShiftOptions(prevOpt);
				}
				else {
					toastShort(getString(R.string.shift_options_empty));
				}
			} else {
				log.info("Shift options received : " + shiftOptionsResponse.toString());
				// A non-empty reply opens the selection activity matching its option type through
				// getNextActivity.
				startNextActivity(SHIFT_EDIT_TRIGGER + "|" + shiftOptionsResponse.getOptionType());
			}
		} else if (messageType == SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE) {
			requestBackupUpdateAndPrefs();
		} else if(messageType == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
			ErrorReport errorReport = (ErrorReport)vapMessage;
			// Too many selections shows the limit dialog; dismissing it logs the user out (see
			// onDismiss).
			if(errorReport.getErrorCode() == ServerErrorCodes.ERROR_60903_TOO_MANY_SHIFT_SELECTIONS){
				serverLimitErrorDialog = new AssignmentLimitDialogFragment();
				serverLimitErrorDialog.show(getFragmentManager(), "shift_selection_limit_info");
			}else if(errorReport.getErrorCode() == ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT && errorReport.getExtraInfo() instanceof ShiftSelection){
				error(errorReport.getErrorMessage());
			}else if(errorReport.getExtraInfo() instanceof ShiftSelection){
				error(errorReport.getErrorMessage());
			}
		}
		else {
			super.handleVapMessage(messageType, vapMessage);
		}
	}

	private void requestBackupUpdateAndPrefs() {
		DirectoryNode selfNode = super.getSytetixApp().getLoggedInUser();
		User backup = selfNode.getBackup();
		if (backup != null) {
			// Refreshes the backup user's node, and only when the user has a backup.
			getDir().getUpdatedNode(backup, null, null, false, true);
		}
	}

	@Override
	public void nodeRemoved(DirectoryNode node) {
		// Do nothing.
	}

	// If the server returns the logged in user as complete, but we know that there is more
	// to come, don't let the user move to the next screen.
	@Override
	public void nodesUpdated(List<DirectoryNode> nodes) {
		if (isFinishing()) {
			return;
		}

		// Only the logged-in user's node matters, and the loop stops at the first match.
		for (DirectoryNode un : nodes) {
			if (getDir().getLoggedInUser().getObjId().equals(un.getObjId())) {
				// Moves on only after Done was pressed, a shift options response exists and the server reports at
				// least assignmentCount assignments. Otherwise it keeps waiting for a later
				// update.
				if (overviewDone && shiftOptionsResponse != null && un.getAssignments().size() >= assignmentCount) {
					log.info("Updated logged in user has presence " + un.getPresence().getPresenceName() + " with "
							+ un.getAssignments().size() + " assigments");
					// Before reporting, it scans the assignments for the default role and for
					// exclusive roles.
					for (Assignment a : un.getAssignments()) {
						if (a.getRole() != null){
							if (a.getRole().getObjId().equals(getSytetixApp().getShiftData().getDefaultRole())) {
								defaultRoleSelected = true;
							}
							if (a.isExclusive()) {
								exclusiveRoles.add(a.getRole().getObjId());
							}
						}
					}
					sendAnalytics();
					super.startNextActivity(CONTINUE_TRIGGER, getNotificationType(),
							getNotificationData(), true, true);
				} else if (overviewWithoutSelections) {
					log.info("Updated logged in user has presence " + un.getPresence().getPresenceName());
					sendAnalytics();
					super.startNextActivity(CONTINUE_TRIGGER, getNotificationType(),
							getNotificationData(), true, true);
				} else {
					// Neither condition holds yet, so this only logs and waits for a later update.
					int size = 0;
					if (un.getAssignments() != null) {
						size = un.getAssignments().size();
					}
					log.info("Updated logged in user has presence " + un.getPresence().getPresenceName() + " with "
							+ size + " assignments");
				}
				break;
			}
		}
	}

	private void sendAnalytics() {
		if (analyticsCompletedSent) {
			return;
		}
		if (SelfSelectionActivity.getBumpedOtherUser() != null) {
			sendBumpAnalytics(SelfSelectionActivity.getBumpedOtherUser());
		}

		// Starts from the counts recorded by buildAssignmentList, then adds the step-display flags
		// and the default and exclusive role data.
		analyticProperties.clear();
		for (Map.Entry<String, String> entry: analyticsCounts.entrySet()){
			analyticProperties.put(entry.getKey(), entry.getValue());
		}
		analyticProperties.put("Roles", String.valueOf(SelfSelectionActivity.isShiftRolesDisplayed()));
		analyticProperties.put("Teams", String.valueOf(SelfSelectionActivity.isShiftTeamsDisplayed()));
		analyticProperties.put("Units", String.valueOf(SelfSelectionActivity.isShiftUnitsDisplayed()));
		analyticProperties.put("Rooms", String.valueOf(SelfSelectionActivity.isShiftRoomsDisplayed()));
		analyticProperties.put("defaultRoleSelected", String.valueOf(defaultRoleSelected));
		analyticProperties.put("defaultUnitSelected", String.valueOf(defaultUnitSelected));
		analyticProperties.put("exclusiveRoleCount", String.valueOf(exclusiveRoles.size()));
		AnalyticsUtil.trackEvent("Assignment Workflow Completed", analyticProperties);

		// Resets the shared selection state once the flow has been reported.
		SelfSelectionActivity.resetShiftSelection();
		analyticsCompletedSent = true;
	}

	@Override
	public void nodesAdded(List<DirectoryNode> nodes) {
		// empty
	}

	@Override
	public void onDialogPositiveAction(String tag, Object data) {
		// The flag is set before finishing so that the next user update is accepted. With null
		// options, finishShiftOverview sends no selection.
		overviewWithoutSelections = true;	
		finishShiftOverview();
		getSytetixApp().loggedInServerResync();
	}

	private void finishShiftOverview() {
		// The flag and the disabled buttons are set before sending, so back and repeated taps are
		// blocked until a reply or an error arrives.
		overviewDone = true;
		doneButton.setEnabled(false);
		backButton.setEnabled(false);
		showProgress(5000);
		sendShiftSelection();
		getSytetixApp().sendshiftSelectionCompletedRequestsToServer(false);
	}
	@Override
	public void onDialogNegativeAction(String tag, Object data) {
		// Start over: requests the first option type, which handleVapMessage turns into a
		// selection activity.
		getProxy().requestShiftOptions("start");
	}

	/**
	 * Sorts the selected objects by name and buckets them into roles, units with their rooms, and
	 * teams. It emits groups in order: roles, then each unit followed by its rooms group when
	 * rooms can be selected, then teams. It also sets defaultUnitSelected and records the counts
	 * for analytics.
	 */
	public List<AssignmentGroup> buildAssignmentList(ShiftOptions shiftOptions) {
		// Convenience object for building our assignment group list... The actual list to send to the adapter
		List<AssignmentGroup> groups = new LinkedList<AssignmentGroup>();
		Map<User, TreeSet<DirectoryObject>> units = new TreeMap<User, TreeSet<DirectoryObject>>(
				DirectoryViewUtil.directoryObjectParentNameComparator);
		TreeSet<User> roles = new TreeSet<User>(DirectoryViewUtil.directoryOjectNameComparator);
		TreeSet<User> physicians = new TreeSet<User>(DirectoryViewUtil.directoryOjectNameComparator);
		TreeSet<User> teams = new TreeSet<User>(DirectoryViewUtil.directoryOjectNameComparator);
		List<User> entries = shiftOptions.getSelected();
		Collections.sort(entries, DirectoryViewUtil.directoryOjectNameComparator);
		// When the breadcrumbs include the team step, a teams group is added even if no team is
		// selected.
		final boolean teamOption = shiftOptions.getBreadcrumbs().contains("team");
		for (User selectedObject : entries) {
			DirectoryObjectId objId = selectedObject.getObjId();
			String subType = selectedObject.getSubtype();

			if (objId.getObjType().equalsIgnoreCase("role")) {
				roles.add(selectedObject);
			} else if (subType != null && (subType.equals("unit") || subType.equals("building"))) {
				if (getSytetixApp().getShiftData().getDefaultUnit() != null
						&& getSytetixApp().getShiftData().getDefaultUnit().equals(selectedObject.getObjId())) {
					defaultUnitSelected = true;
				}
				// Entries the comparator treats as equal share one key, so their rooms merge into
				// one set.
				if (!units.containsKey(selectedObject)) {
					units.put(selectedObject, new TreeSet<DirectoryObject>(DirectoryViewUtil.directoryOjectNameComparator));
				}
				for (User room : selectedObject.getChildren()) {
					if (room.isRoom()) {
						units.get(selectedObject).add(room);
					}
				}
			} else if (selectedObject.getObjId().getObjType().equalsIgnoreCase("user")) {
				physicians.add(selectedObject);
			} else if (selectedObject.getObjId().getObjType().equalsIgnoreCase("team")) {
				teams.add(selectedObject);
			}
		}

		int numberRooms = 0;
		if (!roles.isEmpty()) {
			groups.add(new AssignmentGroup<User>(AssignmentGroup.TYPE_ROLE, roles));
		}
		if (!units.isEmpty()) {
			for (DirectoryObject entry : units.keySet()) {
				// Each unit gets its own one-element group, followed by its rooms group when rooms
				// can be selected.
				TreeSet<DirectoryObject> unit = new TreeSet<DirectoryObject>(
						DirectoryViewUtil.directoryOjectNameComparator);
				unit.add(entry);
				AssignmentGroup<DirectoryObject> ag = new AssignmentGroup<DirectoryObject>(
						AssignmentGroup.TYPE_UNIT,
						unit);
				ag.setHasDependentGroup(getSytetixApp().getShiftData().canSelectRooms());
				groups.add(ag);
				if (getSytetixApp().getShiftData().canSelectRooms()) {
					// A rooms group is added even when it is empty. For example, unit A with 2
					// rooms and unit B with none gives A, rooms(2), B, rooms(0) and a room count
					// of 2.
					TreeSet<DirectoryObject> rooms = !CollectionUtil.isNullOrEmpty(units.get(entry)) ? units
							.get(entry)
							: new TreeSet<DirectoryObject>();
					ag = new AssignmentGroup<DirectoryObject>(AssignmentGroup.TYPE_ROOMS, rooms);
					groups.add(ag);
					numberRooms +=ag.getValues().size();
				}
			}
		}
		if (!teams.isEmpty()|| teamOption) {
			groups.add(new AssignmentGroup<User>(AssignmentGroup.TYPE_TEAMS, teams));
		}
		// The unit count is the number of distinct keys in the unit map.
		analyticsCounts.put("roleCount", String.valueOf(roles.size()));
		analyticsCounts.put("teamCount", String.valueOf(teams.size()));
		analyticsCounts.put("unitCount", String.valueOf(units.size()));
		analyticsCounts.put("roomCount", String.valueOf(numberRooms));
		return groups;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(dialog != logoutDialogHelper.getLogoutDialog()){
			// Any dialog other than the logout dialog is taken to be the server limit error dialog.
			performLogout(getString(R.string.error_code_60903));
		}
	}
	@Override
	protected void onDestroy() {
		// Reports the flow even if the user update never arrived; the guard in sendAnalytics
		// prevents a second report.
		sendAnalytics();
		super.onDestroy();
	}
}
