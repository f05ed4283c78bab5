/*
 * Names an assignment by the identifiers of its role and target rather than by the full objects,
 * with null-safe equality and hashing over just those two ids.
 */
package com.sytetix.protocol.vap.datamodel;

public class AssignmentSpecifier extends VapDataType {
	private DirectoryObjectId role;
	private DirectoryObjectId target;

	public AssignmentSpecifier(DirectoryObjectId role, DirectoryObjectId target) {
		this.role = role;
		this.target = target;
	}

	public DirectoryObjectId getRole() {
		return this.role;
	}

	public void setRole(DirectoryObjectId role) {
		this.role = role;
	}

	public DirectoryObjectId getTarget() {
		return this.target;
	}

	public void setTarget(DirectoryObjectId target) {
		this.target = target;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AssignmentSpecifier that = (AssignmentSpecifier) o;

		if (role != null ? !role.equals(that.role) : that.role != null)
			return false;
		if (target != null ? !target.equals(that.target) : that.target != null)
			return false;

		return true;
	}

	/**
	 * Example: a role hashing to 1 and a target hashing to 2 give 31 * 1 + 2 = 33; a null id
	 * counts as 0.
	 */
	@Override
	public int hashCode() {
		int result = (role != null ? role.hashCode() : 0);
		result = 31 * result + (target != null ? target.hashCode() : 0);
		return result;
	}

	@Override
	protected void appendFieldsToString(StringBuffer buffer) {
		super.appendFieldsToString(buffer);

		// The superclass fields are appended before this check, so an abridged printout still
		// carries them and drops only role and target.
		if (AssignmentSpecifier.abridgePrintouts)
			return;

		buffer.append("  role: ");
		buffer.append(this.role);
		buffer.append("\n");
		buffer.append("  target: ");
		buffer.append(this.target);
		buffer.append("\n");
	}
}
