/*
 * Carries a directory_unsubscribe message listing the directory object ids to drop. Every
 * constructor and reset overload funnels into the list-taking reset, which sets the message type,
 * key and send time through VapMessage and stores the list. The single-id overloads first wrap the
 * id in a new one-element list. Overloads that omit the key or time fill them with generateKey()
 * and now().
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DirectoryUnsubscribe extends VapMessage {

    private List<DirectoryObjectId> obj_ids;

    public DirectoryUnsubscribe(String msgKey, Date sent, List<DirectoryObjectId> obj_ids) {
        reset(msgKey, sent, obj_ids, true);
    }

    public DirectoryUnsubscribe(List<DirectoryObjectId> obj_ids) {
        this(generateKey(), now(), obj_ids);
    }

    public DirectoryUnsubscribe(String msgKey, Date sent, DirectoryObjectId obj_id) {
        reset(msgKey, sent, obj_id, true, 0);
    }

    public DirectoryUnsubscribe(DirectoryObjectId obj_id) {
        this(generateKey(), now(), obj_id);
    }

    public VapMessage reset(String msgKey, Date sent, List<DirectoryObjectId> obj_ids, boolean init) {
        super.reset("directory_unsubscribe", msgKey, sent);
        this.obj_ids = obj_ids;
        return this;
    }

    /**
     * Wraps obj_id even when it is null, giving a one-element list that holds null rather than a
     * null list.
     */
    public VapMessage reset(String msgKey, Date sent, DirectoryObjectId obj_id, boolean init, int unused) {
        List<DirectoryObjectId> obj_ids = new ArrayList<DirectoryObjectId>();
        obj_ids.add(obj_id);
        return reset(msgKey, sent, obj_ids, init);
    }

    public VapMessage reset(String msgKey, DirectoryObjectId obj_id) {
        return reset(msgKey, now(), obj_id, true, 0);
    }

    public VapMessage reset(DirectoryObjectId obj_id) {
        return reset(generateKey(), now(), obj_id, true, 0);
    }

    @Override
    public VapMessage reset() {
        // Passes null for key, send time and id list.
        return reset(null, null, (List<DirectoryObjectId>) null, true);
    }


    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(obj_ids);
        sb.append("\n");
    }

    public List<DirectoryObjectId> getObjIds() {
        return obj_ids;
    }

    @Override
    public String getMinimumLog() {
        // Logs only the ids, passing null as the JSON object to start from, as DirectoryUpdate
        // does.
        return DirectoryLogUtil.setCollectionJsonFields(null, "obj_ids", obj_ids).toString();
    }
}
