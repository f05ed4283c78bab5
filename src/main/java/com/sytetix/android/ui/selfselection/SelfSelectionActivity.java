/*
 * Runs one step of the shift self-selection flow. Each concrete screen lists the directory objects
 * for one option type, tracks which ones the user picked, and sends the choice to the server.
 * Per-type selections live in static maps shared by every step, so edits survive moving between
 * screens. onResume seeds or reconciles them from the server's ShiftOptions, and the ordered set
 * of continued options is saved to shared preferences. Every change rechecks the per-step limit
 * and the overall assignment limit, which gates the continue button. Continue sends a
 * ShiftSelection, back requests the previous breadcrumb, and a SHIFT_OPTIONS reply opens the
 * screen that getClassForShiftOptionType picks.
 */
package com.sytetix.android.ui.selfselection;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.selfselection.bump.ConfirmBumpActivity;
import com.sytetix.android.ui.selfselection.location.LocationSelectionActivity;
import com.sytetix.android.ui.selfselection.location.RoomSelectionActivity;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.ShiftOptionsUtil;
import com.sytetix.android.ui.widgets.LogoutDialogHelper;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Base screen for the steps of the shift self-selection flow.
 */
public abstract class SelfSelectionActivity extends AbstractSytetixActivity implements CompoundButton.OnCheckedChangeListener,
				AdapterView.OnItemClickListener {
	/**
	 * Client-side split of one option type's objects into selected and unselected. moveToSelected
	 * and onCheckedChanged move objects between the two sets rather than copying them.
	 */
	public static class LocalSelectionInfo {
		public Set<DirectoryObject> selected = new HashSet<DirectoryObject>();

		public Set<DirectoryObject> unselected = new HashSet<DirectoryObject>();
	}

	/**
	 * Orders by display name, ignoring case. A null object or null name on either side compares as
	 * equal, so for example ("b", null) gives 0.
	 */
	public class NameComparator implements Comparator<DirectoryObject> {
		@Override
		public int compare(final DirectoryObject object1, final DirectoryObject object2) {
			if ((object1 == null) || (object2 == null) || (object1.getDisplayName() == null) || (object2.getDisplayName() == null)) {
				return 0;
			} else {
				return object1.getDisplayName().compareToIgnoreCase(object2.getDisplayName());
			}
		}
	}

	/**
	 * Arguments for the ConcurrentHashMap that createSelectionMap builds. A concurrency level of 1
	 * sizes it for a single updating thread.
	 */
	protected static final int CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY = 12;
	protected static final float CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR = 0.8f;
	protected static final int CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL = 1;

	/**
	 * Overall assignment cap loaded from shared prefs in onCreate; zero turns the overall check
	 * off. It holds -1 until the first onCreate runs.
	 */
	private static int maxAssignments = -1;
	/**
	 * Static logger shared by every selection step, used for selection and limit traces.
	 */
	protected static Logger log = Logger.getLogger(SelfSelectionActivity.class.getName());
	/**
	 * Static, so it outlives each activity instance. It is keyed by option type, such as "role",
	 * "target", "room" or "team". getSelected and getUnselected read the entry without a null
	 * check, so onResume creates it before anything else uses it.
	 */
	protected static HashMap<String, LocalSelectionInfo> optionToLocalInfoMap = new HashMap<String, LocalSelectionInfo>();
	// Ordered list of options the user has continued through
	protected static LinkedHashSet<String> continuedOptionsSet = new LinkedHashSet<String>();
	// Number of items selected per option type, as reported by the server
	protected static LinkedHashMap<String, Integer> serverSelectedCountMap = new LinkedHashMap<String, Integer>();
	/**
	 * Per-type display flags. This class only clears them in resetShiftSelection and exposes them
	 * through the static isShift...Displayed getters.
	 */
	protected static boolean unitsDisplayed = false;
	protected static boolean rolesDisplayed = false;
	protected static boolean teamsDisplayed = false;
	protected static boolean roomsDisplayed = false;
	/**
	 * Exposed only through getDefaultRole and getDefaultUnit.
	 */
	protected static DirectoryObject defaultRole;
	protected static DirectoryObject defaultUnit;
	/**
	 * Cleared when routing to confirm_bump and in resetShiftSelection.
	 */
	protected static Set<DirectoryObject> bumpedRoles = new HashSet<DirectoryObject>();
	/**
	 * Cleared by clearSelectedRoles.
	 */
	protected static Set<DirectoryObject> selectedRoles = new HashSet<DirectoryObject>();
	/**
	 * Boxed so it can be null, which getClassForShiftOptionType and resetShiftSelection set.
	 */
	protected static Boolean bumpedOtherUser;
	/**
	 * Options for the current step, taken from app shift data in onCreate. Its option type keys
	 * every local selection lookup.
	 */
	protected ShiftOptions shiftOptions;
	/**
	 * Stays null unless a subclass calls setNoSelectionHeader, which is why each use checks it for
	 * null.
	 */
	protected CheckBox noSelectionCheckBox;
	protected TextView singleSelectionExceededTextView;
	protected TextView singleSelectionExceededTitleTextView;
	protected TextView assignmentSelectionExceededTextView;
	protected LogoutDialogHelper logoutDialogHelper;
	protected TextView backButton;
	protected ImageButton assignmentLimitInfoButton;
	protected RelativeLayout singleLimitExceededLayout;
	protected RelativeLayout assignmentLimitExceededLayout;
	protected RelativeLayout exceededLayoutsDivider;
	protected ProgressBar progressBar;
	private Button continueButton;
	/**
	 * Both flags are recomputed in checkAndDisplayLimitsExceeded and read by
	 * updateContinueBtnAlpha. The single-limit flag also blocks backButtonClicked.
	 */
	private boolean singleLimitExceeded;
	boolean overallLimitExceeded;
	// Flag to track whether we want to rewind to a previous option.
	boolean backupToPriorOption;

	/**
	 * Maps a server option type string to the screen class for it. "none" shares the overview
	 * screen, and an unknown type throws a RuntimeException. A null type throws a
	 * NullPointerException on the first equals. Two branches have side effects: "overview" records
	 * itself as continued, and "confirm_bump" resets the bump state.
	 */
	public static Class<? extends AbstractSytetixActivity> getClassForShiftOptionType(String shiftOptionType) {
		Class<? extends AbstractSytetixActivity> clazz;

		if (shiftOptionType.equals("role")) {
			clazz = RoleSelectionActivity.class;
		} else if (shiftOptionType.equals("target")) {
			clazz = LocationSelectionActivity.class;
		} else if (shiftOptionType.equals("room")) {
			clazz = RoomSelectionActivity.class;
		} else if (shiftOptionType.equals("backup")) {
			clazz = BackupSelectionActivity.class;
		} else if (shiftOptionType.equals("team")) {
			clazz = TeamSelectionActivity.class;
		} else if (shiftOptionType.equals("overview")) {
			clazz = ShiftOverviewActivity.class;
			// Record the overview step once the user has continued through other options.
			if (!continuedOptionsSet.isEmpty()) {
				// The set is a LinkedHashSet, so adding "overview" again keeps its first position,
				// and the persisted order stays stable.
				continuedOptionsSet.add("overview");
				saveContinuedOptionSet(continuedOptionsSet);
			}
		} else if (shiftOptionType.equals("confirm_bump")) {
			clazz = ConfirmBumpActivity.class;
			// Reset the bump state before confirming a bump.
			bumpedOtherUser = null;
			bumpedRoles.clear();
		} else if (shiftOptionType.equals("none")) {
			clazz = ShiftOverviewActivity.class;
		} else {
			throw new RuntimeException("Unsupported shift option type: " + shiftOptionType);
		}

		return clazz;
	}

	/**
	 * Base-class navigation hook. Delegating here keeps the overview and confirm_bump side effects
	 * on every transition.
	 */
	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(String optionType) {
		return getClassForShiftOptionType(optionType);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// maxAssignments is static, so the step created most recently sets the cap for all steps.
		maxAssignments = getSharedPrefs().getSelfSelectionLimitAssignments();

		// assume that the shift options have been set when the user navigates here.
		shiftOptions = getSytetixApp().getShiftData().getShiftOptions();

		// Resumed at the end of onResume.
		logoutDialogHelper = new LogoutDialogHelper(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Replaces the static set with the persisted list when one was saved, so later checks see
		// the saved order.
		restoreContinuedOptionSet(continuedOptionsSet);

		// Each resume starts as forward navigation. A SHIFT_OPTIONS reply is only treated as part
		// of a back walk after backButtonClicked sets this again.
		backupToPriorOption = false;
		getDir().deactivateActiveNodes();

		// Sync selections. If there is no local state yet, clone server data. Otherwise, reconcile with server data.
		final String source;
		// First visit for this type: copy the server's selected and unselected lists, treating
		// null as empty. Later visits keep local edits. "target" keeps them as they are, while
		// other types are reconciled with the server through ShiftOptionsUtil.
		if (optionToLocalInfoMap.get(shiftOptions.getOptionType()) == null) {
			LocalSelectionInfo info = new LocalSelectionInfo();
			if (shiftOptions.getSelected() != null) info.selected.addAll(shiftOptions.getSelected());
			if (shiftOptions.getUnselected() != null) info.unselected.addAll(shiftOptions.getUnselected());
			optionToLocalInfoMap.put(shiftOptions.getOptionType(), info);
			source = "server";
		} else {
			if (shiftOptions.getOptionType().equals("target")) {
				source = "local";
			} else {
				source = "local";
				ShiftOptionsUtil.reconcileLocalSelectionsWithServer(optionToLocalInfoMap.get(shiftOptions.getOptionType()), shiftOptions);
			}
		}

		log.info("Using " + source + " source for " + shiftOptions.getOptionType() + " | selected "
				+ getSelected().size() + " | unselected " + getUnselected().size());

		// The server counts replace the static map on each resume. getSelectedCount falls back to
		// them for types with no local entry.
		serverSelectedCountMap = shiftOptions.getSelectedCountsMap();
		if (!serverSelectedCountMap.isEmpty()) {
			// If no options have been continued yet, rebuild them from the breadcrumbs up to the current option
			if (continuedOptionsSet.isEmpty()) {
				// Rebuilds the continued set from breadcrumbs, skipping "backup" and stopping at
				// the current type. For example, [role, target, backup, team] on the team screen
				// gives {role, target}. On "overview" there is no stop, so every non-backup
				// breadcrumb is added, overview included.
				for (String type : shiftOptions.getBreadcrumbs()) {
					if (type.equals(shiftOptions.getOptionType()) && !type.equals("overview")) {
						break;
					} else if (!type.equals("backup")) {
						continuedOptionsSet.add(type);
					}
				}
			}

			log.info("Selection counts" + getOptionCountsForLog());
		}
		// Must run before onSelectionUpdated, because checkAndDisplayLimitsExceeded uses the
		// header views that setupHeader looks up.
		setupHeader();
		continueButton = (Button) this.findViewById(R.id.continue_button);
		// Undoes the disable done by continueButtonClicked. onSelectionUpdated may disable the
		// button again based on limits.
		continueButton.setEnabled(true);
		onSelectionUpdated();
		logoutDialogHelper.onResume();
	}

	/*
	 * Delegates to createSelectionMap() for the current shift options.
	 */
	protected Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> getSelectionMap() {
		// A new map is built on each call, so callers never share state through it.
		return createSelectionMap(shiftOptions);
	}

	protected List<DirectoryObject> getDirObjList() {
		return createSortedDirObjList(shiftOptions);
	}

	/*
	 * Creates a Map where the key is the DirectoryObjectId and the value represents the current selection. Values are
	 * elements of the SelectedState enum.
	 */

	protected Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> createSelectionMap(ShiftOptions shiftData) {
		// Gives every listed object exactly one state. Mandatory wins over selected, so an object
		// in both lists shows MANDATORY. An empty object list yields an empty map. Membership uses
		// contains, so it depends on DirectoryObject equality.
		final Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> selectionMap = new ConcurrentHashMap<DirectoryObjectId, SelectableDirObjAdapter.SelectedState>(
						CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY, CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR,
						CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL);
		final List<DirectoryObject> allObjects = createSortedDirObjList(shiftData);

		if (!allObjects.isEmpty()) {
			final List<User> mandatoryToApply = shiftData.getMandatory();
			final List<DirectoryObject> selectedToApply = new ArrayList<DirectoryObject>();

			if (getSelected() != null) {
				selectedToApply.addAll(getSelected());
			}

			for (final DirectoryObject object : allObjects) {
				if ((mandatoryToApply != null) && mandatoryToApply.contains(object)) {
					selectionMap.put(object.getObjId(), SelectableDirObjAdapter.SelectedState.MANDATORY);
				} else if ((selectedToApply != null) && selectedToApply.contains(object)) {
					selectionMap.put(object.getObjId(), SelectableDirObjAdapter.SelectedState.SELECTED);
				} else {
					selectionMap.put(object.getObjId(), SelectableDirObjAdapter.SelectedState.UNSELECTED);
				}
			}
		}

		return selectionMap;
	}

	/**
	 * Unions mandatory, selected and unselected objects through a HashSet, so an object found in
	 * several lists appears once. The name sort then restores a fixed display order that the
	 * HashSet lost.
	 */
	protected List<DirectoryObject> createSortedDirObjList(ShiftOptions shiftData) {
		final Set<DirectoryObject> allSet = new HashSet<DirectoryObject>();
		if (shiftData.getMandatory() != null) {
			allSet.addAll(shiftData.getMandatory());
		}
		allSet.addAll(getSelected());
		allSet.addAll(getUnselected());

		final List<DirectoryObject> allList = new ArrayList<DirectoryObject>(allSet);
		if (!allList.isEmpty()) {
			Collections.sort(allList, DirectoryViewUtil.directoryOjectNameComparator);
		}

		return allList;
	}

	/**
	 * Called from the row checkbox and from onItemClick after the checked state has already
	 * flipped. It expects the checkbox's parent RelativeLayout to carry a SelectableObjectHolder
	 * tag.
	 */
	public void shiftCheckboxClicked(View v) {
		CheckBox checkBox = (CheckBox) v;
		RelativeLayout layout = (RelativeLayout) checkBox.getParent();
		SelectableDirObjAdapter.SelectableObjectHolder holder = (SelectableDirObjAdapter.SelectableObjectHolder) layout.getTag();
		DirectoryObject object = holder.object;
		log.info(object.getDisplayName() + " checkbox clicked. checked? " + checkBox.isChecked());

		// update local state
		moveToSelected(checkBox.isChecked(), object);
		// Runs after moveToSelected. When the last box is unchecked, "none" becomes checked, and
		// its listener then finds no selections left to move.
		if (noSelectionCheckBox != null) {
			noSelectionCheckBox.setChecked(getSelected().isEmpty());
		}
		onSelectionUpdated();
	}

	/**
	 * Checks whether the single selection limit or the overall assignment limit is exceeded and updates the
	 * limit headers and the continue button accordingly.
	 */
	protected void checkAndDisplayLimitsExceeded() {
		// With no per-step limit or no server counts, both checks are skipped and only the
		// continue state is refreshed.
		if ((getSelectionLimit() == null) || serverSelectedCountMap.isEmpty()) {
			updateContinueBtnAlpha();
			return;
		}

		int selectedCount = getSelected().size();
		// Example: with a limit of 3, four selected items exceed it and five show "3" and "5" in
		// the header.
		singleLimitExceeded = selectedCount > getSelectionLimit();
		// Example: 2 roles, 3 units, 1 room and 0 teams give 2 × (3 + 1 + 0) = 8 assignments. On
		// team or overview without a "target" breadcrumb, 2 roles × 4 teams also gives 8. With a
		// cap of 10, neither 8 assignments nor 4 selected items exceeds it, while 12 would. Counts
		// prefer local selections over server counts.
		int assignmentsLimit = (shiftOptions.getOptionType().equals("team") || shiftOptions.getOptionType().equals("overview")) &&
			!shiftOptions.getBreadcrumbs().contains("target") ?
				// In team selection flow, if targets are not in breadcrumbs, team counts should be counted as combined assignments
				getSelectedCount("role") * getSelectedCount("team")
			:
				getSelectedCount("role") * (getSelectedCount("target") + getSelectedCount("room") + getSelectedCount("team"));
		// Ignore assignment limits if a value of zero is set
		overallLimitExceeded = maxAssignments != 0 && (assignmentsLimit > maxAssignments || selectedCount > maxAssignments);

		log.info("Checking limits | overall <= " + maxAssignments
				+ " | " + shiftOptions.getOptionType() + " <= " + getSelectionLimit()
				+ " | for selected" + getOptionCountsForLog()
				+ " | assignments " + assignmentsLimit);

		// Both limit headers may be shown at the same time, separated by a divider
		exceededLayoutsDivider.setVisibility(View.GONE);

		// None of the limits were broken, then hide limit info and display the loading bar for now
		if (!singleLimitExceeded && !overallLimitExceeded) {
			// Within limits, the progress bar takes the place of both limit headers.
			progressBar.setVisibility(View.VISIBLE);
			singleLimitExceededLayout.setVisibility(View.GONE);
			assignmentLimitExceededLayout.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			if (singleLimitExceeded) {
				String infoText = String.format(getString(R.string.selected_limit_info),
						String.valueOf(getSelectionLimit()),
						String.valueOf(selectedCount));

				singleLimitExceededLayout.setVisibility(View.VISIBLE);
				singleSelectionExceededTextView.setText(infoText);
				singleSelectionExceededTitleTextView.setText(getSelectionLimitTitle());
			} else {
				singleLimitExceededLayout.setVisibility(View.GONE);
			}

			if (overallLimitExceeded) {
				assignmentLimitExceededLayout.setVisibility(View.VISIBLE);
				// The listener is attached only while the overall limit is exceeded and is
				// replaced on each check.
				assignmentLimitInfoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayDialogFragmentLimitInfo();
					}
				});

				// Shows the cap and the computed assignment count, for example "10" and "12".
				String infoText = String.format(getString(R.string.selected_assignment_limit_info), String.valueOf(maxAssignments), String.valueOf(assignmentsLimit));
				assignmentSelectionExceededTextView.setText(infoText);

				// If single limit also exceeded add some padding between the 2 elements
				if (singleLimitExceeded) {
					exceededLayoutsDivider.setVisibility(View.VISIBLE);
				}
			} else {
				assignmentLimitExceededLayout.setVisibility(View.GONE);
			}
		}

		updateContinueBtnAlpha();
	}

	protected void setSelectedItemsSubtitle() {
		// The count comes from the local selection, so it updates as soon as a box changes.
		setHeaderSubtitle(getString(R.string.selected_elements_subtitle, getSelected().size()));
	}

	/**
	 * Sets the continue button based on whether items have been selected or the selection limits exceeded.
	 */
	protected void updateContinueBtnAlpha() {
		// Enable if one or more items are selected or if "none" is checked.
		boolean continueEnabled = (getSelected().size() != 0 || (noSelectionCheckBox != null && noSelectionCheckBox.isChecked()));

		// The overall limit does not block continuing for the role option or for already continued options
		boolean canAlwaysContinue = continuedOptionsSet.contains(shiftOptions.getOptionType()) && !shiftOptions.getOptionType().equals(getBackupOption("overview"))
				|| shiftOptions.getOptionType().equals("role");

		// The single limit always blocks. In canAlwaysContinue, && binds tighter than ||, so role
		// never blocks. A continued type also ignores the overall limit, unless it is the option
		// continued just before overview. Example: with continued [role, target, overview],
		// getBackupOption("overview") is "target", so an exceeded overall limit still blocks on
		// target.
		if (!continueEnabled || (singleLimitExceeded) || (overallLimitExceeded && !canAlwaysContinue)) {
			continueButton.setEnabled(false);
		} else {
			continueButton.setEnabled(true);
		}
	}

	/**
	 * Sends a user's selection to AppServer and starts an async progress.
	 */
	public void continueButtonClicked(View v) {
		// Same test as the button's enabled state. The option is recorded and persisted before the
		// send. With "none" checked, an empty id list is sent. A timeout reply re-enables the
		// button in handleVapMessage.
		if (getSelected().size() > 0 || (noSelectionCheckBox != null && noSelectionCheckBox.isChecked())) {
			// Pass back the selected list (or an empty list for none)
			((Button) this.findViewById(R.id.continue_button)).setEnabled(false);
			// Save and add breadcrumb for the continued option
			continuedOptionsSet.add(shiftOptions.getOptionType());
			saveContinuedOptionSet(continuedOptionsSet);
			showProgress(5000);
			super.getProxy().sendShiftSelection(new ShiftSelection(shiftOptions.getOptionType(), new ArrayList<DirectoryObjectId>(getSelectedIds())));
		} else {
			// The message resource comes from the subclass.
			super.toastShort(super.getString(getInvalidSelectionMessage()));
		}
	}

	/**
	 * Saves the given set of options to preferences as a comma separated list.
	 *
	 * @param continuedOptions set
	 */
	private static void saveContinuedOptionSet(LinkedHashSet<String> continuedOptions) {
		// Joins in insertion order and trims the trailing comma, so {role, target} is saved as
		// "role,target". An empty set writes nothing, so an earlier saved value stays.
		if (continuedOptions.size() > 0) {
			String savedShiftOptionsStr = "";

			for (String option : continuedOptions) {
				savedShiftOptionsStr += option;
				savedShiftOptionsStr += ",";
			}

			savedShiftOptionsStr = savedShiftOptionsStr.substring(0, savedShiftOptionsStr.length() - 1);

			SytetixSharedPreferences.getInstance().setSavedShiftOptions(savedShiftOptionsStr);
		}
	}

	/**
	 * Clears and refills the given set in place, keeping the same instance that the static field
	 * holds. When nothing was saved, the current contents stay.
	 */
	private static void restoreContinuedOptionSet(LinkedHashSet<String> continuedOptions) {
		String savedShiftOptionsStr = SytetixSharedPreferences.getInstance().getSavedShiftOptions();

		if (savedShiftOptionsStr != null) {
			String[] continuedOptionsArray = savedShiftOptionsStr.split(",");
			continuedOptions.clear();
			continuedOptions.addAll(Arrays.asList(continuedOptionsArray));
		}
	}

	/**
	 * Ids of the local selection. Because the result is a set, each object id appears once.
	 */
	protected Set<DirectoryObjectId> getSelectedIds() {
		final Set<DirectoryObjectId> ids = new HashSet<DirectoryObjectId>();
		for (final DirectoryObject selected : getSelected()) {
			ids.add(selected.getObjId());
		}
		return ids;
	}

	/**
	 * Subclasses pass a string resource for the "none" row. The box is pre-checked before its
	 * listener is attached, so that first setChecked does not fire onCheckedChanged.
	 */
	protected void setNoSelectionHeader(int layoutTitle) {
		final RelativeLayout noSelectionHeaderLayout = (RelativeLayout) findViewById(R.id.no_selection_header);
		noSelectionCheckBox = (CheckBox) findViewById(R.id.no_selection_shift_checkbox);
		TextView headerText = (TextView) findViewById(R.id.no_selection_name);
		headerText.setText(layoutTitle);
		// Initial state checks "none" if nothing is selected.
		if (getSelected().isEmpty()) {
			noSelectionCheckBox.setChecked(true);
		}
		noSelectionCheckBox.setOnCheckedChangeListener(this);
		// Clicking the header toggles the "none" checkbox.
		noSelectionHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle fires onCheckedChanged through the listener set above.
				noSelectionCheckBox.toggle();
			}
		});

		checkAndDisplayLimitsExceeded();
	}

	/**
	 * Setting a title also makes it visible.
	 */
	protected void setHeaderTitle(final String headerTitle) {
		final TextView titleTextView = (TextView) findViewById(R.id.tv_shift_selection_title);
		titleTextView.setText(headerTitle);
		enableHeaderTitle(true);
	}

	protected void enableHeaderSubtitle(final boolean enabled) {
		findViewById(R.id.tv_shift_selection_subtitle).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Setting a subtitle also makes it visible, through enableHeaderSubtitle.
	 */
	protected void setHeaderSubtitle(final String subtitle) {
		final TextView subtitleTextView = (TextView) findViewById(R.id.tv_shift_selection_subtitle);
		subtitleTextView.setText(subtitle);
		enableHeaderSubtitle(true);
	}

	/**
	 * Setting the done text also makes the done button visible.
	 */
	protected void setHeaderDoneButtonText(final String doneButtonText) {
		final TextView doneButtonTextView = (TextView) findViewById(R.id.tv_shift_selection_done);
		doneButtonTextView.setText(doneButtonText);
		enableHeaderDoneButton(true);
	}

	/**
	 * backButton is bound in setupHeader, which must run first. INVISIBLE keeps the header layout
	 * in place.
	 */
	public void enableHeaderBackButton(final boolean enabled) {
		backButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	protected void enableHeaderTitle(final boolean enabled) {
		findViewById(R.id.tv_shift_selection_title).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	protected void enableHeaderDoneButton(final boolean enabled) {
		findViewById(R.id.tv_shift_selection_done).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView.getId() == R.id.no_selection_shift_checkbox) {
			// Remove all selections
			if (isChecked) {
				log.info("No Selection checkbox checked " + isChecked);
				getUnselected().addAll(getSelected());
				getSelected().clear();
				deselectAllValues();
			}
			onSelectionUpdated();
		}
	}

	/**
	 * Called after every selection change to refresh the subtitle count and the limit state.
	 */
	protected void onSelectionUpdated() {
		setSelectedItemsSubtitle();
		checkAndDisplayLimitsExceeded();
	}

	@Override
	public void onBackPressed() {
		// The back key behaves like the header back button
		backButtonClicked(null);
	}

	/**
	 * The overall limit does not block going back; only the single limit does. The flag lets
	 * handleVapMessage skip past empty previous steps. Going back over confirm_bump requests
	 * "start" instead.
	 */
	public void backButtonClicked(View v) {
		String prevType = ShiftOptionsUtil.computePrevOptionType(shiftOptions.getBreadcrumbs(), shiftOptions.getOptionType());
		// No possible pop navigation if:
		// * There is no breadcrumb to use to go back to
		// * We exceed the single selection limit on a current selection screen
		if (prevType == null || singleLimitExceeded)
			return;

		backupToPriorOption = true;
		// Request the shift options of the previous breadcrumb; going back past a bump confirmation restarts the flow
		if (prevType.equalsIgnoreCase("confirm_bump")) {
			getProxy().requestShiftOptions("start");
		} else {
			getProxy().requestShiftOptions(prevType);
		}
	}

	/**
	 * Hidden when there is no previous breadcrumb or it is confirm_bump. The hardware back key
	 * still calls backButtonClicked in that case.
	 */
	protected boolean shouldShowBackButton() {
		String prevType = ShiftOptionsUtil.computePrevOptionType(shiftOptions.getBreadcrumbs(), shiftOptions.getOptionType());
		// Can only back out if there is a breadcrumb to use to go back to
		if (prevType == null)
			return false;

		return !prevType.equalsIgnoreCase("confirm_bump");
	}

	@Override
	public void handleVapMessage(int messageId, Object object) {
		if (messageId == SytetixIpcDirectoryMessageType.SHIFT_OPTIONS) {
			ShiftOptions options = (ShiftOptions) object;
			// When going back and the returned options are empty, keep going back while there is a previous option.
			if (backupToPriorOption && options.isEmpty() && ShiftOptionsUtil.computePrevOptionType(options.getBreadcrumbs(), options.getOptionType()) != null) {
				getProxy().requestShiftOptions(ShiftOptionsUtil.computePrevOptionType(options.getBreadcrumbs(), options.getOptionType()));
			} else {
				// Remove the local option used prior so that it gets overwritten by a subsequent selection.
				optionToLocalInfoMap.remove(shiftOptions.getOptionType());
				super.startNextActivity(options.getOptionType(), getNotificationType(), getNotificationData(), true, true);
				return;
			}
		} else if (messageId == SytetixIpcAlarmMessageType.ALARM) {
			dismissProgress();
		} else if (messageId == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
			ErrorReport errorReport = (ErrorReport) object;
			if (errorReport.getErrorCode() == ServerErrorCodes.ERROR_10507_OPERATION_TIMEOUT
					&& (errorReport.getExtraInfo() instanceof ShiftSelection)) {
				dismissProgress();
				continueButton.setEnabled(true);
				error(errorReport.getErrorMessage());
			}
		}
		super.handleVapMessage(messageId, object);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		CheckBox selectedCheckBox = getSelectableListAdapter().getCheckBox(view);
		if (selectedCheckBox != null) {
			// Delegate to the update callback for the checkbox to avoid duplicate code.
			selectedCheckBox.setChecked(!selectedCheckBox.isChecked());
			shiftCheckboxClicked(selectedCheckBox);
		}
	}

	/**
	 * Supplies the adapter that onItemClick uses to find a row's checkbox.
	 */
	protected abstract SelectableDirObjAdapter getSelectableListAdapter();

	/**
	 * Hook run after "none" is checked so subclasses can uncheck their rows. It does nothing by
	 * default.
	 */
	protected void deselectAllValues() {
	}

	/**
	 * Value given to the top progress bar in setupHeader.
	 */
	protected abstract int getProgressPercentage();

	/**
	 * Returning null skips both limit checks in checkAndDisplayLimitsExceeded.
	 */
	protected abstract Integer getSelectionLimit();

	/**
	 * Title shown above the single-limit message.
	 */
	protected abstract String getSelectionLimitTitle();

	/**
	 * String resource id for the toast shown when continuing with nothing selected.
	 */
	protected abstract int getInvalidSelectionMessage();

	/**
	 * Views are looked up again on each resume. The back button's visibility follows
	 * shouldShowBackButton.
	 */
	protected void setupHeader() {
		backButton = (TextView) this.findViewById(R.id.header_shift_selection_back_button);
		enableHeaderBackButton(shouldShowBackButton());

		assignmentLimitInfoButton = (ImageButton) findViewById(R.id.limit_info_button);
		singleLimitExceededLayout = (RelativeLayout) findViewById(R.id.header_single_limit_exceeded);
		assignmentLimitExceededLayout = (RelativeLayout) findViewById(R.id.header_assignment_limit_exceeded);
		exceededLayoutsDivider = (RelativeLayout) findViewById(R.id.header_single_limit_divider);
		singleSelectionExceededTextView = (TextView) findViewById(R.id.header_shift_limit_info);
		singleSelectionExceededTitleTextView = (TextView) findViewById(R.id.header_shift_limit_title);
		assignmentSelectionExceededTextView = (TextView) findViewById(R.id.header_assignment_limit_info);
		progressBar = (ProgressBar) findViewById(R.id.top_loader_bar);
		progressBar.setProgress(getProgressPercentage());
	}

	/**
	 * Lists the role, unit, room and team counts behind the assignment total, each from
	 * getSelectedCount.
	 */
	private void displayDialogFragmentLimitInfo() {
		tooManyAssignmentsInfoDialog = new AssignmentLimitDialogFragment();
		String rolesCount = String.format(getString(R.string.assignment_limit_calculated_info), String.valueOf(getSelectedCount("role")));
		String unitsCount = String.format(getString(R.string.units_count), String.valueOf(getSelectedCount("target")));
		String roomsCount = String.format(getString(R.string.rooms_count), String.valueOf(getSelectedCount("room")));
		String teamsCount = String.format(getString(R.string.teams_count), String.valueOf(getSelectedCount("team")));
		tooManyAssignmentsInfoDialog.populateUIForLimitInfo(getString(R.string.too_many_assignment_selections), rolesCount, unitsCount, roomsCount, teamsCount);
		tooManyAssignmentsInfoDialog.show(getFragmentManager(), "shift_selection_limit_info");
	}

	/**
	 * Local selection sets of the current option type.
	 */
	protected Set<DirectoryObject> getSelected() {
		// Returns the live set, so callers change local state directly. It fails if onResume has
		// not yet created the entry for this type.
		return optionToLocalInfoMap.get(shiftOptions.getOptionType()).selected;
	}

	protected Set<DirectoryObject> getUnselected() {
		return optionToLocalInfoMap.get(shiftOptions.getOptionType()).unselected;
	}

	/**
	 * Keeps the object in exactly one of the two sets. Repeating the same call leaves both sets
	 * unchanged.
	 */
	protected void moveToSelected(boolean selected, DirectoryObject membership) {
		if (selected) {
			getUnselected().remove(membership);
			getSelected().add(membership);
			log.info("Moved " + membership.getDisplayName() + " to selected; "
					+ " | selected " + getSelected().size() + " | unselected " + getUnselected().size());
		} else {
			getSelected().remove(membership);
			getUnselected().add(membership);
			log.info("Moved " + membership.getDisplayName() + " to unselected; "
					+ " | selected " + getSelected().size() + " | unselected " + getUnselected().size());
		}
	}

	/**
	 * Reports counts through getSelectedCount, so local and server values may be mixed.
	 */
	protected String getOptionCountsForLog() {
		return " | roles " + getSelectedCount("role") +
				" | targets " + getSelectedCount("target") +
				" | rooms " + getSelectedCount("room") +
				" | teams " + getSelectedCount("team");
	}

	// Returns counts from local selection, if valid, else returns counts from server.
	private static int getSelectedCount(String optionType) {
		int count;
		if (optionToLocalInfoMap.get(optionType) != null) {
			count = optionToLocalInfoMap.get(optionType).selected.size();
		} else {
			count = serverSelectedCountMap.get(optionType) == null ? 0 : serverSelectedCountMap.get(optionType);
		}
		return count;
	}

	/**
	 * @param optionType
	 * 								option type to look up among the continued options
	 * @return the continued option before optionType, skipping confirm_bump, or null if optionType was not continued
	 */
	public static String getBackupOption(final String optionType) {
		final String[] previousOption = new String[1];
		for (final String option : continuedOptionsSet) {
			if (option.equals(optionType))
				return previousOption[0];

			if (option.equals("confirm_bump"))
				continue;

			previousOption[0] = option;
		}

		return null;
	}

	public static void clearSelectedRoles() {
		selectedRoles.clear();
	}

	/**
	 * Replaces the continued set with a new instance. Local selections, defaults, selectedRoles
	 * and the saved preference string are left as they are.
	 */
	public static void resetShiftSelection() {
		rolesDisplayed = false;
		teamsDisplayed = false;
		roomsDisplayed = false;
		unitsDisplayed = false;
		continuedOptionsSet = new LinkedHashSet<String>();
		bumpedOtherUser = null;
		bumpedRoles.clear();
	}

	/**
	 * Every selection step refuses in-app messaging.
	 */
	@Override
	protected boolean doesPermitInAppMessaging() {
		return false;
	}

	public static boolean isShiftRolesDisplayed() {
		return rolesDisplayed;
	}

	public static boolean isShiftRoomsDisplayed() {
		return roomsDisplayed;
	}

	public static boolean isShiftTeamsDisplayed() {
		return teamsDisplayed;
	}

	public static boolean isShiftUnitsDisplayed() {
		return unitsDisplayed;
	}

	public static DirectoryObject getDefaultRole() {
		return defaultRole;
	}

	public static DirectoryObject getDefaultUnit() {
		return defaultUnit;
	}

	/**
	 * Returns the live static set, so callers see later changes and clears.
	 */
	public static Set<DirectoryObject> getBumpedRoles() {
		return bumpedRoles;
	}

	public static Boolean getBumpedOtherUser() {
		return bumpedOtherUser;
	}
}
