/*
 * Role step of the self-selection flow. Each time the screen resumes, it preselects the shift
 * data's default role if nothing is chosen yet, builds a SelectableDirObjAdapter from the
 * selection map and object list, and binds it to the list view with this activity as the click
 * listener. The default-role hooks work together: getDirObjList puts that role first,
 * getSelectionMap marks it SELECTED when no entry is, and moveToSelected moves it over when the
 * selected list is empty. On continue, the current selection is stored in the inherited
 * selectedRoles before the base handler runs.
 */
package com.sytetix.android.ui.selfselection;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sytetix.android.R;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RoleSelectionActivity extends SelfSelectionActivity {
	private SelectableDirObjAdapter mRoleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_role_selection);
		setHeaderTitle(getString(R.string.role_selection_header));
	}

	@Override
	protected void onResume() {
		super.onResume();
		rolesDisplayed = true;
		// Preselects only when the selected list is empty, so a role the user already chose
		// survives a resume; the null check on the default role also keeps the log call below from
		// dereferencing null.
		if (getSelected().isEmpty() && getSytetixApp().getShiftData().getDefaultRole() != null) {
			DirectoryObject defaultRole = null;
			// Matches by object id against the unselected list, and the first match wins.
			for (DirectoryObject obj : getUnselected()) {
				if (obj.getObjId().equals(getSytetixApp().getShiftData().getDefaultRole())) {
					defaultRole = obj;
					break;
				}
			}
			if (defaultRole != null) {
				moveToSelected(true, defaultRole);
			} else {
				log.severe("Default role " + getSytetixApp().getShiftData().getDefaultRole().getId() + " not found in unselected list");
			}
		}
		// A new adapter is built on every resume, so it reads the selection map and object list as
		// they are at that moment; getSelectableListAdapter returns this field, which stays unset
		// until onResume has run.
		mRoleAdapter = new SelectableDirObjAdapter(this, R.layout.list_row_role, getSelectionMap(), getDirObjList());
		ListView lv = (ListView) super.findViewById(R.id.shift_option_list);
		lv.setAdapter(mRoleAdapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	public void continueButtonClicked(View v) {
		// Captured before the super call so the value is already set when the base handler runs.
		selectedRoles = getSelected();
		super.continueButtonClicked(v);
	}

	@Override
	protected List<DirectoryObject> getDirObjList() {

		// Move the default role to the top of the list so it is displayed first
		List<DirectoryObject> dirObjList = super.getDirObjList();

		if (getSytetixApp().getShiftData().getDefaultRole() != null) {

			Iterator<DirectoryObject> iter = dirObjList.iterator();
			while (iter.hasNext()) {
				DirectoryObject dirObj = iter.next();
				if (dirObj.getObjId().equals(getSytetixApp().getShiftData().getDefaultRole())) {
					iter.remove();
					// With [A, B, D] and default D, D is removed and reinserted at index 0, giving
					// [D, A, B]. The break stops after the first match, which also keeps the
					// iterator from being used after the list was changed by add.
					dirObjList.add(0, dirObj);
					break;
				}
			}
		}
		return dirObjList;
	}

	@Override
	protected Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> getSelectionMap() {
		Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> selectionMap = super.getSelectionMap();

		// MANDATORY entries do not count here: a map holding only MANDATORY and UNSELECTED values
		// still gets the default role marked SELECTED.
		if (!selectionMap.values().contains(SelectableDirObjAdapter.SelectedState.SELECTED) && getSytetixApp().getShiftData().getDefaultRole() != null) {
			selectionMap.put(getSytetixApp().getShiftData().getDefaultRole(), SelectableDirObjAdapter.SelectedState.SELECTED);
		}

		return selectionMap;
	}

	@Override
	protected SelectableDirObjAdapter getSelectableListAdapter() {
		return mRoleAdapter;
	}

	@Override
	protected Integer getSelectionLimit() {
		return getSharedPrefs().getSelfSelectionLimitRoles();
	}

	@Override
	protected String getSelectionLimitTitle() {
		return getString(R.string.too_many_role_selections);
	}

	@Override
	protected void moveToSelected(boolean checked, DirectoryObject dirObjToAdd) {

		// Only unchecking a bumped role touches the bumped list, and bumpedOtherUser is cleared
		// once the last bumped role has been removed; this is done before delegating to the base
		// method.
		if (!checked && bumpedRoles.contains(dirObjToAdd)) {
			// remove from bumped roles
			bumpedRoles.remove(dirObjToAdd);

			if (bumpedRoles.isEmpty()) {
				bumpedOtherUser = false;
			}
		}
		super.moveToSelected(checked, dirObjToAdd);
	}

	@Override
	protected int getInvalidSelectionMessage() {
		return R.string.select_at_least_one_role;
	}

	@Override
	protected int getProgressPercentage() {
		return 15;
	}

	@Override
	protected boolean shouldShowBackButton() {
		return false;
	}

}
