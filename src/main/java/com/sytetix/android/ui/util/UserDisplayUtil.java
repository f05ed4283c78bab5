/*
 * Builds the text, icon resources and list sections that show a user's or role's presence, status,
 * role, location and assignments. Presence style strings map to drawable resources, and a style a
 * method does not handle raises a RuntimeException. Status text comes from computeUserStatus,
 * which getUserStatus and the profile fill methods share, while role and location text comes from
 * getRoleAndLocationInfo. The fill methods write straight into views looked up by fixed ids, so
 * those views must exist in the activity's current layout. displayAssignments groups a
 * UserProfile's assignments into AssignmentList sections and hands them to a ListView adapter.
 */
package com.sytetix.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.profile.UserProfile;
import com.sytetix.android.ui.selfselection.assignment.AssignmentEditListener;
import com.sytetix.android.ui.selfselection.assignment.AssignmentList;
import com.sytetix.android.ui.selfselection.assignment.OtherUserAssignmentListAdapter;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.Pair;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Utility used for building strings for display in profile screen and other locations.
 */
public abstract class UserDisplayUtil {

    private static final Logger log = Logger.getLogger(UserDisplayUtil.class.getName());
    /**
     * Placed between role and location by getRoleAndLocationString, so role "Nurse" and location
     * "ICU" give "Nurse - ICU".
     */
    public static final String STRING_SEPARATOR = " - ";

    /**
     * Returns the actionbar presence icon resource for the given presence style
     *
     * @param presenceStyle
     * @return presence resource
     */

    public static int getPresenceResourceActionbar(String presenceStyle) {
        // presenceStyle must be non-null because equals is called on it, and matching is
        // case-sensitive, so "Available" reaches the exception branch.
        int presenceResource;
        if (presenceStyle.equals("available")) {
            presenceResource = R.drawable.selector_my_presence_button_available;

        } else if (presenceStyle.equals("busy")) {
            presenceResource = R.drawable.selector_my_presence_button_busy;

        } else if (presenceStyle.equals("do not disturb")) {
            presenceResource = R.drawable.selector_my_presence_button_dnd;

        } else if (presenceStyle.equals("offline")) {
            presenceResource = R.drawable.selector_my_presence_button_offline;

        } else {
            throw new RuntimeException("Unsupported presence state: " + presenceStyle);
        }

        return presenceResource;
    }

    /**
     * Returns a resource for a status indicator icon based on user presence and availability
     *
     * @param user
     * @return a resource for presence / availability indicator icon
     */

    public static int getPresenceResource(User user) {

        // A user with no presence set counts as "offline", which maps to the offline icon whatever
        // the connection state.
        String presenceStyle = user.isPresenceSet() ? user.getPresence().getPresenceStyle() : "offline";

        // getConnected returns a Boolean that may be null; null is treated as disconnected, which
        // also avoids the NullPointerException that auto-unboxing null would throw.
        boolean isConnected = user.getConnected() == null ? false : user.getConnected();

        return getPresenceResource(presenceStyle, isConnected);
    }


    /**
     * Returns the presence style of the user for display, "offline" when no presence is set
     *
     * @param user
     * @return the presence style
     */
    public static String getPresenceForDisplay(User user) {
        String presenceStyle = user.isPresenceSet() ? user.getPresence().getPresenceStyle() : "offline";

        // Only three styles pass this check; "do not disturb", which getPresenceResourceActionbar
        // accepts, throws here.
        if (!presenceStyle.equals("available") && !presenceStyle.equals("busy") && !presenceStyle.equals("offline")) {
            throw new RuntimeException("Unsupported presence state: " + presenceStyle);
        }
        return presenceStyle;
    }

    /**
     * Returns a resource for a status indicator icon based on presence style and connection state
     *
     * @param presenceStyle
     * @param connectionState
     * @return a resource for presence / availability indicator icon
     */
    public static int getPresenceResource(String presenceStyle, boolean connectionState) {
        // For "available" and "busy" the connection flag picks between two drawables, so ("busy",
        // false) gives the _bstd_a icon; "offline" ignores the flag.
        int presenceResource;
        if (presenceStyle.equals("available")) {
            presenceResource = connectionState ? R.drawable.vcom_dir_cellicon_ind_presence_av_a : R.drawable.vcom_dir_cellicon_ind_presence_avtd_a;

        } else if (presenceStyle.equals("busy")) {
            presenceResource = connectionState ? R.drawable.vcom_dir_cellicon_ind_presence_bs_a : R.drawable.vcom_dir_cellicon_ind_presence_bstd_a;

        } else if (presenceStyle.equals("offline")) {
            presenceResource = R.drawable.vcom_dir_cellicon_ind_presence_offline_a;

        } else {
            throw new RuntimeException("Unsupported presence style: " + presenceStyle);
        }

        return presenceResource;
    }

