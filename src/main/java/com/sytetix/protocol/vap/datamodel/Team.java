package com.sytetix.protocol.vap.datamodel;

import java.util.List;

/**
 * <p>
 * Represents a team in the directory server.
 */
public class Team extends DirectoryObject {
	private String name;
	private DirectoryObject location;
	private List<DirectoryObject> roles;

	/**
	 * Only the id is set, so name, location and roles stay null until their setters run.
	 */
	public Team(DirectoryObjectId id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	/**  Sets the name of the team to display publicly. */
	public void setName(String name) {
		this.name = name;
	}

	/**  Retrieves the location that contains the team. */
	public DirectoryObject getLocation() {
		return location;
	}

	/** Sets the location that contains the team. */
	public void setLocation(DirectoryObject location) {
		this.location = location;
	}

	public List<DirectoryObject> getRoles() {
		return roles;
	}

	/** Sets the roles assigned to the team. */
	public void setRoles(List<DirectoryObject> roles) {
		// The list is kept as passed, so the caller's later changes show through getRoles.
		this.roles = roles;
	}
}
