package com.sytetix.android.ui.util;

import android.content.Context;
import android.util.Pair;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.Score;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for the {@link DirectoryNode} type.
 */
public class DirectoryNodeUtil {

  /**
   * Marker for VIP patients; when both names contain it, they are shown without formatting.
   */
  private static final String VIP_USER_NAME = "***";

  /**
   * Retrieve available (position 1) and busy (position 2) counts from a room, bubbling phone
   * counts up if necessary
   *
   * @param room
   * @return Pair<Integer, Integer> with the available and busy counts
   */
  public static Pair<Integer, Integer> getRoomCounts(DirectoryNode room) {
    int busyCount = 0;
    int availableCount = 0;
    // Servers before 3.5.0 report counts on the room only. Later ones also carry counts on the
    // room's first person, which are added.
    if (ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(), "3.5.0")) {
      availableCount = room.getAvailableCount() != null ? room.getAvailableCount() : 0;
      busyCount = room.getBusyCount() != null ? room.getBusyCount() : 0;
    } else {
      if (room.getBusyCount() != null) {
        busyCount += room.getBusyCount();
      }

      if (room.getAvailableCount() != null) {
        availableCount += room.getAvailableCount();
      }

      // Only the first person child counts. Example: room busy 1 and available 2, person busy 3,
      // gives 2 available and 4 busy.
      List<User> roomPersons = room.getChildrenOfType("person");
      if (!CollectionUtil.isNullOrEmpty(roomPersons)) {

        User roomPerson = roomPersons.get(0);

        if (roomPerson.getBusyCount() != null) {
          busyCount += roomPerson.getBusyCount();
        }

        if (roomPerson.getAvailableCount() != null) {
          availableCount += roomPerson.getAvailableCount();
        }
      }
    }

