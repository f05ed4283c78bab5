/*
 * Callbacks the confirm-bump dialog calls: one per button, plus addToBumpRoleList for each role
 * about to be bumped, called before any click.
 */
package com.sytetix.android.ui.selfselection.bump;

import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.List;

public interface ConfirmBumpListener {

    /**
     * Receives each bumped assignment's role id followed by its target id.
     */
    public void confirmBump(List<DirectoryObjectId> dirIds);

    public void proceedAs(List<DirectoryObject> proceedRolesList);

    public void cancelBump(int breadcrumbSize);

    public void addToBumpRoleList(DirectoryObject dirObj);

}
