/*
 * Models a link between a role and a target, with default, exclusive and self-assigned flags, an
 * extension, a DID number, a description and two tri-state patient permissions. Equality and
 * hashing cover every field with null-aware checks, so an instance can serve as a set or map key
 * while it stays unchanged. The helpers isTeamAssignment, isPatientAssignment and hasRoom classify
 * the assignment by asking the role and target what kind of directory object each one is.
 */
package com.sytetix.protocol.vap.datamodel;

import com.google.gson.annotations.SerializedName;

/**
 * Models a role assigned for a target directory object.
 */
public class Assignment extends VapDataType {

  /**
   * Gson reads and writes this field under the JSON key default, which is a Java keyword and
   * cannot be used as a field name.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  @SerializedName("default")
	private boolean isDefault;
  
	private boolean exclusive;

	private boolean self_assigned;

	private User role;

	private User target;

	private String extension;

	private String did_number;

  private String external_description;

  /**
   * Boxed so that null can mean unset, as distinct from false; no constructor sets this field or
   * allow_patient_assign, so both stay null until their setters run.
   */
  private Boolean allow_patient_view;

  private Boolean allow_patient_assign;

	public Assignment(User role, User target, boolean isDefault, boolean exclusive,
      boolean self_assigned, String extension, String did_number, String external_description) {
		this.role = role;
		this.target = target;
		this.isDefault = isDefault;
		this.exclusive = exclusive;
		this.self_assigned = self_assigned;
		this.extension = extension;
		this.did_number = did_number;
    this.external_description = external_description;
	}

  /**
   * Defaults: not default, not exclusive, self-assigned true, and extension, DID number and
   * description null.
   */
  public Assignment(User role, User target) {
    this(role, target, false, false, true, null, null, null);
  }

  public boolean isDefault() {
		return isDefault;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public boolean isSelfAssigned() {
		return self_assigned;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setSelfAssigned(boolean selfAssigned) {
		this.self_assigned = selfAssigned;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getDidNumber() {
		return did_number;
	}

	public void setDidNumber(String did_number) {
		this.did_number = did_number;
	}

  public String getExternalDescription() {
    return external_description;
  }

  public void setExternalDescription(String external_description) {
    this.external_description = external_description;
  }

  public Boolean getAllowPatientView() {
		return allow_patient_view;
	}

	public void setAllowPatientView(Boolean allow_patient_view) {
		this.allow_patient_view = allow_patient_view;
	}

	public Boolean getAllowPatientAssign() {
		return allow_patient_assign;
	}

	public void setAllowPatientAssign(Boolean allow_patient_assign) {
		this.allow_patient_assign = allow_patient_assign;
	}
	
	@Override
	protected void appendFieldsToString(StringBuffer buffer) {
		// When the static abridgePrintouts flag is set, nothing is appended; the superclass fields
		// are not appended first here either.
		if (Assignment.abridgePrintouts)
			return;
		
		buffer.append("    role: ");
		buffer.append(this.role);
		buffer.append("\n");
		buffer.append("    target: {\n");
		buffer.append(this.target);
		buffer.append("\n}\n");
    buffer.append("    default: ");
		buffer.append(this.isDefault);
		buffer.append("\n");
		buffer.append("    exclusive: ");
		buffer.append(this.exclusive);
		buffer.append("\n");
		buffer.append("    allow_patient_view : ");
		buffer.append(this.allow_patient_view);
		buffer.append("\n");
		buffer.append("    allow_patient_assign : ");
		buffer.append(this.allow_patient_assign);
		buffer.append("\n");
		buffer.append("    self_assigned: ");
		buffer.append(this.self_assigned);
		buffer.append("\n");
		buffer.append("    extension: ");
		buffer.append(this.extension);
		buffer.append("\n");
		buffer.append("    did_number: ");
		buffer.append(this.did_number);
    buffer.append("\n");
    buffer.append("    external_description: ");
    buffer.append(this.external_description);
    buffer.append("\n");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Assignment that = (Assignment) o;

		// Primitive flags are compared first, then each reference field with a null-safe check in
		// which two nulls match.
		if (isDefault != that.isDefault)
			return false;
		if (exclusive != that.exclusive)
			return false;
		if (self_assigned != that.self_assigned)
			return false;
		if (role != null ? !role.equals(that.role) : that.role != null)
			return false;
		if (target != null ? !target.equals(that.target) : that.target != null)
			return false;
		if (extension != null ? !extension.equals(that.extension) : that.extension != null)
			return false;
		if (did_number != null ? !did_number.equals(that.did_number) : that.did_number != null)
			return false;
		if (allow_patient_view != null ? !allow_patient_view.equals(that.allow_patient_view) : that.allow_patient_view != null)
			return false;
		if (allow_patient_assign != null ? !allow_patient_assign.equals(that.allow_patient_assign) : that.allow_patient_assign != null)
			return false;
    if (external_description != null ? !external_description.equals(that.external_description) : that.external_description != null)
      return false;

    return true;
	}

	@Override
	public int hashCode() {
    // Uses a 31-multiplier fold over the same fields that equals checks, so equal instances get
    // equal hashes. With every field false or null the result is 0; with only isDefault true it is
    // 1 times 31 to the ninth, which wraps in int arithmetic.
    int result = (isDefault ? 1 : 0);
    result = 31 * result + (exclusive ? 1 : 0);
    result = 31 * result + (self_assigned ? 1 : 0);
    result = 31 * result + (role != null ? role.hashCode() : 0);
    result = 31 * result + (target != null ? target.hashCode() : 0);
    result = 31 * result + (extension != null ? extension.hashCode() : 0);
    result = 31 * result + (did_number != null ? did_number.hashCode() : 0);
    result = 31 * result + (allow_patient_view != null ? allow_patient_view.hashCode() : 0);
    result = 31 * result + (allow_patient_assign != null ? allow_patient_assign.hashCode() : 0);
    result = 31 * result + (external_description != null ? external_description.hashCode() : 0);

    return result;
	}

  /**
   * True only when a role is present, it reports itself as a role, and the target reports itself
   * as a team.
   */
  public boolean isTeamAssignment() {
    return (getRole() != null && getRole().isRole() && getTarget().isTeam());
  }

  public boolean isPatientAssignment() {
    // The cast to Person is reached only after isPerson returns true, so it relies on isPerson
    // matching the runtime type.
    return (getTarget().isPerson() && ((Person) getTarget()).isPatient());
  }

  /**
   * True when a role is assigned to a location that is a unit and loc.getChildren() holds at least
   * one room; the scan stops at the first room found, and any other combination returns false.
   */
  public boolean hasRoom(){
    if (getRole() != null &&
            getRole().isRole() && getTarget().isLocation()){
      Location loc =(Location) getTarget();
      if (loc.isUnit()){
        for (User user: loc.getChildren()) {
          if (user.isRoom()){
            return true;
          }
        }
      }
    }
    return false;
  }

	public DirectoryObject getRole() {
		return this.role;
	}

	public void setRole(User role){
		this.role = role;
	}

	public DirectoryObject getTarget() {
		return this.target;
	}

	public void setTarget(User target){
		this.target = target;
	}
}
