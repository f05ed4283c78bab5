/*
 * Builds the "directory_cancel" message listing directory object ids, with an optional error code.
 * Both constructors funnel into the public reset, which sets type, key and time through the parent
 * before the fields; the ids-only constructor adds a generated key and the current time. Both
 * constructors leave error_code null, so only a later reset call can set it. getMinimumLog turns
 * the message into a compact JSON string through DirectoryLogUtil.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryCancel extends VapMessage {
    
    protected static Logger log = Logger.getLogger(DirectoryCancel.class.getName());
    
    // fields
    private List<DirectoryObjectId> obj_ids;
    private Integer error_code;
    
    // constructors
    public DirectoryCancel(String msgKey, Date msgTime, List<DirectoryObjectId> obj_ids) {
        reset(msgKey, msgTime, obj_ids, null);
    }
    
    public DirectoryCancel(List<DirectoryObjectId> obj_ids) {
        this(generateKey(), now(), obj_ids);
    }
    
    // special
    public VapMessage reset(String msgKey, Date msgTime, List<DirectoryObjectId> obj_ids, Integer error_code) {
        super.reset("directory_cancel", msgKey, msgTime);
        
        this.obj_ids = obj_ids;
        this.error_code = error_code;
        
        return this;
    }
    
    @Override
    public VapMessage reset() {
        return reset(null, null, null, null);
    }
    
    // to string
    @Override
    protected void appendFieldsToString(StringBuffer result) {
        super.appendFieldsToString(result);
        
        result.append("  obj_ids: ");
        result.append(obj_ids);
        result.append("\n");
        
        result.append("  error_code: ");
        result.append(error_code);
        result.append("\n");
    }
    
    // get methods
    public List<DirectoryObjectId> getObjIds() {
        return obj_ids;
    }

    public Integer getErrorCode() {
        return error_code;
    }

    @Override
    public String getMinimumLog() {
        JSONObject jsonLog = new JSONObject();

        try {
            DirectoryLogUtil.setVapMessageFields(jsonLog, this);
            jsonLog.put("error_code", error_code);
            // Takes the helper's return value; a null or empty id list adds no obj_ids key at all.
            jsonLog = DirectoryLogUtil.setCollectionJsonFields(jsonLog, "obj_ids", obj_ids);
        } catch (JSONException e) {
            // On a JSON error, the fields already put stay in jsonLog, so the returned string may
            // be partial rather than empty.
            log.warning("Error logging Directory Cancel : " + this.getMsgKey());
        }
        return jsonLog.toString();
    }

    @Override
    public boolean multipleResponses() {
        return false;
    }
}
