/*
 * Holds a "directory_display" message with a list of directory object ids. reset sets the type
 * through the parent's one-argument reset, and toString writes one "objIds" line per id, in list
 * order.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.List;

public class DirectoryDisplay extends VapMessage {
    
    // fields
    List<DirectoryObjectId> obj_ids;

    
    DirectoryDisplay() {
    }
    
    public void reset(List<DirectoryObjectId> obj_ids) {
        super.reset("directory_display");
        this.obj_ids = obj_ids;
    }
    
    @Override
	protected void appendFieldsToString(StringBuffer result) {
        for(DirectoryObjectId objId : obj_ids) {
            result.append("  objIds: ");
            result.append(objId);
            result.append("\n");
        }
    }
   
    public List<DirectoryObjectId> getObjIds() {
        return obj_ids;
    }
    
}
