/*
 * Shows a flat list of directory objects in a RecyclerView. Entries whose state in the caller's
 * selection map is HEADER become section headers with a select-all checkbox, and all others become
 * room rows with a checkbox. The map is stored by reference, and row clicks and
 * setSelectedStateForSectionObjects write into it, so the caller reads the same states. A header's
 * section is the run of rows after it up to the next header, so the list must be ordered as each
 * header followed by its rooms.
 */
package com.sytetix.android.ui.selfselection.location;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.selfselection.SelectableDirObjAdapter;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Selection adapter. Implements features to display headers and check boxes
 * of varying states.
 */
public class SelectableRoomAdapter extends RecyclerView.Adapter<SelectableRoomAdapter.RoomViewHolder> {

    /**
     * View type codes from getItemViewType; onCreateViewHolder and RoomViewHolder use them to pick
     * the layout and which child views to look up.
     */
    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    private List<DirectoryObject> dirObjects;
    /**
     * Both row state and header detection come from this map, so every object in dirObjects needs
     * an entry here; bindItem and areAllSectionObjectsSelected call equals on the looked-up state
     * without a null check.
     */
    private Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> dirObjectsToSelectionMap;
    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public SelectableRoomAdapter(Context context,
                                 Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> dirObjectsToSelectionMap,
                                 List<DirectoryObject> dirObjects, OnItemClickListener listener) {
        super();
        this.context = context;
        this.dirObjectsToSelectionMap = dirObjectsToSelectionMap;
        this.dirObjects = dirObjects;

        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;

    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.row_selection_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.list_row_room, parent, false);
        }

        // Passing viewType lets the holder look up only the views of that layout, so a header
        // holder has a null checkBox and a room holder has a null selectButton.
        return new RoomViewHolder(view, viewType);
    }



    @Override
    public void onBindViewHolder(final RoomViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM_VIEW_TYPE_HEADER) {
            bindHeader(holder, position);
        } else {
            bindItem(holder, position);
        }
    }

    /**
     * Binds a room row: icon, name and a checkbox whose checked, selected and enabled flags follow
     * the room's state in the map.
     */
    private void bindItem(final RoomViewHolder holder, int position) {
        holder.object = dirObjects.get(position);
        holder.drillIcon.setVisibility(View.GONE);
        // room icon
        if (holder.icon != null) {
            holder.icon.setImageResource(R.drawable.vcom_dir_cellicon_units_a);
        }

        holder.checkBox.setVisibility(View.VISIBLE);
        holder.objectName.setText(holder.object.getDisplayName());
        holder.objectName.setTextColor(this.context.getResources().getColorStateList(R.color.selector_shift_selection_items));

        // look up the selection state of the item
        SelectableDirObjAdapter.SelectedState state = dirObjectsToSelectionMap.get(holder.object.getObjId());
        // MANDATORY rows stay checked but disabled; SELECTED rows are checked and enabled;
        // UNSELECTED rows are unchecked and enabled.
        if( state.equals(SelectableDirObjAdapter.SelectedState.MANDATORY)) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setSelected(true);
            holder.checkBox.setEnabled(false);
        } else if(state.equals(SelectableDirObjAdapter.SelectedState.SELECTED)) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setSelected(true);
            holder.checkBox.setEnabled(true);
        } else if( state.equals(SelectableDirObjAdapter.SelectedState.UNSELECTED)) {
            holder.checkBox.setSelected(false);
            holder.checkBox.setChecked(false);
            holder.checkBox.setEnabled(true);
        }

        // The listener goes on the whole row and is set again on each bind, because recycled
        // holders are bound to different rooms.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                // Clicks on mandatory rows change nothing and do not reach the listener.
                if (SelectableDirObjAdapter.SelectedState.MANDATORY.equals(dirObjectsToSelectionMap.get(holder.object.getObjId()))) {
                    return;
                }
                // The new state comes from the checkbox before it is toggled: checked becomes
                // UNSELECTED, unchecked becomes SELECTED. The toggle that follows makes the
                // checkbox agree with the map by the time the listener reads isChecked().
                if (!holder.checkBox.isChecked()) {
                    dirObjectsToSelectionMap.put(holder.object.getObjId(), SelectableDirObjAdapter.SelectedState.SELECTED);
                } else {
                    dirObjectsToSelectionMap.put(holder.object.getObjId(), SelectableDirObjAdapter.SelectedState.UNSELECTED);
                }

                holder.checkBox.toggle();
                // Rebinds every row, including the section header, so its select-all button shows
                // whether the section is now fully selected.
                notifyDataSetChanged();

                listener.onItemClick(holder);
            }
        });

    }

    private void bindHeader(final RoomViewHolder holder, int position) {
        // The tag holds the unit object, so the select-all click handler can find that section's
        // rooms by it.
        DirectoryObject unit = dirObjects.get(position);

        holder.selectButton.setVisibility(View.VISIBLE);
        setSelectAllButton(holder.selectButton, areAllSectionObjectsSelected(unit));
        holder.selectButton.setTag(unit);
        holder.headerView.setText(unit.getDisplayName());

    }

    @Override
    public int getItemCount() {
        return dirObjects.size();
    }

    @Override
    public int getItemViewType(int position) {
        return !isHeader(position) ? ITEM_VIEW_TYPE_ITEM : ITEM_VIEW_TYPE_HEADER;
    }

    /**
     * A missing map entry counts as a room row, not a header.
     */
    public boolean isHeader(int position) {
        final DirectoryObject obj = dirObjects.get(position);
        SelectableDirObjAdapter.SelectedState state = dirObjectsToSelectionMap.get(obj.getObjId());
        return (state != null) && state.equals(SelectableDirObjAdapter.SelectedState.HEADER);

    }

    private void setSelectAllButton(CheckBox button, boolean selected) {
        button.setChecked(selected);
        if (selected) {
            button.setText(R.string.deselect_all);
        } else {
            button.setText(R.string.select_all);
        }
    }

    /**
     * Walks the rows after the header until the next HEADER or the end of the list. Only
     * UNSELECTED clears the result, so MANDATORY counts as selected, and an empty section gives
     * true. Example: with [U1, r1, r2, U2], r1 SELECTED and r2 MANDATORY, indices 1 and 2 are
     * checked, the walk stops at U2, and the result is true.
     */
    public boolean areAllSectionObjectsSelected(DirectoryObject header) {
        boolean areAllSelected = true;
        int headerIndex = dirObjects.indexOf(header);
        // check the items following the header up to the next header
        for( int currentObjectIndex = headerIndex+1 ; currentObjectIndex < dirObjects.size() &&
                !dirObjectsToSelectionMap.get(dirObjects.get(currentObjectIndex).getObjId()).equals(SelectableDirObjAdapter.SelectedState.HEADER);
                currentObjectIndex++ ) {
            if(dirObjectsToSelectionMap.get(dirObjects.get(currentObjectIndex).getObjId()).equals(SelectableDirObjAdapter.SelectedState.UNSELECTED)) {
                areAllSelected = false;
            }
        }

        return areAllSelected;
    }

    /**
     * Replaces whatever state each given object had, then redraws all rows so the room checkboxes
     * and their header's button both update.
     */
    public void setSelectedStateForSectionObjects(TreeSet<DirectoryObject> objects, SelectableDirObjAdapter.SelectedState newSelectedState) {
        for (DirectoryObject obj : objects) {
            dirObjectsToSelectionMap.put(obj.getObjId(), newSelectedState);
        }
        notifyDataSetChanged();
    }


    /**
     * Interface to allow the toggle of the "No Selection" checkbox.
     */
    public interface OnItemClickListener {
        /**
         * Called after the map and the row checkbox have already been updated for the click.
         */
        public void onItemClick( RoomViewHolder holder);
    }

    /**
     * Holds both sets of view fields; only the set for the holder's view type is filled, and the
     * rest stay null.
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;
        CheckBox selectButton;
        ImageView drillIcon;
        ImageView icon;
        public DirectoryObject object;
        public CheckBox checkBox;
        TextView objectName;

        public RoomViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                headerView = (TextView) itemView.findViewById(R.id.selection_header_name);
                selectButton = (CheckBox) itemView.findViewById(R.id.select_button);
            } else {
                drillIcon = (ImageView) itemView.findViewById(R.id.role_icon_drill_arrow);
                icon = (ImageView) itemView.findViewById(R.id.role_icon);
                checkBox = (CheckBox) itemView.findViewById(R.id.shift_checkbox);
                objectName = (TextView) itemView.findViewById(R.id.shift_option_name);
            }
        }

    }


}