    /**
     * Returns formatted user preference status string based on certain criteria
     *
     * @param ctx  context for retrieving string resources
     * @param user
     * @return formatted preference status
     */
    public static String getUserStatus(Context ctx, User user) {
        // Goes through the five-argument overload, which passes quoteCustomStatus as true, so a
        // custom status comes back in double quotes.
        return computeUserStatus(ctx, user.getPresence(), user.getStatus(), user.isConnected(), user.getClientType());
    }

    /**
     * Returns formatted user preference status string based on certain criteria
     *
     * @param ctx
     * @param presence
     * @param customStatus
     * @param connected
     * @param clientType
     * @return formatted presence status
     */
    public static String computeUserStatus(Context ctx,
                                           Presence presence,
                                           String customStatus,
                                           boolean connected, LicensedCapabilities.ClientType clientType) {

        return computeUserStatus(ctx, presence, customStatus, connected, true, clientType);
    }

    /**
     * Returns formatted user preference status string based on certain criteria
     *
     * @param ctx
     * @param presence
     * @param customStatus
     * @param connected
     * @param quoteCustomStatus
     * @param clientType
     * @return formatted presence status
     */
    public static String computeUserStatus(Context ctx, Presence presence, String customStatus, boolean connected, boolean quoteCustomStatus, LicensedCapabilities.ClientType clientType) {

        String status;
        // A null presence, a null style or the style "offline" all give the literal "offline",
        // whatever the custom status and connection state are.
        if (presence != null && presence.getPresenceStyle() != null && !presence.getPresenceStyle().equals("offline")) {
            // A non-empty custom status wins over the presence style, for connected and
            // disconnected users alike.
            if (StringUtil.isNullOrEmpty(customStatus)) {
                // With quoting off, a connected user without a custom status gets "", while a
                // disconnected one still gets the disconnect text.
                if (quoteCustomStatus || !connected) {
                    if (connected) {
                        StringBuilder sb = new StringBuilder(presence.getPresenceStyle());
                        // Only the first letter is capitalised, so "busy" becomes "Busy" and "do
                        // not disturb" becomes "Do not disturb"; an empty style makes charAt(0)
                        // throw StringIndexOutOfBoundsException.
                        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
                        status = sb.toString();
                    } else {
                        // Disconnected users get a masked status on SYTETIX_ME clients and the
                        // temporary-disconnect text otherwise. clientType must be non-null on this
                        // path.
                        if (clientType.equals(LicensedCapabilities.ClientType.SYTETIX_ME)) {
                            status = ctx.getString(R.string.masked_status_sytetix_me);
                        } else {
                            status = ctx.getString(R.string.status_temp_disconnected);
                        }
                    }
                } else {
                    status = "";
                }
            } else {
                // With quoting on, a custom status of In surgery is returned as "In surgery"
                // wrapped in double-quote characters.
                status = quoteCustomStatus ? ("\"" + customStatus + "\"") : customStatus;
            }
        } else {
            status = "offline";
        }

        return status;
    }


    /**
     * Returns formatted concatenated string with a users role and location
     *
     * @param user
     * @return concatenated role and location string
     */
    public static String getRoleAndLocationString(User user) {

        // Either half of the pair may be null, and each null half is simply left out of the
        // result.
        Pair<String, String> roleAndLocationPair = getRoleAndLocationInfo(user);
        String concatenatedStr = "";
        String role = roleAndLocationPair.first();
        String location = roleAndLocationPair.second();
        if (role != null) {
            concatenatedStr += role;
        }

        if (location != null) {
            // The separator goes in only when both parts exist: role "Nurse" alone gives "Nurse",
            // location "ICU" alone gives "ICU", and neither gives "".
            if (!concatenatedStr.isEmpty()) {
                concatenatedStr += STRING_SEPARATOR;
            }

            concatenatedStr += location;
        }
        return concatenatedStr;
    }


