package com.sytetix.android.ui.selfselection.assignment;

import java.util.List;

/**
 * This is a composite data object representing the general attributes of a list of
 * assignments.
 */

public class AssignmentList {
    /**
     * The provisioning name of the assignments (e.g. team)
     */
    private String roleName;
    /**
     * The display name of the assignments (e.g. Team)
     */
    private String listTitle;
    /**
     * A list of the assignment display names (e.g. Main ECG)
     */
    private List<String> assignmentNames;

    /**
     * Default constructor used to create an assignment list
     * @param roleName - The  provisioning name of the assignments in this list
     * @param listTitle - The display name of the assignments contained in this list
     * @param names - A string list of all the assignment display names contained in this list
     */
    public AssignmentList(String roleName, String listTitle, List<String> names) {
        this.roleName = roleName;
        this.listTitle = listTitle;
        // The caller's list is kept as given, not copied, so later changes to it show through
        // getAssignmentNames. It must not be null, because the adapter always iterates it.
        this.assignmentNames = names;
    }

    /**
     * Getter for the role name
     * @return - The provisioning name of this assignment list as a String
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * Getter for the list title
     * @return - The display name of this assignment list as a String
     */
    public String getListTitle() {
        return listTitle;
    }

    /**
     * Getter for the assignment names
     * @return - The list of assignments contained in this list as a String list
     */
    public List<String> getAssignmentNames() {
        return assignmentNames;
    }

}
