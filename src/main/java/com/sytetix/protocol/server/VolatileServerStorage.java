/*
 * Keeps every directory node, conversation and alarm in memory only, so all of it is lost when the
 * process ends. Nodes live in one map keyed by object id; users are also indexed by connection id
 * and by username, and a third map records, per user id, the connection id and username last
 * indexed. store adds a new node or hands an existing one to update, and update stores a node it
 * does not know. updateUser compares the node with its recorded pair to move the connection and
 * username indexes, so these maps stay in step only when changes go through store or update.
 */
package com.sytetix.protocol.server;

import com.sytetix.protocol.util.Pair;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Option;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.PrefUnit;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class VolatileServerStorage implements SytetixServerStorage {
	private static Logger log = Logger.getLogger(VolatileServerStorage.class.getName());
	/**
	 * These indexes point to an object id, which dirIdToNodeMap then resolves, so a user lookup by
	 * connection or username takes two steps.
	 */
	private Map<Long,DirectoryObjectId> connIdToDirIdMap; 
	private Map<SytetixCaseInsensitiveString,DirectoryObjectId> usernameToDirIdMap; 
	private Map<DirectoryObjectId,ServerDirectoryNode> dirIdToNodeMap;
	private Map<String,Pair<Long,SytetixCaseInsensitiveString>> userIdToConnIdUsernamePairMap; //store the connection in a pair, so that we can determine if the Connection ID has changed
	/**
	 * Ids are handed out as decimal strings counting up from 0.
	 */
	private int nextUserId = 0;
	private Pref systemPref;
	private List<PrefUnit> unitPrefs = new ArrayList<PrefUnit>();
	private Map<String,List<Option>> categoryToOptionsMap = new HashMap<String,List<Option>>();
	private Map<String,ServerConversation> conversationIdToConversationMap = new ConcurrentHashMap<String,ServerConversation>();
	private List<WctpHistoryItemType> alarms = Collections.synchronizedList(new ArrayList<WctpHistoryItemType>());

	public VolatileServerStorage(){
		connIdToDirIdMap = new HashMap<Long,DirectoryObjectId>();
		usernameToDirIdMap = new HashMap<SytetixCaseInsensitiveString,DirectoryObjectId>();
		dirIdToNodeMap = new HashMap<DirectoryObjectId, ServerDirectoryNode>();
		userIdToConnIdUsernamePairMap = new HashMap<String,Pair<Long,SytetixCaseInsensitiveString>>();
	}
	
	public String getNextUserId(){
		// Post-increment: the first call returns 0 and leaves 1 for the next.
		return String.valueOf(nextUserId++);
	}
	
	public ServerDirectoryNode getNode(DirectoryObjectId id) {
		if (id != null){
			return dirIdToNodeMap.get(id);
		}
		else{
			log.warning("Requesting a node with a null ID");
			return null;
		}
	}

	public ServerDirectoryNode getUser(Long connId) {
		// An unmapped or null connection id yields a null key, which getNode logs and answers with
		// null.
		return getNode(connIdToDirIdMap.get(connId));
	}

	public ServerDirectoryNode getUser(SytetixCaseInsensitiveString username) {
		return getNode(usernameToDirIdMap.get(username));
	}
	
	public ServerDirectoryNode getUser(String userId){
		if (userId != null){
			// Users are found by the object id built from their user id, so no separate index by
			// user id is needed.
			return getNode(DirectoryObjectId.createUserObjId(userId));
		}
		else{
			log.warning("Requesting a user with a null ID");
			return null;
		}
	}

	public void store(ServerDirectoryNode node) {
		if (node.getObjId() != null){
			// A node whose object id is already present is treated as an update rather than
			// replacing the stored instance.
			if (getNode(node.getObjId()) == null){
				//this is a new node
				dirIdToNodeMap.put(node.getObjId(), node);
				if (node.isUser()){
					storeUser(node);
				}
			}
			else{
				update(node);
			}
		}
		else{
			throw new RuntimeException("Object ID is null: " + node);
		}
	}
	
	private void storeUser(ServerDirectoryNode node) {
		if (node.getUsername() != null){
			DirectoryObjectId objId = node.getObjId();
			usernameToDirIdMap.put(node.getUsername(), objId);
			// The connection index is only written for a non-null id, but the pair below records
			// the id even when it is null, so updateUser can tell when a user comes online.
			if (node.getConnectionId() != null)
				connIdToDirIdMap.put(node.getConnectionId(), objId);
			userIdToConnIdUsernamePairMap.put(node.getUserId(), new Pair<Long,SytetixCaseInsensitiveString>(node.getConnectionId(), node.getUsername()));
		}
		else{
			throw new RuntimeException("Username is null: " + node);
		}
	}

	public void update(ServerDirectoryNode node) {
		//the object ID is never changed; connection ID and username may change
		ServerDirectoryNode existingObj = dirIdToNodeMap.get(node.getObjId());
		if (existingObj != null){
			// Non-user nodes have no index to maintain, so an existing one needs no further work.
			if (node.isUser()){
				updateUser(node);
			}
		}
		else{
			//not stored yet
			this.store(node);
		}
	}

	private void updateUser(ServerDirectoryNode node) {
		//check the connection id
		String userId = node.getUserId();
		Long connId = node.getConnectionId();
		// Precondition: the user was stored through storeUser, so a pair exists for this user id;
		// otherwise get returns null and this line throws NullPointerException.
		Long oldConnId = userIdToConnIdUsernamePairMap.get(userId).first();
		// Worked example: recorded 5 and new 7 remove 5 and map 7; recorded 5 and new null only
		// remove 5; recorded null and new 7 map 7; equal ids change nothing.
		if (oldConnId != null){
			if (!oldConnId.equals(node.getConnectionId())){
				//need to change the connection id
				connIdToDirIdMap.remove(oldConnId);
				if (connId != null) //if new connId is null, the user is being taken offline or logged out, and we can't map the connection to anybody
					connIdToDirIdMap.put(node.getConnectionId(), node.getObjId());
			}
		}
		else{
			//this user is coming online
			if (connId != null)
				connIdToDirIdMap.put(connId, node.getObjId());
		}
		
		//check the username
		SytetixCaseInsensitiveString oldUname = userIdToConnIdUsernamePairMap.get(userId).second();
		// A null new username is not accepted: the node gets its old one back, so the username
		// index never holds a null.
		if (!oldUname.equals(node.getUsername())){
			if (node.getUsername() != null){ 
				//if the user name really changes (meaning, it is not nullifed)
				usernameToDirIdMap.remove(oldUname);
				usernameToDirIdMap.put(node.getUsername(), node.getObjId());
				log.info("Username for user " + userId + " changed from " + oldUname + " to " + node.getUsername());
			}
			else{
				//user name is about to nullify
				node.setUsername(oldUname);
				log.warning("Trying to change username to null");
			}
		}
		// The pair is rewritten last from the node's final values, so the next update compares
		// against this state.
		userIdToConnIdUsernamePairMap.put(userId, new Pair<Long,SytetixCaseInsensitiveString>(node.getConnectionId(), node.getUsername()));
	}

	public Collection<ServerDirectoryNode> getNodes() {
		// The returned collection is the live view of the HashMap's values, so later stores show
		// up in it.
		return dirIdToNodeMap.values();
	}

	public Pref getSystemPref() {
		return systemPref;
	}

	public void setSystemPref(Pref systemPref) {
		this.systemPref = systemPref;
	}

	public List<PrefUnit> getUnitPrefs() {
		return unitPrefs;
	}

	public void setUnitPrefs(List<PrefUnit> unitPrefs) {
		this.unitPrefs = unitPrefs;
	}

	public List<Option> getOptions(String category) {
		List<Option> options = categoryToOptionsMap.get(category);
		// A missing category gets a fresh empty list on each call; adding to that list stores
		// nothing.
		return options != null ? options : new ArrayList<Option>();
	}

	public void setOptions(Map<String,List<Option>> categoryToOptionsMap) {
		this.categoryToOptionsMap = categoryToOptionsMap;
	}

	public ServerConversation getConversation(String conversationId) {
		// ConcurrentHashMap rejects null keys, so a null id is answered with null here instead of
		// reaching get.
		return conversationId != null ? conversationIdToConversationMap.get(conversationId) : null;
	}

	public Collection<ServerConversation> getConversations() {
		return conversationIdToConversationMap.values();
	}

	public void store(ServerConversation conversation) {
		// A conversation whose id is already stored replaces the earlier one; a null id throws
		// NullPointerException, since ConcurrentHashMap takes no null keys.
		conversationIdToConversationMap.put(conversation.getConversationId(), conversation);
	}

	public List<WctpHistoryItemType> getAlarms() {
		// The synchronized list itself is returned, so callers' changes are kept; iterating it
		// needs a synchronized block on the list.
		return alarms;
	}
}
