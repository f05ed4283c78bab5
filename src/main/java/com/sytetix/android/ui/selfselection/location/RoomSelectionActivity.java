package com.sytetix.android.ui.selfselection.location;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.sytetix.android.R;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Self-selection screen for rooms, shown in a grid grouped under their parent units.
 */
public class RoomSelectionActivity extends SelfSelectionActivity implements
        SelectableRoomAdapter.OnItemClickListener {

    private static final int GRID_LAYOUT_SPAN_COUNT = 2;
    private static final int GRID_LAYOUT_SPAN_COUNT_ITEM = 1;
    Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> selectionMap;
    /**
     * Units are keyed and ordered by NameComparator, and each unit's rooms are sorted the same
     * way. Units that compare equal share one entry, and of rooms that compare equal only the
     * first is kept.
     */
    Map<DirectoryObject, TreeSet<DirectoryObject>> unitRoomsMap = new TreeMap<>(new NameComparator());
    SelectableRoomAdapter roomsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_selection);

        setHeaderTitle(getString(R.string.room_selection_header));

        roomsDisplayed = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // add every unselected option that is neither selected nor already unselected
        Set<DirectoryObject> selectedOrUnselected = CollectionUtil.overlaySets(getSelected(), getUnselected());
        for (DirectoryObject unitOrSubunit : shiftOptions.getUnselected()) {
            if (!selectedOrUnselected.contains(unitOrSubunit)) {
                getUnselected().add(unitOrSubunit);
            }
        }
        // clear the unitRoomsMap so it can be repopulated with the headers and their rooms
        unitRoomsMap.clear();
        // This must be assigned before getDirObjList runs, because that method writes HEADER
        // entries for the parent units into this map.
        selectionMap = getSelectionMap();
        roomsDisplayed = true;

        // Builds a flat list where each unit header is followed by its rooms, and refills
        // unitRoomsMap along the way.
        final List<DirectoryObject> dirObjList = getDirObjList();
        roomsAdapter = new SelectableRoomAdapter(this,
                selectionMap, dirObjList, this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, GRID_LAYOUT_SPAN_COUNT);
        // Header rows span both columns, so each unit starts on a new row. Rooms take one column
        // each, which puts two rooms on a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(roomsAdapter.isHeader(position))
                    return GRID_LAYOUT_SPAN_COUNT;
                else
                    return GRID_LAYOUT_SPAN_COUNT_ITEM; // normal span for all other rows
            }
        });

        final RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(roomsAdapter);

        setNoSelectionHeader(R.string.room_selection_no_rooms);
    }

    @Override
    public void onItemClick(SelectableRoomAdapter.RoomViewHolder viewHolder) {
        // Header holders have no checkbox, so only room rows get past this check.
        if( viewHolder.checkBox != null) {
            DirectoryObject object = viewHolder.object;
            // The adapter toggles the checkbox before calling back, so isChecked already holds the
            // new state.
            moveToSelected(viewHolder.checkBox.isChecked(), object);
            if (noSelectionCheckBox != null) {
                // The no-selection box stays checked only while nothing is selected.
                noSelectionCheckBox.setChecked(getSelected().size() == 0);
            }
            onSelectionUpdated();
        }
    }


    @Override
    protected List<DirectoryObject> getDirObjList() {
        List<DirectoryObject> tmp = super.getDirObjList();
        // Each room is grouped under getParent(). The first room seen for a unit creates that
        // unit's set and marks the unit as a header.
        for (DirectoryObject obj : tmp) {
            DirectoryObject parent = obj.getParent();
            if(unitRoomsMap.containsKey(parent)) {
                unitRoomsMap.get(parent).add(obj);
            } else {
                // the parent unit becomes a section header
                selectionMap.put(parent.getObjId(), SelectableDirObjAdapter.SelectedState.HEADER);
                TreeSet<DirectoryObject> roomList = new TreeSet<>(new NameComparator());
                roomList.add(obj);
                unitRoomsMap.put(parent, roomList );
            }
        }

        // There is one slot per room plus one per unit header. For example, 5 rooms in 2 units
        // give 7 entries: unitA, its 2 rooms, unitB, its 3 rooms.
        List<DirectoryObject> toUse = new ArrayList<>(tmp.size() + unitRoomsMap.keySet().size());
        for (DirectoryObject unit : unitRoomsMap.keySet() ) {
            toUse.add(unit);
            toUse.addAll(unitRoomsMap.get(unit));
        }
        return toUse;
    }

    /**
     * Handles a section's select-all checkbox, whose tag is the unit set in bindHeader; isChecked
     * is already the new state. The adapter states are written first, then each room is moved.
     */
    public void onClick(View buttonView) {
        if( buttonView.getId() == R.id.select_button ) {
            if (((CheckBox)buttonView).isChecked()) {
                roomsAdapter.setSelectedStateForSectionObjects(unitRoomsMap.get(buttonView.getTag()), SelectableDirObjAdapter.SelectedState.SELECTED);
                // select each room of the section
                for (DirectoryObject d : unitRoomsMap.get(buttonView.getTag())) {
                    moveToSelected(true, d);
                }
            } else {
                roomsAdapter.setSelectedStateForSectionObjects(unitRoomsMap.get(buttonView.getTag()), SelectableDirObjAdapter.SelectedState.UNSELECTED);
                for (DirectoryObject d : unitRoomsMap.get(buttonView.getTag())) {
                    moveToSelected(false, d);
                }
            }

            if (noSelectionCheckBox != null) {
                noSelectionCheckBox.setChecked(getSelected().size() == 0);
            }
            onSelectionUpdated();
        }
    }

    @Override
    protected void deselectAllValues() {
        for( Map.Entry<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> entry : selectionMap.entrySet() ) {
            // HEADER entries are kept so that section rows still render as headers after the
            // reset.
            if( !entry.getValue().equals(SelectableDirObjAdapter.SelectedState.HEADER)) {
                entry.setValue(SelectableDirObjAdapter.SelectedState.UNSELECTED);
            }
        }
        roomsAdapter.notifyDataSetChanged();
    }

    /**
     * Not used by this screen; the room adapter is created in onResume.
     * @return null
     */
    @Override
    protected SelectableDirObjAdapter getSelectableListAdapter() {
        return null;
    }

    /**
     * Returns the room selection limit.
     * @return the (nullable) limit on number of room selections.
     */
    @Override
    protected Integer getSelectionLimit() {
        return getSharedPrefs().getSelfSelectionLimitRooms();
    }

    /**
     * Returns the title text for an "you selected too many rooms" error.
     * @return the title text for an "you selected too many rooms" error.
     */
    @Override
    protected String getSelectionLimitTitle() {
        return getString(R.string.too_many_room_selections);
    }

    /**
     * Returns the message in case the user enters an invalid selection.
     * @return the message in case the user enters an invalid selection.
     */
    @Override
    protected int getInvalidSelectionMessage() {
        return R.string.select_at_least_one_room;
    }

    /**
     * Returns the percentage of screen progress.
     * @return the percentage of screen progress.
     */
    @Override
    protected int getProgressPercentage() {
        return 45;
    }
}
