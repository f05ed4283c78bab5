/*
 * Declares the directory requests a client can make: fetching or subscribing to directory objects
 * by id and field set, listing departments, buildings and teams, looking up users, paging users
 * within a node, updating the profile, grouping requests and unsubscribing.
 */
package com.sytetix.android.lib.service.app;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Profile;

import java.util.List;
import java.util.Set;

public interface DirectoryProxy {
  public abstract void requestDirectory(DirectoryObjectId oid, Set<String> fields, String subscriptionInterval);

  /**
   * Same as the three-argument requestDirectory, with an extra isUpdate flag.
   */
  public abstract void requestDirectory(DirectoryObjectId oid, Set<String> fields, String subscriptionInterval,
      boolean isUpdate);

  public abstract void requestDirectoryObject(DirectoryObjectId oid, Set<String> fields);

  public abstract void requestDirectoryRoot();

  public abstract void requestDepartments();

  public abstract void requestBuildings();

  public abstract void requestTeams();

  /**
   * The user lookups return a String, unlike the void requests; what that string holds is left to
   * the implementation.
   */
  public abstract String requestUser(String extension);

  public abstract String requestUser(String username, String domain);

  public abstract String requestUsers(List<String> usernames, String domain, boolean allowPartialResponse);

  public abstract void requestUsersWithinNode(DirectoryObjectId oid, int idx, int pageSize,
      String sortField);

  public abstract void updateProfile(Profile profile, String pin);

  public abstract void startGroupingReqs();

  public abstract void stopGroupingReqs();

  public abstract void requestUpdate(DirectoryObjectId oid, Set<String> fields, String subscriptionInterval);

  public abstract void unsubscribe(List<DirectoryObjectId> oidList);
}