    /**
     * Returns a pair that contains role / location information. The first part of the returned pair contains the user's role display
     * name. The second part of the returned pair contains the user's location display name. Either item in the pair can be null,
     * which indicates there is no value for that attribute when displayed in a user profile.
     * <p/>
     * If the user has several roles, the default role is used; without a default role, the alphabetically first role is used.
     *
     * @param user
     * @return pair with role / location information
     */

    static Pair<String, String> getRoleAndLocationInfo(User user) {
        String role;
        String location;

        // We have several cases to consider here, depending on the following attributes:
        // 1. Number of roles
        // 2. Default role
        // 3. Number of assigned units
        // 4. Default unit
        // 5. Department

        List<Assignment> assignments = user.getAssignmentsWithRole();

        // If we have no assignments, use the department name
        if (assignments == null || assignments.isEmpty()) {

            role = null;
            // With no role assignments the role is null and the location falls back to the
            // department name, or null when no department is set.
            location = user.getDepartment() != null ? user.getDepartment().getDisplayName() : null;
            return new Pair<String, String>(role, location);
        }

        // Collect the roles and their targets
        List<DirectoryObject> encounteredRoles = new ArrayList<DirectoryObject>();
        // Both lists use contains, so a role or unit shared by several assignments is counted
        // once, as far as DirectoryObject equality decides.
        List<DirectoryObject> encounteredLocations = new ArrayList<DirectoryObject>();
        // Set when any collected unit has the same object id as the default unit; ids are
        // compared, not the objects themselves.
        boolean assignedUnitIsDefaultUnit = false;
        DirectoryObject defaultUnit = user.getDefaultUnit();
        for (Assignment a : assignments) {
            DirectoryObject assignedRole = a.getRole();
            if (!encounteredRoles.contains(assignedRole)) {
                encounteredRoles.add(assignedRole);
            }
            DirectoryObject unit = a.getTarget();
            // Only targets that are locations of unit kind count, and the cast is guarded by
            // isLocation; each assignment's target must be non-null.
            if (unit.isLocation() && ((Location) unit).isUnit() && !encounteredLocations.contains(unit)) {
                if (defaultUnit != null && unit.getObjId().equals(defaultUnit.getObjId())) {
                    assignedUnitIsDefaultUnit = true;
                }
                encounteredLocations.add(unit);
            }
        }

        // Determine the role to show
        if (encounteredRoles.size() == 1) {
            role = encounteredRoles.get(0).getDisplayName();
        } else if (encounteredRoles.size() > 1) {
            // With several distinct roles the user's default role assignment wins when one is set.
            Assignment defaultRoleAssignment = user.getDefaultRole();
            if (defaultRoleAssignment != null) {
                role = defaultRoleAssignment.getRole().getDisplayName();
            } else {
                // Collections.sort reorders the assignments list itself by role display name,
                // ignoring case, so roles "charge nurse" and "Attending" pick "Attending".
                Collections.sort(assignments, new SortAssignmentsByRoleNameAlphabeticallyAscending());
                Assignment rolePriAsgn = assignments.get(0);
                role = rolePriAsgn.getRole().getDisplayName();
            }
        } else {
            role = null;
        }

        // The location depends on how many distinct units were found: none falls back to the
        // department, one uses that unit, and several are resolved below.
        if (encounteredLocations.isEmpty()) {
            location = user.getDepartment() != null ? user.getDepartment().getDisplayName() : null;
        } else if (encounteredLocations.size() == 1) {
            location = encounteredLocations.get(0).getDisplayName();
        } else {
            // With several units: a default unit among them gives the default unit's name; a
            // default unit not among them gives the department, or the first unit when there is no
            // department; a department but no default unit gives null; neither gives the first
            // unit in assignment order.
            if (defaultUnit != null || user.getDepartment() != null) {
                if (defaultUnit != null) {
                    if (assignedUnitIsDefaultUnit) {
                        location = defaultUnit.getDisplayName();
                    } else {
                        location = user.getDepartment() != null ? user.getDepartment().getDisplayName() : encounteredLocations.get(0).getDisplayName();
                    }
                } else {
                    // No default unit set, but have department
                    location = null;
                }
            } else {
                // No default unit set, no department set
                location = encounteredLocations.get(0).getDisplayName();
            }
        }

        return new Pair<String, String>(role, location);
    }


