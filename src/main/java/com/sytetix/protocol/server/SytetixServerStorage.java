package com.sytetix.protocol.server;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Option;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PrefUnit;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;

import java.util.Collection;
import java.util.List;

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
	
	/** Get every stored node: users, locations, departments, teams, roles and persons */
	public Collection<ServerDirectoryNode> getNodes();
	
	/** Get the preferences set for every user */
	public Pref getSystemPref();
	
	/** Get the preferences set for each unit */
	public List<PrefUnit> getUnitPrefs();
	
	/** Get the options of a category; empty when none are stored */
	public List<Option> getOptions(String category);
	
	/** Get a conversation by its id */
	public ServerConversation getConversation(String conversationId);
	
	/** Get every conversation */
	public Collection<ServerConversation> getConversations();
	
	/** Save a new conversation. */
	public void store(ServerConversation conversation);
	
	/** Get every alarm sent, each with its reply and status; changes to the list are kept */
	public List<WctpHistoryItemType> getAlarms();
}
