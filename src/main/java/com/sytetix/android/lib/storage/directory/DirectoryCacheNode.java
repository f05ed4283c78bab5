package com.sytetix.android.lib.storage.directory;

import com.sytetix.android.lib.system.SytetixTime;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.vap.datamodel.Attachment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.DirectoryRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * The DirectoryCacheNode is used within the directory cache and allows
 * accounting of activity for a given instance of a DirectoryObject.
 */
public class DirectoryCacheNode extends DirectoryNode {
  /**
   * Activity is sampled in one-second units. applySampleRate, the backfill in deactivated and
   * getUsageScore all depend on this value.
   */
  private static final long ACTIVE_NODE_SAMPLE_RATE_MILLIS = 1000;

  private long totalActualActivity;
  private long lastActiveTimestamp;
  private boolean active;
  private String subscriptionInterval;
  private boolean newNode;
  private Set<String> requestedChildren;

  public DirectoryCacheNode(DirectoryObject directoryObject) {
    super(directoryObject);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  /**
   * Node data comes from directoryCacheNode, but activity and subscription state come from
   * currentParent. The requestedChildren set is the same instance as currentParent's, so later
   * changes made through either node show in both.
   */
  public DirectoryCacheNode(DirectoryCacheNode currentParent,
                            DirectoryCacheNode directoryCacheNode) {
    super(directoryCacheNode);
    this.totalActualActivity = currentParent.getTotalActualActivity();
    this.lastActiveTimestamp = currentParent.getLastActiveTimestamp();
    this.active = currentParent.isActive();
    this.subscriptionInterval = currentParent.getSubscriptionInterval();
    this.newNode = currentParent.isNewNode();
    this.requestedChildren = currentParent.getRequestedChildren();
  }

  public DirectoryCacheNode(User user, Attachment attachment) {
    super(user, attachment);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  public DirectoryCacheNode(User user, String sessionId) {
    super(user, sessionId);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  /**
   * Unlike the two-node constructor, this one goes through reset, which copies requestedChildren
   * into a new set.
   */
  public DirectoryCacheNode(DirectoryCacheNode directoryCacheNode) {
    super(directoryCacheNode);
    this.reset(directoryCacheNode.getTotalActualActivity(),
        directoryCacheNode.getLastActiveTimestamp(),
        directoryCacheNode.isActive(), directoryCacheNode.getSubscriptionInterval(),
        directoryCacheNode.isNewNode(), directoryCacheNode.getRequestedChildren());
  }

  public DirectoryCacheNode() {
    super();
    reset();
  }

  @Override
  public void reset(DirectoryObject directoryObject) {
    // Activity counters and the subscription interval are kept. Only the new flag and the
    // requested children start over.
    super.reset(directoryObject);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  @Override
  public void reset(User user, Attachment attachment) {
    super.reset(user, attachment);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  @Override
  public void reset(User user, String sessionId) {
    super.reset(user, sessionId);
    this.newNode = true;
    this.requestedChildren = new HashSet<String>();
  }

  /**
   * Resets the attributes of the instance.
   *
   * @param directoryCacheNode the directoryCacheNode to use
   */
  public void reset(DirectoryCacheNode directoryCacheNode) {
    super.reset(directoryCacheNode);
    // A null interval on the source never clears this node's interval. Activity and requested
    // children are not touched here.
    if (directoryCacheNode.getSubscriptionInterval() != null) {
      setSubscriptionInterval(directoryCacheNode.getSubscriptionInterval());
    }
  }

  /**
   * Resets the activity and subscription state of the instance to the given
   * values.
   */
  public void reset(long totalActualActivity, long lastActiveTimestamp,
                    boolean active, String subscriptionInterval, boolean newNode,
                    Set<String> requestedChildren) {
    this.totalActualActivity = totalActualActivity;
    this.lastActiveTimestamp = lastActiveTimestamp;
    this.active = active;
    this.subscriptionInterval = subscriptionInterval;
    this.newNode = newNode;
    // The fresh set is filled with replace=true, so the caller's set is copied, never held, and it
    // always replaces the old contents.
    this.requestedChildren = new HashSet<String>();
    setRequestedChildren(CollectionUtil.safeSet(requestedChildren), true);
  }

  /**
   * Resets the attributes of the instance and returns the instance to its
   * original state.
   */
  @Override
  public void reset() {
    // Activity and subscription state are cleared before the base data.
    unsubscribed();
    super.reset();
  }

  /**
   * Flips active status to true then updates timestamp and lastActiveTimestamp.
   */
  void activated() {
    // Runs only on the inactive-to-active transition, so repeated calls count once. The sample is
    // recorded before lastActiveTimestamp moves.
    if (!active) {
      active = true;
      addTimestamp(SytetixTime.getLoggedInMillis());
      lastActiveTimestamp = SytetixTime.getLoggedInMillis();
    }
  }

  /**
   * Flips active status to false and approximates node usage timestamps from
   * lastActiveTimestamp to deactivated time.
   */
  void deactivated() {
    if (active) {
      active = false;
      long deactivatedTimestamp = SytetixTime.getLoggedInMillis();
      // Backfills one sample per second after activation. For example, active at 10,000 ms and
      // deactivated at 13,400 ms gives samples 11, 12 and 13, adding 36. A node deactivated within
      // a second adds nothing.
      for (long iterator = lastActiveTimestamp
          + ACTIVE_NODE_SAMPLE_RATE_MILLIS; iterator <= deactivatedTimestamp; iterator += ACTIVE_NODE_SAMPLE_RATE_MILLIS) {
        addTimestamp(iterator);
      }
    }
  }

  /**
   * Clears the usage stats and subscription state of the node.
   */
  public void unsubscribed() {
    totalActualActivity = 0;
    lastActiveTimestamp = 0;
    active = false;
    subscriptionInterval = null;
    newNode = true;
    requestedChildren = new HashSet<String>();
  }

  /**
   * Adds a timestamp, in sample-rate units, to the accumulated activity and
   * marks the node as no longer new.
   */
  private void addTimestamp(long timestamp) {
    // Any recorded sample clears the new flag, even one that is not added.
    newNode = false;
    long sampleToStore = applySampleRate(timestamp);
    if (lastActiveTimestamp != sampleToStore) {
      // Each sample adds its own time in seconds, so later activity weighs more than earlier
      // activity.
      totalActualActivity += sampleToStore;
    }
  }

  /**
   * Handles changes to properties when a requested-update occurs.
   */
  void retrieved() {
    // An active node is not sampled here; its time is counted when it is deactivated.
    if (!active) {
      addTimestamp(SytetixTime.getLoggedInMillis());
    }
  }

  /**
   * Gets the usage score: the accumulated activity divided by the sum of all
   * samples from zero up to the current time.
   */
  float getUsageScore() {
    long currentTimestampMillis = applySampleRate(SytetixTime
        .getLoggedInMillis());
    // n(n+1)/2 is the sum of every second from 1 to n, which is the total reached if every second
    // had been sampled. For example, n = 4 gives 10, and an activity of 7 scores 0.7. When n
    // rounds to 0 the divisor is 0, and the float division gives NaN or Infinity.
    long choose2OfSamplesPlusOne = (currentTimestampMillis * (1 + currentTimestampMillis)) / 2;
    return (float) totalActualActivity / (float) choose2OfSamplesPlusOne;
  }

  /**
   * Property of the interval agreed upon for subscription. Null if not
   * subscribed.
   */
  public String getSubscriptionInterval() {
    return subscriptionInterval;
  }

  public void setSubscriptionInterval(String subscriptionInterval) {
    this.subscriptionInterval = subscriptionInterval;
  }

  public boolean isActive() {
    return active;
  }

  public boolean isNewNode() {
    return newNode;
  }

  /**
   * Returns the timestamp rounded to the nearest sample-rate unit (one second).
   *
   * @param timestampMillis timestamp in millis
   */
  public final static long applySampleRate(long timestampMillis) {
    // Math.round rounds half up: 1,499 ms gives 1 and 1,500 ms gives 2.
    return Math.round((float) timestampMillis
        / (float) ACTIVE_NODE_SAMPLE_RATE_MILLIS);
  }

  /**
   * Replaces the requested children types when forced, when only "none" was
   * requested before, or when the new set is larger.
   *
   * @param replace if true, old children types are being replaced
   */
  public void setRequestedChildren(Set<String> requestedChildren, boolean replace) {
    // Without replace, the new set wins only if the current set is just "none" or the new set is
    // larger. Otherwise the old set stays; nothing is merged. For example, {a, b} followed by {c}
    // stays {a, b}. The argument must not be null.
    if (replace
        || CollectionUtil.containsOnlyElement(this.requestedChildren, "none")
        || this.requestedChildren.size() < requestedChildren.size()) {
      this.requestedChildren.clear();
      this.requestedChildren.addAll(requestedChildren);
    }
  }

  /**
   * Adds the given children types to the requested children.
   */
  public void addRequestedChildren(Set<String> requestedChildren) {
    // Unlike setRequestedChildren, this merges into the current set, and a null argument is
    // ignored.
    if (requestedChildren != null) {
      this.requestedChildren.addAll(requestedChildren);
    }
  }

  public Set<String> getRequestedChildren() {
    // Returns the live set, so callers that change it change this node.
    return requestedChildren;
  }

  public boolean requestedAllChildren() {
    return LangUtil.safeEquals(requestedChildren, DirectoryRequest.RETURN_CHILDREN_ALL);
  }

  public boolean noChildrenRequested() {
    // True for a null set, an empty set, or a set holding only "none".
    return CollectionUtil.isNullOrEmpty(requestedChildren) || CollectionUtil.containsOnlyElement(requestedChildren, "none");
  }

  public long getTotalActualActivity() {
    return totalActualActivity;
  }

  public long getLastActiveTimestamp() {
    return lastActiveTimestamp;
  }

}
