/*
 * Lets the user pick shift locations from a main list of selected and unselected locations plus a
 * trailing facility entry. Tapping that entry opens a full-screen dialog that lists buildings;
 * tapping a building switches the dialog to that building's units, with checkboxes and select-all
 * buttons. Each change moves objects between selected and unselected and is also tracked in
 * newSelectedDirObjs, which is handed to locationAdapter on back, done and pause.
 * isShowingBuildings records the dialog page and decides where back goes. Units come from the
 * directory cache and are replaced when the directory reports the building as updated.
 */
package com.sytetix.android.ui.selfselection.location;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter.SelectableObjectHolder;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter.SelectedState;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Displays a list of available locations so that user can select a location to assign to their shft.
 *
 */
public class LocationSelectionActivity extends SelfSelectionActivity implements
 View.OnClickListener,
        DialogInterface.OnKeyListener{

    /** ID used when adding the facility directory in place. **/
    private static final String MOCK_ID_BUILDING = "-2";

    /** ID used when adding the facility header directory in place. **/
    private static final String MOCK_ID_HEADER = "-3";

    /** Dialog used for selecting units and rooms. **/
    private Dialog locationsDialog;

    /** Inner adapter used for showing buildings. **/
    private BuildingsAdapter buildingsAdapter;

    /** List of buildings that is returned by the directory and used by the adapter. **/
    private List<DirectoryNode> buildingsList;

    /** Adapter used for showing the units. **/
    private SelectableDirObjAdapter unitsAdapter;

    /** List of units that is returned by the directory and used by the adapter. **/
    private List<DirectoryNode> unitsList;

    /** Instance of the units directory. **/
    private UnitDirectory unitsDirectory;

    /** The facility header. **/
    private DirectoryObject facility;

    /** UI component for the location name. **/
    private TextView locationNameHeader;

    /** UI component for the list of locations. **/
    private ListView locationsView;

    /** Used to keep track of units/rooms that user clicked to select for the facility. **/
    Map<DirectoryObjectId, DirectoryObject> newSelectedDirObjs =
            new HashMap<DirectoryObjectId, DirectoryObject>();

    /** UI component that holds the buttons for a facility to select units and rooms. **/
    private LinearLayout selectUnitsLayout;

    /** UI button for checking all units/rooms. **/
    private Button selectAllUnits;

    /** UI button for unchecking all units/rooms. **/
    private Button deselectAllUnits;

    /** Used to check if the current view is showing buildings/units (true/false). **/
    private boolean isShowingBuildings;

    /** Adapter used for showing locations in the facility selection/root view. **/
    private SelectableDirObjAdapter locationAdapter;

    /** Display name last given to the default unit with the home-unit label. **/
    private static String homeUnitDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target_selection);
        setHeaderTitle(getString(R.string.location_selection_header));

        unitsDisplayed = true;
        // The facility entry is a placeholder built from MOCK_ID_BUILDING, not a directory object.
        // getDirObjList appends it last, and getSelectionMap marks it FACILITY so that onItemClick
        // can tell it apart.
        facility = new DirectoryObject(new DirectoryObjectId(MOCK_ID_BUILDING,
                "location"));
        unitsDirectory = new UnitDirectory();
        isShowingBuildings = true;

        // The dialog is built once here and reused. Later pages only swap its adapter, header
        // texts and click listener.
        createLocationsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The main adapter is rebuilt on every resume, so the list reflects selection changes made
        // while the activity was paused.
        locationAdapter =
                new SelectableDirObjAdapter(this, R.layout.list_row_target, getSelectionMap(),
                        getDirObjList());

        ListView selectionList = (ListView) super.findViewById(R.id.shift_option_list);
        selectionList.setAdapter(locationAdapter);
        selectionList.setOnItemClickListener(this);

        setupHeader();
        enableHeaderBackButton(shouldShowBackButton());
    }

    /**
     * Builds the main list order: selected objects sorted by name, then unselected objects sorted
     * by name. When keep-assignments is supported and a default unit is set, that unit is moved to
     * the front with the home-unit label, and the facility entry goes last. For example, selected
     * {B, A} and unselected {D, C} give A, B, C, D, facility; with C as the default unit they give
     * C, A, B, D, facility.
     */
    @Override
    protected List<DirectoryObject> getDirObjList() {
        List<DirectoryObject> selectedObjsList = new ArrayList<DirectoryObject>(getSelected());
        if (!selectedObjsList.isEmpty()) {
            Collections.sort(selectedObjsList, DirectoryViewUtil.directoryOjectNameComparator);
        }

        List<DirectoryObject> unselectedObjsList = new ArrayList<DirectoryObject>(getUnselected());
        if (unselectedObjsList != null) {
            Collections.sort(unselectedObjsList, DirectoryViewUtil.directoryOjectNameComparator);
            selectedObjsList.addAll(unselectedObjsList);
        }

        if (getSytetixApp().isKeepAssignmentsFeatureSupported()) {
            if (getSytetixApp().getShiftData().getDefaultUnit() != null) {
                for (DirectoryObject selectedObj : selectedObjsList) {
                    if (selectedObj.getObjId().equals(
                            getSytetixApp().getShiftData().getDefaultUnit())) {
                        selectedObjsList.remove(selectedObj);
                        // homeUnitDisplayName holds the label last applied, so an object whose
                        // name already equals that label is not wrapped in it a second time on the
                        // next rebuild.
                        if (!LangUtil.safeEquals(selectedObj.getDisplayName(),
                                homeUnitDisplayName)) {
                            homeUnitDisplayName = getString(R.string.home_unit, selectedObj
                                    .getDisplayName());
                            selectedObj.setDisplayName(homeUnitDisplayName);
                        }
                        selectedObjsList.add(0, selectedObj);
                        // break ends the loop right after the list was changed, so the for-each
                        // never steps past the modification.
                        break;
                    }
                }
            }
        }

        selectedObjsList.add(facility);
        return selectedObjsList;
    }

    /**
     * Maps each id to its state for the main adapter. The working sets from getSelected and
     * getUnselected win, and the cached shiftOptions sets are used only when those return null.
     * The null-ness of the cached sets still decides whether each section is filled at all. An id
     * found in both sets ends as UNSELECTED because that loop runs second.
     */
    @Override
    protected ConcurrentMap<DirectoryObjectId, SelectedState> getSelectionMap() {
        ConcurrentMap<DirectoryObjectId, SelectedState> selectionMap =
                new ConcurrentHashMap<DirectoryObjectId, SelectableDirObjAdapter.SelectedState>(CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY,
                        CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR, CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL);
        if (shiftOptions.getSelected() != null) {
            List<DirectoryObject> sortedCachedSelected =
                    new ArrayList<DirectoryObject>(getSelected() != null ? getSelected()
                            : shiftOptions.getSelected());
            Collections.sort(sortedCachedSelected,
                    DirectoryViewUtil.directoryOjectNameComparator);
            for (DirectoryObject selectedDirObject : sortedCachedSelected) {
                selectionMap.put(selectedDirObject.getObjId(), SelectedState.SELECTED);
            }
        }
        if (shiftOptions.getUnselected() != null) {
            List<DirectoryObject> cachedUnselected =
                    new ArrayList<DirectoryObject>(getUnselected() != null ? getUnselected()
                            : shiftOptions.getUnselected());
            for (DirectoryObject unselectedDirObject : cachedUnselected) {
                selectionMap.put(unselectedDirObject.getObjId(), SelectedState.UNSELECTED);
            }
        }
        // The facility id is always mapped to FACILITY, which is the state onItemClick checks
        // before opening the dialog.
        selectionMap.put(facility.getObjId(), SelectedState.FACILITY);
        return selectionMap;
    }

    /**
     * Sorts unitsList in place by name and marks each unit SELECTED if getSelected contains an
     * equal object, otherwise UNSELECTED. The result is an empty map while unitsList is null.
     */
    protected ConcurrentMap<DirectoryObjectId, SelectedState> getUnitSelectionMap() {
        ConcurrentMap<DirectoryObjectId, SelectedState> selectionMap =
                new ConcurrentHashMap<DirectoryObjectId, SelectableDirObjAdapter.SelectedState>(CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY,
                        CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR, CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL);
        if (unitsList != null) {
            Collections.sort(unitsList, DirectoryViewUtil.directoryOjectNameComparator);
            for (DirectoryObject dirObject : unitsList) {
                if (getSelected().contains(dirObject)) {
                    selectionMap.put(dirObject.getObjId(), SelectedState.SELECTED);
                } else {
                    selectionMap.put(dirObject.getObjId(), SelectedState.UNSELECTED);
                }
            }
        }
        return selectionMap;
    }

    /**
     * Returns a new list each call, so callers can sort or change it without touching unitsList.
     */
    protected List<DirectoryObject> getUnitDirObjList() {
        ArrayList<DirectoryObject> directoryObjectList = new ArrayList<DirectoryObject>();

        if (unitsList != null) {
            directoryObjectList.addAll(unitsList);
        }

        return directoryObjectList;
    }

    /**
     * The activity's own header back button goes to the superclass. Any other view routed here is
     * the dialog's back text, which steps the dialog back one page through refreshLocation.
     */
    @Override
    public void backButtonClicked(View v) {
        if (v == backButton) {
            super.backButtonClicked(null);
        } else {
            refreshLocation();
        }
    }

    /**
     * Only the release of the back key while the dialog shows is consumed, after refreshLocation.
     * The press and all other keys return false and get the dialog's normal handling. Consuming
     * the release keeps the dialog's default back handling from closing it, so back follows the
     * dialog page instead.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (locationsDialog.isShowing())) {
                refreshLocation();
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes pending picks into locationAdapter first. On the buildings page it then closes the
     * dialog and refreshes the header and selection state; on the units page it returns to the
     * buildings list, which clears newSelectedDirObjs only after the push.
     */
    private void refreshLocation() {
        locationAdapter.updateSelectedLocationList(getSelectedIds(), newSelectedDirObjs);

        if (isShowingBuildings) {
            locationsDialog.dismiss();
            setupHeader();
            onSelectionUpdated();
        } else {
            showDialogBuildings();
        }
    }

    /**
     * Saves state information with a collection of directory objects.
     *
     * @param v
     *            View
     */
    public void doneButtonClicked(View v) {
        // Does the same push as refreshLocation but closes the dialog from either page.
        locationAdapter.updateSelectedLocationList(getSelectedIds(), newSelectedDirObjs);

        locationsDialog.dismiss();
        setupHeader();
        onSelectionUpdated();
    }

    /**
     * Looks up the dialog's views once and keeps them in fields. Button clicks and key events
     * report back to this activity's onClick and onKey.
     */
    private void createLocationsDialog() {
        locationsDialog =
                new Dialog(LocationSelectionActivity.this, R.style.FullScreenDialog);

        LayoutInflater inflater = LayoutInflater.from(LocationSelectionActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_locations_selection, null);

        locationsDialog.setContentView(dialogView);

        locationsView = (ListView) locationsDialog.findViewById(R.id.location_selection_list);
        locationNameHeader = (TextView) locationsDialog.findViewById(R.id.location_name_header);

        selectUnitsLayout =
                (LinearLayout) locationsDialog.findViewById(R.id.select_locations_units_layout);
        selectAllUnits = (Button) locationsDialog.findViewById(R.id.select_all_units);
        deselectAllUnits =
                (Button) locationsDialog.findViewById(R.id.deselect_all_units);

        selectAllUnits.setOnClickListener(this);
        deselectAllUnits.setOnClickListener(this);

        locationsDialog.setOnKeyListener(this);
    }

    private void setDialogHeader(String backText, String title, boolean doneClickable) {
        // This local backButton is the dialog's back text, not the inherited backButton field, so
        // backButtonClicked sends its clicks to refreshLocation.
        TextView backButton =
                (TextView) locationsDialog.findViewById(R.id.header_shift_selection_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(backText);

        TextView headerTitle =
                (TextView) locationsDialog.findViewById(R.id.tv_shift_selection_title);
        headerTitle.setText(title);
        headerTitle.setVisibility(View.VISIBLE);

        TextView doneButton =
                (TextView) locationsDialog.findViewById(R.id.tv_shift_selection_done);
        doneButton.setVisibility(doneClickable ? View.VISIBLE : View.GONE);

        // The inherited limit-display fields are pointed at the dialog's views here, so code that
        // reads them after this call works on the dialog header rather than the activity's.
        assignmentLimitInfoButton = (ImageButton)
                locationsDialog.findViewById(R.id.limit_info_button);
        singleLimitExceededLayout = (RelativeLayout)
                locationsDialog.findViewById(R.id.header_single_limit_exceeded);
        assignmentLimitExceededLayout = (RelativeLayout)
                locationsDialog.findViewById(R.id.header_assignment_limit_exceeded);
        exceededLayoutsDivider = (RelativeLayout)
                locationsDialog.findViewById(R.id.header_single_limit_divider);
        singleSelectionExceededTextView = (TextView)
                locationsDialog.findViewById(R.id.header_shift_limit_info);
        singleSelectionExceededTitleTextView = (TextView)
                locationsDialog.findViewById(R.id.header_shift_limit_title);
        assignmentSelectionExceededTextView = (TextView)
                locationsDialog.findViewById(R.id.header_assignment_limit_info);
    }

    private void setDialogSubHeader(String subtitle) {
        TextView headerSubtitle =
                (TextView) locationsDialog.findViewById(R.id.tv_shift_selection_subtitle);
        headerSubtitle.setText(subtitle);
        headerSubtitle.setVisibility(View.VISIBLE);
    }

    private void hideDialogSubHeader() {
        TextView headerSubtitle =
                (TextView) locationsDialog.findViewById(R.id.tv_shift_selection_subtitle);
        headerSubtitle.setVisibility(View.GONE);
    }

    private void showDialogBuildings() {
        isShowingBuildings = true;

        hideDialogSubHeader();
        locationNameHeader.setText(getString(R.string.available_buildings));
        selectUnitsLayout.setVisibility(View.GONE);
        setDialogHeader(getString(R.string.locations), getString(R.string.buildings), false);

        // Buildings are read from the directory cache through the cached building ids and sorted
        // by location name.
        buildingsList = super.getDir().getCachedNodesById(super.getDir().getCachedBuildingIds());
        Collections.sort(buildingsList, DirectoryViewUtil.locationNameComparator);
        buildingsAdapter = new BuildingsAdapter(LocationSelectionActivity.this, buildingsList);
        locationsView.setAdapter(buildingsAdapter);
        // This listener replaces the activity listener that showDialogUnits installs, so a tap on
        // this page opens the tapped building's units.
        locationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setBuilding must run before showDialogUnits, because that method reads the
                // building and unitsList it sets.
                unitsDirectory.setBuilding(buildingsAdapter
                        .getItem(position));

                showDialogUnits();
            }
        });
        buildingsAdapter.notifyDataSetChanged();

        // Clearing here means picks survive only if they were pushed to locationAdapter before
        // returning to this page, as refreshLocation does.
        newSelectedDirObjs.clear();
        checkAndDisplayLimitsExceeded();
    }

    /**
     * Relies on unitsDirectory.setBuilding having run, since the header formats that building's
     * display name into the available-units string.
     */
    private void showDialogUnits() {
        isShowingBuildings = false;

        locationNameHeader.setText(String.format(getString(R.string.available_units),
                unitsDirectory.getBuilding().getDisplayName()));
        selectUnitsLayout.setVisibility(View.VISIBLE);
        setDialogHeader(getString(R.string.buildings), getString(R.string.add_units), true);
        Collections.sort(getUnitDirObjList(), DirectoryViewUtil.directoryOjectNameComparator);
        unitsAdapter =
                new SelectableDirObjAdapter(LocationSelectionActivity.this,
                        R.layout.list_row_unit, getUnitSelectionMap(), getUnitDirObjList());
        locationsView.setAdapter(unitsAdapter);
        // Unit row clicks come back to onItemClick, which hands them to the superclass while the
        // dialog shows.
        locationsView.setOnItemClickListener(this);
        unitsAdapter.notifyDataSetChanged();

        setSelectedItemsSubtitle();
    }

    /**
     * While the dialog shows, every click goes to the superclass. In the main list, only a row
     * whose state is FACILITY opens the dialog, starting at the buildings page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (locationsDialog.isShowing()) {
            super.onItemClick(parent, view, position, id);
        } else {
            if (LangUtil.safeEquals(locationAdapter.getSelectedState(position),
                    SelectedState.FACILITY)) {
                showDialogBuildings();
                locationsDialog.show();
            } else {
                super.onItemClick(parent, view, position, id);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending picks are pushed only when optionToLocalInfoMap has an entry for the current
        // option type.
        if (optionToLocalInfoMap.get(shiftOptions.getOptionType()) != null) {
            locationAdapter.updateSelectedLocationList(getSelectedIds(), newSelectedDirObjs);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog window from outliving the activity.
        locationsDialog.dismiss();
    }

    @Override
    protected void setSelectedItemsSubtitle() {
        // The null check covers any call made before createLocationsDialog has set the field. On
        // the units page of a showing dialog, the subtitle counts unitsAdapter's selected objects.
        if (locationsDialog != null && locationsDialog.isShowing() && !isShowingBuildings) {
            setDialogSubHeader(getString(R.string.selected_elements_subtitle, unitsAdapter
                            .getSelectedObjectsNumber()));
        } else {
            super.setSelectedItemsSubtitle();
        }
    }

    /**
     * The checkbox's parent must be a RelativeLayout row whose tag is a SelectableObjectHolder. A
     * checked box selects the object and records it in newSelectedDirObjs; an unchecked one undoes
     * both.
     */
    @Override
    public void shiftCheckboxClicked(View checkboxView) {
        CheckBox checkboxClickedOn = (CheckBox) checkboxView;

        RelativeLayout currentRow = (RelativeLayout) checkboxClickedOn.getParent();
        DirectoryObject selectedDirObject =
                ((SelectableObjectHolder) currentRow.getTag()).object;
        if (checkboxClickedOn.isChecked()) {
            moveToSelected(true, selectedDirObject);
            newSelectedDirObjs.put(selectedDirObject.getObjId(), selectedDirObject);
        } else {
            moveToSelected(false, selectedDirObject);
            newSelectedDirObjs.remove(selectedDirObject.getObjId());
        }
        onSelectionUpdated();

        // Unchecking in the main list while rooms are cached under the "room" option drops every
        // cached room whose parent is that unit, from both the selected and the unselected set.
        if (!locationsDialog.isShowing() && !checkboxClickedOn.isChecked()
                && optionToLocalInfoMap.get("room") != null) {
            DirectoryObjectId unitId = selectedDirObject.getObjId();
            removeRoomsInUnit(unitId, optionToLocalInfoMap.get("room").selected);
            removeRoomsInUnit(unitId, optionToLocalInfoMap.get("room").unselected);
        }

        super.shiftCheckboxClicked(checkboxView);
    }

    /**
     * Removing through the iterator lets entries be dropped during the walk without a
     * ConcurrentModificationException. Each room must have a non-null parent.
     */
    private void removeRoomsInUnit(DirectoryObjectId unitId, Set<DirectoryObject> cachedRooms) {
        Iterator<DirectoryObject> iterator = cachedRooms.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getParent().getObjId().equals(unitId)) {
                iterator.remove();
            }
        }
    }

    /**
     * Select-all and deselect-all repeat the checkbox path for every object in unitsAdapter, then
     * call onSelectionUpdated once for the whole batch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all_units: {
                unitsAdapter.selectAllObjects();
                for (DirectoryObject directoryObject : unitsAdapter.getDirObjects()) {
                    moveToSelected(true, directoryObject);
                    newSelectedDirObjs.put(directoryObject.getObjId(), directoryObject);
                }
                onSelectionUpdated();

                break;
            }
            case R.id.deselect_all_units: {
                unitsAdapter.deselectAllObjects();
                for (DirectoryObject directoryObject : unitsAdapter.getDirObjects()) {
                    moveToSelected(false, directoryObject);
                    newSelectedDirObjs.remove(directoryObject.getObjId());
                }
                onSelectionUpdated();

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected SelectableDirObjAdapter getSelectableListAdapter() {
        return locationAdapter;
    }

    @Override
    protected String getSelectionLimitTitle() {
        return getString(R.string.too_many_unit_selections);
    }

    @Override
    protected Integer getSelectionLimit() {
        return getSharedPrefs().getSelfSelectionLimitTargets();
    }

    @Override
    protected int getInvalidSelectionMessage() {
        return R.string.select_at_least_one_location;
    }

    @Override
    protected int getProgressPercentage() {
        return 30;
    }

    /**
     * Holds the building picked in the dialog and keeps unitsList filled for it.
     */
    private class UnitDirectory implements DirectoryListener {
        private DirectoryNode building;

        private UnitDirectory() {
            // Starting unitsList empty gives getUnitSelectionMap and getUnitDirObjList a list
            // before any building is chosen.
            unitsList = new ArrayList<DirectoryNode>();
        }

        /**
         * Fills unitsList from the cache at once, with each unit's parent set to the building. It
         * then asks the directory for a fresh copy of the building with this object as listener,
         * and that answer is handled in nodesUpdated.
         */
        public void setBuilding(DirectoryNode building) {
            this.building = building;
            unitsList =
                    getDir().getCachedChildren(building.getObjId(),
                            building.getChildNodeTypes());
            for (DirectoryNode unitNode : unitsList) {
                unitNode.setParent(building);
            }
            getDir().getUpdatedNode(building.getObjId(),
                    building.getChildNodeTypes(), this);
        }

        public DirectoryNode getBuilding() {
            return building;
        }

        /**
         * Additions and removals are ignored; only an update to the current building refreshes the
         * units.
         */
        @Override
        public void nodesAdded(List<DirectoryNode> addedNodes) {

        }

        @Override
        public void nodeRemoved(DirectoryNode nodeRemoved) {

        }

        /**
         * Uses only the node whose id matches the current building. Its children are wrapped as
         * new DirectoryNodes with the building as parent and replace unitsList. unitsAdapter then
         * gets a fresh selection map and list, so it must already have been created by
         * showDialogUnits.
         */
        @Override
        public void nodesUpdated(List<DirectoryNode> updatedNodes) {
            for (DirectoryNode node : updatedNodes) {
                if (node.getObjId().equals(building.getObjId())) {
                    unitsList.clear();
                    for (User u : node.getChildren()) {
                        u.setParent(building);
                        DirectoryNode childNode =
                                new DirectoryNode(u);
                        unitsList.add(childNode);
                    }
                    unitsAdapter.setDirObjectsToSelectionMap(getUnitSelectionMap());
                    unitsAdapter.setDirObjects(getUnitDirObjList());
                    setSelectedItemsSubtitle();
                    break;
                }
            }
        }
    }

    /**
     * Mirrors directory additions and removals into buildingsList and redraws buildingsAdapter;
     * updates only redraw without changing the list. The constructor replaces buildingsList with
     * an empty list, and each callback needs buildingsAdapter to be set.
     */
    private class BuildingsDirectory implements DirectoryListener {
        private BuildingsDirectory() {
            buildingsList = new ArrayList<DirectoryNode>();
        }

        @Override
        public void nodesAdded(List<DirectoryNode> addedNodes) {
            buildingsList.addAll(addedNodes);
            buildingsAdapter.notifyDataSetChanged();
        }

        @Override
        public void nodeRemoved(DirectoryNode nodeRemoved) {
            buildingsList.remove(nodeRemoved);
            buildingsAdapter.notifyDataSetChanged();
        }

        @Override
        public void nodesUpdated(List<DirectoryNode> updatedNodes) {
            buildingsAdapter.notifyDataSetChanged();
        }
    }
}
