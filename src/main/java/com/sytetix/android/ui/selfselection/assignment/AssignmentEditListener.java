package com.sytetix.android.ui.selfselection.assignment;

/**
 * This class allows the hosting activity to respond to user interactions
 */
public interface AssignmentEditListener {
    /**
     * This is called when the user clicks the 'Edit' button on any assignment list view.
     * @param assignmentListName - A String representing the provisioning name of the assignment list selected
     */
    void assignmentEditRequested(String assignmentListName);
}