    /*
     * Returns true if status is a user defined status.
     */
    public static boolean isStatusCustom(String status, Context ctx) {
        // Compares case-insensitively against the built-in style names and the two localized
        // disconnect strings; anything else, including "", counts as custom, and status must be
        // non-null.
        return !status.equalsIgnoreCase("available") &&
                !status.equalsIgnoreCase("busy") &&
                !status.equalsIgnoreCase("offline") &&
                !status.equalsIgnoreCase("do not disturb") &&
                !status.equalsIgnoreCase(ctx.getString(R.string.status_temp_disconnected)) &&
                !status.equalsIgnoreCase(ctx.getString(R.string.masked_status_sytetix_me));
    }

    /**
     * Fills the profile header from the node, which is passed wherever a User is expected;
     * callableInfo is read only when isSubMenuService is true.
     */
    public static void fillUserProfileInfo(final DirectoryNode node, final Activity activity, boolean shouldQuoteCustomStatus, CallInfoUtil.CallableInfo
            callableInfo, boolean isSubMenuService) {
        // With quoting off the status goes through computeUserStatus with quoteCustomStatus false,
        // so a connected user without a custom status gets an empty line; otherwise getUserStatus
        // quotes any custom status.
        String status = !shouldQuoteCustomStatus ? computeUserStatus(activity, node.getPresence(), node.getStatus(),
                node.isConnected(), false, node.getClientType()) : getUserStatus(activity, node);

        TextView userStatusTextView = (TextView) activity.findViewById(R.id.user_info_status_text);
        userStatusTextView.setText(status);

        View presence = activity.findViewById(R.id.user_info_presence_icon);
        presence.setBackgroundResource(getPresenceResource(node));

        if (node.getAvatar() != null) {
            final ImageView imageView = (ImageView) activity.findViewById(R.id.user_info_avatar);
            // Requests a 240 by 240 thumbnail and passes the application context.
            ImageCacheManager.getInstance().loadThumbBitmap(activity.getApplicationContext(), node.getAvatar().getUrl(), imageView,
                    240,
                    240, 0);
        }

        // A non-empty title is appended after " , ", so a name followed by title RN reads "<name>
        // , RN".
        String title = StringUtil.isNullOrEmpty(node.getTitle()) ? "" : (" , " + node.getTitle());

        TextView fullNameTextView = (TextView) activity.findViewById(R.id.user_info_full_name);
        fullNameTextView.setText(node.getDisplayName() + title);
        TextView departmentTextView = (TextView) activity.findViewById(R.id.user_info_department);
        departmentTextView.setText(node.getUserDepartmentName());

        // When this returns early, the extension and phone views keep whatever text and visibility
        // they had before.
        if (!isSubMenuService) return;

        TextView extensionTextView = (TextView) activity.findViewById(R.id.user_info_extension);
        // A preferred number counts only for a callable entry, and the extension takes precedence
        // over it.
        boolean showPreferredNum = callableInfo.showPreferredNumber() && callableInfo.isCallable();
        if (callableInfo.showExtension() || showPreferredNum) {
            if (callableInfo.showExtension()) {
                String extension = StringUtil.getSafeString(callableInfo.getExtension());
                extensionTextView.setText(activity.getString(R.string.user_info_extension, extension));
            } else if (showPreferredNum && AbstractSytetixApplication.getInstance().getSharedPrefs().shouldDisplayPreferredNumber()) {
                String preferredNum = SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(node.getPhoneNum()));
                extensionTextView.setText(activity.getString(R.string.user_info_preferred, preferredNum));
            }
            // The view is made visible in both branches; if the preferred-number branch is skipped
            // because the shared preference is off, it shows its earlier text.
            extensionTextView.setVisibility(View.VISIBLE);
        } else {
            extensionTextView.setVisibility(View.GONE);
        }