    // Available first, busy second; missing counts are taken as zero.
    return new Pair<>(availableCount, busyCount);
  }

  /**
   * Attempts to retrieve the first patient's name assigned to the room
   *
   * @param room Room to fetch patient from
   * @return empty string if no Patient
   */
  public static String getPatientNameInRoom(Context context, Location room) {
    return getPatientNameInRoom(context, room, false);
  }

  public static String getPatientScoreStatusInRoom(Location room) {
    return getPatientScoreStatus(room);
  }

  /**
   * Attempts to retrieve the first patient's name assigned to the room
   *
   * @param room Room to fetch patient from
   * @return Patient's name or an empty string if no Patient
   */
  public static String getPatientNameInRoom(Context context, Location room, boolean patientFirstNameAsInitials) {
    // Only the first "person" child is considered.
    List<User> roomPersons = room.getChildrenOfType("person");
    if (CollectionUtil.isNullOrEmpty(roomPersons)) {
      return "";
    }

    User roomPerson = roomPersons.get(0);
    return DirectoryNodeUtil.getPatientName(context, roomPerson, patientFirstNameAsInitials);
  }

  public static String getPatientScoreStatus(Location room) {
    List<User> roomPersons = room.getChildrenOfType("person");
    if (CollectionUtil.isNullOrEmpty(roomPersons)) {
      return "";
    }

    User roomPerson = roomPersons.get(0);
    return DirectoryNodeUtil.getPatientScore(roomPerson);
  }

  /**
   * Gets the most urgent score from the list of scores.
   *
   * @param person
   * @return
   */
  public static String getPatientScore(Person person) {
    List<Score> scores = person.getScores();
    // Starts at 0, so no scores, null scores or only unknown interpretations give "low".
    int valueScore = 0;
    if (scores != null) {
      for (Score ob : scores) {
        if (scores != null) {
          // Keeps the highest value. Example: "medium" and "unacceptable" give 2, reported as
          // "high".
          if (ob.getInterpretation() != null && valueScore < getScoreValue(ob.getInterpretation())) {
            valueScore = getScoreValue(ob.getInterpretation());
          }
        }
      }
    }
    return getScoreStringFromValue(valueScore);
  }

  private static int getScoreValue(String interpretation) {
    // Two scales share one range: "acceptable" ranks with "low" and "unacceptable" with "high".
    // Unknown strings rank as low. Must not be passed null, since a switch on a null String
    // throws.
    switch (interpretation) {
      case "low":
        return 0;
      case "medium":
        return 1;
      case "high":
        return 2;
      case "acceptable":
        return 0;
      case "unacceptable":
        return 2;
      default:
        return 0;
    }
  }

  /**
   * Attempts to retrieve the patient's name.
   *
   * @param person The patient from
   * whom we want to retrieve the name
   * @return The patient's name
   */
  public static String getPatientName(Context context, Person person) {
    return getPatientName(context, person, false);
  }

  /**
   * Retrieves the patient's name formatted from the family and given name. If both names contain
   * the VIP marker, they are concatenated without formatting.
   *
   * @param patient The patient
   * @return The patient's name
   */
  public static String getPatientName(Context context, Person patient, boolean givenNameAsInitial) {
    String patientFirstName = patient.getGivenName();
    // Only the given name is abbreviated; a family-name-only result stays whole.
    if (givenNameAsInitial) {
      patientFirstName = abbreviate(patient.getGivenName());
    }
    String patientName = patientFirstName;
    if ((patient.getFamilyName() == null) && (patient.getGivenName() != null)) {
      patientName = patientFirstName;

    } else {
      if ((patient.getGivenName() == null) && (patient.getFamilyName() != null)) {
        patientName = patient.getFamilyName();
      } else {
        if ((patient.getGivenName() == null) && (patient.getFamilyName() == null)) {
          patientName = "";
        } else {
          // Reached only when both names are non-null. VIP names are joined raw, family first, and
          // never abbreviated.
          if (patient.getFamilyName().contains(VIP_USER_NAME) && patient.getGivenName().contains(VIP_USER_NAME)) {
            patientName = patient.getFamilyName() + patient.getGivenName();
          } else {
            // The patient_name resource receives the family name first, then the possibly
            // abbreviated given name.
            patientName = context.getString(R.string.patient_name, patient.getFamilyName(), patientFirstName);
          }
        }
      }
    }
    return patientName;
  }

  /**
   * @param first_name
   * @return first character of given name
   */
  private static String abbreviate(String first_name) {
    // Null, empty and one-character names are returned unchanged.
    if (first_name != null) {
      if (first_name.length() > 1) {
        return first_name.substring(0, 1);
      }
    }
    return first_name;
  }

  /**
   * Checks care provider assignment against room's assignments
   *
   * @param room
   * @param careProviderId
   * @return true if any user assigned to the room matches the care provider id.
   */
  public static boolean isAssignedToRoom(DirectoryNode room, String careProviderId) {
    // Rooms without presence or shown as offline never count as assigned.
    if (room.getPresence() == null || room.isPresenceStyleOffline()) {
      return false;
    }

    for (Assignment a : room.getSafeAssignments()) {
      if (a.getTarget().getChildren() != null) {
        for (User p : a.getTarget().getChildren()) {
          // careProviderId must be non-null.
          if (careProviderId.equals(p.getUserId())) {
            return true;
          }
        }
      } else {
        continue;
      }
    }

    return false;
  }

  /**
   * Checks care provider assignment against the patient assignments
   *
   * @param cluster
   * @param patientNodeObjId
   * @return true if the patient is assigned to a cluster.
   */
  public static boolean isAssignedToPatient(DirectoryNode cluster, DirectoryObjectId patientNodeObjId) {
    for (Assignment patientAssignment : cluster.getSafeAssignments()) {
      if (patientAssignment.getTarget().isPerson() && patientAssignment.getTarget().getObjId().equals(patientNodeObjId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the assigment to a particular patient from a list of assignments.
   * @param room
   * @param patientNodeObjId
   * @return the assignment of the patient with ID patientNodeObjId
   */
  public static Assignment getPatientAssignment(DirectoryNode room, DirectoryObjectId patientNodeObjId) {
    // Searches all assignments, not only the safe subset used by isAssignedToPatient. The first
    // person target with the ID wins, and null means none.
    for (Assignment patientAssignment : room.getAllAssignments()) {
      if (patientAssignment.getTarget().isPerson() && patientAssignment.getTarget().getObjId().equals(patientNodeObjId)) {
        return patientAssignment;
      }
    }
    return null;
  }

  public static ArrayList<DirectoryNode> getUsersAssignedToPatient(Person patient) {
    // Never returns null; each "user" child is wrapped in a new DirectoryNode.
    ArrayList<DirectoryNode> assignees = new ArrayList<DirectoryNode>();
    List<User> users = patient.getChildrenOfType("user");

    if (!CollectionUtil.isNullOrEmpty(users)) {
      for (User p : users) {
        assignees.add(new DirectoryNode(p));
      }
    }

    return assignees;
  }

  /**
   * Returns true if the given room is a virtual room.
   *
   * @param room
   * @return
   */
  public static boolean isVirtualRoom(DirectoryNode room) {
    // room and its node type must be non-null.
    return room.getNodeType().equals(DirectoryNode.DirectoryNodeType.VIRTUAL_ROOM);
  }

  /**
   * Creates a virtual room with a given <code>name</code>.
   *
   * @param name
   * @return
   */
  public static DirectoryNode createVirtualRoom(String name) {
    return new DirectoryNode(name, DirectoryNode.DirectoryNodeType.VIRTUAL_ROOM);
  }

  /**
   * Checks whether <code>node</code> has an assignment with the given role whose target matches
   * <code>departmentOrRoleId</code> (or any target if that id is a department).
   */
  public static boolean isAssignedRole(DirectoryNode node, DirectoryNode role, DirectoryObjectId departmentOrRoleId) {
    // Non-role nodes and a null ID never match.
    if (role.isRole() && departmentOrRoleId != null) {
      for (Assignment a : node.getSafeAssignments()) {
        // A department ID matches any target holding this role; any other ID must equal the
        // target's ID.
        if (a.getRole() != null && a.getRole().getObjId().equals(role.getObjId()) && (a.getTarget().getObjId().equals(departmentOrRoleId)
            || departmentOrRoleId.isDepartment())) {
          return true;
        }
      }
    }
    return false;
  }

  private static String getScoreStringFromValue(int value) {
    // Inverse of getScoreValue for 0 to 2; anything else falls back to "low".
    switch (value) {
      case 0:
        return "low";
      case 1:
        return "medium";
      case 2:
        return "high";
      default:
        return "low";
    }
  }
}
