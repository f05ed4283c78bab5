/*
 * Builds the top-level directory menu as an ordered map of entries, each holding one node, with a
 * parallel list of icons in the same order. Home appears only when showHomeOption finds something
 * personal to show. Departments appears only once departments are cached; until then the fragment
 * listens for directory updates and rebuilds the menu in onDepartmentsReceived. Selecting an entry
 * compares its header label with the localized strings and pushes the matching screen.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DepartmentsListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.ui.directory.adapter.LocationListAdapter;
import com.sytetix.android.ui.navigation.NavigationConstants;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles top level directory screen.
 */

public class MainDirectoryFragment extends DirectoryItemsFragment implements DepartmentsListener
{
    /**
     * Computed once each time the view is created.
     */
    private boolean showHome;
    /**
     * Starts false when no departments are cached and can switch to true in onDepartmentsReceived.
     */
    private boolean showDepartments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        showHome = showHomeOption();
        // With no cached departments yet, this listens for them so the Departments entry can be
        // added afterwards. The listener is removed in onDepartmentsReceived or onDestroyView.
        showDepartments = getDir().getCachedDepartmentIds().size() > 0;

        // Register to be notified when the departments are received
        if(!showDepartments)
        {
            DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters whether or not onCreateView registered, which covers departments never
        // arriving before the view is destroyed.
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        super.onDestroyView();
    }

    @Override
    public MainDirectoryFragment newInstance()
    {
        return new MainDirectoryFragment();
    }

    @Override
    protected LocationListAdapter getLocationListAdapter()
    {
        // The adapter starts with an empty map; only the icons reflect the flags as they stand at
        // this call.
        List<Integer> images = generateGroupsImages();
        return new LocationListAdapter(navigationActivity, new LinkedHashMap<String, List<DirectoryNode>>(), images, this);
    }

    /**
     * The icon order must match the header order from populateMainDirectoryMap, since both follow
     * the same flags. For example, with showHome false and showDepartments true, it gives
     * buildings, departments, favorites and teams: four icons for four headers.
     */
    private List<Integer> generateGroupsImages()
    {
        List<Integer> images = new ArrayList<Integer>();

        if(showHome)
        {
            images.add(R.drawable.vcom_dir_cellicon_home_a);
        }

        images.add(R.drawable.vcom_dir_cellicon_buildings_a);

        if(showDepartments)
        {
            images.add(R.drawable.vcom_dir_cellicon_departments_a);
        }

        images.add(R.drawable.vcom_dir_cellicon_favorites_a);
        images.add(R.drawable.vcom_dir_cellicon_teams_a);

        return images;
    }

    private Map<String, List<DirectoryNode>> populateMainDirectoryMap()
    {
        // A LinkedHashMap keeps insertion order, so the headers line up with the icons. Each key
        // is the localized label that openNextScreen later compares against.
        Map<String, List<DirectoryNode>> mainDirectoryMap = new LinkedHashMap<>();

        if(showHome)
        {
            DirectoryNode homePage = new DirectoryNode(getString(R.string.main_directory_home));
            mainDirectoryMap.put(getString(R.string.main_directory_home), Arrays.asList(homePage));
        }

        DirectoryNode buildings = new DirectoryNode(getString(R.string.main_directory_buildings));
        mainDirectoryMap.put(getString(R.string.main_directory_buildings), Arrays.asList(buildings));

        if(showDepartments)
        {
            DirectoryNode departments = new DirectoryNode(getString(R.string.main_directory_department));
            mainDirectoryMap.put(getString(R.string.main_directory_department), Arrays.asList(departments));
        }

        DirectoryNode favorites = new DirectoryNode(getString(R.string.main_directory_favorites));
        mainDirectoryMap.put(getString(R.string.main_directory_favorites), Arrays.asList(favorites));

        DirectoryNode teams = new DirectoryNode(getString(R.string.main_directory_teams));
        mainDirectoryMap.put(getString(R.string.main_directory_teams), Arrays.asList(teams));

        return mainDirectoryMap;
    }