        TextView phoneTextView = (TextView) activity.findViewById(R.id.user_info_phone);
        // The IVR main number takes precedence over the DID number, and either one makes the phone
        // view visible.
        if (callableInfo.showIvrNumber() || callableInfo.showDidNumber()) {
            if (callableInfo.showIvrNumber()) {
                String mainIv = SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(node.getIvrNumber()));
                phoneTextView.setText(activity.getString(R.string.main, mainIv));
            } else if (callableInfo.showDidNumber()) {
                String did = SytetixTextFormatUtil.getFormattedPhoneNumber(StringUtil.getSafeString(callableInfo.getDidNumber()));
                phoneTextView.setText(activity.getString(R.string.user_info_did, did));
            }
            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Always inserts the separator, and string concatenation turns a null name into "null", so
     * (null, "ICU") gives "null - ICU".
     */
    public static String concatenateRoleAndLocation(String roleName, String locationName) {
        String seperator = " - ";
        return roleName + seperator + locationName;
    }

    /**
     * Passes isSubMenuService as true, so the extension and phone rows are always filled.
     */
    public static void fillUserProfileInfo(final DirectoryNode node, final Activity activity, boolean shouldQuoteCustomStatus, CallInfoUtil.CallableInfo
            callableInfo) {
        fillUserProfileInfo(node, activity, shouldQuoteCustomStatus, callableInfo, true);
    }

    /**
     * Appends the extension after a comma, so ("5551234", "22") gives "5551234,22"; a null
     * extension returns phoneNum unchanged.
     */
    static String formatPhoneNumberWithExtension(String phoneNum, String extension) {
        if (extension != null) {
            phoneNum += "," + extension;
        }
        return phoneNum;
    }


