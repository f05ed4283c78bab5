package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.lib.service.app.DirectoryProxy;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.Profile;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.DirectoryCancel;
import com.sytetix.protocol.vap.message.DirectoryRemove;
import com.sytetix.protocol.vap.message.DirectoryResponse;
import com.sytetix.protocol.vap.message.DirectoryUpdate;
import com.sytetix.protocol.vap.message.PrefResponse;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the cache of directory objects (i.e. Users, Locations,
 * Departments). It provides convenience methods for updating and utilizing the
 * cache, including:
 * 
 * <ul>
 * <li>Retrieving and activating individual nodes -- updating the cached version
 * and registering to receive subsequent updates and notification when the node
 * is removed.
 * <li>LOGGED-IN USER STATUS: Setting the presence, setting the status
 * message, updating a complete profile.
 * <li>Retrieving sets of cached nodes -- browsing the buildings, locations,
 * departments and teams related to the logged in user and exploring the
 * children within these.
 * 
 * </ul>
 */
public class DirectoryCache implements Directory,
		DirectoryCacheActions {
	private static DirectoryCache instance;
	/**
	 * Bit flags that can be combined with OR. For example, 3 = OVERWRITE_UPDATED |
	 * DISABLE_UPDATE_PARENTS_UPWARDS, and 0 turns both off.
	 */
	protected static final int OVERWRITE_UPDATED = 1,

	DISABLE_UPDATE_PARENTS_UPWARDS = 1 << 1,
			NO_UPDATE_FLAGS = 0;

	private static Logger log = Logger.getLogger(DirectoryCache.class.getName());
	protected DirectoryProxy proxy;
	protected DirectoryLogController logController;

	/**
	 * Throws if a cache already exists. clear() resets the instance, which is the only way to
	 * initialize again.
	 */
	public static void init(User loggedInUserObj, String sessionToken,
			Integer directoryLimit, DirectoryProxy proxy, boolean releaseBuild) {
		if (instance != null)
			throw new RuntimeException("DirectoryCache already initialized");
		else {
			if (releaseBuild)
				instance = new DirectoryCache(loggedInUserObj, sessionToken,
						directoryLimit, proxy,
						DirectoryLogController.getInstance());
			else
				instance = new DirectoryCacheWrapper(loggedInUserObj,
						sessionToken, directoryLimit, proxy,
						DirectoryLogController.getInstance());
		}
	}

	/**
	 * Returns null before init, so callers must check.
	 */
	public static DirectoryCacheMessageHandler getDirectory() {
		if (isInitialized())
			return instance.getDirectoryInstance();
		else {
			log.warning("Request for Directory made before it was initialized");
			return null;
		}
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * THe parent of the active node -- this is the node whose child nodes are
	 * being displayed.
	 */
	protected DirectoryObjectId activeParentId;
	/**
	 * The ID of the user who this instance of the directory is associated with
	 * (the logged in user)
	 */
	protected DirectoryObjectId loggedInUserId;
	/** The current VaP Server session token */
	private String sessionToken;

	/** The maximum number of users to have returned in any response */
	protected Integer directoryLimit;
	/**
	 * A map of unique node IDs to node instances. This stores all active nodes
	 * and users that have been retrieved.
	 */
	protected ConcurrentHashMap<DirectoryObjectId, DirectoryCacheNode> nodeIdToNodeMap;
	/**
	 * Handles the directory messages and passes them on to this cache.
	 */
	protected DirectoryCacheMessageHandler directory;

	/** We separate the buildings from the locations */
	protected Set<DirectoryObjectId> directoryRoot, buildings, departments,
			locations, contacts;
	/** All active nodes and their direct children */
	protected Set<DirectoryObjectId> activeNodeIds, activeChildrenIds;
	/** All teams associated with the logged in user */
	protected Set<DirectoryObjectId> teams;
	/**
	 * Listeners of the requests that were sent, indexed by message key and
	 * awaiting a response from the server
	 */
	protected Map<String, WeakReference<DirectoryListenerWithEvents>> partialResponseMsgKeyToListener;
	/**
	 * Holds the live sets, not copies, so trimCache sees their current members.
	 */
	protected List<Collection<DirectoryObjectId>> permanentlyCachedIdCollections;

	/**
	 * Trimming starts above 4000 nodes and cuts down to 3500. The 500-node gap keeps each add from
	 * triggering another trim.
	 */
	public static final int MAX_CACHED_NODES = 4000;
	public static final int MAX_HYSTERESIS_CACHED_NODES = 3500;
	/**
	 * Maximum nodes to sent to UI in a single notification. Used to prevent UI
	 * blocking due to excessive number of notifications within a short period
	 * of time.
	 */
	public static final int MAX_NODES_IN_NOTIFICATION = 50;
	/**
	 * These only size the map at the start; it grows as nodes are added.
	 */
	private static final int CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL = 1;
	private static final float CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR = 0.75f;
	private static final int CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY = 16;

	/**
	 * Event code passed to onEvent when a request's response has been fully processed.
	 */
	public static final int PARTIAL_RESPONSE_COMPLETED_EVENT = 1000;

	/**
	 * Groups a batch of added nodes by parent and by assignment target, so each parent's children
	 * can be fixed in one pass. Each node appears under its parent and under every assignment it
	 * has.
	 */
	protected class NodesParentalInfo {
		private List<DirectoryNode> children = new ArrayList<DirectoryNode>();
		private Map<DirectoryObject, Set<User>> parents = new HashMap<DirectoryObject, Set<User>>();
		private Map<Assignment, Set<User>> assignments = new HashMap<Assignment, Set<User>>();

		public void addNode(DirectoryNode node) {
			children.add(node);

			DirectoryObject parent = node.getParent();
			if (parent != null) {
				Set<User> parentsChildren = parents.get(parent);
				if (parentsChildren == null) {
					parentsChildren = new HashSet<User>();
					parents.put(parent, parentsChildren);
				}
				parentsChildren.add(node);
			}

			for (Assignment assignment : CollectionUtil.safeList(node
					.getAssignments())) {
				Set<User> assignmentsChildren = assignments.get(assignment);
				if (assignmentsChildren == null) {
					assignmentsChildren = new HashSet<User>();
					assignments.put(assignment, assignmentsChildren);
				}
				assignmentsChildren.add(node);
			}
		}

		public List<DirectoryNode> getChildren() {
			return children;
		}

		public Map<DirectoryObject, Set<User>> getGroupedByParent() {
			return parents;
		}

		public Map<Assignment, Set<User>> getGroupedByAssignments() {
			return assignments;
		}
	}

	/**
	 * Ascending by usage score, so the least used nodes come first in trimCache.
	 */
	public static Comparator<DirectoryCacheNode> usageScoreNodeComparator = new Comparator<DirectoryCacheNode>() {

		@Override
		public int compare(DirectoryCacheNode a, DirectoryCacheNode b) {
			return Double.compare(a.getUsageScore(), b.getUsageScore());
		}
	};

	/**
	 * The logged-in user must have a non-null id. Otherwise addNode stores nothing and the get on
	 * the next lines fails. All collections exist before the first request is sent.
	 */
	public DirectoryCache(User loggedInUser, String sessionToken,
			Integer directoryLimit, DirectoryProxy proxy,
			DirectoryLogController logController) {
		this.logController = logController;
		// Record which user this instance is bound to immediately
		this.loggedInUserId = loggedInUser.getObjId();
		this.sessionToken = sessionToken;
		this.proxy = proxy;
		this.directoryLimit = directoryLimit;
		this.nodeIdToNodeMap = new ConcurrentHashMap<DirectoryObjectId, DirectoryCacheNode>(
				CONCURRENT_HASH_MAP_DEFAULT_INITIAL_CAPACITY,
				CONCURRENT_HASH_MAP_DEFAULT_LOAD_FACTOR,
				CONCURRENT_HASH_MAP_CONCURRENCY_LEVEL);
		// Build message handling object
		this.directory = new DirectoryCacheMessageHandler(this, this);

		// INITIALIZE THE ROOT SET -- APPLICATION SPECIFIC
		this.directoryRoot = new HashSet<DirectoryObjectId>();
		this.buildings = new HashSet<DirectoryObjectId>();
		this.departments = new HashSet<DirectoryObjectId>();
		this.locations = new HashSet<DirectoryObjectId>();
		this.contacts = new HashSet<DirectoryObjectId>();
		this.activeNodeIds = Collections
				.newSetFromMap(new ConcurrentHashMap<DirectoryObjectId, Boolean>());
		this.activeChildrenIds = Collections
				.newSetFromMap(new ConcurrentHashMap<DirectoryObjectId, Boolean>());
		this.teams = new HashSet<DirectoryObjectId>();

		this.partialResponseMsgKeyToListener = new HashMap<String, WeakReference<DirectoryListenerWithEvents>>();

		// Initialize pool of node to avoid allocations
		DirectoryObjectsPool.initialize();

		permanentlyCachedIdCollections = new ArrayList<Collection<DirectoryObjectId>>();
		permanentlyCachedIdCollections.add(directoryRoot);
		permanentlyCachedIdCollections.add(buildings);
		permanentlyCachedIdCollections.add(departments);
		permanentlyCachedIdCollections.add(locations);
		permanentlyCachedIdCollections.add(contacts);
		permanentlyCachedIdCollections.add(teams);

		log("constructor", "Requesting buildings");
		this.proxy.requestBuildings();
		log("constructor", "Requesting departments");
		this.proxy.requestDepartments();
		log("constructor", "Requesting teams");
		this.proxy.requestTeams();
		DirectoryObject defaultUnit = loggedInUser.getDefaultUnit();
		if (defaultUnit != null) {
			log("constructor", "Requesting default unit");
			this.proxy.requestDirectoryObject(defaultUnit.getObjId(), null);
		}

		// Insert placeholder node that will be populated with the user's info
		// as soon as it's received
		addNode(loggedInUser, NO_UPDATE_FLAGS);
		// This is the only place the logged-in user's interval is set, because
		// updateSubscriptionInterval never changes it.
		nodeIdToNodeMap.get(loggedInUserId).setSubscriptionInterval("1s");
		log("constructor",
				"Placing logged in user on a 1s interval");
		this.proxy.requestDirectory(loggedInUserId, null, "1s");

		log("init", "DirectoryCache initialized");
		instance = this;
	}

	@Override
	public DirectoryObjectId getActiveParentId() {
		return activeParentId;
	}

	@Override
	public boolean isNodeActive(DirectoryObjectId nodeId) {
		return activeNodeIds.contains(nodeId);
	}

	@Override
	public int getActiveNodesSize() {
		return activeNodeIds.size();
	}

	/**
	 * Add multiple nodes to the cache at once
	 * 
	 * @param nodes
	 * @param updateFlags
	 * @return A collection populated with the node objects which were added.
	 */
	protected NodesParentalInfo addNodes(List<? extends User> nodes,
			int updateFlags) {
		// The proxy grouping calls must stay paired. Nodes with a null id yield null and are
		// skipped. A single parent-updated notification covers the non-shell nodes unless
		// DISABLE_UPDATE_PARENTS_UPWARDS is set.
		proxy.startGroupingReqs();
		NodesParentalInfo nodesParentTracker = new NodesParentalInfo();
		List<DirectoryNode> parentOfActiveNodesList = new ArrayList<DirectoryNode>();
		log("addNodes", "Adding " + nodes.size() + " nodes");
		for (User node : nodes) {
			DirectoryNode addedNode = addNode(node, updateFlags);
			if (addedNode != null) {
				nodesParentTracker.addNode(addedNode);
				if (!addedNode.isShellNode())
					parentOfActiveNodesList.add(addedNode);
			}
		}
		log("addNodes", "Added " + nodes.size() + " nodes");
		proxy.stopGroupingReqs();
		if (!isFlagEnabled(updateFlags, DISABLE_UPDATE_PARENTS_UPWARDS))
			getNotifier()
					.notify(DirectoryNotificationMessage
							.createParentNodesUpdatedMessage(parentOfActiveNodesList));

		return nodesParentTracker;
	}

	/**
	 * Add or update a single node in the cache. This method determines whether
	 * to add the node or update the node, based on the existence of the ID.
	 * 
	 * @param newNodeInfo
	 */
	protected DirectoryNode addNode(User newNodeInfo, int updateFlags) {
		// Relationships are built here only for new nodes; existing nodes get theirs inside
		// updateNode. The cache can be trimmed right after this insert.
		log(Level.FINE, "addNode", "Adding node "
				+ newNodeInfo.getPrintableIdTag());

		DirectoryNode node = null;

		// Set when the node already exists and is updated instead of added
		boolean isExisting = false;

		// Filter out null ids
		if (newNodeInfo.getObjId().getId() != null) {
			// See if node already exists and should be updated instead
			if (nodeIdToNodeMap.containsKey(newNodeInfo.getObjId())) {
				isExisting = true;
				log("Updating (" + updateFlags + ") node "
						+ newNodeInfo.getPrintableIdTag());
				node = updateNode(newNodeInfo, updateFlags);

				// Merge the list of active teams
				if (node.isTeam()) {
					teams.add(node.getObjId());
				}
			} else {
				// Otherwise add a new node
				DirectoryCacheNode nodeObj = DirectoryObjectsPool
						.borrowDirectoryCacheNode(newNodeInfo, sessionToken);
				node = nodeObj;
				nodeIdToNodeMap.put(nodeObj.getObjId(), nodeObj);

				// Determine if this a root node and, if so, add it to the root
				// list
				DirectoryObjectId nodeId = node.getObjId();
				// Only the type strings below fill the category sets. A location with subtype
				// "building" is kept in both locations and buildings. Other types are stored but
				// belong to no set.
				switch (node.getObjId().getObjType()) {
				case "department":
					departments.add(nodeId);
					getNotifier()
							.notify(DirectoryNotificationMessage
									.createDepartmentsReceivedMessage(nodeId));

					break;
				case "contact":
					contacts.add(nodeId);
					break;
				case "team":
					log("addNode", "Added team with id " + nodeId.getId());
					teams.add(nodeId);
					break;
				case "location":
					locations.add(nodeId);
					if (newNodeInfo.getSubtype() != null
							&& newNodeInfo.getSubtype().equals("building"))
						buildings.add(nodeId);
					break;
				case "user":

					if (!node.isShellNode()) {
						// Notify UI that a node has been added
						getNotifier()
								.notify(DirectoryNotificationMessage
										.createNodesAddedMessage(
												Arrays.asList(nodeObj), nodeId));
					}
					break;
				}
			}
		}

		// Populate the parent relationship where appropriate
		if (!isExisting) {
			updateRelationships(newNodeInfo,
					!isFlagEnabled(updateFlags, DISABLE_UPDATE_PARENTS_UPWARDS));
		}
		// Remove old nodes when we exceed max size
		if (nodeIdToNodeMap.size() > MAX_CACHED_NODES)
			trimCache();

		return node;
	}

	/**
	 * Erases all cached nodes except the logged in user, unsubscribes from
	 * them and requests the buildings, departments and teams again.
	 */
	@Override
	public synchronized void resetCachedNodes() {
		List<DirectoryObjectId> unsubList = new ArrayList<DirectoryObjectId>();

		Iterator<Map.Entry<DirectoryObjectId, DirectoryCacheNode>> iter = nodeIdToNodeMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<DirectoryObjectId, DirectoryCacheNode> entry = iter.next();
			DirectoryObjectId currentKey = entry.getKey();
			DirectoryCacheNode node = entry.getValue();

			if (!loggedInUserId.equals(currentKey)) {
				// New ids are built because the original ids go back to the pool on the next lines
				// and may be reused before unsubscribe runs.
				unsubList.add(new DirectoryObjectId(currentKey.getId(),
						currentKey.getObjType()));
				iter.remove();
				DirectoryObjectsPool.returnDirectoryObjectId(node
						.getObjId());
				DirectoryObjectsPool.returnDirectoryCacheNode(node);
			}
		}

		buildings.clear();
		departments.clear();
		teams.clear();

		proxy.unsubscribe(unsubList);

		// Current strategy is to repeat the initialization request
		proxy.requestBuildings();
		proxy.requestDepartments();
		proxy.requestTeams();

		DirectoryNotificationManager.getInstance()
				.unregisterActiveParentListener();
	}

	/**
	 * Remove all nodes that have been added to the cache, including the logged
	 * in user's information. Typically used on logout.
	 */
	@Override
	public synchronized void clear() {
		// After this call the instance is unusable, since loggedInUserId and the session token are
		// null. Entries may be removed while iterating because the map is a ConcurrentHashMap.
		log("clear", "Clearing DirectoryCache");

		// Erase all references to this instance and the user
		instance = null;

		for (Map.Entry<DirectoryObjectId, DirectoryCacheNode> entry : nodeIdToNodeMap
				.entrySet()) {
			DirectoryObjectId nodeId = entry.getKey();
			// Both removal notifications are sent before the node is returned to the pool.
			DirectoryCacheNode node = nodeIdToNodeMap.remove(nodeId);
			getNotifier().notify(
					DirectoryNotificationMessage.createNodeRemovedMessage(node,
							node.getObjId()));
			getNotifier()
					.notify(DirectoryNotificationMessage
							.createParentNodeRemovedMessage(node));
			DirectoryObjectsPool.returnDirectoryCacheNode(node);
		}

		getNotifier().unregisterActiveParentListener();

		sessionToken = null;
		loggedInUserId = null;

		// Erases all listeners, clears the queue, and clears the cached nodes
		getNotifier().stopAndClear();
	}

	/**
	 * Add multiple nodes to the cache at once
	 * 
	 * Unlike <code>addNodes(List&lt;? extends User&gt; nodes, int updateFlags)</code>
	 * this doesn't support update flags and notifies the UI in chunks.
	 *
	 * @param nodes
	 */
	protected void addNodes(List<? extends User> nodes) {
		// Chunking example: 120 non-shell nodes go out as 50, 50 and 20. With exactly 100, the
		// last notification is empty. A copy is sent because the list is cleared and reused.
		proxy.startGroupingReqs();
		List<DirectoryNode> parentOfActiveNodesList = new ArrayList<DirectoryNode>();
		for (User newNodeInfo : nodes) {
			DirectoryNode node = addNode(newNodeInfo, NO_UPDATE_FLAGS);
			if (node != null)
				if (!node.isShellNode())
					parentOfActiveNodesList.add(node);

			// To reduce the possibility of stutter in the UI, send updates in
			// chunks (which may take several seconds to complete if we wait for
			// all nodes to be added)
			if (parentOfActiveNodesList.size() == MAX_NODES_IN_NOTIFICATION) {
				getNotifier()
						.notify(DirectoryNotificationMessage
								.createParentNodesUpdatedMessage(CollectionUtil
										.getCopy(parentOfActiveNodesList)));
				parentOfActiveNodesList.clear();
			}
		}

		proxy.stopGroupingReqs();
		// Send notification with remainder parent nodes
		getNotifier()
				.notify(DirectoryNotificationMessage
						.createParentNodesUpdatedMessage(parentOfActiveNodesList));

	}

	private void updateRelationships(User user, boolean updateParents) {
		updateRelationships(user, null, updateParents);
	}

	/**
	 * Order: drop the former parents, then cache the children, then attach to the current parents.
	 */
	protected void updateRelationships(User newNodeInfo,
			List<Assignment> formerParents, boolean updateParents) {
		if (formerParents != null) {
			// Remove relationship if erased via update
			removeObsoleteRelationships(newNodeInfo, formerParents);
		}

		// Cache children, if there are any
		cacheChildNodes(newNodeInfo);

		if (updateParents) {
			// Finally, update current parent
			updateParentalRelationships(newNodeInfo);
		}
	}

	/**
	 * Re-requests only the logged-in user, with children kind "none", at its current interval.
	 */
	@Override
	public void refreshLoggedInUser() {
		DirectoryCacheNode loggedInUserNode = getCachedNode(loggedInUserId);
		Set<String> requestedKinds = new HashSet<String>();
		requestedKinds.add("none");
		proxy.requestDirectory(loggedInUserId, requestedKinds,
						loggedInUserNode.getSubscriptionInterval(), false);
	}

	/**
	 * Users are skipped. Children are added with DISABLE_UPDATE_PARENTS_UPWARDS, so they are not
	 * attached one by one. The grouped update attaches them instead, and a single notification
	 * lists the non-shell children.
	 */
	protected void cacheChildNodes(User newNodeInfo) {
		if (newNodeInfo == null || newNodeInfo.isUser())
			return;

		// Adopt the children and add them to the cache
		List<User> children = new ArrayList<User>();
		children.addAll(CollectionUtil.safeSet(newNodeInfo.getChildren()));

		NodesParentalInfo nodesRelationship = addNodes(children,
				DISABLE_UPDATE_PARENTS_UPWARDS);
		updateGroupedParentalRelationships(nodesRelationship,
				getCachedNode(newNodeInfo.getObjId()));

		List<DirectoryNode> parentOfActiveNodesList = new ArrayList<DirectoryNode>();
		for (DirectoryNode node : nodesRelationship.getChildren()) {
			if (!node.isShellNode())
				parentOfActiveNodesList.add(node);
		}

		if (parentOfActiveNodesList.size() > 0)
			getNotifier()
					.notify(DirectoryNotificationMessage
							.createParentNodesUpdatedMessage(parentOfActiveNodesList));

	}

	/**
	 * Attaches the node to its parent and to each assignment target. Targets that are not cached
	 * are skipped inside setChildRelationship.
	 */
	protected void updateParentalRelationships(User newNodeInfo) {
		if (newNodeInfo == null)
			return;

		// Populate the relationships based on the parent
		if (newNodeInfo.getParent() != null) {
			setChildRelationship(
					getCachedNode(newNodeInfo.getParent().getObjId()),
					newNodeInfo.getObjId());
		}

		List<Assignment> assignments = newNodeInfo.getAssignments();
		if (assignments != null) {
			for (Assignment assignment : assignments) {
				setChildRelationship(
						getCachedNode(assignment.getTarget().getObjId()),
						newNodeInfo.getObjId());
			}
		}
	}

	/**
	 * Batched form of updateParentalRelationships. Parents' children are swapped for the instances
	 * added in this batch, once per parent or assignment target.
	 */
	protected void updateGroupedParentalRelationships(
			NodesParentalInfo nodesRelationship, User parentNodeInfo) {

		if (nodesRelationship == null)
			return;

		// Populate the relationships based on the parent
		if (parentNodeInfo != null) {
			// Copy to the parent (source) children, the children that need to
			// be changed.
			CollectionUtil.replaceAllOccurrencesOf(parentNodeInfo.getChildren(),
					nodesRelationship.getChildren());

			// Remove children that are duplicated by ID
			if (!CollectionUtil.isNullOrEmpty(parentNodeInfo.getChildren())) {
				Map<String, User> idToNodeInfoMap = new HashMap<String, User>();
				Set<User> toRemove = new HashSet<User>();
				// For two children with the same id string, the one placed in toRemove is dropped.
				// It is the earlier entry when the later duplicate has a display name, otherwise
				// the later one.
				for (User node : parentNodeInfo.getChildren()) {
					if (idToNodeInfoMap.containsKey(node.getObjId().getId())) {
						// Keep the node with more information
						User nodeToRemove = node;
						if (node.getDisplayName() != null)
							nodeToRemove = idToNodeInfoMap
									.get(node.getObjId().getId());
						toRemove.add(nodeToRemove);
					} else {
						idToNodeInfoMap.put(node.getObjId().getId(), node);
					}
				}
				if (toRemove.size() > 0) {
					parentNodeInfo.getChildren().removeAll(toRemove);
				}
			}
		}
		Map<DirectoryObject, Set<User>> parentsMap = nodesRelationship
				.getGroupedByParent();
		for (DirectoryObject parent : parentsMap.keySet()) {
			Set<User> children = parentsMap.get(parent);
			DirectoryCacheNode pNode = getCachedNode(parent.getObjId());
			if (pNode != null) {
				CollectionUtil.replaceAllOccurrencesOf(pNode.getChildren(),
						children);
			}
		}

		Map<Assignment, Set<User>> assignmentsMap = nodesRelationship
				.getGroupedByAssignments();
		for (Assignment assignment : assignmentsMap.keySet()) {
			Set<User> children = assignmentsMap.get(assignment);
			DirectoryCacheNode pNode = getCachedNode(assignment.getTarget()
					.getObjId());
			if (pNode != null) {
				CollectionUtil.replaceAllOccurrencesOf(pNode.getChildren(),
						children);
			}
		}
	}

	/**
	 * Both nodes must be cached, or nothing changes beyond a log line. A new set replaces the
	 * parent's children, and an equal but distinct child instance is swapped for the cached one.
	 */
	protected void setChildRelationship(DirectoryCacheNode parentNode,
			DirectoryObjectId childNodeId) {

		if (parentNode != null && isNodeCached(childNodeId)) {
			DirectoryCacheNode childNode = nodeIdToNodeMap.get(childNodeId);

			// Note we're only updating an existing reference to the child
			// and not replacing the concrete node itself
			synchronized (parentNode.getChildren() != null ? parentNode.getChildren() : parentNode) {
				Set<User> children = new HashSet<User>();
				Set<User> parentChildren = parentNode.getChildren();
				if (parentChildren != null) {
					children.addAll(parentChildren);
				}
				User sameChild = CollectionUtil.getFromSet(children, childNode);
				if (sameChild != childNode) {
					if ((logController != null)
							&& (logController.isLogEnable("setChildRelationship")))
						log(Level.FINE, "setChildRelationship",
								"Correcting child reference from "
										+ parentNode.getPrintableIdTag()
										+ " to "
										+ childNode.getPrintableIdTag());
					children.remove(sameChild);
					sameChild = null;

				}
				// Cache if not cached yet already
				if (sameChild == null) {
					if ((logController != null)
							&& (logController.isLogEnable("setChildRelationship")))
						log(Level.FINE, "setChildRelationship",
								"Adding "
										+ childNode.getPrintableIdTag()
										+ " to children list for parent "
										+ parentNode.getPrintableIdTag());
					children.add(childNode);
				}

				parentNode.setChildren(children);
			}
		} else {
			if ((logController != null)
					&& (logController.isLogEnable("setChildRelationship")))
				log(Level.FINE,
						"setChildRelationship",
						"Cannot update parental relationship because either the parent, the child or both are not cached: parent cached? "
								+ (parentNode != null ? "yes" : "no")
								+ " | child cached? "
								+ (isNodeCached(childNodeId) ? "yes" : "no"));
		}
	}

	/**
	 * The ids are taken and unsubscribed before the nodes are erased and returned to the pool.
	 */
	protected void eraseAndUnsubscribeNodes(List<? extends User> nodesInfo) {
		proxy.startGroupingReqs();
		// Unsubscribe from nodes
		proxy.unsubscribe(DirectoryObject.getIds(nodesInfo));

		// Then remove the nodes from the cache
		eraseNodesAfterRemovingChildren(nodesInfo);
		proxy.stopGroupingReqs();
	}

	private boolean isBrowsingNode(User node) {
		DirectoryObjectId objId = node.getObjId();
		return departments.contains(objId) || locations.contains(objId)
				|| contacts.contains(objId) || teams.contains(objId);
	}

	/**
	 * Uncached children count as zero, but the divisor is the full set size. For example, scores
	 * 0.6 and 0.2 plus one uncached child give 0.8 / 3, about 0.27. A null set gives 0.
	 */
	protected float getAverageUsageScore(Set<? extends User> childrenSet) {
		float totalScore = 0;

		for (User child : CollectionUtil.safeSet(childrenSet)) {
			DirectoryCacheNode childNode = getCachedNode(child.getObjId());
			if (childNode != null)
				totalScore += childNode.getUsageScore();
		}

		if (totalScore > 0)
			totalScore = totalScore / childrenSet.size();

		return totalScore;
	}

	/**
	 * Only marks the node unsubscribed; it stays in the cache.
	 */
	protected void cancelNode(User node) {
		DirectoryObjectId nodeId = node.getObjId();
		if (isNodeCached(nodeId)) {
			DirectoryCacheNode cachedNode = getCachedNode(nodeId);
			cachedNode.unsubscribed();
		}
	}

	/**
	 * The logged-in user is never erased. Category sets are updated only for nodes without a
	 * parent. When directoryRoot has entries, only directoryRoot is touched.
	 */
	protected void eraseNode(User node) {

		if (node.getObjId().equals(loggedInUserId)) {
			// Never erase the logged in user
			return;
		}
		DirectoryCacheNode cached = nodeIdToNodeMap.remove(node.getObjId());
		if (cached == null) {
			log(Level.WARNING, "eraseNode", "Removed uncached node:\n"
					+ node.getPrintableIdTag());
		} else {

			DirectoryObjectId nodeId = node.getObjId();
			if (node.getParent() == null) {
				if (directoryRoot.size() > 0)
					directoryRoot.remove(nodeId);
				else {
					switch (nodeId.getObjType()) {
					case "location":
						locations.remove(nodeId);
						break;
					case "department":
						departments.remove(nodeId);
						break;
					case "contact":
						contacts.remove(nodeId);
						break;
					case "team":
						teams.remove(nodeId);
						break;
					}
				}
			}

			// A clone is taken before the cached instance returns to the pool, and the removal
			// notification carries that clone.
			DirectoryCacheNode clonedCachedNode = new DirectoryCacheNode(cached);
			removeNodeFromActiveDuty(clonedCachedNode);
			removeObsoleteRelationships(cached);
			getNotifier()
					.notify(DirectoryNotificationMessage.createNodeRemovedMessage(
							clonedCachedNode, nodeId));
			DirectoryObjectsPool.returnDirectoryCacheNode(cached);
		}
	}

	/**
	 * When called from eraseNode, the map entry is already gone. removeActiveNode therefore finds
	 * no node, and deactivateNode only drops the id from activeNodeIds.
	 */
	protected void removeNodeFromActiveDuty(DirectoryCacheNode cachedNode) {
		if (cachedNode != null && activeNodeIds.contains(cachedNode.getObjId())) {
			getNotifier()
					.notify(DirectoryNotificationMessage
							.createParentNodeRemovedMessage(cachedNode));
			deactivateNode(cachedNode.getObjId(), false, false);
		}
	}

	protected void removeObsoleteRelationships(User newNodeInfo,
			List<Assignment> formerParents) {
		removeObsoleteRelationships(newNodeInfo, formerParents, false);
	}

	/**
	 * With alsoRemoveChildren, each cached former parent loses all its children and its requested
	 * children become "none". Otherwise only this node is removed from it.
	 */
	private void removeObsoleteRelationships(User newNodeInfo,
			List<Assignment> formerParents, boolean alsoRemoveChildren) {
		for (Assignment assignment : formerParents) {
			if (isNodeCached(assignment.getTarget().getObjId())) {
				DirectoryCacheNode previousParent = nodeIdToNodeMap
						.get(assignment.getTarget().getObjId());
				if (!CollectionUtil.isNullOrEmpty(previousParent.getChildren())) {
					if (alsoRemoveChildren) {
						previousParent.getChildren().clear();
						previousParent.setRequestedChildren(Collections.singleton("none"), true);
						continue;
					}

					// Otherwise remove only this child from the former parent
					previousParent.getChildren().remove(newNodeInfo);
				}
			}
		}
	}

	/**
	 * A node with assignments empties the children of every assignment target. A patient is
	 * removed from the parent of each of its room children and from every active node that lists
	 * it.
	 */
	protected void removeObsoleteRelationships(User node) {
		// First, assume the child references in any path related to former
		// assignments no longer are valid

		List<Assignment> formerParents = node.getAssignments();
		if (formerParents != null) {
			removeObsoleteRelationships(node, formerParents, true);
		} else if (node.isPatient()) {
			// Room is an entry in the directory but it's group from the client
			// perspectives. So, when we remove a patient, remove that
			// patient from the room
			for (User child : node.getChildren()) {
				if (child.isRoom()) {
					removeChildFromParent(child.getParent(), node);
				}
			}

			// Remove also all parents that has patients as children
			for (DirectoryObjectId id : activeNodeIds) {
				DirectoryCacheNode activeNode = getCachedNode(id);
				if (activeNode.getChildren().contains(node))
					removeChildFromParent(activeNode, node);
			}
		}

	}

	private void removeChildFromParent(DirectoryObject parentObj, User child) {
		DirectoryCacheNode parent = nodeIdToNodeMap.get(parentObj.getObjId());
		if (parent != null
				&& !CollectionUtil.isNullOrEmpty(parent.getChildren())) {
			parent.getChildren().remove(child);
		}
	}

	/**
	 * Lists the old assignments that are missing from the new ones, using Assignment.equals. When
	 * the new node has no assignment list, nothing counts as removed.
	 */
	protected List<Assignment> getFormerParents(User node, User newNodeInfo) {
		List<Assignment> formerParents = new ArrayList<Assignment>();
		if ((node == null && newNodeInfo == null)
				|| node.getAssignments() == null) {
			return formerParents;
		}

		// Get the list of all difference of old assignments/parent to new
		List<Assignment> newParents = newNodeInfo.getAssignments();
		if (newParents != null) {
			for (Assignment possiblyRemovedAssignment : node.getAssignments()) {
				if (newParents.contains(possiblyRemovedAssignment) == false)
					formerParents.add(possiblyRemovedAssignment);
			}
		}

		return formerParents;
	}

	/**
	 * Detach the node's children and then erase the node itself.
	 * 
	 * @param node
	 */
	protected void eraseNodeAfterRemovingChildren(User node) {
		log("eraseNodeAndChildren",
				"Removing node: " + node.getPrintableIdTag()
						+ " and all its children");

		if (!CollectionUtil.isNullOrEmpty(node.getChildren())) {
			removeChildrenNodes(node, false);
		}
		// Then, remove self
		eraseNode(node);
	}

	/**
	 * A node that still has children is only emptied here and stays cached. A later remove, once
	 * it has no children, erases it.
	 */
	protected void removeNode(User node, boolean removeFromAssignments) {

		log("removeNode", "Removing node " + node.getPrintableIdTag());

		if (CollectionUtil.isNullOrEmpty(node.getChildren()) == false) {
			// The node still has children, so only detach them instead of
			// erasing the node
			removeChildrenNodes(node, removeFromAssignments);
		} else {
			// No children left, so the node can be erased
			eraseNode(node);
		}
	}

	/**
	 * The logged-in user is skipped. Removal also strips the assignments that point at the removed
	 * node.
	 */
	private void removeNodes(List<? extends User> nodes) {
		for (User node : nodes) {
			if (this.loggedInUserId.equals(node.getObjId()))
				continue;
			removeNode(node, true);
		}
	}

	private void eraseNodesAfterRemovingChildren(
			List<? extends User> removedNodesInfo) {

		for (User removedNodeInfo : removedNodesInfo) {
			eraseNodeAfterRemovingChildren(removedNodeInfo);
		}
	}

	/**
	 * Drops every assignment of the child whose target is parentId.
	 */
	private void removeNodeFromAssignment(DirectoryNode childNode,
			DirectoryObjectId parentId) {

		List<Assignment> safeChildAssignments = childNode.getSafeAssignments();
		Iterator<Assignment> iter = safeChildAssignments.iterator();
		while (iter.hasNext()) {
			Assignment assignment = iter.next();
			if (assignment.getTarget().getObjId().equals(parentId))
				iter.remove();
		}
	}

	/**
	 * Detaches each cached child from the cached parent. The loop walks the children of the node
	 * passed in, not the cached parent's set it removes from. When asked, it also strips the
	 * child's assignment to this parent.
	 */
	protected void removeChildrenNodes(User node, boolean removeFromAssignments) {
		DirectoryCacheNode cachedNode = nodeIdToNodeMap.get(node.getObjId());
		if (cachedNode == null || cachedNode.getChildren() == null)
			return;

		// See if we have to update the UI top node
		boolean shouldPublich = LangUtil.safeEquals(activeParentId,
				node.getObjId()) || isNodeActive(cachedNode.getObjId());

		synchronized (node.getChildren()) {
			for (User childInfo : new ArrayList<User>(node.getChildren())) {
				DirectoryCacheNode childNode = getCachedNode(childInfo
						.getObjId());
				// Skip children that are no longer cached
				if (childNode != null) {
					// Detach the child from the parent
					removeChildFromParent(cachedNode, childNode);
					if (removeFromAssignments) {
						removeNodeFromAssignment(childNode, cachedNode.getObjId());

						// A child removed from a unit other than its default
						// one is downgraded and no longer active
						if (shouldDowngradeRemovedChild(cachedNode, childNode)) {
							// A downgraded child gets an interval from its usage score with a
							// forced resubscribe. It then leaves both active sets.
							boolean forceUnsub = true;
							String calculatedInterval = calculateSubscriptionInterval(childNode);
							updateSubscriptionInterval(calculatedInterval, childNode, forceUnsub, childNode.getRequestedChildren());
							childNode.deactivated();
							activeNodeIds.remove(childNode.getObjId());
							activeChildrenIds.remove(childNode.getObjId());
						}
					}

					if (shouldPublich || isNodeActive(childNode.getObjId())) {

						// Clones are sent, each with a clone of the parent as removedFrom, so the
						// UI receives a snapshot rather than live cached instances.
						DirectoryCacheNode clonedChild = new DirectoryCacheNode(
								childNode);

						clonedChild.setRemovedFrom(new DirectoryCacheNode(
								cachedNode));
						getNotifier().notify(
								DirectoryNotificationMessage
										.createParentNodeRemovedMessage(clonedChild));

					}

				}
			}
		}
	}

	/**
	 * Decides whether a child removed from parent loses its subscription level. The logged-in user
	 * and active nodes never do.
	 */
	private boolean shouldDowngradeRemovedChild(DirectoryCacheNode parent,
			DirectoryCacheNode child) {
		DirectoryObjectId childId = child.getObjId();
		if (loggedInUserId.equals(childId) || activeNodeIds.contains(childId))
			return false;

		// A child of a team is downgraded unless the active parent also holds it. With no active
		// parent, it is always downgraded.
		if (parent.isTeam()) {
			// Downgrade team children unless they are also children of the
			// active parent
			return activeParentId != null ? !CollectionUtil.safeSet(
					getCachedNode(activeParentId).getChildren()).contains(child) : true;

		}
		// Downgrade children removed from the active parent when it's not
		// their default unit
		if (activeParentId != null
				&& LangUtil.safeEquals(parent.getObjId(), activeParentId)) {
			if (isChildRemovedFromNonDefaultActiveUnit(child, activeParentId)) {
				return true;
			}
		}
		// An active room with a parent applies the same default unit test against that parent.
		if (parent.isRoom() && activeNodeIds.contains(parent.getObjId()) && parent.getParent() != null) {
			// If this is a room, we should check if it's active and if child is
			// being remove from a party to which it does not belong
			DirectoryObjectId partyId = parent.getParent().getObjId();
			if (isChildRemovedFromNonDefaultActiveUnit(child,
					partyId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A child with no default unit counts as removed from a non-default unit only when it is a
	 * user.
	 */
	boolean isChildRemovedFromNonDefaultActiveUnit(DirectoryCacheNode child,
			DirectoryObjectId parentId) {
		// Child has no default unit
		if (child.getDefaultUnit() == null) {
			return child.isUser();
		}

		// User is removed from a non-default unit
		return !child.getDefaultUnit().getObjId().equals(parentId);
	}

	/**
	 * Update multiple nodes at once
	 * 
	 * @param nodes
	 *            The resultant nodes from a single response from the server.
	 */
	protected void updateNodes(List<User> nodes) {
		// Chunked like addNodes(List): a full copy goes out every 50 nodes, and the remainder,
		// possibly empty, goes out at the end.
		proxy.startGroupingReqs();
		List<DirectoryNode> parentOfActiveNodesList = new ArrayList<DirectoryNode>();
		for (User updatedUserInfo : nodes) {
			DirectoryNode node = updateNode(updatedUserInfo, NO_UPDATE_FLAGS);
			if (node != null)
				if (!node.isShellNode())
					parentOfActiveNodesList.add(node);

			// To reduce the possibility of stutter in the UI, send updates in
			// chunks (which may take several seconds to complete if we wait for
			// all nodes to be updated)
			if (parentOfActiveNodesList.size() == MAX_NODES_IN_NOTIFICATION) {
				getNotifier()
						.notify(DirectoryNotificationMessage
								.createParentNodesUpdatedMessage(CollectionUtil
										.getCopy(parentOfActiveNodesList)));
				parentOfActiveNodesList.clear();
			}
		}

		proxy.stopGroupingReqs();
		// Send notification with remainder parent nodes
		getNotifier()
				.notify(DirectoryNotificationMessage
						.createParentNodesUpdatedMessage(parentOfActiveNodesList));
	}

	private List<Assignment> updateUserNode(DirectoryCacheNode cachedNode,
			User newInfo, int updateFlags) {
		// Former parents must be computed before the overlay, because the overlay replaces the
		// cached node's assignments.
		List<Assignment> formerParents = getFormerParents(cachedNode, newInfo);
		DirectoryCacheNode newCachedNode;

		// Point to a borrowed updated node that is create either from scratch
		// or from diff with an existing node
		if (newInfo.getThumb() != null
				&& newInfo.getThumb().equals(cachedNode.getThumb())) {
			log(Level.FINE, "updateNode", "the picture is the same, url = "+newInfo.getThumb());
			// If thumbnail is unchanged, pass the old avatar instead
			// so we don't have to null it and make a new request for
			// the thumbnail
			newCachedNode = DirectoryObjectsPool
					.borrowDirectoryCacheNode(
							newInfo,
							cachedNode.getAvatar());
		} else {
			log(Level.FINE, "updateNode", "we have a new picture, url = "+newInfo.getThumb());
			newCachedNode = DirectoryObjectsPool
					.borrowDirectoryCacheNode(newInfo, sessionToken);
		}

		// Update it on cached node
		updateNode(cachedNode, newCachedNode,
				isFlagEnabled(updateFlags, OVERWRITE_UPDATED));
		// And return it
		DirectoryObjectsPool.returnDirectoryCacheNode(newCachedNode);
		return formerParents;
	}

	private void updateNonUserNode(DirectoryCacheNode cachedNode,
			User newInfo, int updateFlags) {
		String subtype = newInfo.getSubtype();
		// A node that now reports subtype "building" joins the buildings set. Nothing on this path
		// removes it again.
		if (subtype != null && subtype.equals("building")
				&& !buildings.contains(cachedNode.getObjId())) {
			buildings.add(cachedNode.getObjId());
		}

		// Update it on cached node
		DirectoryCacheNode newCachedNode = DirectoryObjectsPool
				.borrowDirectoryCacheNode(newInfo);
		updateNode(cachedNode, newCachedNode,
				isFlagEnabled(updateFlags, OVERWRITE_UPDATED));
		// And return it
		DirectoryObjectsPool.returnDirectoryCacheNode(newCachedNode);
	}

	/**
	 * Update an existing node with a node received from the server.
	 * 
	 * @param newInfo
	 * @param updateFlags
	 * @return A reference to the node that was updated
	 */
	protected DirectoryNode updateNode(User newInfo, int updateFlags) {
		// Updates a cached node from server data, then refreshes its relationships and notifies.
		// Returns the cached instance, or null when the node was not cached.
		DirectoryObjectId updatedNodeId = newInfo.getObjId();
		if (nodeIdToNodeMap.containsKey(updatedNodeId)) {
			DirectoryCacheNode cachedNode = nodeIdToNodeMap
					.get(updatedNodeId);

			// This flag stops re-entry. updateRelationships can reach addNodes, and that can call
			// updateNode for this same node again. It is cleared before the notifications below
			// are sent.
			if (cachedNode.isUpdatingObject() == false) {
				cachedNode.setUpdatingObject(true);
				List<Assignment> formerParents = null;
				if (newInfo.isUser()) {
					formerParents = updateUserNode(cachedNode, newInfo, updateFlags);
				} else {
					updateNonUserNode(cachedNode, newInfo, updateFlags);
				}
				// Just send parent update if they were an active node
				// or if they were being viewed (set as active parent)

				// Convert our new active constraint to be on the child's
				// instead
				boolean isActiveNode = activeNodeIds.contains(updatedNodeId);
				// When the node is active or is a child of an active node, its children of the
				// requested kinds also become active children. Otherwise its interval is
				// recalculated from its usage score.
				if (isActiveNode || activeChildrenIds.contains(updatedNodeId)) {

					activeChildrenIds.addAll(CollectionUtil
							.safeSet(newInfo
									.getChildrenIdsOfType(cachedNode
											.getRequestedChildren())));

					if (isActiveNode) {
						getNotifier()
								.notify(DirectoryNotificationMessage
										.createParentNodesUpdatedMessage(Arrays
												.asList(cachedNode)));
					}
				} else
					calculateAndUpdateSubscriptionInterval(cachedNode, null);

				updateRelationships(
						newInfo,
						formerParents,
						!isFlagEnabled(updateFlags,
								DISABLE_UPDATE_PARENTS_UPWARDS));

				cachedNode.setUpdatingObject(false);

				getNotifier()
						.notify(DirectoryNotificationMessage
								.createNodesUpdatedMessage(
										Arrays.asList(cachedNode), updatedNodeId));

				// If we are updating an active parent, then we may have
				// new children, who need to be populated in the UI as shell
				// nodes
				if (LangUtil.safeEquals(updatedNodeId, activeParentId)
						&& cachedNode.getChildren() != null) {
					List<DirectoryNode> parentOfActiveNodesList = new ArrayList<DirectoryNode>();
					for (User node : cachedNode.getChildren()) {
						if (!activeNodeIds.contains(node.getObjId())) {
							DirectoryNode child = activateNode(
									node.getObjId(), true, false, null);
							if (!child.isShellNode())
								parentOfActiveNodesList.add(child);

							// To reduce the possibility of stutter in the UI,
							// send updates in chunks (which may take several
							// seconds to complete if we wait for
							// all nodes to be added)
							if (parentOfActiveNodesList.size() == MAX_NODES_IN_NOTIFICATION) {
								getNotifier()
										.notify(DirectoryNotificationMessage
												.createParentNodesAddedMessage(CollectionUtil
														.getCopy(parentOfActiveNodesList)));
								parentOfActiveNodesList.clear();
							}
						}
					}
					// Send notification with remainder parent nodes
					getNotifier()
							.notify(DirectoryNotificationMessage
									.createParentNodesAddedMessage(parentOfActiveNodesList));
				}
			} else {
				log(Level.INFO, "updateNode",
						"Preventing update loop on node: "
								+ newInfo.getPrintableIdTag());
			}
			return cachedNode;
		} else {
			// Only person nodes are added through an update
			if (updatedNodeId.isPerson())
				addNode(newInfo, NO_UPDATE_FLAGS);
			else
				log.severe("Received new node via update "
						+ newInfo.getPrintableIdTag());
		}

		return null;
	}

	/**
	 * Overlays a copy of the node received from the server onto the current
	 * cached node.
	 * 
	 * @param existing
	 * @param newNode
	 * @param invasive
	 *            If true, build a new node from the existing and the new node
	 *            instead of resetting the existing node
	 */
	protected void updateNode(DirectoryCacheNode existing,
			DirectoryCacheNode newNode, boolean invasive) {
		// Only the id strings are compared here; the object types are not. A mismatch means the
		// caller paired the wrong nodes, so the update is refused with an exception.
		if (!newNode.getObjId().getId().equals(existing.getObjId().getId())) {
			throw new RuntimeException(
					"Attempted to update existing node with one whose ID does not match.\nExisting: \n"
							+ existing.getPrintableIdTag() + "\nUpdate: "
							+ newNode.getPrintableIdTag());
		}

		// The lock is taken on the children set that is current when the update starts.
		// setChildren then installs a new set, so later callers lock a different object.
		synchronized (existing.getChildren()) {
			// The merged children are computed before existing is reset or rebuilt from newNode,
			// and they are applied again afterwards. The result of overlaySets, not newNode's
			// children alone, ends up on the node.
			Set<User> existingChildren = CollectionUtil.overlaySets(
					existing.getChildren(), newNode.getChildren());

			// The password change permission is read before the update and put back afterwards, so
			// an update never changes it.
			Boolean existingAllowPasswordChange = existing
					.getAllowPasswordChange();
			log("updateNode", "Start applying update onto existing node");
			if (invasive)
				existing.reset(new DirectoryCacheNode(existing, newNode));
			else
				existing.reset(newNode);
			log("updateNode", "Finish applying update onto existing node");

			// Keep the previous password change permission
			existing.setAllowPasswordChange(existingAllowPasswordChange);

			existing.setChildren(existingChildren);
		}
	}

	/**
	 * Mark the given node as active and not allow its interval to be changed
	 * dynamically
	 * 
	 * @param nodeIds
	 */
	protected void setActiveNodes(List<DirectoryObjectId> nodeIds,
			DirectoryListener listener) {
		setActiveNodes(nodeIds, null, listener);
	}

	/**
	 * Mark the given node as active and not allow its interval to be changed
	 * dynamically
	 * 
	 * @param nodeIds
	 */
	protected void setActiveNodes(List<DirectoryObjectId> nodeIds,
			Set<String> childrenTypes, DirectoryListener listener) {
		proxy.startGroupingReqs();
		resetActiveNodeIds(null, nodeIds);
		activateChildlessNodes(null, nodeIds, childrenTypes, listener);
		proxy.stopGroupingReqs();
	}

	private void setActiveParentListener(DirectoryListener listener) {
		getNotifier().registerActiveParentListener(listener);
	}

	/**
	 * Does nothing when parentId is already the active parent. Otherwise every other active node
	 * is deactivated first. activeParentId itself is set by the caller.
	 */
	private DirectoryCacheNode activateParentNode(DirectoryObjectId parentId) {
		// Do not do anything if the parent is already active
		if (activeParentId != null && activeParentId.equals(parentId))
			return getCachedNode(parentId);

		resetActiveNodeIds(parentId, CollectionUtil.toList(parentId));

		return activateNode(parentId, false, true,
				parentId.getChildNodeTypes());
	}

	@Override
	public void setActiveParentNode(DirectoryObjectId parentId,
			DirectoryListener listener) {
		// The listener is registered before activation so the notifications activation triggers
		// reach it. activeParentId is assigned afterwards, so the early return compares against
		// the previous parent.
		setActiveParentListener(listener);
		activateParentNode(parentId);
		this.activeParentId = parentId;
	}

	/**
	 * Children are activated passively because activateChildlessNodes sets activeParentId to
	 * parentId first.
	 */
	@Override
	public void setActiveChildren(DirectoryObjectId parentId,
			Set<String> childrenTypes, DirectoryListener listener) {
		proxy.startGroupingReqs();
		activateChildlessNodes(parentId,
				DirectoryObject.getIds(activateParentNode(parentId)
						.getChildren()), childrenTypes, listener);
		proxy.stopGroupingReqs();
	}

	@Override
	public void deactivateActiveNodes() {
		deactivateActiveNodes(null);
	}

	/**
	 * The active parent is deactivated with its requested children. Other nodes then keep their
	 * children when there was an active parent. Copies are passed because deactivation changes the
	 * sets.
	 */
	@Override
	public void deactivateActiveNodes(Set<String> nodeTypes) {
		boolean keepChildrenInDescription = false;
		if (activeParentId != null) {
			deactivateNode(activeParentId, false, true);
			activeParentId = null;
			keepChildrenInDescription = true;
		}

		deactivateNodes(new ArrayList<DirectoryObjectId>(activeNodeIds),
				keepChildrenInDescription, false, nodeTypes);
		// There is also a possibility that we can still have unused references
		// to nodes that have been converted into children, so we should sweep
		// those
		// too
		if (!CollectionUtil.isNullOrEmpty(activeChildrenIds)) {
			deactivateNodes(new ArrayList<DirectoryObjectId>(activeChildrenIds),
					keepChildrenInDescription, false, nodeTypes);
		}

	}

	/**
	 * With a null parentId, each node is active at "1s" and gets the listener. With a parent, the
	 * nodes are passive and get no listener of their own.
	 */
	protected void activateChildlessNodes(DirectoryObjectId parentId,
			List<DirectoryObjectId> ids, Set<String> nodeTypes,
			DirectoryListener listener) {
		setActiveParentListener(listener);
		this.activeParentId = parentId;

		for (DirectoryObjectId nodeId : ids) {
			activateNode(nodeId, this.activeParentId != null, false, nodeTypes,
					(this.activeParentId == null) ? listener : null);
		}
	}

	/**
	 * Deactivates the current active parent unless it is parentId, then every active node not in
	 * leftoutNodeIds. Nodes keep their children while an active parent exists. activeParentId is
	 * not cleared here.
	 */
	protected void resetActiveNodeIds(DirectoryObjectId parentId,
			List<DirectoryObjectId> leftoutNodeIds) {
		List<DirectoryObjectId> toRemove = new ArrayList<DirectoryObjectId>();
		boolean keepRequestedChildren = false;
		if (activeParentId != null
				&& (parentId == null || !activeParentId.equals(parentId)))
			deactivateNode(activeParentId, false, true);

		for (DirectoryObjectId activeId : activeNodeIds) {
			if (!leftoutNodeIds.contains(activeId)) {
				toRemove.add(activeId);
			}
		}
		deactivateNodes(toRemove, activeParentId != null? true : keepRequestedChildren, true, null);
	}

	protected DirectoryCacheNode activateNode(DirectoryObjectId nodeId,
			boolean isPassive, boolean isActiveParent, Set<String> childrenTypes) {
		return activateNode(nodeId, isPassive, isActiveParent, childrenTypes,
				null);
	}

	/**
	 * Active parents and non-passive nodes are forced to "1s". Passive nodes send no request and
	 * track no children. An uncached node is first added as a shell built from its id.
	 */
	protected DirectoryCacheNode activateNode(DirectoryObjectId nodeId,
			boolean isPassive, boolean isActiveParent,
			Set<String> childrenTypes, DirectoryListener listener) {
		DirectoryCacheNode node;

		// A per-node listener is registered only for nodes that are not the active parent.
		if (!isActiveParent && listener != null)
			DirectoryNotificationManager.getInstance().registerListener(nodeId,
					listener);

		// Set interval as highest on the new active node
		String newInterval = "1s";

		if (isPassive) {
			// Submit the least possible interval so we don't get updates
			newInterval = "never";
		}

		if (isNodeCached(nodeId)) {
			node = getCachedNode(nodeId);

			if (isActiveParent) {
				// Ensure the top node is always updated
				log(Level.FINE, "activateNode", "Moving active parent "
						+ node.getPrintableIdTag() + "from "
						+ node.getSubscriptionInterval() + " interval to 1s");

				if (childrenTypes == null) {
					childrenTypes = node.getChildNodeTypes();
				}
				boolean hasChanged = updateSubscriptionInterval("1s",
						node, true, childrenTypes);

				// An unchanged subscription sends no notification by itself, so an empty one is
				// sent to let the UI refresh.
				if (!hasChanged) {
					// In this case, it will not send an notification, although
					// it's possible that it needs to refresh the UI.
					DirectoryNotificationManager.getInstance().notify(
							DirectoryNotificationMessage
									.createParentNodesAddedMessage(new ArrayList<DirectoryNode>()));
				}

			} else if (!isPassive) {
				log(Level.FINE, "activateNode", "Moving active node "
						+ node.getPrintableIdTag() + "from "
						+ node.getSubscriptionInterval() + " interval to 1s");
				if (!updateSubscriptionInterval("1s", node, true,
						childrenTypes)) {
					// We still need to send notification back to UI for active
					// node
					DirectoryNotificationManager.getInstance().notify(
							DirectoryNotificationMessage.createNodesAddedMessage(
									new ArrayList<DirectoryNode>(),
									node.getObjId()));
				}
			} else {
				childrenTypes = null;
			}

			if (node == null) {
				log.severe("Retrieved cached node is null for " + nodeId);
			}
		} else {
			DirectoryCacheNode nodeProper = DirectoryObjectsPool
					.borrowDirectoryCacheNode(nodeId);
			node = (DirectoryCacheNode) addNode(nodeProper, NO_UPDATE_FLAGS);
			DirectoryObjectsPool.returnDirectoryCacheNode(nodeProper);
			if (!isPassive) {
				log("activateNode", "Requesting uncached active node "
						+ node.getPrintableIdTag() + " on " + newInterval
						+ " interval");
				if (childrenTypes == null && isActiveParent)
					childrenTypes = node.getObjId().getChildNodeTypes();
				updateSubscriptionInterval(newInterval, node, false,
						childrenTypes);
			} else
				childrenTypes = null;
			if (node == null) {
				log.severe("Added node is null for " + nodeId);
			}
		}

		// Every activated node, passive or not, is recorded as active and marked activated.
		activeNodeIds.add(nodeId);
		if (childrenTypes != null) {
			activeChildrenIds.addAll(CollectionUtil.safeSet(node
					.getChildrenIdsOfType(childrenTypes)));
		}
		node.activated();
		log(Level.FINE, "activateNode", "Activated " + node.getPrintableIdTag());
		return node;
	}

	/**
	 * useRequestedChildren picks the overload. When true, each node's own requested children are
	 * used. When false, the given kinds are used, and they may be null.
	 */
	private void deactivateNodes(List<DirectoryObjectId> nodeIds,
			boolean keepRequestedChildren, boolean useRequestedChildren, Set<String> requestedChildrenKinds) {
		proxy.startGroupingReqs();
		for (DirectoryObjectId nodeId : nodeIds) {
			if (useRequestedChildren)
				deactivateNode(nodeId, keepRequestedChildren, useRequestedChildren);
			else
				deactivateNode(nodeId, keepRequestedChildren, requestedChildrenKinds);
		}
		proxy.stopGroupingReqs();
	}

	private DirectoryCacheNode removeActiveNode(DirectoryObjectId nodeId) {
		activeNodeIds.remove(nodeId);
		return nodeIdToNodeMap.get(nodeId);
	}

	/**
	 * With keepChildren set, the interval and the active children are left untouched.
	 */
	private void deactivateNodeAndChildrenTypes(DirectoryCacheNode node, boolean keepChildren, Set<String> requestedChildrenKinds) {
		node.deactivated();

		if (!keepChildren) {
			calculateAndUpdateSubscriptionInterval(node, requestedChildrenKinds);
			activeChildrenIds.removeAll(CollectionUtil.safeSet(node
					.getChildrenIdsOfType(requestedChildrenKinds)));
		}
		log(Level.FINE, "deactivateNode",
				"Deactivated " + node.getPrintableIdTag());
	}

	/**
	 * When useRequestedChildren is false, the kinds are {"none"}.
	 */
	protected void deactivateNode(DirectoryObjectId nodeId,
			boolean keepChildren, boolean useRequestedChildren) {
		DirectoryCacheNode node = removeActiveNode(nodeId);
		if (node != null) {
			deactivateNodeAndChildrenTypes(node, keepChildren, useRequestedChildren ? node.getRequestedChildren() : Collections.singleton("none"));
		}
	}

	protected void deactivateNode(DirectoryObjectId nodeId,
			boolean keepChildren, Set<String> requestedChildrenKinds) {
		DirectoryCacheNode node = removeActiveNode(nodeId);
		if (node != null) {
			deactivateNodeAndChildrenTypes(node, keepChildren, requestedChildrenKinds);
		}
	}

	// PUSH MESSAGE HANDLING

	@Override
	public void processDirectoryChange(DirectoryResponse response) {
		// A single node whose current max is above 1 is passed on as a load-more search page and
		// is not cached.
		log("processDirectoryResponse", "Begin processing response post");
		if (!CollectionUtil.isNullOrEmpty(response.getNodes())) {
			List<User> nodes = response.getNodes();
			// If there's only one node and it contains a const value, then
			// treat as LoadMorePageOfSearch instead
			if (nodes.size() == 1 && nodes.get(0).getCurrent() != null
					&& nodes.get(0).getCurrent().getMax() > 1) {
				getNotifier().notify(DirectoryNotificationMessage.createLoadMoreSearchReceivedMessage(Arrays
										.asList(new DirectoryNode(nodes.get(0),
												sessionToken))));
			} else {
				// Listeners are held weakly, so a collected listener is skipped. They are
				// registered before addNodes, so the added-node notifications reach them.
				WeakReference<DirectoryListenerWithEvents> weakListener = partialResponseMsgKeyToListener
						.get(response.getMsgKey());
				if (weakListener != null) {
					DirectoryListenerWithEvents listener = weakListener.get();
					// Register the waiting listener for each received node
					if (listener != null) {
						for (User nodeInfo : nodes) {
							getNotifier().registerListener(nodeInfo.getObjId(),
									listener);
						}
					}
				} else {
					// Only index temp listeners if we were not able to find one
					// matching the request ID
					getNotifier().updateListenersMapWithTempListeners(nodes);
				}
				addNodes(nodes, NO_UPDATE_FLAGS);
				// The completion event fires once per message key, because the entry is removed.
				notifyPartialResponseComplete(response.getMsgKey());
			}
		} else {
			// Notify the UI even when the response contains no nodes
			if (!notifyPartialResponseComplete(response.getMsgKey())) {
				// The empty notification is sent only when no listener received a completion
				// event.
				getNotifier()
						.notify(DirectoryNotificationMessage
								.createParentNodesAddedMessage(new ArrayList<DirectoryNode>()));
			}
		}
		log("processDirectoryResponse", "End processing response post");
	}

	/**
	 * Sends an event notification that the partial response associated with
	 * $msgKey has been fully processed.
	 * 
	 * @param msgKey
	 * @return True if a listener was identified for the request ID
	 */
	private boolean notifyPartialResponseComplete(final String msgKey) {
		// Removes the entry even when the listener was collected, and then returns false. The
		// event runs on the UI handler.
		WeakReference<DirectoryListenerWithEvents> weakListener = partialResponseMsgKeyToListener
				.get(msgKey);
		if (weakListener != null) {
			final DirectoryListenerWithEvents listener = weakListener.get();
			partialResponseMsgKeyToListener.remove(msgKey);
			if (listener != null) {
				getNotifier().runOnUiHandler(new Runnable() {

					@Override
					public void run() {
						listener.onEvent(PARTIAL_RESPONSE_COMPLETED_EVENT, null);
					}
				});
				return true;
			}
		}

		return false;
	}

	/**
	 * A cached sender is overlaid without relationship changes or notifications. An unknown sender
	 * is added as a new node.
	 */
	@Override
	public void processDirectoryChange(ChatMessage chat) {
		User senderInfo = chat.getSenderInfo();
		if (senderInfo != null) {
			// Update existing senders, whether or not they're subscribed
			DirectoryCacheNode sender = getCachedNode(senderInfo.getObjId());
			if (sender != null) {
				DirectoryCacheNode cachedSender = DirectoryObjectsPool
						.borrowDirectoryCacheNode(senderInfo);
				updateNode(sender, cachedSender, false);
				DirectoryObjectsPool.returnDirectoryCacheNode(cachedSender);
			} else {
				addNode(senderInfo, NO_UPDATE_FLAGS);
			}
		}
	}

	@Override
	public void processDirectoryChange(DirectoryUpdate update) {
		if (!CollectionUtil.isNullOrEmpty(update.getNodes())) {
			updateNodes(update.getNodes());
		} else {
			getNotifier()
					.notify(DirectoryNotificationMessage
							.createParentNodesUpdatedMessage(new ArrayList<DirectoryNode>()));

		}
	}

	/**
	 * Nodes with the most children go first. For example, child counts 0, 3 and 1 are processed in
	 * the order 3, 1, 0. The sort works in place on the list returned by getNodes.
	 */
	@Override
	public void processDirectoryChange(DirectoryRemove removeMsg) {
		if (!CollectionUtil.isNullOrEmpty(removeMsg.getNodes())) {
			List<? extends User> nodes = removeMsg.getNodes();

			// Nodes with the most children first
			Collections.sort(nodes, new Comparator<User>() {
				@Override
				public int compare(User first, User second) {
					int size0 = CollectionUtil.safeSet(first.getChildren())
							.size();
					int size1 = CollectionUtil.safeSet(second.getChildren())
							.size();
					if (size0 > size1)
						return -1;
					else if (size0 < size1)
						return 1;
					else
						return 0;
				}
			});
			removeNodes(nodes);
		}
	}

	@Override
	public void processDirectoryChange(SearchResponse response) {
		getNotifier().notify(
				DirectoryNotificationMessage.createSearchReceivedMessage(response));
	}

	/**
	 * Favorite users are cached first, so getCachedNode finds each of them in the loop.
	 */
	@Override
	public void processDirectoryChange(PrefResponse response) {
		proxy.startGroupingReqs();
		if (response.getUser() != null) {
			Pref favorites = response.getUser();

			if (!CollectionUtil.isNullOrEmpty(favorites.getFavoriteUser())) {
				addNodes(favorites.getFavoriteUser(), NO_UPDATE_FLAGS);

				for (User node : favorites.getFavoriteUser()) {
					DirectoryCacheNode cachedFavorite = getCachedNode(node
							.getObjId());
					String subInterval = cachedFavorite
							.getSubscriptionInterval();
					if (subInterval != null && subInterval != "never")
						continue;

					updateSubscriptionInterval("1h",
							cachedFavorite, true, null);
				}
			}

			subscribeToNonUserFavorite(CollectionUtil.safeList(favorites
					.getFavoriteTeam()));
			subscribeToNonUserFavorite(CollectionUtil.safeList(favorites
					.getFavoriteUnit()));

		}
		proxy.stopGroupingReqs();
	}

	/**
	 * A favorite that is not cached is added as a shell carrying its display name, then subscribed
	 * at "1h" with the subscription kept.
	 */
	private void subscribeToNonUserFavorite(List<DirectoryObject> favorites) {
		for (DirectoryObject node : favorites) {
			DirectoryCacheNode cachedFavorite = getCachedNode(node.getObjId());
			if (cachedFavorite == null) {
				DirectoryCacheNode dcFavoriteNode = DirectoryObjectsPool
						.borrowDirectoryCacheNode(node.getObjId());
				dcFavoriteNode.setDisplayName(node.getDisplayName());
				addNode(dcFavoriteNode, NO_UPDATE_FLAGS);
				cachedFavorite = getCachedNode(node.getObjId());
			}

			String subInterval = cachedFavorite.getSubscriptionInterval();
			if (subInterval != null && subInterval != "never")
				continue;

			proxy.requestDirectory(node.getObjId(), null, "1h", true);

			cachedFavorite.setSubscriptionInterval("1h");
		}
	}

	@Override
	public void processDirectoryChange(DirectoryCancel cancelMsg) {
		List<DirectoryObjectId> canceledNodes = new ArrayList<DirectoryObjectId>();

		// Only for error code 60802, nodes still in view are re-requested at "1s" instead of
		// cancelled. In view means the active parent, its children, active nodes, or the logged-in
		// user.
		if (cancelMsg.getErrorCode().equals(ServerErrorCodes.ERROR_60802_STALE_SUBSCRIPTION)) {
			for (DirectoryObjectId id : cancelMsg.getObjIds()) {
				DirectoryCacheNode node = getCachedNode(id);
				if (node != null) {
					boolean isActive = false;
					if (this.activeParentId != null)
						isActive = getCachedNode(activeParentId).getChildren()
								.contains(node);
					isActive = isActive
							|| LangUtil.safeEquals(this.activeParentId, id)
							|| this.activeNodeIds.contains(id)
							|| this.loggedInUserId.equals(id);

					if (!isActive) {
						canceledNodes.add(id);
					} else {
						proxy.requestDirectory(node.getObjId(),
								node.getRequestedChildren(),
								"1s", true);
					}
				}
			}
		} else {
			// For any other code, every listed id is cancelled. Cancelled nodes stay cached and
			// are only marked unsubscribed.
			canceledNodes.addAll(cancelMsg.getObjIds());
		}

		cancelNodes(canceledNodes);
	}

	@Override
	public void cancelNodes(List<DirectoryObjectId> nodeIds) {
		for (DirectoryNode node : CollectionUtil.safeList(getCachedNodesById(nodeIds))) {
			cancelNode(node);
		}
	}

	// GETTERS/SETTERS/DELEGATES

	public DirectoryCacheMessageHandler getDirectoryInstance() {
		return directory;
	}

	/**
	 * Retrieve a list containing all cached nodes.
	 * 
	 * @return
	 */
	public synchronized List<DirectoryCacheNode> getAllNodes() {
		// Returns a copy, so callers can iterate while the map changes.
		List<DirectoryCacheNode> ret = new ArrayList<DirectoryCacheNode>();

		ret.addAll(nodeIdToNodeMap.values());

		return ret;
	}

	@Override
	public boolean isNodeCached(DirectoryObjectId nodeId) {
		return nodeIdToNodeMap.containsKey(nodeId);
	}

	/**
	 * A one-time "15s" request. No placeholder is added, so isNodeCached stays false until the
	 * response arrives.
	 */
	@Override
	public void cacheNode(DirectoryObjectId nodeId, Set<String> childrenTypes) {
		if (!isNodeCached(nodeId)) {
			log("cacheNode",
					"Making one-time request for uncached node to ensure it's cached"
							+ nodeId);
			proxy.requestDirectory(nodeId, childrenTypes, "15s");
		}
	}

	@Override
	public void cacheNodes(Set<DirectoryObjectId> nodesId,
			Set<String> childrenTypes) {
		proxy.startGroupingReqs();
		for (DirectoryObjectId nodeId : nodesId) {
			if (!isNodeCached(nodeId))
				proxy.requestDirectory(nodeId, childrenTypes, "15s");
		}
		log("cacheNode",
				"Making one-time request for uncached nodes to ensure it's cached"
						+ nodesId);
		proxy.stopGroupingReqs();
	}

	/**
	 * Never returns null. A node that is not cached gets a node borrowed from the pool, and it is
	 * not put in the cache.
	 */
	@Override
	public DirectoryCacheNode getSafeCachedNode(DirectoryObjectId nodeId) {
		DirectoryCacheNode node = getCachedNode(nodeId);
		if (node == null) {
			log(Level.WARNING, "getSafeCachedNode",
					"Returning safe empty node, as the node requested, "
							+ nodeId.getPrintableIdTag()
							+ ", was not cached.");
			node = DirectoryObjectsPool.borrowDirectoryCacheNode(nodeId);
		}

		return node;
	}

	/**
	 * Retrieve the cached node without making server request
	 * 
	 * @param nodeId
	 * @return The cached node, or null if the node is not cached
	 */
	@Override
	public DirectoryCacheNode getCachedNode(DirectoryObjectId nodeId) {

		if (nodeId == null)
			throw new IllegalArgumentException("nodeId is null");

		if (!isNodeCached(nodeId))
			log(Level.WARNING, "getCachedNode", "Node ID is not cached: "
					+ nodeId);

		DirectoryCacheNode node = nodeIdToNodeMap.get(nodeId);
		if (node != null)
			node.retrieved();
		return node;
	}

	@Override
	public List<DirectoryNode> getCachedNodesById(List<DirectoryObjectId> ids) {

		List<DirectoryNode> nodes = new ArrayList<DirectoryNode>();

		for (DirectoryObjectId id : CollectionUtil.safeList(ids)) {
			DirectoryCacheNode node = getCachedNode(id);
			if (node != null)
				nodes.add(node);

		}

		return nodes;
	}

	/**
	 * The logged-in user is returned as it is, and any listener is ignored.
	 */
	protected DirectoryCacheNode getUpdatedNode(
			DirectoryObjectId nodeProfileId, Set<String> childrenKinds,
			DirectoryListener listener, boolean keepSubscription, String reason) {

		DirectoryCacheNode node;

		// Don't even allow listener on logged in user
		if (nodeProfileId.equals(loggedInUserId)) {
			node = getCachedNode(nodeProfileId);
			return node;
		}

		if (childrenKinds == null)
			childrenKinds = new HashSet<String>();

		log("getUpdatedNode", "Received update for "
				+ nodeProfileId.getPrintableIdTag());
		boolean isCached = isNodeCached(nodeProfileId);
		if (isCached) {
			node = getCachedNode(nodeProfileId);

			boolean isDeepRequest = true;
			if (childrenKinds != null
					&& !CollectionUtil.safeSet(node.getRequestedChildren())
							.containsAll(childrenKinds)) {
				isDeepRequest = false;
			}

			// The listener is called at once only for an active node, when the subscription is not
			// forced and the requested kinds are already covered. Otherwise a request goes out at
			// the node's current interval.
			boolean isRequestCheaper = !keepSubscription && isDeepRequest;

			if (listener != null
					&& isRequestCheaper
					&& (node.isActive() || CollectionUtil.safeSet(
							activeNodeIds).contains(nodeProfileId))) {
				// If node is cached and active, and we're not forcing
				// update, just invoke the listener directly
				log("getUpdatedNode", "Returning active cached node "
						+ node.getPrintableIdTag());
				listener.nodesUpdated(CollectionUtil.toList(node));
			} else {
				// Otherwise, request an update and notify the listener instead
				log("getUpdatedNode", "Refreshing cached node "
						+ node.getPrintableIdTag());

				proxy.requestDirectory(node.getObjId(), childrenKinds,
							node.getSubscriptionInterval(), isRequestCheaper);

				if (listener != null)
					getNotifier().registerListener(nodeProfileId, listener);
			}
		} else {
			// Create an empty node, add it to the directory, and populate it
			// with fields once available.
			node = DirectoryObjectsPool
					.borrowDirectoryCacheNode(nodeProfileId);
			log("getUpdatedNode", "Directory Cache node borrowed: "
					+ node.getPrintableIdTag());

			DirectoryCacheNode borrowedNode = node;
			node = (DirectoryCacheNode) addNode(borrowedNode, NO_UPDATE_FLAGS);
			DirectoryObjectsPool.returnDirectoryCacheNode(borrowedNode);

			// And submit a cached request on-demand
			log("getUpdatedNode",
					"Making low subscription interval request for uncached node for update"
							+ node.getPrintableIdTag());
			// An uncached node is added as a shell and requested once at "15s".
			proxy.requestDirectory(nodeProfileId, childrenKinds, "15s");

			if (listener != null)
				getNotifier().registerListener(nodeProfileId, listener);
		}
		node.retrieved();
		return node;
	}

	/**
	 * Get a user by their user name + domain, requesting it from the server
	 * when it's not cached
	 * 
	 * @param username
	 * @param domain
	 */
	@Override
	public DirectoryCacheNode getUpdatedNode(
			SytetixCaseInsensitiveString username, String domain,
			DirectoryListener listener) {
		// A linear scan over all cached nodes. An active match is delivered at once on the calling
		// thread, and any other match is refreshed with its subscription kept.
		DirectoryCacheNode node;

		log("Retrieving cache node by username and domain.");

		// NOTE: This will not be efficient as it rises with the dimension of
		// the data, so ideally we would index the cache at each put and remove
		// nodes by either username or domain.
		node = getNodeByUsernameAndDomain(username, domain);
		if (node != null) {
			// Only receive updates
			if (activeNodeIds.contains(node.getObjId()))
				listener.nodesUpdated(CollectionUtil.toList(node));
			else
				requestNodeUpdate(node, true, listener);

			// Once a node is retrieved, update it privately
			node.retrieved();
		} else {

			// The temp listener key is the username and domain joined with no separator. For
			// example, "user1" and "domain" give "user1domain". Returns null in this case.
			final SytetixCaseInsensitiveString usernameDomain = new SytetixCaseInsensitiveString(
					username.toString() + domain);
			getNotifier().registerTempListener(usernameDomain, listener);
			proxy.requestUser(username.toString(), domain);
		}

		return node;
	}

	/**
	 * Get users by their user names + domain, requesting the uncached ones
	 * from the server
	 * 
	 * @param usernames
	 * @param domain
	 */
	@Override
	public List<DirectoryNode> getUpdatedNodes(
			List<SytetixCaseInsensitiveString> usernames, String domain,
			DirectoryListenerWithEvents listener) {
		// Active matches go to the listener in one call on the UI handler. Inactive ones are
		// refreshed in one grouped batch. Unknown usernames are requested together.
		log("Retrieving cache nodes by username and domain.");

		List<DirectoryNode> foundNodes = new ArrayList<DirectoryNode>();
		List<String> usernamesNotFound = new ArrayList<String>();
		for (SytetixCaseInsensitiveString username : usernames) {
			DirectoryCacheNode node = getNodeByUsernameAndDomain(username,
					domain);
			if (node != null) {
				foundNodes.add(node);
			} else {
				usernamesNotFound.add(username.toString());
			}
		}
		if (!foundNodes.isEmpty()) {
			final List<DirectoryCacheNode> activeRet = new ArrayList<DirectoryCacheNode>();
			final List<DirectoryCacheNode> inactiveRet = new ArrayList<DirectoryCacheNode>();
			for (DirectoryNode dirNode : foundNodes) {
				DirectoryCacheNode cachedNode = (DirectoryCacheNode) dirNode;
				// Only receive updates
				if (activeNodeIds.contains(cachedNode.getObjId()))
					activeRet.add(cachedNode);
				else{
					inactiveRet.add(cachedNode);
				}
			}
			if (!activeRet.isEmpty()) {
				getNotifier().runOnUiHandler(new Runnable() {
					@Override
					public void run() {
						listener.nodesUpdated(new ArrayList<DirectoryNode>(activeRet));
					}
				});
			}
			if (!inactiveRet.isEmpty()) {
				proxy.startGroupingReqs();
				for (DirectoryCacheNode node : inactiveRet) {
					requestNodeUpdate(node, false, listener);
				}
				proxy.stopGroupingReqs();
			}

			for (DirectoryNode dirNode : foundNodes) {
				DirectoryCacheNode node = (DirectoryCacheNode) dirNode;
				// Once a node is retrieved, update it privately
				node.retrieved();
			}
		}

		if (!usernamesNotFound.isEmpty()) {
			String requestMsgKey = proxy.requestUsers(usernamesNotFound, domain,
					true);
			// The listener is kept weakly under the returned message key and receives
			// PARTIAL_RESPONSE_COMPLETED_EVENT once the response is processed.
			if (listener != null)
				partialResponseMsgKeyToListener.put(requestMsgKey,
						new WeakReference<DirectoryListenerWithEvents>(
								listener));
		}

		return new ArrayList<DirectoryNode>(foundNodes);
	}

	/**
	 * The listener is registered before the request so the response reaches it.
	 */
	private void requestNodeUpdate(DirectoryCacheNode node, boolean keepSubscription,
			DirectoryListener listener) {
		log(Level.FINE, "getUpdatedNode", "Refreshing cached node "
				+ node.getPrintableIdTag());

		getNotifier().registerListener(node.getObjId(), listener);
		proxy.requestDirectory(node.getObjId(),
				node.getRequestedChildren(), node.getSubscriptionInterval(),
				keepSubscription);
	}

	/**
	 * Get a cached NodeInfo by their extension. Performs a request if the node
	 * is uncached.
	 * 
	 * @param extension
	 * @return The node info, or null if the node was not cached
	 */
	@Override
	synchronized public DirectoryCacheNode getUpdatedNodeByExtension(
			String extension, DirectoryListener listener) {
		// The temp listener is keyed by the extension. Returns null when the node is not cached.
		DirectoryCacheNode node;

		log("getUpdatedNode", "Retrieving cache node by extension.");

		// NOTE: This will not be efficient as it rises with the dimension of
		// the
		// data, so ideally we would index the cache at each put and remove
		// nodes
		// by extension.
		node = getNodeByExtension(extension);
		if (node != null) {
			getNotifier().registerListener(node.getObjId(), listener);
			if (!activeNodeIds.contains(node.getObjId())) {
				log(Level.FINE, "getUpdatedNode", "Refreshing cached node "
						+ node.getPrintableIdTag());
				proxy.requestUpdate(
						node.getObjId(), node.getRequestedChildren(),
						node.getSubscriptionInterval());
			}
			// Once a node is retrieved, update it privately
			node.retrieved();
		} else {
			// Add handler to be propagated when user is received
			final SytetixCaseInsensitiveString extCaseInsensitive = new SytetixCaseInsensitiveString(
					extension);
			getNotifier().registerTempListener(extCaseInsensitive, listener);
			proxy.requestUser(extension);
		}

		return node;
	}

	/**
	 * Returns the first cached node whose extension equals the argument.
	 */
	@Override
	public DirectoryCacheNode getNodeByExtension(String extension) {
		for (DirectoryCacheNode node : getAllNodes()) {
			if (extension.equals(node.getExtension()))
				return node;
		}

		return null;
	}

	/**
	 * Nodes with a null or empty domain never match, and the domain is compared with
	 * String.equals.
	 */
	@Override
	public DirectoryCacheNode getNodeByUsernameAndDomain(
			SytetixCaseInsensitiveString username, String domain) {
		for (DirectoryCacheNode node : getAllNodes()) {
			if ((node.getUsername() != null)
					&& (node.getUsername().equals(username))
					&& (StringUtil.isNullOrEmpty(node.getDomain()) == false)
					&& (node.getDomain().equals(domain)))
				return node;
		}

		return null;
	}

	/**
	 * Returns false, with no request sent, for the logged-in user. It also returns false when not
	 * forced, the interval is unchanged and the node already requested every kind asked for, or
	 * none were asked. Otherwise it sends a request and returns true.
	 */
	public boolean updateSubscriptionInterval(String newCalculatedInterval,
			DirectoryCacheNode node, boolean resubOnChange,
			Set<String> childrenKinds) {
		// pass to server to change the update interval
		boolean isCurrentUser = node.getObjId().equals(loggedInUserId);
		boolean isHasSubscriptions = false;		
		if (isCurrentUser) {
			// Never change subscription for logged in user
			return false;
		} else {
			if (!resubOnChange
					&& newCalculatedInterval.equals(node
							.getSubscriptionInterval())
					&& (CollectionUtil.isNullOrEmpty(childrenKinds) || (!CollectionUtil.isNullOrEmpty(node.getRequestedChildren()) && node
							.getRequestedChildren().containsAll(childrenKinds)))) {
				return false;
			}

			log(Level.FINE, "updateSubscriptionInterval",
					"changing subscription update interval of "
							+ node.getPrintableIdTag() + " to "
							+ newCalculatedInterval + " from "
							+ node.getSubscriptionInterval());
			String previousInterval = node.getSubscriptionInterval();

			isHasSubscriptions = (previousInterval != null && !previousInterval
					.equals("never"))
					|| (previousInterval != null && !newCalculatedInterval
							.equals("1s")) ? isNodeCached(node
					.getObjId()) : false;

			// Update before subscribing to prevent overriding ack_needed
			node.setSubscriptionInterval(newCalculatedInterval);
			// The new interval is copied to children of the requested kinds, unless the only
			// requested kind is "none".
			if (!CollectionUtil.isNullOrEmpty(node.getRequestedChildren())
					&& !CollectionUtil.containsOnlyElement(
							node.getRequestedChildren(), "none"))
			{
				propagateSubscriptionIntervalToChildren(node,
						node.getRequestedChildren());
			}

			// The update flag is kept only when the node's requested children already cover every
			// kind asked for now.
			boolean shouldRequestUpdate = isHasSubscriptions;
			if (!CollectionUtil.isNullOrEmpty(childrenKinds)) {
				shouldRequestUpdate &= !CollectionUtil.isNullOrEmpty(node
						.getRequestedChildren())
						&& node.getRequestedChildren().containsAll(
								childrenKinds);
			}

			proxy.requestDirectory(node.getObjId(), childrenKinds,
					newCalculatedInterval, shouldRequestUpdate);
		}

		return true;
	}

	/***
	 * Applies the node's subscription interval to its cached children of the
	 * given types, except the logged in user and active nodes.
	 * 
	 * @param node
	 */
	public void propagateSubscriptionIntervalToChildren(
			DirectoryCacheNode node, Set<String> childrenTypes) {

		// This only sets the cached children's interval; no request is sent for them. The
		// logged-in user and active nodes keep their own interval.
		for (DirectoryObjectId childId : CollectionUtil.safeSet(node
				.getChildrenIdsOfType(childrenTypes))) {
			// Don't updated logged-in user
			if (getLoggedInUserId().equals(childId)
					|| activeNodeIds.contains(childId))
				continue;

			DirectoryCacheNode child = getCachedNode(childId);
			if (child != null) {
				child.setSubscriptionInterval(node.getSubscriptionInterval());
			}
		}
	}

	/**
	 * Recalculates the interval from the usage score without forcing a resubscribe. Nodes with no
	 * interval, or with "never", are left unsubscribed.
	 */
	public void calculateAndUpdateSubscriptionInterval(
			DirectoryCacheNode node, Set<String> childrenKinds) {
		// Users that are children of an active non-user node keep their
		// interval
		if (node.isUser()) {
			for (DirectoryObjectId activeId : activeNodeIds) {
				DirectoryCacheNode activeNode = getCachedNode(activeId);
				if (activeNode != null && !activeNode.isUser()) {
					Set<User> children = activeNode.getChildren();
					if (children != null) {
						for (User child : children) {
							if (child.equals(node))
								return;
						}
					}
				}
			}
		}

		if (node.getSubscriptionInterval() == null
				|| LangUtil.safeEquals(node.getSubscriptionInterval(),
						"never"))
			return;

		// Establish the appropriate interval
		String newInterval = calculateSubscriptionInterval(node);

		updateSubscriptionInterval(newInterval, node, false, childrenKinds);
	}

	/**
	 * Dropping "person" from every node's requested children means a later request for persons is
	 * no longer treated as already covered by the containsAll checks.
	 */
	@Override
	public void invalidatePersonSubscriptions() {

		for (DirectoryObjectId id : nodeIdToNodeMap.keySet()) {
			DirectoryCacheNode node = nodeIdToNodeMap.get(id);
			if (node.getRequestedChildren() != null)
				node.getRequestedChildren().remove("person");
		}

	}

	/** Attempt to trim the cache in order to relieve space */
	public void trimCache() {

		int trimSize = nodeIdToNodeMap.size() - MAX_HYSTERESIS_CACHED_NODES;

		log("trimCache",
				"Directory cache has exceeded the maximum size of "
						+ MAX_CACHED_NODES + ". Trimming " + trimSize
						+ " nodes from current stock of "
						+ nodeIdToNodeMap.size());

		// Get all nodes
		List<DirectoryCacheNode> nodes = getAllNodes();

		// Based on the usage score, sort
		Collections.sort(nodes, usageScoreNodeComparator);

		// Remove nodes that are not active
		List<DirectoryCacheNode> nodesToErase = new ArrayList<DirectoryCacheNode>();

		// The permanently cached sets are the live collections registered in the constructor:
		// root, buildings, departments, locations, contacts and teams. A node in any of them is
		// never trimmed.
		HashSet<DirectoryObjectId> permanentlyCachedIds = new HashSet<DirectoryObjectId>();
		for (Collection<DirectoryObjectId> ids : permanentlyCachedIdCollections) {
			permanentlyCachedIds.addAll(ids);		
		}
		// Logged-in user should never be deleted
		permanentlyCachedIds.add(loggedInUserId);
		
		// The last (highest scored) node is never considered
		for (int i = 0; nodesToErase.size() < trimSize; i++) {
			// The loop stops before the last index. With 10 sorted nodes, at most indexes 0 to 8
			// are examined, even if fewer than trimSize were collected.
			if (i >= nodes.size() - 1)
				break;

			DirectoryCacheNode node = nodes.get(i);

			// Remove this node only if it's not currently active and it's not a special node
			if (!node.isActive() && !node.isNewNode()
					&& !permanentlyCachedIds.contains(node.getObjId()))
				nodesToErase.add(node);
		}

		// Make sure we did not fail to remove enough nodes
		if (nodeIdToNodeMap.size() - nodesToErase.size() > MAX_HYSTERESIS_CACHED_NODES) {
			// If too few candidates qualify, the cache stays above the 3500 mark. The next addNode
			// that pushes it past 4000 runs trimCache again.
			log(Level.WARNING, "trimCache",
					"Could not find enough nodes to remove.");
			if (nodeIdToNodeMap.size() - nodesToErase.size() > MAX_CACHED_NODES) {
				log(Level.SEVERE, "trimCache",
						"Cache is still above maximum size");
			}

		}

		// Then erase them from the nodes list
		eraseAndUnsubscribeNodes(nodesToErase);

		log("trimCache",
				"Unsubscribing from " + nodesToErase.size()
						+ " nodes which were removed because the cache had"
						+ " exceeded the maximum size of " + MAX_CACHED_NODES
						+ ". The cache now contains " + nodeIdToNodeMap.size()
						+ " nodes");

	}

	/**
	 * Thresholds: a score of 0.75 or more gives "15s". A score from 0.50 up to 0.75 gives "1m". A
	 * score from 0.10 up to 0.50 gives "15m". Anything lower, including NaN, gives "1h". For
	 * example, 0.6 gives "1m" and 0.05 gives "1h".
	 */
	public static String calculateSubscriptionInterval(DirectoryCacheNode node) {

		String newInterval;
		// The higher the usage score, the shorter the interval
		float usageScore = node.getUsageScore();

		if (usageScore >= 0.75) {
			newInterval = "15s";
		} else if (usageScore < 0.75 && usageScore >= 0.50) {
			newInterval = "1m";
		} else if (usageScore < 0.50 && usageScore >= 0.10) {
			newInterval = "15m";
		} else {
			newInterval = "1h";
		}

		DirectoryLogController.getInstance().log(
				Level.FINE,
				"calculateSubscriptionInterval",
				"Usage score for " + node.getPrintableIdTag() + ": "
						+ usageScore
						+ ". Calculated subscription interval: "
						+ newInterval);

		return newInterval;
	}

	/**
	 * Only available, busy or offline presence is accepted. A null presence gives a status-only
	 * update. The profile holds just the id, presence and status.
	 */
	private void updateLoggedInUserPresence(Presence presence, String status) {
		if ((presence != null) && (presence.isPresenceStyleAvailable() == false)
				&& (presence.isPresenceStyleBusy() == false)
				&& (presence.isPresenceStyleOffline() == false)) {
			throw new RuntimeException("'" + presence
					+ "' is not supported");
		}
		Profile updatedProfile = new Profile(loggedInUserId);
		updatedProfile.setPresence(presence);
		updatedProfile.setStatus(status);
		proxy.updateProfile(updatedProfile, null);
	}

	@Override
	public int getDirectorySize() {
		return nodeIdToNodeMap.size();
	}

	/**
	 * Ids that are not cached are ignored.
	 */
	@Override
	public void updateRequestedChildren(DirectoryObjectId objId,
			Set<String> childrenKinds) {
		if (isNodeCached(objId))
			getCachedNode(objId).addRequestedChildren(childrenKinds);
	}

	protected void log(String msg) {
		logController.log(msg);
	}

	protected void log(String tag, String msg) {
		logController.log(tag, msg);
	}

	private void log(Level level, String tag, String msg) {
		logController.log(level, tag, msg);
	}

	@Override
	public void setActiveNodesById(List<DirectoryObjectId> nodeIds,
			DirectoryListener listener) {
		this.setActiveNodes(nodeIds, listener);
	}

	@Override
	public void setActiveNodesById(List<DirectoryObjectId> nodeIds,
			Set<String> childrenKinds, DirectoryListener listener) {
		this.setActiveNodes(nodeIds, childrenKinds, listener);
	}

	@Override
	public void setActiveNodesByObject(List<? extends DirectoryObject> nodes,
			DirectoryListener listener) {
		this.setActiveNodesById(DirectoryObject.getIds(nodes), listener);
	}

	@Override
	public void setActiveNodesByObject(List<? extends DirectoryObject> nodes,
			Set<String> childrenKinds, DirectoryListener listener) {
		this.setActiveNodesById(DirectoryObject.getIds(nodes), childrenKinds,
				listener);
	}

	@Override
	public void setActiveNode(DirectoryObjectId nodeId,
			DirectoryListener listener) {
		List<DirectoryObjectId> nodeList = new ArrayList<DirectoryObjectId>();
		nodeList.add(nodeId);
		this.setActiveNodesById(nodeList, listener);
	}

	@Override
	public void setActiveNode(DirectoryObject node, DirectoryListener listener) {
		if (node == null)
			throw new RuntimeException(
					"Attempted to set a null node as active");
		this.setActiveNode(node.getObjId(), listener);
	}

	@Override
	public void setActiveChildren(DirectoryObject node,
			Set<String> childrenKinds, DirectoryListener listener) {
		this.setActiveChildren(node.getObjId(), childrenKinds, listener);
	}

	@Override
	public DirectoryNode getUpdatedNode(
			DirectoryObjectId nodeProfileId, Set<String> childrenKinds,
			DirectoryListener listener) {
		return this.getUpdatedNode(nodeProfileId, childrenKinds, listener,
				false, "standard");
	}

	@Override
	public DirectoryNode getUpdatedNode(String username,
			Set<String> childrenKinds, DirectoryListener listener) {

		return getUpdatedNode(
				DirectoryObjectId.createUserObjId(username), childrenKinds,
				listener);

	}

	@Override
	public DirectoryNode getUpdatedNode(DirectoryObject node,
			Set<String> childrenKinds, DirectoryListener listener) {
		return this.getUpdatedNode(node.getObjId(), childrenKinds, listener);
	}

	@Override
	public DirectoryNode getUpdatedNode(DirectoryObject node,
			Set<String> childrenKinds, DirectoryListener listener,
			boolean keepSubscription, String reason) {
		return this.getUpdatedNode(node.getObjId(), childrenKinds, listener,
				keepSubscription, reason);
	}

	/**
	 * The pooled id is used only for the lookup and is returned straight after.
	 */
	@Override
	public DirectoryNode getCachedNode(String nodeProfileId, String type) {
		DirectoryObjectId objectId = DirectoryObjectsPool
				.borrowDirectoryObjectId();
		objectId.reset(nodeProfileId, type);
		DirectoryCacheNode node = this.getCachedNode(objectId);
		DirectoryObjectsPool.returnDirectoryObjectId(objectId);
		return node;
	}

	@Override
	public DirectoryNode getCachedNode(DirectoryObject node) {
		return this.getCachedNode(node.getObjId());
	}

	@Override
	public List<DirectoryNode> getCachedNodesByObject(
			Collection<? extends DirectoryObject> nodes) {
		List<DirectoryNode> nodesList = new ArrayList<DirectoryNode>();
		if (nodes != null && !nodes.isEmpty()) {
			for (DirectoryObject objId : nodes) {
				DirectoryCacheNode dirNode = this.getCachedNode(objId
						.getObjId());
				if (dirNode != null)
					nodesList.add(dirNode);
			}
		}
		return nodesList;
	}

	/**
	 * Uncached children are left out. When kinds are given, children are filtered by object type.
	 */
	@Override
	public List<DirectoryNode> getCachedChildren(DirectoryObjectId node,
			Set<String> childrenKinds) {
		DirectoryNode elementNode = getCachedNode(node);
		List<DirectoryNode> nodes = new ArrayList<DirectoryNode>();
		if (elementNode != null && elementNode.getChildren() != null) {
			nodes = getCachedNodesByObject(elementNode.getChildren());

			if (!CollectionUtil.isNullOrEmpty(childrenKinds))
				nodes = CollectionUtil.select(nodes,
						new CollectionUtil.Predicate<DirectoryNode>() {
							@Override
							public boolean apply(DirectoryNode obj) {
								return childrenKinds.contains(obj.getObjId()
										.getObjType());
							}
						});
		}
		log(Level.FINE, "getCachedChildren",
				"Retrieving "
						+ (nodes == null ? "[null]" : nodes.size())
						+ " cached children of node "
						+ node.getPrintableIdTag());
		return nodes;

	}

	@Override
	public List<DirectoryNode> getCachedLocationChildren(
			String locationId) {
		return getCachedChildren(
				DirectoryObjectId.createLocObjId(locationId),
				Collections.singleton("location"));
	}

	@Override
	public List<DirectoryObjectId> getCachedDirectoryRootIds() {
		ArrayList<DirectoryObjectId> set = new ArrayList<DirectoryObjectId>();
		set.addAll(directoryRoot);
		return set;
	}

	@Override
	public List<DirectoryObjectId> getCachedBuildingIds() {
		ArrayList<DirectoryObjectId> set = new ArrayList<DirectoryObjectId>();
		set.addAll(buildings);
		return set;
	}

	@Override
	public List<DirectoryObjectId> getCachedDepartmentIds() {
		ArrayList<DirectoryObjectId> set = new ArrayList<DirectoryObjectId>();
		set.addAll(departments);
		return set;
	}

	@Override
	public List<DirectoryObjectId> getCachedTeamIds() {
		ArrayList<DirectoryObjectId> set = new ArrayList<DirectoryObjectId>();
		set.addAll(teams);
		return set;
	}

	@Override
	public List<DirectoryObjectId> getCachedContactIds() {
		ArrayList<DirectoryObjectId> set = new ArrayList<DirectoryObjectId>();
		set.addAll(this.contacts);
		return set;
	}

	@Override
	public DirectoryNode getLoggedInUser() {
		return getCachedNode(loggedInUserId);
	}

	@Override
	public DirectoryObjectId getLoggedInUserId() {
		return this.loggedInUserId;
	}

	@Override
	public boolean isLoggedInUser(DirectoryNode node) {
		return this.isLoggedInUser(node.getObjId());
	}

	@Override
	public boolean isLoggedInUser(DirectoryObjectId nodeId) {
		return nodeId.equals(loggedInUserId);
	}

	@Override
	public DirectoryNode getCachedUser(String username) {
		return getCachedNode(DirectoryObjectId
				.createUserObjId(username));
	}

	@Override
	public DirectoryNode getSafeCachedUser(String username) {
		return getSafeCachedNode(DirectoryObjectId
				.createUserObjId(username));
	}

	@Override
	public DirectoryNode getCachedLocation(
			String locationId) {
		return getCachedNode(DirectoryObjectId
				.createLocObjId(locationId));
	}

	@Override
	public DirectoryNode getCachedDepartment(String deptId) {
		return getCachedNode(DirectoryObjectId
				.createDeptObjId(deptId));
	}

	/**
	 * A node with children is only detached, and its children keep their assignments.
	 */
	@Override
	public void removeNode(DirectoryObjectId nodeId) {
		if (getCachedNode(nodeId) != null)
			removeNode(getCachedNode(nodeId), false);
	}

	@Override
	public void requestMoreUsersWithinNode(DirectoryObjectId parentId,
			Integer startPosition, String sortOrder) {
		proxy.requestUsersWithinNode(parentId, startPosition, directoryLimit, sortOrder);
	}

	@Override
	public void setPresence(Presence presence) {
		this.updateLoggedInUserPresence(presence, null);
	}

	@Override
	public void setStatus(String status) {
		this.setPresenceAndStatus(null, status);
	}

	@Override
	public void setPresenceAndStatus(Presence presence, String status) {
		this.updateLoggedInUserPresence(presence, status);
	}

	@Override
	public void updateProfile(Profile profile, String pin) {

		proxy.updateProfile(profile, pin);
	}

	/**
	 * Output format is the title followed by the ids in braces, for example "Teams: {a,b}". An
	 * empty set gives "Teams: {}".
	 */
	private String getSetIdsString(String title, Set<DirectoryObjectId> ids) {
		StringBuffer buff = new StringBuffer();
		int i = 0;
		buff.append(title).append("{");
		for (DirectoryObjectId id : CollectionUtil.safeSet(ids)) {
			if (i++ > 0)
				buff.append(",");
			buff.append(id.getId());
		}
		buff.append("}");
		return buff.toString();
	}

	public String getCacheSnapshot() {
		StringBuffer buff = new StringBuffer();
		int i = 0;
		buff.append("************** DIRECTORY CACHE STATUS **************\n");
		buff.append("Logged in user:")
				.append(this.loggedInUserId != null ? this.loggedInUserId
						.getPrintableIdTag() : "null").append("\n");
		buff.append("Active parent node Id: ")
				.append(this.activeParentId != null ? this.activeParentId
						.getPrintableIdTag() : "null").append("\n");
		buff.append(getSetIdsString("Active node IDs: ", this.activeNodeIds))
				.append("\n");
		buff.append(getSetIdsString("Departments: ", this.departments)).append(
				"\n");
		buff.append(getSetIdsString("Buildings: ", this.buildings))
				.append("\n");
		buff.append(getSetIdsString("Locations: ", this.locations))
				.append("\n");
		buff.append(getSetIdsString("Contacts: ", this.contacts)).append("\n");
		buff.append(getSetIdsString("Teams: ", this.teams)).append("\n");
		buff.append("Stored Nodes: ").append("\n");
		for (DirectoryObjectId id : nodeIdToNodeMap.keySet()) {
			DirectoryCacheNode node = nodeIdToNodeMap.get(id);
			if (i++ > 0)
				buff.append(",").append("\n");
			buff.append(node.toString());
		}
		return buff.toString();
	}

	public DirectoryNotificationManager getNotifier() {
		return DirectoryNotificationManager.getInstance();
	}

	/**
	 * Team ids leave the active set without being deactivated. The team nodes stay cached, and the
	 * teams set refills as responses are added.
	 */
	@Override
	public void refreshTeams() {
		// Blast away all references to teams so as to ensure that cleaned up
		// structure is reflected in the model
		Iterator<DirectoryObjectId> iter = teams.iterator();
		while (iter.hasNext()) {
			DirectoryObjectId id = iter.next();
			activeNodeIds.remove(id);
		}
		teams.clear();
		// Refresh teams
		proxy.requestTeams();
	}

	// UTILITIES

	/**
	 * Check if a bitwise flag is enabled within an integer
	 * 
	 * @param testInt
	 * @param flag
	 * @return
	 */
	private boolean isFlagEnabled(int testInt, int flag) {
		// Example: isFlagEnabled(3, 2) is true and isFlagEnabled(1, 2) is false.
		return (testInt & flag) != 0;
	}
}
