/*
 * Callbacks reporting whether a profile's assignment data is still loading or complete.
 */
package com.sytetix.android.ui.directory.profile;

public interface ShiftDataListener {
    void assignmentDataIncomplete();
    void assignmentDataComplete();
}
