/*
 * Records one call-history entry: an id, a call UUID, a type string, start and finish times, a
 * notify flag, and the other party as a user, a role location or a phone. The convenience
 * constructors each set exactly one party and pass false for notify_user, while the full and copy
 * constructors take every value. Printouts show only one party, and getLoggableJsonObject gives a
 * reduced JSON view with the uuid, the type and the user id.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CallEntry extends VapDataType {

  public static final String INCOMING_CALL = "incoming";
  public static final String OUTGOING_CALL = "outgoing";
  public static final String MISSED_CALL = "missed";
  
  /**
   * Fields have package access, so other classes in this package can read and write them directly,
   * bypassing the setters.
   */
  Integer entry_id;

  String call_uuid;
  
  String call_type;
  
  Date started;
  Date finished;
  /**
   * Boxed so it can be null; getNotifyUser reads null as false.
   */
  Boolean notify_user;

  
  User with_user;
  RoleLocation with_role;
  PbxCallInfo with_phone;

  public CallEntry(Integer entryId, String callUuid, String callType,
          Date started, Date finished, User withUser,
          RoleLocation withRole, PbxCallInfo withPhone, Boolean notifyUser) {
    this.entry_id = entryId;
    this.call_uuid = callUuid;
    this.call_type = callType;    
    this.started = started;
    this.finished = finished;    
    this.with_user = withUser;
    this.with_role = withRole;
    this.with_phone = withPhone;
    this.notify_user = notifyUser;
  }

  public CallEntry(Integer entryId, String callUuid, String callType,
          Date started, Date finished, User withUser) {
    // Passes false, boxed to a non-null Boolean, so getNotifyUser and the printout both show
    // false.
    this(entryId, callUuid, callType, started, finished, withUser, null, null, false);
  }

  public CallEntry(Integer entryId, String callUuid, String callType,
          Date started, Date finished, RoleLocation withRole) {
    this(entryId, callUuid, callType, started, finished, null, withRole, null, false);
  }

  public CallEntry(Integer entryId, String callUuid, String callType,
          Date started, Date finished, PbxCallInfo withPhone) {
    this(entryId, callUuid, callType, started, finished, null, null, withPhone, false);
  }
  
  /**
   * This is a shallow copy: the new entry shares the same Date and party objects with the source,
   * so mutating a Date through either entry affects both.
   */
  public CallEntry(CallEntry c) {
    this(c.entry_id, c.call_uuid, c.call_type, c.started, c.finished, c.with_user, c.with_role, c.with_phone, c.notify_user);
  }

  public Integer getEntryId() { return entry_id; }
  public void setEntryId(Integer entryId) {
    this.entry_id = entryId;
  }
  public String getCallUuid() {return call_uuid;}
  public void setCallUuid(String call_uuid) {this.call_uuid = call_uuid;}

  public String getCallType() { return call_type; }
  public void setCallType(String callType) {
    this.call_type = callType;
  }


  public Date getStarted() { return started; }
  public void setStarted(Date startedAt) {
    this.started = startedAt;
  }

  public Date getFinished() { return finished; }
  public void setFinished(Date finishedAt) {
    this.finished = finishedAt;
  }

  public User getWithUser() { return with_user; }
  public void setWithUser(User withUser) { this.with_user = withUser; }
  
  public RoleLocation getWithRoleLocation() { return with_role; }
  public void setWithRoleLocation(RoleLocation withRole) { this.with_role = withRole; }

  public PbxCallInfo getWithPhone() { return with_phone; }
  public void setWithPhone(PbxCallInfo withPhone) { this.with_phone = withPhone; }


  /**
   * Null and false both yield false; only a stored true yields true.
   */
  public boolean getNotifyUser() {
            return (notify_user != null && notify_user);
        }
  public void setNotifyUser(Boolean notifyUser) {
    this.notify_user = notifyUser;
  }

  
  
  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);
    
    buffer.append(" entry_id: ");
    buffer.append(entry_id);
    buffer.append("\n");
    
    buffer.append(" call_uuid: ");
    buffer.append(call_uuid);
    buffer.append("\n");

    buffer.append(" call_type: ");
    buffer.append(call_type);
    buffer.append("\n");
    
    buffer.append(" started: ");
    buffer.append(started);
    buffer.append("\n");

    buffer.append(" finished: ");
    buffer.append(finished);
    buffer.append("\n");

    // Precedence is user, then role, then phone; when user and role are both null, the phone line
    // is printed even if the phone is null too.
    if (with_user != null) {
      buffer.append(" with_user: ");
      buffer.append(with_user);
      buffer.append("\n");
    }
    else if (with_role != null ) {
      buffer.append(" with_role: ");
      buffer.append(with_role);
      buffer.append("\n");
    }
    else {
      buffer.append(" with_phone: ");
      buffer.append(with_phone);
      buffer.append("\n");
    }
    buffer.append(" notify_user: ");
    buffer.append(notify_user);
    buffer.append("\n");
    
  }

  public JSONObject getLoggableJsonObject() throws JSONException {
    JSONObject object = new JSONObject();
    object.put("uuid", getCallUuid());
    object.put("type", getCallType());
    // The with value is the user's object id, or a fixed placeholder string when no user is set;
    // role and phone parties are not included.
    object.put("with", getWithUser()==null?"null ":getWithUser().getObjId().getId());
    return object;
  }
}