    public static void fillRoleProfileInfo(final DirectoryNode node, final Activity activity, final String roleName, CallInfoUtil.CallableInfo callableInfo) {
        TextView userStatusTextView = (TextView) activity.findViewById(R.id.user_info_status_text);
        // The raw status is shown without quoting; when it is null the presence style is used, so
        // presence must then be non-null.
        String status = node.getStatus();
        if (status == null) {
            status = node.getPresence().getPresenceStyle();
        }
        userStatusTextView.setText(status);

        Attachment avatar = node.getAvatar();

        if (avatar != null) {
            final ImageView imageView = (ImageView) activity.findViewById(R.id.user_info_avatar);
            ImageCacheManager.getInstance().loadThumbBitmap(activity.getApplicationContext(), avatar.getUrl(), imageView,
                    240,
                    240, 0);
        }

        View presence = activity.findViewById(R.id.user_info_presence_icon);
        presence.setBackgroundResource(getPresenceResource(node));

        TextView fullNameTextView = (TextView) activity.findViewById(R.id.user_info_full_name);
        String title = activity.getString(R.string.user_info_name_title);
        // The role name fills the placeholder in user_info_name_title, and the same format string
        // is used again below for the holder's name.
        fullNameTextView.setText(String.format(title, roleName));

        // This title separator is ", ", while fillUserProfileInfo uses " , ".
        title = StringUtil.isNullOrEmpty(node.getTitle()) ? "" : (", " + node.getTitle());

        TextView userNameTextView = (TextView) activity.findViewById(R.id.role_info_user_name);
        userNameTextView.setText(String.format(activity.getString(R.string.user_info_name_title), node.getDisplayName() + title));
        userNameTextView.setVisibility(View.VISIBLE);

        TextView departmentTextView = (TextView) activity.findViewById(R.id.user_info_department);
        departmentTextView.setText(node.getUserDepartmentName());

        TextView extensionTextView = (TextView) activity.findViewById(R.id.user_info_extension);
        TextView phoneTextView = (TextView) activity.findViewById(R.id.user_info_phone);

        // Only the extension branch changes the extension view's visibility; the preferred-number
        // branch sets text only when a phone number exists and the shared preference allows it.
        if (callableInfo.showExtension()) {
            String extension = StringUtil.getSafeString(callableInfo.getExtension());
            extensionTextView.setText(String.format(activity.getString(R.string.role_extension), extension));
            extensionTextView.setVisibility(View.VISIBLE);
        } else if (callableInfo.showPreferredNumber()) {
            String phone = StringUtil.getSafeString(node.getPhoneNum());
            boolean hasPhone = !StringUtil.isNullOrEmpty(phone);
            boolean showPhone = AbstractSytetixApplication.getInstance().getSharedPrefs().shouldDisplayPreferredNumber();
            if (hasPhone && showPhone) {
                extensionTextView.setText(activity.getString(R.string.user_info_preferred, SytetixTextFormatUtil.getFormattedPhoneNumber
                        (phone)));
            }
        }

        // The IVR number takes precedence over the DID number, and the phone row is hidden when
        // neither is shown.
        if (callableInfo.showIvrNumber()) {
            String mainIv = StringUtil.getSafeString(node.getIvrNumber());
            phoneTextView.setText(String.format(activity.getString(R.string.main), SytetixTextFormatUtil.getFormattedPhoneNumber(mainIv)));
            phoneTextView.setVisibility(View.VISIBLE);
        } else if (callableInfo.showDidNumber()) {
            String did = StringUtil.getSafeString(callableInfo.getDidNumber());
            phoneTextView.setText(String.format(activity.getString(R.string.role_direct), SytetixTextFormatUtil.getFormattedPhoneNumber(did)));
            phoneTextView.setVisibility(View.VISIBLE);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Returns without touching the list view when state, user or assignments are missing. Sections
     * are added in this order: roles, patients without rooms, each location with rooms, units
     * without rooms, department fallback, backup, and teams.
     */
    public static void displayAssignments(UserProfile state, final ListView listView, final Activity activity, AssignmentEditListener listener) {
        if (state == null || state.getUser() == null || !state.getUser().hasAssignments())
            return;

        final String departmentName = state.getUser().getUserDepartmentName();

        List<AssignmentList> assignmentLists = new ArrayList<AssignmentList>();

        // TreeSet keeps role and team names sorted and de-duplicated; units go into a HashSet and
        // are sorted by name afterwards.
        TreeSet<String> roles = new TreeSet<String>();

        Set<DirectoryObject> units = new HashSet<DirectoryObject>();

        Set<String> teams = new TreeSet<String>();

        for (Assignment a : state.getUser().getAssignments()) {

            // Assignments without a role are skipped entirely, so their targets add no unit or
            // team.
            if (a.getRole() == null) {
                continue;
            }

            String objType = a.getRole().getObjId().getObjType();
            String roleIdType = "role";
            String AssignmentType = "team";

            // A role object assigned to a team target is listed under teams; any other assignment
            // adds its role name and records its target as a unit when the location subtype is
            // "unit" or "building".
            if (objType.equalsIgnoreCase(roleIdType) && a.getTarget().getObjId().getObjType().equalsIgnoreCase(AssignmentType)) {
                teams.add(a.getTarget().getDisplayName());
            } else {
                roles.add(a.getRole().getDisplayName());
                String locationSubType = a.getTarget() instanceof Location ? ((Location) a.getTarget()).getSubtype() : null;
                if (locationSubType != null && (locationSubType.equals("unit") || locationSubType
                        .equals("building"))) {
                    units.add(a.getTarget());
                }
            }
        }

        List<DirectoryObject> unitList = new ArrayList<DirectoryObject>(units);

        Collections.sort(unitList, DirectoryViewUtil.directoryOjectNameComparator);

        if (roles.size() > 0) {
            assignmentLists.add(new AssignmentList("role", activity.getString(R.string.assignment_title_roles), new ArrayList<String>(roles)));
        }

        if (state.getUser().hasPatientViewingPermission()) {
            // Patient names go into a HashSet, so repeated names collapse into one line and the
            // set decides their order.
            if (state.getPatientsWithoutRoomMap().size() > 0) {
                Set<String> patients = new HashSet<String>();
                for (DirectoryObject patient : state.getPatientsWithoutRoomMap().values()) {
                    patients.add(DirectoryNodeUtil.getPatientName(activity, (Person) patient));
                }
                assignmentLists.add(new AssignmentList("room", activity.getString(R.string.assignment_title_locations_prefix) + " " +
                        activity.getString(R.string.back_facility), new ArrayList<String>(patients)));
            }
        }

        Map<DirectoryObject, List<DirectoryObject>> locationRoomsMap = state.getLocationRoomsMap();

        List<DirectoryObject> encounteredUnits = new ArrayList<DirectoryObject>();

        // Sections follow the map's own key order; a unit whose object id matches a location key
        // is recorded so it is not listed again as an empty location.
        for (DirectoryObject location : locationRoomsMap.keySet()) {
            assignmentLists.add(getAssignmentListForLocation(location, locationRoomsMap.get(location), activity, state.getUser()
                    .hasPatientViewingPermission()));
            for (DirectoryObject u : unitList) {
                if (u.getObjId().equals(location.getObjId())) {
                    encounteredUnits.add(u);
                }
            }
        }

        // Units without rooms get an empty location entry
        for (DirectoryObject u : unitList) {
            if (!encounteredUnits.contains(u)) {
                assignmentLists.add(new AssignmentList("room", activity.getString(R.string.assignment_title_locations_prefix) + " " + u.getDisplayName
                        (), new ArrayList<String>()));
            }
        }

        // The department section appears only when there are no units, no location rooms and a
        // non-empty department name.
        if (unitList.size() == 0 && locationRoomsMap.isEmpty() && !TextUtils.isEmpty(departmentName)) {
            assignmentLists.add(new AssignmentList("target", activity.getString(R.string.assignment_title_department), Arrays.asList(departmentName)));
        }

        if (state.getBackup() != null) {
            List<String> backupNames = new ArrayList<String>();
            backupNames.add(state.getBackup().getDisplayName());
            assignmentLists.add(new AssignmentList("backup", activity.getString(R.string.profile_backup_label), backupNames));
        }

        if (!teams.isEmpty()) {
            // Teams use the "backup" type key together with the teams label.
            assignmentLists.add(new AssignmentList("backup", activity.getString(R.string.profile_teams_label), new ArrayList<String>(teams)));
        }

        OtherUserAssignmentListAdapter listAdapter = new OtherUserAssignmentListAdapter(activity, assignmentLists);

        listView.setAdapter(listAdapter);
    }


    private static AssignmentList getAssignmentListForLocation(DirectoryObject location, List<DirectoryObject> rooms, Activity activity, boolean
            hasPatientViewingPermission) {
        // TreeSet sorts the room lines and drops identical ones, so two rooms both shown as "101"
        // become a single line.
        Set<String> roomSet = new TreeSet<String>();
        for (DirectoryObject room : rooms) {
            String roomItem = room.getDisplayName();
            if (hasPatientViewingPermission) {
                // Each room is cast to Location, so every entry in rooms must be one.
                String patientName = DirectoryNodeUtil.getPatientNameInRoom(activity, (Location) room);
                if (!StringUtil.isNullOrEmpty(patientName)) {
                    // A room with a patient reads "101 / <patient name>"; a room with no patient
                    // name keeps just its display name.
                    roomItem = room.getDisplayName() + " / " + patientName;
                }
            }

            roomSet.add(roomItem);
        }
        return new AssignmentList("room", activity.getString(R.string.assignment_title_locations_prefix) + " " + location.getDisplayName(), new
                ArrayList<String>(roomSet));
    }

    /**
     * Collects one User per assignment role, taken from shadow assignments when the user is
     * unavailable; duplicates are removed only as far as User equality decides, and the HashSet
     * leaves the order unspecified.
     */
    public static List<User> getAssignmentRoles(User user) {

        Set<User> roles = new HashSet<User>();

        List<Assignment> assignments = user.isUnavailable() ? user.getShadowAssignments() : user.getAssignments();

        if (!CollectionUtil.isNullOrEmpty(assignments)) {
            for (Assignment assignment : assignments) {
                if (assignment.getRole() != null) {
                    roles.add(new User(assignment.getRole()));
                }
            }
        }

        return new ArrayList<User>(roles);
    }


    /**
     * Orders nodes by role name, then the first assignment target's name, then the node name,
     * joined into a single string and compared ignoring case; each node needs at least one role
     * assignment.
     */
    public static class SortNodesByRoleByLocationByUser implements Comparator<DirectoryNode> {
        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(DirectoryNode lhs, DirectoryNode rhs) {
            Assignment a1 = lhs.getAssignmentsWithRole().get(0);
            Assignment a2 = rhs.getAssignmentsWithRole().get(0);
            String name1 = a1.getRole().getDisplayName() + a1.getTarget().getDisplayName() + lhs.getDisplayName();
            String name2 = a2.getRole().getDisplayName() + a2.getTarget().getDisplayName() + rhs.getDisplayName();
            return name1.compareToIgnoreCase(name2);
        }
    }


    /**
     * Used when a user has several roles and no default role; every assignment's role and display
     * name must be non-null.
     */
    private static class SortAssignmentsByRoleNameAlphabeticallyAscending implements Comparator<Assignment> {
        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Assignment a1, Assignment a2) {

            String roleName1 = a1.getRole().getDisplayName();
            String roleName2 = a2.getRole().getDisplayName();

            return roleName1.compareToIgnoreCase(roleName2);
        }
    }
}
