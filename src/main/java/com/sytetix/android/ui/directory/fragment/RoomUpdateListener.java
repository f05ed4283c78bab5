/*
 * Callback interface receiving a changed virtual room node or a patient-change notice.
 */
package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.lib.storage.directory.DirectoryNode;

public interface RoomUpdateListener {
    void virtualRoomUpdated(DirectoryNode virtualRoomNode);
    void patientChanged();
}
