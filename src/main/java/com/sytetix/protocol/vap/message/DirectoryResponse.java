/*
 * Builds a directory message that reuses DirectoryUpdate's node list and adds a list of further
 * object ids named more. Its reset override gives every instance the type "directory_resp", even
 * while the DirectoryUpdate constructor is still running. Its log form extends the parent's JSON
 * with a more field.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryResponse extends DirectoryUpdate {
    protected static Logger log = Logger.getLogger(DirectoryResponse.class.getName());

    private List<DirectoryObjectId> more;

    /**
     * The parent constructor runs reset first, so more is assigned only afterward; the two shorter
     * constructors leave more null.
     */
    public DirectoryResponse(String msgKey, Date sent, List<User> users, List<DirectoryObjectId> more) {
        super(msgKey, sent, users);
        this.more = more;
    }

    public DirectoryResponse(String msgKey, List<User> users) {
        super(msgKey, now(), users);
    }

    public DirectoryResponse(String msgKey, User node) {
        super(msgKey, now(), node);
    }

    @Override
    public VapMessage reset(String msgKey, Date sent, List<User> users, boolean init) {
        super.reset("directory_resp", msgKey, sent);
        nodes = users;
        return this;
    }

    /*
     * This object instance variable getter
     */

    public List<DirectoryObjectId> getMore() {
        return more;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" more: ");
        sb.append(more);
        sb.append("\n");
    }

    @Override
    public String getMinimumLog() {

        JSONObject dirUpdateJson = null;

        try {
            // Reparses the parent's JSON text; on JSONException the object stays null and is
            // passed on, just as DirectoryUpdate passes null.
            dirUpdateJson = new JSONObject(super.getMinimumLog());
        } catch (JSONException e) {
            log.warning("Json exception parsing DirectoryUpdate message");
        }

        return DirectoryLogUtil.setCollectionJsonFields(dirUpdateJson, "more", more).toString();
    }
}
