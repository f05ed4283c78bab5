package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

/** Stores and retrieves server directory data.  */
public interface SytetixServerStorage {

	/** Gets a valid userId to assign to a newly created user. This is called prior
	 * to persisting the newly created user.
	 * 
	 * @return The next user id that can be assigned to a newly created user.
	 */
	public String getNextUserId();
	
	/** Get any Directory node with the specified ID */
	public ServerDirectoryNode getNode(DirectoryObjectId objId);
	
	/** Get a user with the given connection id */
	public ServerDirectoryNode getUser(Long connId);

	/** Get a user with the given username */
	public ServerDirectoryNode getUser(SytetixCaseInsensitiveString username);
	
	/** Get a user with the given userId */
	public ServerDirectoryNode getUser(String userId);
	
	/** Save a new node. */
	public void store(ServerDirectoryNode node);
	
	/** update data for an existing node. */
	public void update(ServerDirectoryNode node);
}
