package com.sytetix.android.lib.service.app;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Profile;

import java.util.List;
import java.util.Set;

/**
 * Requests directory data and users from the server. The user lookups return a String to the
 * caller; every other call returns nothing.
 */
public interface DirectoryProxy {
  public abstract void requestDirectory(DirectoryObjectId oid, Set<String> pathname, String upn);

  public abstract void requestDirectory(DirectoryObjectId oid, Set<String> pathname, String upn,
      boolean simple);

  public abstract void requestDirectoryObject(DirectoryObjectId oid, Set<String> pathname);

  public abstract void requestDirectoryRoot();

  public abstract void requestDepartments();

  public abstract void requestBuildings();

  public abstract void requestTeams();

  public abstract String requestUser(String uid);

  public abstract String requestUser(String uid, String domain);

  public abstract String requestUsers(List<String> uidList, String domain, boolean cacheable);

  /**
   * idx and pageSize select one page of the users under oid.
   */
  public abstract void requestUsersWithinNode(DirectoryObjectId oid, int idx, int pageSize,
      String upn);

  public abstract void updateProfile(Profile profile, String clientSessionToken);

  public abstract void startGroupingReqs();

  public abstract void stopGroupingReqs();

  public abstract void requestUpdate(DirectoryObjectId oid, Set<String> pathname, String upn);

  public abstract void unsubscribe(List<DirectoryObjectId> oidList);
}
