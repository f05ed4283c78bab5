/*
 * Integer type codes for directory and shift messages in one unbroken run from 600 to 619. The
 * shift codes carry on the numbering from 608 instead of opening their own block, so the two
 * groups share one range. A new code that takes 620 keeps every value in the class unique.
 */
package com.sytetix.android.lib.service.type;

public class SytetixIpcDirectoryMessageType {

	/* Directory Service Protocol Operations */
	public static final int ADD_CONTACT_MSG_TYPE = 600;
	public static final int PROFILE_UPDATE_MSG_TYPE = 601;
	public static final int DIRECTORY_REQ_MSG_TYPE = 602;
	public static final int DIRECTORY_UPDATE_MSG_TYPE = 603;
	public static final int DIRECTORY_RESPONSE_MSG_TYPE = 604;
	public static final int DIRECTORY_REMOVE_MSG_TYPE = 605;
	public static final int DIRECTORY_UNSUBSCRIBE_MSG_TYPE = 606;
	public static final int DIRECTORY_CANCEL_MSG_TYPE = 607;

	/* Shift Service Types */
	public static final int SHIFT_OPTIONS = 608;
	public static final int SHIFT_SELECTION = 609;

	public static final int SHIFT_OPTION_REQ = 610;
	public static final int ROLE_BUMP = 611;

	public static final int BUMP_NOTIFICATION = 612;
	public static final int OPTION_REQ_MSG_TYPE = 613;
	public static final int OPTION_RESP_MSG_TYPE = 614;
	public static final int SEARCH_REQUEST_MSG_TYPE = 615;
	public static final int SEARCH_RESPONSE_MSG_TYPE = 616;

	public static final int ADD_ASSIGNMENTS_MSG_TYPE = 617;

	public static final int REMOVE_ASSIGNMENTS_MSG_TYPE = 618;

	/**
	 * 619 is the highest code here; the preference codes start at 700, which leaves 620 to 699
	 * free.
	 */
	public static final int DIRECTORY_DISPLAY_MSG_TYPE = 619;

}
