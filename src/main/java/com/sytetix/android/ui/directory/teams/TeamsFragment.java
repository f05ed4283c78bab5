/*
 * Lists the teams cached in the directory, marks each as favorite or not from preference storage,
 * and subscribes to updates for them. When the server reports a missing directory object,
 * handleVapMessage clears the list and asks the directory to reload the teams. The static
 * refreshingTeams flag, shared by every instance, then routes nodesUpdated calls: non-empty
 * batches are added to the list, and an empty batch ends the refresh and resubscribes to the new
 * team ids.
 */
package com.sytetix.android.ui.directory.teams;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.directory.fragment.DirectoryItemsFragment;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class TeamsFragment extends DirectoryItemsFragment{

	protected static Logger log = Logger.getLogger(TeamsFragment.class.getName());
	
	private static boolean refreshingTeams = false;
	
	
	@Override
	public TeamsFragment newInstance(){
		return new TeamsFragment();
	}

	@Override
	protected LocationListAdapter getLocationListAdapter() {
		return new LocationListAdapter(navigationActivity,
				Arrays.asList(getString(R.string.available_teams)), new HashMap<String, List<DirectoryNode>>(),
				R.drawable.vcom_dir_cellicon_teams_a, true, this);
	}
	
	@Override
	protected List<DirectoryNode> getListItems(){
		// Built from the cached team ids, so it holds only what the directory already has cached.
		List<DirectoryNode> teams = super.getDir().getCachedNodesById(super.getDir().getCachedTeamIds());
		
		for (DirectoryNode node: teams){
			// The favorite flag is read again on every call, so the list shows the current
			// favorites.
			node.setFavorite(getSytetixApp().getPreferenceStorage().isFavorite(node.getObjId()));
		}
		return teams;
	}
	
	@Override
	protected void activateListItems(){
		log.info("Subscribing to " + super.getDir().getCachedTeamIds().size() + " teams");
		// This fragment is passed as the listener for updates to the subscribed nodes.
		getDir().setActiveNodesById(super.getDir().getCachedTeamIds(), this);
	}

	@Override
	protected void openNextScreen(int groupPosition, int childPosition){			
		DirectoryNode selectedTeamNode = (DirectoryNode)itemsAdapter.getChild(groupPosition,childPosition);
		openTeamProfile(selectedTeamNode);
		navigationActivity.analyticsTrackDirectoryViewed("Team", false);
	}
	
	@Override
	protected String getTitleName() {
		return getString(R.string.teams);
	}

	@Override
	protected String getListHeader() {
		return getString(R.string.available_teams);
	}
	
	@Override
	protected boolean isNodeTypeValid(DirectoryNode node){
		return node.isTeam();
	}

	@Override
	public boolean canSwipeLocationNode(int groupPosition, int childPosition) {
		// Swiping is blocked while a call transfer is in progress. Outside search mode it is
		// otherwise allowed; in search mode it also needs canSetToFavorite to pass.
		return !getVoiceInfo().transferringCall() && (!inSearchMode() || canSetToFavorite(groupPosition, childPosition));
	}

	@Override
	public boolean canExecuteAfterSwipe() {
		return true;
	}

	@Override
	public String getAnalyticsDirectoryName() {
		return "Teams";
	}

	@Override
	protected int getNoItemsImageResource() {
		return R.drawable.vcom_dir_blank_no_team_a;
	}

	@Override
	protected int getNoItemsTextResource() {
		return R.string.no_teams_available;
	}

	@Override
	protected String getSubtitle() {
		return null;
	}

	@Override
	public void handleVapMessage(int requestType, Object vapObject) {
		// The && short-circuits, so vapObject is cast to ErrorReport only when the message type is
		// an error.
		if (requestType == SytetixIpcControlMessageType.ERROR_MSG_TYPE && ((ErrorReport)vapObject).getErrorCode() == ServerErrorCodes.ERROR_10404_DIR_OBJ_NOT_FOUND ){
			//an object-not-found error from the server triggers a reload of the team list
			refreshingTeams = true;
			getDir().refreshTeams();
			// The loading layout stays up and the list stays empty until nodesUpdated sees the
			// empty batch that ends the refresh.
			displayLoadingLayout(true);
			itemsList.clear();
			log.info("Refreshing teams because received object not found error from server");
		}else{
			super.handleVapMessage(requestType, vapObject);
		}
	}

	@Override
	public void nodesUpdated(List<DirectoryNode> updatedNodes) {
		if (!refreshingTeams){
			super.nodesUpdated(updatedNodes);
		}else if(updatedNodes.size() == 0){
			//an empty update ends the refresh, so subscribe to the new list of teams
			refreshingTeams = false;
			log.info("Teams refreshed so subscribing to new list");
			activateListItems();
			displayLoadingLayout(false);
		}else{
			// During a refresh, non-empty batches go to nodesAdded instead of nodesUpdated,
			// because the list was cleared in handleVapMessage.
			super.nodesAdded(updatedNodes);
		}
	}
}
