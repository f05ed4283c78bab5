/*
 * Narrows a call-history request to calls with one user id, a role option or a phone number.
 * Constructors allow all three, a user and phone pair, a role alone, or a copy of another filter,
 * and any unset part stays null.
 */
package com.sytetix.protocol.vap.datamodel;

public class CallHistoryRequestFilter extends VapDataType {

  private String with_user_id;
  private FilterRoleOption with_role;
  private String with_phone;

  public CallHistoryRequestFilter(String withUserId, FilterRoleOption withRole, String withPhone) {
    this.with_user_id = withUserId;
    this.with_role = withRole;
    this.with_phone = withPhone;
  }

  public CallHistoryRequestFilter(String withUserId, String withPhone) {
    this(withUserId, null, withPhone);
  }

  public CallHistoryRequestFilter(FilterRoleOption withRole) {
    this(null, withRole, null);
  }

  /**
   * Copies the three references as they are, so the role option object is shared with the source.
   */
  public CallHistoryRequestFilter(CallHistoryRequestFilter c) {
    this(c.with_user_id, c.with_role, c.with_phone);
  }

  public String getWith_user_id() { return with_user_id; }
  public void setWith_user_id(String withUserId) {
    this.with_user_id = withUserId;
  }

  public FilterRoleOption getWith_role() { return with_role; }
  public void setWith_role(FilterRoleOption withRole) {
    this.with_role = withRole;
  }

  public String getWith_phone() { return with_phone; }
  public void setWith_phone(String withPhone) { this.with_phone = withPhone; }

  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);

    // Prints only one criterion: the user id first, else the role, else the phone, even when that
    // phone is null.
    if (with_user_id != null) {
      buffer.append(" with_user_id: ");
      buffer.append(with_user_id);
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
  }
}
