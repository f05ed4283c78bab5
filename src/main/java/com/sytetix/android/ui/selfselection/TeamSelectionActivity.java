/*
 * Lets the user pick teams for a shift from a list sorted by name. The list and adapter are
 * rebuilt on every resume from the selection map and object list that SelfSelectionActivity
 * supplies. The overrides give the base class the team limit, its messages and the progress value.
 * Clearing the selection sets every map entry to unselected and refreshes the list.
 */
package com.sytetix.android.ui.selfselection;

import android.os.Bundle;
import android.widget.ListView;

import com.sytetix.android.R;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity used to select the teams for a shift
 * 
 */
public class TeamSelectionActivity extends SelfSelectionActivity {

	private SelectableDirObjAdapter mTeamAdapter;

	private Map<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> mSelectionMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_selection);
		setHeaderTitle(getString(R.string.team_selection_header));
		teamsDisplayed = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched again on each resume, so the adapter always reflects the current selection
		// state.
		mSelectionMap = getSelectionMap();
		List allTeams = getDirObjList();

		Collections.sort(allTeams, new NameComparator());

		mTeamAdapter = new SelectableDirObjAdapter(this, R.layout.list_row_team, mSelectionMap, allTeams);

		setNoSelectionHeader(R.string.team_selection_no_teams);

		ListView listView = (ListView) super.findViewById(R.id.shift_option_list);
		listView.setAdapter(mTeamAdapter);
		listView.setOnItemClickListener(this);

	}

	@Override
	protected void deselectAllValues() {
		// Entries are changed in place; since the adapter was built on this same map, notifying it
		// is enough to redraw the list.
		for (Map.Entry<DirectoryObjectId, SelectableDirObjAdapter.SelectedState> entry : mSelectionMap.entrySet()) {
			entry.setValue(SelectableDirObjAdapter.SelectedState.UNSELECTED);
		}
		mTeamAdapter.notifyDataSetChanged();
	}

	@Override
	protected SelectableDirObjAdapter getSelectableListAdapter() {
		return mTeamAdapter;
	}

	@Override
	protected Integer getSelectionLimit() {
		// The team limit is read from shared preferences on each call.
		return getSharedPrefs().getSelfSelectionLimitTeams();
	}

	@Override
	protected String getSelectionLimitTitle() {
		return getString(R.string.too_many_team_selections);
	}

	@Override
	protected int getInvalidSelectionMessage() {
		return R.string.make_at_least_one_selection;
	}

	@Override
	protected int getProgressPercentage() {
		return 75;
	}
	
}
