/*
 * Static helpers that write directory data into an org.json JSONObject for compact log lines.
 * Message classes call setVapMessageFields for type, key and time, and setCollectionJsonFields for
 * their lists. The user, room and patient helpers each add one entry keyed by a prefix plus the
 * object's id. Every helper except setCollectionJsonFields lets JSONException reach the caller.
 */
package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectSpecifierType;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.VapDataType;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryLogUtil {
    
    /*
     * Adds the user's display name, presence and assignments to the log object
     */
    public static void setUserJsonFields(User user, JSONObject log) throws JSONException {
        // Display name N and presence P give "N(P)"; either part is skipped when absent, so both
        // missing give an empty string.
        String info = "";

        if(!StringUtil.isNullOrEmpty(user.getDisplayName())) {
            info += user.getDisplayName();
        }

        if(user.isPresenceSet())  {
            info += "(" + user.getPresence() + ")";
        }
        // Strips the platform line separator so the entry stays on one log line; replaceAll treats
        // the separator as a regular expression.
        info = info.replaceAll(System.getProperty("line.separator"), "");
        log.put("user-" + user.getObjId().getId(), info);

        if(!CollectionUtil.isNullOrEmpty(user.getAssignments())) {

            JSONArray assignments = new JSONArray();

            for(Assignment assignment : user.getAssignments()) {
                JSONObject jsonAssignment = new JSONObject();

                // An assignment without a role is logged as "person" mapped to the target's id.
                // With a role, the role's display name maps to the target's display name. Each
                // assignment is its own object in the array, so two assignments with the same role
                // name do not overwrite each other.
                if(assignment.getRole() == null) {
                    jsonAssignment.put("person", assignment.getTarget().getObjId().getId());
                } else {
                    jsonAssignment.put(assignment.getRole().getDisplayName(), assignment.getTarget().getDisplayName());
                }
                assignments.put(jsonAssignment);
            }
            log.put("assignment", assignments);
        }
    }
    
    public static void setRoomJsonFields(User user, JSONObject log) throws JSONException {

        log.put("room-" + user.getObjId().getId(), user.getDisplayName());

        if(user.getAvailableCount() != null) {
            log.put("avail", user.getAvailableCount());
        }

        if(user.getBusyCount() != null) {
            log.put("busy", user.getBusyCount());
        }
    }
    
    // Patient details are redacted from the log
    public static void setPatientJsonFields(User user, JSONObject log) throws JSONException {
        log.put("patient-" + user.getObjId().getId(), "[redacted]");
    }

    public static void setVapMessageFields(JSONObject log, VapMessage message) throws JSONException {
        log.put("msgtype", message.getMsgType());
        log.put("msgkey", message.getMsgKey());
        log.put("msgtime", message.getMsgTime());
    }

    /**
     * Returns the given log, or a new object when log is null, so callers may pass null and use
     * the result.
     */
    public static JSONObject setCollectionJsonFields(JSONObject log, String defaultKey, Collection<? extends VapDataType> collection) {
        if(log == null) {
            log = new JSONObject();
        }

        try {
            JSONArray value = new JSONArray();

            // Check to see if it is a collection of DirectoryObjectSpecifierType with just an id, if so
            // just add the ids to the log
            if(!CollectionUtil.isNullOrEmpty(collection)) {
                for(VapDataType type : collection) {
                    if(type instanceof DirectoryObjectSpecifierType && ((DirectoryObjectSpecifierType)type).getId() != null) {
                        // defaultKey is a local copy, so once any element is a specifier with an
                        // id, the whole array is stored under "ids", including entries from other
                        // elements. For example, two such specifiers give {"ids":[tag1,tag2]}.
                        defaultKey = "ids";
                        value.put(( (DirectoryObjectSpecifierType) type).getId().getPrintableIdTag());
                    } else {
                        JSONObject jsonObject = type.getLoggableJsonObject();
                        if(jsonObject != null) {
                            value.put(jsonObject);
                        }
                    }
                }
            }

            // A null or empty collection, or one whose elements all yield null JSON, adds no key
            // at all.
            if(value.length() > 0) {
                log.put(defaultKey, value);
            }

        } catch (JSONException e) {
            // The error is printed rather than thrown, and the log built so far is still returned.
            e.printStackTrace();
        }
        return log;
    }


}