    /**
     * The Home option should only be shown if the logged in user has favorites, a department, or relevant assignments
     * @return
     *          True if the Home view should be shown
     */
    private boolean showHomeOption()
    {
        // Returns true if preferences hold favorite units or teams, or if the user has a
        // department. Otherwise it scans the user's assignments and returns true at the first
        // team, patient, room or unit-location target, and false if there are none.
        DirectoryNode loggedInUser = getDir().getLoggedInUser();
        if(getSytetixApp().getPreferenceStorage().hasFavoritesUnitsOrTeams() || loggedInUser.getDepartment() != null)
        {
            return true;
        }
        else
        {
            for(Assignment assignment : loggedInUser.getAllAssignments())
            {
                if(assignment.isTeamAssignment()  || assignment.isPatientAssignment() || assignment.hasRoom()
                        || (assignment.getTarget() instanceof Location && ((Location) assignment.getTarget()).isUnit()))
                {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Active nodes are cleared on return, unless a search is in progress.
        if(!searchAction.isSearchMode())
        {
            getDir().deactivateActiveNodes();
        }
    }

    @Override
    protected void updateItemsAdapter(boolean showUserOrRole)
    {
        // Stops when the fragment is not attached, because getString needs the host's resources.
        if(!isAdded())
        {
            return;
        }

        // Avoid updating the main directory view if the user is in search mode
        if(!searchAction.isSearchMode())
        {
            if(searchAction.isSearchMode())
            {
                super.updateItemsAdapter(showUserOrRole);
            }
            else
            {
                // The header list is a copy of the map's keys, so headers, children and icons are
                // passed as three parallel collections in the same order.
                List<Integer> images = generateGroupsImages();
                Map<String, List<DirectoryNode>> mainDirectoryMap = populateMainDirectoryMap();
                itemsAdapter.update(new ArrayList<>(mainDirectoryMap.keySet()), mainDirectoryMap, images);
                displayLoadingLayout(false);
            }

            // The search action is passed on each rebuild.
            itemsAdapter.setSearchAction(searchAction);
        }
    }

    @Override
    protected List<DirectoryNode> getListItems()
    {
        return null;
    }

    @Override
    protected String getTitleName()
    {
        return getString(R.string.main_directory);
    }

    @Override
    protected String getSubtitle()
    {
        return null;
    }

    @Override
    protected String getListHeader()
    {
        return getString(R.string.main_directory);
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition)
    {
        Bundle bundle = new Bundle();
        // Tells the pushed screen that it came from this menu's title; the Home branch does not
        // use the bundle.
        bundle.putString("key.previous_location.payload", getTitleName());

        // The screen is chosen by the header label, not by position, so it still works when Home
        // or Departments is absent. A label matching no entry does nothing.
        String groupLabel = itemsAdapter.getHeaders().get(groupPosition);
        if(groupLabel.equals(getString(R.string.main_directory_home)))
        {
            navigationActivity.pushHomeFragment();
        }
        else if(groupLabel.equals(getString(R.string.main_directory_buildings)))
        {
            navigationActivity.pushDirectoryFragment(NavigationConstants.BUILDINGS_FRAGMENT_ID, bundle, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        }
        else if(groupLabel.equals(getString(R.string.main_directory_department)))
        {
            navigationActivity.pushDirectoryFragment(NavigationConstants.DEPARTMENTS_FRAGMENT_ID, bundle, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        }
        else if(groupLabel.equals(getString(R.string.main_directory_favorites)))
        {
            navigationActivity.pushDirectoryFragment(NavigationConstants.FAVORITES_FRAGMENT_ID, bundle, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        }
        else if(groupLabel.equals(getString(R.string.main_directory_teams)))
        {
            navigationActivity.pushDirectoryFragment(NavigationConstants.TEAMS_FRAGMENT_ID, bundle, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        }
    }

    @Override
    public void onDepartmentsReceived(Object object)
    {
        // Departments have been received, add the departments header then cleanup
        if(!showDepartments)
        {
            // Runs only while the Departments entry is absent. The listener is removed first, and
            // the flag is then recomputed from the cache before the menu is rebuilt.
            DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
            showDepartments = getDir().getCachedDepartmentIds().size() > 0;
            // Has no effect if the fragment is no longer attached.
            updateItemsAdapter(false);
        }
    }

    @Override
    protected void activateListItems()
    {
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node)
    {
        return false;
    }

    @Override
    public String getAnalyticsDirectoryName()
    {
        return "Main Directory";
    }
}
