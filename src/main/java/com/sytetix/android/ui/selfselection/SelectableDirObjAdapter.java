/*
 * List adapter for a check list of directory objects whose row kind and check state come from a
 * map keyed by object id and shared with the caller. getView reads each object's SelectedState:
 * MANDATORY, SELECTED and UNSELECTED give a checkbox row, HEADER gives a section title with an
 * optional select-all toggle, and FACILITY gives an add-units row with a drill arrow. Checkbox
 * taps and the bulk methods write straight into that map and then call notifyDataSetChanged, so
 * headers recompute their select-all state on the next redraw. A recycled view is reused only when
 * its tag holds the holder type for the same row kind.
 */
package com.sytetix.android.ui.selfselection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class SelectableDirObjAdapter extends ArrayAdapter<DirectoryObject> {

	private static final Logger log = Logger.getLogger(SelectableDirObjAdapter.class.getName());

	private Context context;
	private int rowLayout;

	private LayoutInflater inflater;

	private List<DirectoryObject> dirObjects;

	/**
	 * Stored as given, not copied, so changes made here are seen by the code that supplied the map
	 * and the other way round.
	 */
	private Map<DirectoryObjectId, SelectedState> dirObjectsToSelectionMap;

	/**
	 * Left false by the first constructor, so header select buttons keep the visibility set in
	 * their layout.
	 */
	private boolean enableSelectButton;

	public enum SelectedState {
		MANDATORY, SELECTED, UNSELECTED, HEADER, FACILITY;
	}

	public static class SelectableObjectHolder {
		public DirectoryObject object;
		public CheckBox checkBox;
		public ImageView icon;
		public ImageView drillIcon;
		public TextView objectName;
		public TextView parentName;
	}

	public static class FacilityObjectHolder {
		public ImageView drillIcon;
		private TextView objectName;
	}

	public static class HeaderHolder {
		private TextView headerView;
		private CheckBox selectButton;
	}

	public SelectableDirObjAdapter(Context context, int rowLayout, Map<DirectoryObjectId, SelectedState> dirObjectsToSelectionMap,
			List<DirectoryObject> dirObjects) {

		// The same list object is handed to ArrayAdapter, so ArrayAdapter's count and items follow
		// every change made through dirObjects.
		super(context, rowLayout, dirObjects);
		this.context = context;
		this.rowLayout = rowLayout;
		this.dirObjectsToSelectionMap = dirObjectsToSelectionMap;
		this.dirObjects = dirObjects;

		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Same as the other constructor, but it needs a ConcurrentMap and sets whether headers show
	 * the select-all button.
	 */
	public SelectableDirObjAdapter(Context context, int rowLayout, ConcurrentMap<DirectoryObjectId, SelectedState> dirObjectsToSelectionMap,
			List<DirectoryObject> dirObjects, boolean enableSelectButton) {

		super(context, rowLayout, dirObjects);
		this.context = context;
		this.rowLayout = rowLayout;
		this.dirObjectsToSelectionMap = dirObjectsToSelectionMap;
		this.dirObjects = dirObjects;
		this.enableSelectButton = enableSelectButton;

		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setDirObjectsToSelectionMap(ConcurrentMap<DirectoryObjectId, SelectedState> dirObjectsToSelectionMap) {
		this.dirObjectsToSelectionMap = dirObjectsToSelectionMap;

		this.notifyDataSetChanged();
	}

	public void setDirObjects(List<DirectoryObject> dirObjects) {
		// Copies into the existing list instead of replacing the reference, so the list
		// ArrayAdapter holds stays the one being shown.
		this.dirObjects.clear();
		this.dirObjects.addAll(dirObjects);

		this.notifyDataSetChanged();
	}

	public List<DirectoryObject> getDirObjects() {
		return dirObjects;
	}

	public void selectAllObjects() {

		for (DirectoryObject dirObj : dirObjects) {
			dirObjectsToSelectionMap.put(dirObj.getObjId(), SelectedState.SELECTED);
		}
		this.notifyDataSetChanged();
	}

	public void deselectAllObjects() {

		for (DirectoryObject dirObj : dirObjects) {
			dirObjectsToSelectionMap.put(dirObj.getObjId(), SelectedState.UNSELECTED);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Counts only SELECTED, so MANDATORY rows are checked but not counted; every listed object
	 * needs a map entry, because the state is compared without a null check.
	 */
	public int getSelectedObjectsNumber() {

		int number = 0;

		for (DirectoryObject dirObj : dirObjects) {

			if (dirObjectsToSelectionMap.get(dirObj.getObjId()).equals(SelectedState.SELECTED)) {
				number++;
			}

		}
		return number;
	}

	public void setSelectedStateForSectionObjects(TreeSet<DirectoryObject> sectionObjectsTreeSet, SelectedState newSelectedState) {

		for (DirectoryObject dirObj : sectionObjectsTreeSet) {
			dirObjectsToSelectionMap.put(dirObj.getObjId(), newSelectedState);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * A section runs from the row after the header up to the next HEADER row or the end of the
	 * list. Only UNSELECTED clears the result, so MANDATORY and FACILITY rows count as selected
	 * and an empty section gives true. Example: for [H1, a SELECTED, b MANDATORY, H2, c
	 * UNSELECTED], H1 gives true and H2 gives false.
	 */
	public boolean areAllSectionObjectsSelected(DirectoryObject header) {

		boolean sectionSelected = true;
		int headerIndex = dirObjects.indexOf(header);

		for (int i = headerIndex + 1; i < dirObjects.size(); i++) {

			if (dirObjectsToSelectionMap.get(dirObjects.get(i).getObjId()).equals(SelectedState.HEADER)) {
				break;
			}

			if (dirObjectsToSelectionMap.get(dirObjects.get(i).getObjId()).equals(SelectedState.UNSELECTED)) {
				sectionSelected = false;
			}
		}

		return sectionSelected;
	}

	/**
	 * Binds a checkbox row; the holder's object is reassigned on every call so the listener
	 * created below acts on the object now shown, not on the one the recycled view held before.
	 */
	private View getSelectableView(View convertView, ViewGroup parent, DirectoryObject directoryObject) {
		final SelectableObjectHolder holder;
		final View rowView;
		// The list mixes row types, so a recycled view is reused only if its tag is a
		// SelectableObjectHolder; a header or facility view is dropped and a fresh row is
		// inflated.
		if (convertView != null && convertView.getTag() instanceof SelectableObjectHolder) {
			rowView = convertView;
			holder = (SelectableObjectHolder) rowView.getTag();
		} else {
			holder = new SelectableObjectHolder();
			rowView = inflater.inflate(rowLayout, parent, false);
			holder.drillIcon = (ImageView) rowView.findViewById(R.id.role_icon_drill_arrow);
			holder.icon = (ImageView) rowView.findViewById(R.id.role_icon);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.shift_checkbox);
			holder.objectName = (TextView) rowView.findViewById(R.id.shift_option_name);
			holder.parentName = (TextView) rowView.findViewById(R.id.shift_parent_name);
			rowView.setTag(holder);
		}

		holder.object = directoryObject;
		// Checkbox rows never show the drill arrow, and hiding it on every bind covers views that
		// were bound earlier.
		holder.drillIcon.setVisibility(View.GONE);
		// The icon is set only when the view has none, so a recycled row keeps whatever drawable
		// it already holds.
		if (holder.icon != null && holder.icon.getDrawable() == null) {
			// Rows without an icon get the unit icon, roles included
			holder.icon.setImageResource(R.drawable.vcom_dir_cellicon_units_a);
		}

		holder.checkBox.setVisibility(View.VISIBLE);
		holder.objectName.setText(holder.object.getDisplayName());

		if (holder.parentName != null) {
			if (holder.object.getParent() != null) {
				holder.parentName.setText(holder.object.getParent().getDisplayName());
			} else {
				// Cleared for objects without a parent so a recycled row does not keep the
				// previous object's parent name.
				holder.parentName.setText("");
			}
		}

		holder.objectName.setTextColor(context.getResources().getColorStateList(R.color.selector_shift_selection_items));

		// The old listener is detached before the state is restored; otherwise setChecked would
		// fire it, write a state into the map from the rebinding rather than a tap, and trigger
		// another notifyDataSetChanged.
		holder.checkBox.setOnCheckedChangeListener(null);

		SelectedState selectedState = dirObjectsToSelectionMap.get(holder.object.getObjId());
		if (selectedState != null) {
			// MANDATORY shows checked and disabled so it cannot be unticked; an object missing
			// from the map is shown unchecked and enabled.
			if (selectedState.equals(SelectedState.MANDATORY)) {
				holder.checkBox.setChecked(true);
				holder.checkBox.setSelected(true);
				holder.checkBox.setEnabled(false);
			} else {
				if (selectedState.equals(SelectedState.SELECTED)) {
					holder.checkBox.setChecked(true);
					holder.checkBox.setSelected(true);
					holder.checkBox.setEnabled(true);
				} else if (selectedState.equals(SelectedState.UNSELECTED)) {
					holder.checkBox.setSelected(false);
					holder.checkBox.setChecked(false);
					holder.checkBox.setEnabled(true);
				}
			}
		} else {
			holder.checkBox.setSelected(false);
			holder.checkBox.setChecked(false);
			holder.checkBox.setEnabled(true);
		}

		// A tap records SELECTED or UNSELECTED in the shared map, and a MANDATORY box is disabled
		// so it never gets here. The refresh then redraws header toggles that depend on this
		// state.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					dirObjectsToSelectionMap.put(holder.object.getObjId(), SelectedState.SELECTED);
				} else {
					dirObjectsToSelectionMap.put(holder.object.getObjId(), SelectedState.UNSELECTED);
				}

				SelectableDirObjAdapter.this.notifyDataSetChanged();
			}
		});
		return rowView;
	}

	/**
	 * Returns null for header and facility rows, whose tags are other holder types.
	 */
	public CheckBox getCheckBox(View selectableView) {
		Object tag = selectableView.getTag();

		if (tag instanceof SelectableObjectHolder) {
			return ((SelectableObjectHolder) tag).checkBox;
		} else {
			return null;
		}
	}

	private void setSelectAllButton(CheckBox selectButton, boolean allSelected) {
		selectButton.setChecked(allSelected);
		if (allSelected) {
			selectButton.setText(R.string.deselect_all);
		} else {
			selectButton.setText(R.string.select_all);
		}
	}

	/**
	 * Headers reuse only views tagged with a HeaderHolder and always inflate row_selection_header
	 * rather than the adapter's row layout.
	 */
	private View getHeader(View convertView, ViewGroup parent, final DirectoryObject directoryObject) {
		final HeaderHolder holder;
		final View rowView;
		if (convertView != null && convertView.getTag() instanceof HeaderHolder) {
			rowView = convertView;
			holder = (HeaderHolder) rowView.getTag();
		} else {
			holder = new HeaderHolder();
			rowView = inflater.inflate(R.layout.row_selection_header, parent, false);
			holder.headerView = (TextView) rowView.findViewById(R.id.selection_header_name);
			holder.selectButton = (CheckBox) rowView.findViewById(R.id.select_button);
			rowView.setTag(holder);
		}
		if (enableSelectButton) {
			holder.selectButton.setVisibility(View.VISIBLE);
			// The toggle shows checked with the deselect-all label when every item in this section
			// is selected, and unchecked with the select-all label otherwise.
			setSelectAllButton(holder.selectButton, areAllSectionObjectsSelected(directoryObject));
			// Tagging the button with its header lets code reading the tag find the section the
			// button controls.
			holder.selectButton.setTag(directoryObject);
		}
		holder.headerView.setText(directoryObject.getDisplayName());
		return rowView;
	}

	private View getFacilityView(View convertView, ViewGroup parent, final DirectoryObject directoryObject) {
		final FacilityObjectHolder holder;
		final View rowView;
		if (convertView != null && convertView.getTag() instanceof FacilityObjectHolder) {
			rowView = convertView;
			holder = (FacilityObjectHolder) rowView.getTag();
		} else {
			holder = new FacilityObjectHolder();
			rowView = inflater.inflate(R.layout.list_row_facility, parent, false);

			holder.drillIcon = (ImageView) rowView.findViewById(R.id.role_icon_drill_arrow);
			holder.objectName = (TextView) rowView.findViewById(R.id.shift_option_name);

			rowView.setTag(holder);
		}

		holder.drillIcon.setVisibility(View.VISIBLE);
		// Facility rows ignore the object's own name and always show the add-units text next to a
		// visible drill arrow.
		holder.objectName.setText(context.getString(R.string.add_units));

		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View returnView = null;

		DirectoryObject dirObj = dirObjects.get(position);

		SelectedState selectedState = dirObjectsToSelectionMap.get(dirObj.getObjId());

		// A missing state is logged and drawn as an unchecked, enabled selectable row rather than
		// failing the list.
		if (selectedState != null) {
			if (selectedState.equals(SelectedState.MANDATORY) || selectedState.equals(SelectedState.SELECTED)
					|| selectedState.equals(SelectedState.UNSELECTED)) {
				returnView = getSelectableView(convertView, parent, dirObj);
			} else if (selectedState.equals(SelectedState.FACILITY)) {
				returnView = getFacilityView(convertView, parent, dirObj);
			} else if (selectedState.equals(SelectedState.HEADER)) {
				returnView = getHeader(convertView, parent, dirObj);
			} else {
				throw new RuntimeException("Unsupported selection state: " + selectedState);
			}
		} else {
			log.severe("Cannot find selection state for " + dirObj.getObjId().getObjType() + " directory object ID " + dirObj.getObjId().getId());
			returnView = getSelectableView(convertView, parent, dirObj);
		}

		return returnView;
	}

	/**
	 * Returns null for an object that has no map entry.
	 */
	public SelectedState getSelectedState(int position) {

		DirectoryObject dirObj = dirObjects.get(position);

		return dirObjectsToSelectionMap.get(dirObj.getObjId());
	}

	/**
	 * Resets the SELECTED and UNSELECTED entries from selectedLocations, then appends the objects
	 * still left in objectDisplayMap as SELECTED. Example: map {A SELECTED, B UNSELECTED},
	 * selectedLocations {B, C}, objectDisplayMap {B, C}. A becomes UNSELECTED, and B becomes
	 * SELECTED and is dropped from objectDisplayMap. C is then added to the list and the map as
	 * SELECTED. objectDisplayMap is changed in place.
	 */
	public void updateSelectedLocationList(Set<DirectoryObjectId> selectedLocations, Map<DirectoryObjectId, DirectoryObject> objectDisplayMap) {

		// marking units found in selectedLocations as selected and all others as unselected
		// removing those selected units from objectDisplayMap which are already present in dirObjectsToSelectionMap
		for (Map.Entry<DirectoryObjectId, SelectedState> entry : dirObjectsToSelectionMap.entrySet()) {
			DirectoryObjectId dirObjId = entry.getKey();
			boolean isSelected = false;

			// we are concerned only about units with UNSELECTED/SELECTED state
			if (entry.getValue().equals(SelectedState.SELECTED) || entry.getValue().equals(SelectedState.UNSELECTED)) {
				for (DirectoryObjectId selectedLocationId : selectedLocations) {
					// Ids are matched on getId alone, so the object type is not compared here.
					if (selectedLocationId.getId().equals(dirObjId.getId())) {
						isSelected = true;
						entry.setValue(SelectedState.SELECTED);
						// removing the unit from objectDisplay map
						objectDisplayMap.remove(selectedLocationId);
						break;
					}
				}

				if (!isSelected) {
					entry.setValue(SelectedState.UNSELECTED);
				}
			}
		}

		// Sorting Units by name and adding Add Unit in the end
		final DirectoryObject addUnit = dirObjects.remove(dirObjects.size() - 1);

		for (Map.Entry<DirectoryObjectId, DirectoryObject> entry : objectDisplayMap.entrySet()) {
			dirObjectsToSelectionMap.put(entry.getKey(), SelectedState.SELECTED);
			dirObjects.add(entry.getValue());
		}

		// With the keep-assignments feature the first object stays at index 0 and only the rest
		// are sorted by name; otherwise the whole list is sorted.
		if (AbstractSytetixApplication.getInstance().isKeepAssignmentsFeatureSupported() && dirObjects.size() > 0) {
			final DirectoryObject primaryUnit = dirObjects.remove(0);
			Collections.sort(dirObjects, DirectoryViewUtil.directoryOjectNameComparator);
			dirObjects.add(0, primaryUnit);
		} else {
			Collections.sort(dirObjects, DirectoryViewUtil.directoryOjectNameComparator);
		}

		dirObjects.add(addUnit);

		this.notifyDataSetChanged();

	}
}
