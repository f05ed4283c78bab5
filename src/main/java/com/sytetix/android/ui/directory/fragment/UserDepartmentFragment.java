/*
 * A department variant of the user unit screen. On resume, if the payload says the landing spot
 * was auto-selected and the shown node is not that landing spot, it switches to a plain
 * UserUnitFragment. Sorting by rooms is disabled.
 */
package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

public class UserDepartmentFragment extends UserUnitFragment {

	@Override
	public void onResume() {
		super.onResume();

		if (getPayload() != null && getPayload().getBoolean("key.landing.spot.auto.selected", false)) {
			DirectoryObject landingSpot = getDir().getLoggedInUser().getDirectoryLandingSpot();
			// A null nodeId leaves this screen in place.
			if (nodeId != null && !nodeId.equals(landingSpot.getObjId())) {
				showDirectoryFragment(new UserUnitFragment());
			}
		}
	}

	@Override
	protected Bundle createRoleUsersBundle(DirectoryObjectId orgUnitId, String locationName, String roleName) {
		Bundle bundle = super.createRoleUsersBundle(orgUnitId, locationName, roleName);
		// Marks the role users bundle with true under the previous-location key.
		bundle.putBoolean("key.previous_location.payload", true);
		return bundle;
	}

	@Override
	public String getAnalyticsDirectoryName() {
		return "Department";
	}

	@Override
	protected boolean isSortByRoomsAvailable() {
		return false;
	}
}
