package com.sytetix.android.ui.selfselection;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.LoginResponse;
import com.sytetix.protocol.vap.message.ShiftOptions;

import java.util.ArrayList;
import java.util.List;

public class ShiftData {
	private boolean canSelectRooms;
	private DirectoryObjectId defaultRole;
	private DirectoryObjectId defaultUnit;
	private ShiftOptions shiftOptions;
	private ShiftOptions roleShiftOptions;

	public ShiftOptions getShiftOptions() {
		return shiftOptions;
	}

	public DirectoryObjectId getDefaultUnit() {
		return defaultUnit;
	}

	public DirectoryObjectId getDefaultRole() {
		return defaultRole;
	}

	public void processLoginResponse(LoginResponse loginResponse) {
		resetShiftOptions();
		processShiftOptionResponse(loginResponse.getShiftOptions(), loginResponse.getUser());
	}

	public void processShiftOptionResponse(ShiftOptions shiftOptions, User user) {
		resetShiftOptions();

		if (shiftOptions.getOptionType().equals("none")) {
			return;
		}
		this.shiftOptions = removeDuplicates(shiftOptions);

		DirectoryObjectId defaultOption = shiftOptions.getDefaultOption();
		if (shiftOptions.getOptionType().equals("role")) {
			this.roleShiftOptions = shiftOptions;
		}
		if (defaultOption != null) {
			if (shiftOptions.getOptionType().equals("role")) {
				this.roleShiftOptions = shiftOptions;
				this.defaultRole = defaultOption;
			} else if (shiftOptions.getOptionType().equals("target")) {
				this.defaultUnit = defaultOption;
			}
		} else {
			// If we didn't get a default unit/role in the shift options, check if the user has a default
			if (defaultUnit == null && user != null && user.getDefaultUnit() != null) {
				defaultUnit = user.getDefaultUnit().getObjId();
			}
			if (defaultRole == null && user != null && user.getDefaultRole() != null) {
				defaultRole = user.getDefaultRole().getRole().getObjId();
			}
		}

		// Rooms are selectable only from an overview whose breadcrumbs include the room level
		canSelectRooms = shiftOptions.getOptionType().equals("overview")
				&& shiftOptions.getBreadcrumbs().contains("room");
	}

	private ShiftOptions removeDuplicates(ShiftOptions shiftOptions) {
		List<User> dedupedList = new ArrayList<>();
		for (User user : shiftOptions.getUnselected()) {
			if (!dedupedList.contains(user)) {
				dedupedList.add(user);
			} else {
				// the user should only appear once in the full list of options for selection, but there could be duplicates
				// if that user has multiple role/unit assignments
				// we want to combine the assignment information from all of the duplicates
				for (User possibleDupe : dedupedList) {
					if (possibleDupe.getObjId().equals(user.getObjId())) {
						possibleDupe.addAssignments(user.getAssignments());
						break;
					}
				}
			}
		}
		shiftOptions.setUnselected(dedupedList);
		return shiftOptions;
	}

	public boolean isSingleRole() {
		List<Object> shiftData = new ArrayList<>();
		if (roleShiftOptions != null) {
			shiftData.addAll(CollectionUtil.safeList(roleShiftOptions.getUnselected()));
			shiftData.addAll(CollectionUtil.safeList(roleShiftOptions.getSelected()));
		}
		return shiftData.size() == 1;
	}

	public boolean canSelectRooms() {
		return canSelectRooms;
	}

	public void resetAll() {
		resetShiftOptions();
		defaultRole = null;
		defaultUnit = null;
		roleShiftOptions = null;
	}

	public void resetShiftOptions() {
		shiftOptions = null;
		canSelectRooms = false;
	}
}
